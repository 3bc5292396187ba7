/*
 * Tests how SVGConversionUtil splits a merged SVG into its page SVGs and renders them. MERGED
 * holds a 20×10 mm page filled red, an empty g element and a page given in unitless numbers.
 * Oversized output must fail with CONVERT_PNG_TOO_LARGE.
 */
package com.dornemex.util.ofd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.config.exception.ConvertException;
import com.dornemex.util.OfdErrorType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SVGConversionUtilTest {
    private static final String MERGED = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"30mm\" height=\"30mm\">"
            + "<svg width=\"20mm\" height=\"10mm\" viewBox=\"0 0 20 10\"><rect width=\"20\" height=\"10\" fill=\"red\"/></svg>"
            + "<g/><svg y=\"10mm\" width=\"30\" height=\"20\" viewBox=\"0 0 30 20\"/></svg>";

    @Test
    public void mergedSvgSplitsIntoStandAlonePages() throws Exception {
        List<String> pages = SVGConversionUtil.svgSplit(MERGED);
        // The g element between the pages yields no page.
        assertEquals(2, pages.size());
        assertTrue(pages.get(0), pages.get(0).startsWith("<svg xmlns=\"http://www.w3.org/2000/svg\""));
        // Each page gets its own SVG and XLink namespace declarations, so it parses alone.
        assertTrue(pages.get(0).contains("xmlns:xlink=\"http://www.w3.org/1999/xlink\""));

        List<Object> images = SVGConversionUtil.convertSvgBytes2MulImage(MERGED, 2f, false, 1);
        // At scale 2 a 20 mm page is four times its 96 dpi size, written here as twice 40 mm.
        assertEquals(Math.round(2 * SvgUtil.getPxByMM(40)), ImageIO.read(new ByteArrayInputStream((byte[]) images.get(0))).getWidth());
        // The unitless width 30 is treated as millimetres: four times 30, written as twice 60.
        assertEquals(Math.round(2 * SvgUtil.getPxByMM(60)), ImageIO.read(new ByteArrayInputStream((byte[]) images.get(1))).getWidth());
        // Opaque red inside the rect shows that the page content is drawn, not just sized.
        assertEquals(0xffff0000, ImageIO.read(new ByteArrayInputStream((byte[]) images.get(0))).getRGB(10, 10));
    }

    @Test
    public void singleImageIsTwiceTheGivenSize() throws Exception {
        byte[] png = SVGConversionUtil.convertSvgBytes2Image(MERGED.getBytes(StandardCharsets.UTF_8), 100, 50, 1);
        // Width and height come out at twice the values given: 100 × 50 becomes 200 × 100.
        assertEquals(200, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
        assertEquals(100, ImageIO.read(new ByteArrayInputStream(png)).getHeight());
    }

    @Test
    public void tooLargeAnAreaFailsBeforeRendering() throws Exception {
        try {
            // 50000 by 50000 doubled is 100000 pixels a side.
            SVGConversionUtil.convert2Image(new ByteArrayInputStream(MERGED.getBytes(StandardCharsets.UTF_8)),
                    new ByteArrayOutputStream(), 50000, 50000, 1);
            fail("rendered");
        } catch (ConvertException e) {
            assertEquals(OfdErrorType.CONVERT_PNG_TOO_LARGE, e.getErrorType());
        }
        try {
            // A scale of 10000 must also be refused.
            SVGConversionUtil.convertSvgBytes2MulImage(MERGED, 10000f, true, 1);
            fail("rendered");
        } catch (ConvertException e) {
            assertEquals(OfdErrorType.CONVERT_PNG_TOO_LARGE, e.getErrorType());
        }
    }
}
