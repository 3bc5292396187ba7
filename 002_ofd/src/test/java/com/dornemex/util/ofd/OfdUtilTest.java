/*
 * Exercises OfdUtil's readers and converters on the sample package and on a copy whose
 * Document.xml has no attachments. Image sizes are checked against SvgUtil.getPxByMM, so an
 * expected width is millimetres times 96/25.4 times a scale. PDF sizes are checked in points,
 * millimetres times 72/25.4. Other tests expect non-OFD input to fail with OFD_READ_ERROR and show
 * how OfdReadUtil.getDirPath resolves paths.
 */
package com.dornemex.util.ofd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.config.exception.ConvertException;
import com.dornemex.util.OfdErrorType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class OfdUtilTest {
    /**
     * 210 mm is 793.70 px at 96 dpi; doubled that is 1587.40, which rounds to 1587. The plain
     * converters render at this doubled size.
     */
    private static final int PAGE_1_WIDTH = Math.round(2 * SvgUtil.getPxByMM(210));
    /**
     * A scale of 2 on the HD converters doubles the doubled size: 4 × 793.70 = 3174.8, which
     * rounds to 3175.
     */
    private static final int PAGE_2X_WIDTH = Math.round(4 * SvgUtil.getPxByMM(210));

    /**
     * Reads and zips the folder anew on each call, so changes never carry over between tests.
     */
    private static byte[] sample() throws Exception {
        return OfdTestFiles.zip(OfdTestFiles.sample());
    }

    private static byte[] sampleWithoutAttachment() throws Exception {
        // Removing the Attachments element leaves no XBRL attachment, so the invoice readers fall
        // back to page text.
        return OfdTestFiles.zip(OfdTestFiles.change(OfdTestFiles.sample(), "Doc_0/Document.xml", "<ofd:Attachments>.*</ofd:Attachments>", ""));
    }

    private static BufferedImage image(Object base64OrBytes) throws Exception {
        // Converters return either Base64 strings or raw bytes; both are decoded to an image here.
        byte[] bytes = base64OrBytes instanceof String ? Base64.getDecoder().decode((String) base64OrBytes) : (byte[]) base64OrBytes;
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Test
    public void invoiceDataIsTheAttachmentOrElseThePagesText() throws Exception {
        JSONObject json = OfdUtil.getInvoiceJSON(sample());
        assertEquals("xbrl", json.getString("file_type"));
        assertEquals("invoice", json.getString("file_name"));
        assertTrue(json.getString("file_data").contains("<inv:TotalAmount"));

        Map<String, Object> map = OfdUtil.getInvoiceMap(sampleWithoutAttachment());
        assertEquals("ofd", map.get("file_type"));
        // Without the attachment the data is the text of page 1 then page 2, joined with no
        // separators.
        assertEquals("INVOICEInvoice No: 24440000000000000001Buyer: Example Trading Co.Total: 1130.00Page 2: goods list",
                map.get("file_data"));
    }

    @Test
    public void xbrlIsReadOnlyFromAnXbrlAttachment() throws Exception {
        assertTrue(OfdUtil.getXbrlStr(sample()).contains("<inv:InvoiceNumber contextRef=\"c\">24440000000000000001<"));
        JSONObject json = OfdUtil.getXbrlJson(sample());
        assertEquals("invoice", json.getString("name"));
        assertEquals(OfdUtil.getXbrlStr(sample()), json.getString("message"));
        assertNull(OfdUtil.getXbrlStr(sampleWithoutAttachment()));
        assertNull(OfdUtil.getXbrlJson(sampleWithoutAttachment()));
    }

    @Test
    public void svgHasOnePageSvgPerPage() throws Exception {
        String svg = new String(OfdUtil.convertToSvg(sample()), StandardCharsets.UTF_8);
        Element root = DocumentHelper.parseText(svg).getRootElement();
        // Pages are stacked: page 1 is 210×140 mm and page 2 is 148×105 mm, so the root takes the
        // widest width, 210, and the summed height, 140 + 105 = 245.
        assertEquals("210.0mm", root.attributeValue("width"));
        assertEquals("245.0mm", root.attributeValue("height"));
        List<Element> pages = root.elements("svg");
        assertEquals(2, pages.size());
        // Page 2 starts below page 1, at 140 mm.
        assertEquals("140.0mm", pages.get(1).attributeValue("y"));
        assertEquals("0 0 148 105", pages.get(1).attributeValue("viewBox"));
        // One x position per glyph: seven letters, seven values.
        assertTrue(svg.contains("<tspan x=\"0.0 6.0 11.5 17.0 22.5 28.0 33.5\" y=\"7\">INVOICE</tspan>"));
        assertTrue(svg.contains("font-family=\"Serif\""));
        assertTrue(svg.contains("d=\"M 0 0 L 200 0 L 200 130 L 0 130 Z\" stroke-width=\"0.5\" stroke=\"rgb(128,0,0)\" fill=\"none\""));
        assertTrue(svg.contains("stroke=\"none\" fill=\"rgb(230,230,250)\""));
        assertTrue(svg.contains("d=\"M 0 0 Q 60 60 120 0 C 100 30 20 30 0 60\""));
        // The image is drawn in a 1×1 box, then stretched to 30×20 by the matrix and moved by the
        // translate; preserveAspectRatio none lets it stretch.
        assertTrue(svg.contains("translate(155.0 100.0) matrix(30 0 0 20 0 0)\"><image width=\"1\" height=\"1\" "
                + "preserveAspectRatio=\"none\" xlink:href=\"data:image/png;base64,iVBORw0KGgo"));
    }

    @Test
    public void documentImageDrawsEveryPageInEachType() throws Exception {
        BufferedImage png = image(OfdUtil.convertToPng(sample()));
        assertEquals(PAGE_1_WIDTH, png.getWidth());
        assertEquals(Math.round(2 * SvgUtil.getPxByMM(245)), png.getHeight());
        // the template's dark red frame line at the top of page 1
        int frame = png.getRGB(PAGE_1_WIDTH / 2, Math.round(2 * SvgUtil.getPxByMM(5)));
        assertTrue(Integer.toHexString(frame), (frame >> 16 & 0xff) > 0x60 && (frame >> 8 & 0xff) < 0x40);
        assertEquals(PAGE_2X_WIDTH, image(OfdUtil.convertToHDPng(sample(), 2f)).getWidth());

        // Type 2 gives bytes that start FF D8, the JPEG start marker.
        byte[] jpeg = OfdUtil.convertToImage(sample(), 2);
        assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8 }, Arrays.copyOf(jpeg, 2));
        byte[] tiff = OfdUtil.convertToHDImage(sample(), 0.5f, 3);
        // Type 3 gives a TIFF header in either byte order, "II*" or "MM\0".
        assertTrue(Arrays.equals("II*".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(tiff, 3))
                || Arrays.equals("MM\0".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(tiff, 3)));
    }

    @Test
    public void pageImagesComeOnePerPageOrForOnePage() throws Exception {
        List<Object> pages = OfdUtil.convertToMulPngStr(sample());
        assertEquals(2, pages.size());
        assertEquals(PAGE_1_WIDTH, image(pages.get(0)).getWidth());
        // Each page image has its own page's size: 148 mm for page 2.
        assertEquals(Math.round(2 * SvgUtil.getPxByMM(148)), image(pages.get(1)).getWidth());
        assertEquals(2, OfdUtil.convertToHDMulPngStr(sample(), 2f).size());
        assertEquals(PAGE_2X_WIDTH, image(OfdUtil.convertToHDMulImageStr(sample(), 2f, 1).get(0)).getWidth());
        byte[] jpeg = Base64.getDecoder().decode((String) OfdUtil.convertToMulImageStr(sample(), 2).get(1));
        assertEquals((byte) 0xff, jpeg[0]);

        // Page numbers start at 1; with scale 1 the page is at the same doubled size as in
        // convertToMulPngStr.
        assertEquals(Math.round(2 * SvgUtil.getPxByMM(148)), image(OfdUtil.convertToImageByPageNo(sample(), 1f, 1, 2)).getWidth());
        // A page number past the last page gives null.
        assertNull(OfdUtil.convertToImageByPageNo(sample(), 1f, 1, 3));
    }

    @Test
    public void pdfHasAPagePerOfdPageOfItsSize() throws Exception {
        try (PDDocument pdf = Loader.loadPDF(OfdUtil.convertToPdf(sample()))) {
            assertEquals(2, pdf.getNumberOfPages());
            // 210 mm is 595.28 points; page 2's 105 mm height is 297.64 points.
            assertEquals(210 * 72 / 25.4f, pdf.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals(105 * 72 / 25.4f, pdf.getPage(1).getMediaBox().getHeight(), 0.01f);
        }
        // -1 gives one single-page PDF per page.
        List<byte[]> pdfs = OfdUtil.convertToPdfList(sample(), -1);
        assertEquals(2, pdfs.size());
        try (PDDocument pdf = Loader.loadPDF(pdfs.get(1))) {
            assertEquals(1, pdf.getNumberOfPages());
            assertEquals(148 * 72 / 25.4f, pdf.getPage(0).getMediaBox().getWidth(), 0.01f);
        }
        assertEquals(1, OfdUtil.convertToPdfList(sample(), 2).size());
        // A page number past the last gives an empty list, where convertToImageByPageNo gives
        // null.
        assertEquals(0, OfdUtil.convertToPdfList(sample(), 3).size());
        try (PDDocument pdf = Loader.loadPDF(OfdUtil.convertToPdfNew(sample()))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void inputThatIsNotAnOfdFails() {
        // Text that is not a zip and an empty array must both fail as read errors.
        for (byte[] input : new byte[][] { "not a zip".getBytes(StandardCharsets.US_ASCII), new byte[0] }) {
            try {
                OfdUtil.convertToSvg(input);
                fail("converted");
            } catch (ConvertException e) {
                assertEquals(OfdErrorType.OFD_READ_ERROR, e.getErrorType());
            }
        }
    }

    @Test
    public void dirPathResolvesAgainstTheFileItIsWrittenIn() {
        // A relative path resolves against the folder of the file that names it.
        assertEquals("Doc_0/Signs/Sign_0/Signature.xml", OfdReadUtil.getDirPath("Sign_0/Signature.xml", "Doc_0/Signs/Signatures.xml"));
        // A path that already begins at the package root keeps its form and is not joined to the
        // folder again.
        assertEquals("Doc_0/Signs/Sign_0/Signature.xml",
                OfdReadUtil.getDirPath("Doc_0/Signs/Sign_0/Signature.xml", "Doc_0/Signs/Signatures.xml"));
        // A leading slash marks the package root; it is dropped in the result.
        assertEquals("Doc_0/Signs/Sign_0/SignedValue.dat",
                OfdReadUtil.getDirPath("/Doc_0/Signs/Sign_0/SignedValue.dat", "Doc_0/Signs/Sign_0/Signature.xml"));
        assertEquals("Doc_0/Signs/Sign_0/SignedValue.dat", OfdReadUtil.getDirPath("SignedValue.dat", "Doc_0/Signs/Sign_0/Signature.xml"));
        // OFD.xml sits at the root, so paths written in it stay as they are.
        assertEquals("Doc_0/Document.xml", OfdReadUtil.getDirPath("Doc_0/Document.xml", "OFD.xml"));
    }
}
