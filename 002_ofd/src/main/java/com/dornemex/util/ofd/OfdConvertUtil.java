/*
 * Turns an OFD package, a zip of XML parts, into one SVG document and from it into images or PDFs.
 * Each public method calls toSvg, which unzips through OfdReadUtil and has a new instance render
 * the document. The instance's three maps are filled first: resource files give fonts and media,
 * and CommonData gives template pages. Then each page, or only the one chosen, becomes a nested
 * svg, with its templates drawn before its own content. Images come from SVGConversionUtil
 * rasterizing the merged SVG, and the PDF methods place those images page by page with PDFBox.
 */
package com.dornemex.util.ofd;

import com.dornemex.config.exception.ConvertException;
import com.dornemex.util.Base64Util;
import com.dornemex.util.OfdErrorType;
import com.dornemex.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Renders OFD pages to SVG, and through SVGConversionUtil to images and PDF. The merged SVG holds
 * one svg element per page, sized in mm and placed one under another.
 */
public class OfdConvertUtil {
    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    /**
     * Used both to declare the xlink prefix on the root and to set each image's href.
     */
    private static final QName XLINK_HREF = QName.get("href", "xlink", "http://www.w3.org/1999/xlink");

    /**
     * Maps each zip entry name to its bytes, so that parts can be fetched by resolved path.
     */
    private final Map<String, byte[]> files;
    /**
     * Font id to family name, filled by readRes and read by drawText.
     */
    private final Map<String, String> fonts = new HashMap<>();
    /**
     * Multimedia resource id to its path in the package, filled by readRes and read when drawing
     * ImageObject.
     */
    private final Map<String, String> media = new HashMap<>();
    /**
     * Template id to the path of its page file, filled in render before any page is drawn.
     */
    private final Map<String, String> templates = new HashMap<>();

    private OfdConvertUtil(Map<String, byte[]> files) {
        this.files = files;
    }

    /**
     * pageNo -1 means every page.
     */
    public static byte[] convertToSvg(byte[] fileBytes) {
        return XmlUtil.toByteArray(toSvg(fileBytes, -1));
    }

    /**
     * The whole document as one image, zoomScale times its size in pixels.
     */
    public static byte[] convertToImage(byte[] fileBytes, float zoomScale, int imageType) {
        // The pixel size is the root's total width and height in mm, scaled by zoomScale before
        // SvgUtil converts them; a zoom of 2 on a 210 mm wide page asks for 420 mm worth of
        // pixels.
        Document svg = toSvg(fileBytes, -1);
        Element root = svg.getRootElement();
        return SVGConversionUtil.convertSvgBytes2Image(XmlUtil.toByteArray(svg), SvgUtil.getPxByMM(mm(root, "width") * zoomScale),
                SvgUtil.getPxByMM(mm(root, "height") * zoomScale), imageType);
    }

    /**
     * An image of each page, or only of page pageNo (from 1) unless it is -1.
     */
    public static List<Object> convertToMultImage(byte[] fileBytes, float zoomScale, boolean strFlag, int imageType, int pageNo) {
        return SVGConversionUtil.convertSvgBytes2MulImage(toSvg(fileBytes, pageNo).asXML(), zoomScale, strFlag, imageType);
    }

    /**
     * One PDF of all pages, or only of page pageNo; each PDF page shows its OFD page as rendered to PNG.
     */
    public static byte[] convertToPdfNew(byte[] fileBytes, int pageNo) {
        Document svg = toSvg(fileBytes, pageNo);
        // Both the nested page svgs and the images are in page order, and toPdf pairs them by
        // index to size each PDF page.
        return toPdf(svg.getRootElement().elements("svg"), SVGConversionUtil.convertSvgBytes2MulImage(svg.asXML(), 1f, false, 1));
    }

    /**
     * A PDF for each page, or only for page pageNo.
     */
    public static List<byte[]> convertToPdfList(byte[] fileBytes, int pageNo) {
        Document svg = toSvg(fileBytes, pageNo);
        List<Element> pageSvgs = svg.getRootElement().elements("svg");
        List<Object> images = SVGConversionUtil.convertSvgBytes2MulImage(svg.asXML(), 1f, false, 1);
        List<byte[]> pdfList = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            // One-element subList views give a single-page PDF for each image.
            pdfList.add(toPdf(pageSvgs.subList(i, i + 1), images.subList(i, i + 1)));
        }
        return pdfList;
    }

    /**
     * Page sizes go from mm to PDF points as mm × 72 / 25.4; for example, 210 × 297 mm becomes
     * about 595.28 × 841.89 pt. Each image is stretched over the whole page from its lower-left
     * corner, and any IOException is reported as CONVERT_PDF_ERROR.
     */
    private static byte[] toPdf(List<Element> pageSvgs, List<Object> images) {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < images.size(); i++) {
                float width = mm(pageSvgs.get(i), "width") * 72 / 25.4f;
                float height = mm(pageSvgs.get(i), "height") * 72 / 25.4f;
                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                PDImageXObject image = PDImageXObject.createFromByteArray(pdf, (byte[]) images.get(i), "page" + i);
                // Closing the content stream here finishes the page's drawing before the next page
                // is added or the document is saved.
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(image, 0, 0, width, height);
                }
            }
            pdf.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new ConvertException(OfdErrorType.CONVERT_PDF_ERROR);
        }
    }

    /**
     * Strips the "mm" suffix that render writes, so "210.0mm" gives 210.0; a missing attribute
     * throws NullPointerException.
     */
    private static float mm(Element svg, String name) {
        return Float.parseFloat(svg.attributeValue(name).replace("mm", ""));
    }

    /**
     * readPackage throws ConvertException when the bytes are not a zip or have no OFD.xml.
     */
    private static Document toSvg(byte[] fileBytes, int pageNo) {
        Map<String, byte[]> files = OfdReadUtil.readPackage(fileBytes);
        return new OfdConvertUtil(files).render(OfdReadUtil.getDocPath(files), pageNo);
    }

    /**
     * A path that is absent from the package gives null bytes, which getElementByByte turns into
     * ConvertException.
     */
    private Element read(String path) {
        return OfdReadUtil.getElementByByte(files.get(path));
    }

    /**
     * The resource and template maps must be filled before the page loop, because drawing looks
     * fonts, media and templates up by id. Pages are stacked: the width is the widest page and the
     * height is the running sum. For example, two 210 × 297 pages give the second page y="297.0mm"
     * and the root 210.0mm × 594.0mm. A pageNo outside the range leaves the root with no pages and
     * a size of 0.0mm.
     */
    private Document render(String docPath, int pageNo) {
        Element document = read(docPath);
        Element commonData = document.element("CommonData");
        // Both resource kinds are listed as paths relative to Document.xml and are read the same
        // way.
        for (Element resLoc : commonData.elements()) {
            if ("PublicRes".equals(resLoc.getName()) || "DocumentRes".equals(resLoc.getName())) {
                readRes(OfdReadUtil.getDirPath(resLoc.getTextTrim(), docPath));
            }
        }
        for (Element template : commonData.elements("TemplatePage")) {
            templates.put(template.attributeValue("ID"), OfdReadUtil.getDirPath(template.attributeValue("BaseLoc"), docPath));
        }
        // Pages without their own Area use this box.
        String defaultBox = commonData.element("PageArea").elementTextTrim("PhysicalBox");

        Document svg = DocumentHelper.createDocument();
        Element root = svg.addElement("svg", SVG_NS);
        root.addNamespace(XLINK_HREF.getNamespacePrefix(), XLINK_HREF.getNamespaceURI());
        root.addAttribute("version", "1.1");
        float width = 0;
        float height = 0;
        List<String> pagePaths = OfdReadUtil.getPagePaths(document, docPath);
        for (int i = 0; i < pagePaths.size(); i++) {
            if (pageNo != -1 && pageNo != i + 1) {
                continue;
            }
            Element page = read(pagePaths.get(i));
            Element area = page.element("Area");
            String box = area == null ? defaultBox : area.elementTextTrim("PhysicalBox");
            // A PhysicalBox is "x y width height", so indexes 2 and 3 give the page size in mm.
            float[] boxValues = numbers(box);
            Element pageSvg = root.addElement("svg");
            pageSvg.addAttribute("y", height + "mm");
            pageSvg.addAttribute("width", boxValues[2] + "mm");
            pageSvg.addAttribute("height", boxValues[3] + "mm");
            // Setting the viewBox to the box lets OFD coordinates in mm map directly onto the
            // page's mm size.
            pageSvg.addAttribute("viewBox", box);
            // SVG paints in document order, so drawing templates first puts the page's own content
            // over them.
            for (Element template : page.elements("Template")) {
                drawContent(pageSvg, read(templates.get(template.attributeValue("TemplateID"))));
            }
            drawContent(pageSvg, page);
            width = Math.max(width, boxValues[2]);
            height += boxValues[3];
        }
        // The root size is set after the loop, because it depends on every page drawn.
        root.addAttribute("width", width + "mm");
        root.addAttribute("height", height + "mm");
        return svg;
    }

    /**
     * Media paths are resolved against BaseLoc when the resource file has one, and otherwise
     * against the resource file's own folder. For example, with resPath "Doc_0/DocumentRes.xml"
     * and BaseLoc "Res", mediaBase becomes "Doc_0/Res/" and "a.png" resolves to "Doc_0/Res/a.png";
     * without BaseLoc it resolves to "Doc_0/a.png". The trailing "/" makes getDirPath keep "Res"
     * as a folder instead of cutting it off as a file name. Ids repeated across resource files are
     * overwritten by the file read later.
     */
    private void readRes(String resPath) {
        Element res = read(resPath);
        String baseLoc = res.attributeValue("BaseLoc");
        String mediaBase = baseLoc == null ? resPath : OfdReadUtil.getDirPath(baseLoc + "/", resPath);
        Element fontList = res.element("Fonts");
        if (fontList != null) {
            for (Element font : fontList.elements("Font")) {
                // FamilyName is used when present, and FontName otherwise.
                fonts.put(font.attributeValue("ID"), font.attributeValue("FamilyName", font.attributeValue("FontName")));
            }
        }
        Element mediaList = res.element("MultiMedias");
        if (mediaList != null) {
            for (Element multiMedia : mediaList.elements("MultiMedia")) {
                media.put(multiMedia.attributeValue("ID"), OfdReadUtil.getDirPath(multiMedia.elementTextTrim("MediaFile"), mediaBase));
            }
        }
    }

    /**
     * Serves both pages and template pages, since both keep their layers under Content.
     */
    private void drawContent(Element pageSvg, Element page) {
        Element content = page.element("Content");
        if (content != null) {
            for (Element layer : content.elements("Layer")) {
                drawBlock(pageSvg, layer);
            }
        }
    }

    /**
     * Draws the objects of a layer or PageBlock, each placed at its Boundary and through its CTM.
     */
    private void drawBlock(Element parent, Element block) {
        // A PageBlock is flattened into the same parent with no transform of its own. Any other
        // element gets a g whose transform translates to the Boundary origin and then applies the
        // CTM, which SVG applies first. For example, Boundary "10 20 50 5" with CTM "1 0 0 1 0 0"
        // gives "translate(10.0 20.0) matrix(1 0 0 1 0 0)". Element kinds other than the three
        // below keep an empty g.
        for (Element object : block.elements()) {
            if ("PageBlock".equals(object.getName())) {
                drawBlock(parent, object);
                continue;
            }
            float[] boundary = numbers(object.attributeValue("Boundary", "0 0 0 0"));
            String ctm = object.attributeValue("CTM");
            Element g = parent.addElement("g");
            g.addAttribute("transform", "translate(" + boundary[0] + " " + boundary[1] + ")" + (ctm == null ? "" : " matrix(" + ctm + ")"));
            if ("TextObject".equals(object.getName())) {
                drawText(g, object);
            } else if ("PathObject".equals(object.getName())) {
                Element path = g.addElement("path");
                path.addAttribute("d", toSvgPath(object.elementTextTrim("AbbreviatedData")));
                // When LineWidth is absent, 0.353 is used.
                path.addAttribute("stroke-width", object.attributeValue("LineWidth", "0.353"));
                // The stroke is drawn unless Stroke is "false", while the fill is drawn only when
                // Fill is "true".
                path.addAttribute("stroke", "false".equals(object.attributeValue("Stroke")) ? "none" : color(object, "StrokeColor"));
                path.addAttribute("fill", "true".equals(object.attributeValue("Fill")) ? color(object, "FillColor") : "none");
            } else if ("ImageObject".equals(object.getName())) {
                byte[] image = files.get(media.get(object.attributeValue("ResourceID")));
                String mimeType = null;
                try {
                    // Returns null when the leading bytes are not a known image type, in which
                    // case image/png is used.
                    mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
                } catch (IOException e) {
                    // a byte array stream does not fail
                }
                Element svgImage = g.addElement("image");
                // The image is a 1×1 box with the aspect ratio not kept, so its drawn size comes
                // entirely from the g transform.
                svgImage.addAttribute("width", "1");
                svgImage.addAttribute("height", "1");
                svgImage.addAttribute("preserveAspectRatio", "none");
                svgImage.addAttribute(XLINK_HREF, "data:" + (mimeType == null ? "image/png" : mimeType) + ";base64," + Base64Util.base64encoder(image));
            }
        }
    }

    private void drawText(Element g, Element textObject) {
        Element text = g.addElement("text");
        text.addAttribute("font-size", textObject.attributeValue("Size"));
        text.addAttribute("font-family", fonts.get(textObject.attributeValue("Font")));
        text.addAttribute("fill", color(textObject, "FillColor"));
        for (Element textCode : textObject.elements("TextCode")) {
            // Each character gets its own x: the start X, then the running sum of the deltas,
            // using at most one fewer delta than there are characters. For example, X="10" with
            // DeltaX="g 2 3.5" and text "abc" gives "10.0 13.5 17.0".
            float x = Float.parseFloat(textCode.attributeValue("X", "0"));
            List<Float> deltaX = deltas(textCode.attributeValue("DeltaX", ""));
            StringBuilder xs = new StringBuilder().append(x);
            for (int i = 0; i < deltaX.size() && i < textCode.getText().length() - 1; i++) {
                x += deltaX.get(i);
                xs.append(' ').append(x);
            }
            Element tspan = text.addElement("tspan");
            tspan.addAttribute("x", xs.toString());
            tspan.addAttribute("y", textCode.attributeValue("Y", "0"));
            tspan.setText(textCode.getText());
        }
    }

    /**
     * DeltaX values; "g n d" stands for n times d.
     */
    private static List<Float> deltas(String deltaX) {
        // An empty DeltaX splits into one empty token, which is skipped, so the list is empty. For
        // example, "1 g 3 2 4" gives 1, 2, 2, 2, 4.
        List<Float> values = new ArrayList<>();
        String[] tokens = deltaX.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            if ("g".equals(tokens[i])) {
                int count = Integer.parseInt(tokens[++i]);
                float value = Float.parseFloat(tokens[++i]);
                for (int n = 0; n < count; n++) {
                    values.add(value);
                }
            } else if (!tokens[i].isEmpty()) {
                values.add(Float.parseFloat(tokens[i]));
            }
        }
        return values;
    }

    /**
     * OFD path operators: S/M move, L line, Q quadratic, B cubic, A arc, C close.
     */
    private static String toSvgPath(String abbreviatedData) {
        // Each token is mapped once, so a B becomes C without then being turned into Z; other
        // operators and numbers pass through as they are. For example, "S 0 0 L 10 0 C" gives "M 0
        // 0 L 10 0 Z".
        StringBuilder d = new StringBuilder();
        for (String token : abbreviatedData.split("\\s+")) {
            d.append(' ').append("S".equals(token) ? "M" : "B".equals(token) ? "C" : "C".equals(token) ? "Z" : token);
        }
        return d.toString().trim();
    }

    /**
     * The object's colour as rgb(r,g,b) from Value="r g b"; black when it has none.
     */
    private static String color(Element object, String name) {
        Element color = object.element(name);
        // "255 0 0" becomes "rgb(255,0,0)".
        return color == null ? "rgb(0,0,0)" : "rgb(" + color.attributeValue("Value").trim().replaceAll("\\s+", ",") + ")";
    }

    /**
     * Splits text on whitespace into floats; for example, "0 0 210 297" gives [0, 0, 210, 297].
     */
    private static float[] numbers(String text) {
        String[] tokens = text.trim().split("\\s+");
        float[] values = new float[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = Float.parseFloat(tokens[i]);
        }
        return values;
    }
}
