/*
 * Renders SVG markup to raster images using Apache Batik. A combined document whose root holds
 * child svg elements is split by svgSplit into standalone svg strings. convertSvgBytes2MulImage
 * sizes each page from its millimetre width and height times a zoom factor, then passes it to
 * convert2Image. convert2Image picks a JPEG, TIFF or PNG transcoder and writes into a byte stream
 * supplied by the caller. Failures surface as ConvertException, and an error type raised inside is
 * kept rather than replaced.
 */
package com.dornemex.util.ofd;

import com.dornemex.config.exception.ConvertException;
import com.dornemex.util.Base64Util;
import com.dornemex.util.OfdErrorType;
import com.dornemex.util.XmlUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SVGConversionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SVGConversionUtil.class);

    /**
     * 合并文档svg拆分为多个svg字符串
     *
     * @param svgStr     合并文档svg
     * @return 多个svg字符串
     * @throws Exception
     */
    public static List<String> svgSplit(final String svgStr) throws Exception {
        Document svgDocument = XmlUtil.loadXML(svgStr);
        Element rootElement = svgDocument.getRootElement();
        // Only direct children named svg are taken, and deeper nested ones are skipped. A root
        // with no such children yields an empty list.
        List<Element> elementList = rootElement.elements("svg");
        List<String> strList = new ArrayList<>(elementList.size());
        for (int i = 0; i < elementList.size(); i++) {
            Element elementI = elementList.get(i);
            // The namespace and version attributes are added so that each child, serialized alone
            // by asXML, parses as a standalone SVG document.
            elementI.addAttribute("xmlns", "http://www.w3.org/2000/svg");
            elementI.addAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
            elementI.addAttribute("version", "1.1");
            strList.add(elementI.asXML());
        }
        return strList;
    }

    /**
     * svg2图片转换(多个)
     *
     * @param svgStr        svg文档 (包含多个svg文档)
     * @param zoomScale     放大系数
     * @param strFlag       true 返回base64字符串
     * @param imageType     图片类型
     * @return 多张图片
     */
    public static List<Object> convertSvgBytes2MulImage(final String svgStr, final float zoomScale, boolean strFlag, int imageType) {
        try {
            List imageList = new ArrayList<>();
            List<String> svgList = svgSplit(svgStr);
            for (int i = 0; i < svgList.size(); i++) {
                String svgElementStr = svgList.get(i);
                Document document = DocumentHelper.parseText(svgElementStr);
                // The width and height attributes must hold values such as "210mm", and the "mm"
                // suffix is stripped before parsing. A missing attribute throws, which is reported
                // as CONVERT_PNG_ERROR. For example, "210mm" with zoomScale 2 gives 420, which
                // SvgUtil.getPxByMM then turns into pixels.
                String widthStr = document.getRootElement().attributeValue("width").replace("mm", "");
                String heightStr = document.getRootElement().attributeValue("height").replace("mm", "");
                float width = SvgUtil.getPxByMM(Float.parseFloat(widthStr) * zoomScale);
                float height = SvgUtil.getPxByMM(Float.parseFloat(heightStr) * zoomScale);
                byte[] svgIBytes = XmlUtil.toByteArray(document);
                try (
                        InputStream in = new ByteArrayInputStream(svgIBytes);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ) {
                    byte[] imageBytes = convert2Image(in, byteArrayOutputStream, width, height, imageType);
                    if (strFlag) {
                        imageList.add(Base64Util.base64encoder(imageBytes));
                    } else {
                        imageList.add(imageBytes);
                    }
                } catch (ConvertException convertException) {
                    // A fresh exception carrying the same error type, such as
                    // CONVERT_PNG_TOO_LARGE, is thrown so the general catch below does not turn it
                    // into CONVERT_PNG_ERROR.
                    throw new ConvertException(convertException.getErrorType());
                } catch (Exception e) {
                    throw new ConvertException(OfdErrorType.CONVERT_PNG_ERROR);
                }
            }
            return imageList;
        } catch (ConvertException convertException) {
            // The outer handler passes ConvertException through unchanged. Anything else,
            // including parse failures from svgSplit, becomes CONVERT_PNG_ERROR.
            throw convertException;
        } catch (Exception e2) {
            throw new ConvertException(OfdErrorType.CONVERT_PNG_ERROR);
        }
    }

    /**
     * 根据图片类型获取对应的Transcoder
     *
     * @param imageType 图片类型
     * @return Transcoder
     */
    private static Transcoder getTranscoderByType(int imageType) {
        // An imageType of 2 gives JPEG and 3 gives TIFF. Every other value, including unknown
        // ones, falls back to PNG.
        switch (imageType) {
            //JPEG
            case 2:
                return new JPEGTranscoder();
            // TIFF
            case 3:
                return new TIFFTranscoder();
            // PNG
            default:
                return new PNGTranscoder();
        }
    }


    /**
     * svg2图片转换(单个)
     *
     * @param svgBytes   原图片svg
     * @param width      宽度(px)
     * @param height     高度(px)
     * @param imageType  图片类型
     * @return 图片
     */
    public static byte[] convertSvgBytes2Image(final byte[] svgBytes, final float width, final float height, int imageType) {
        try (
                InputStream in = new ByteArrayInputStream(svgBytes);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ) {
            // Both streams are closed by try-with-resources after the bytes are copied out. A
            // ConvertException keeps its error type, and any other failure maps to
            // CONVERT_PNG_ERROR.
            return convert2Image(in, byteArrayOutputStream, width, height, imageType);
        } catch (ConvertException convertException) {
            throw new ConvertException(convertException.getErrorType());
        }  catch (Exception e) {
            throw new ConvertException(OfdErrorType.CONVERT_PNG_ERROR);
        }
    }

    public static byte[] convert2Image(InputStream in, ByteArrayOutputStream out, float width, float height, int imageType) throws TranscoderException {
        Transcoder transcoder = SVGConversionUtil.getTranscoderByType(imageType);
        TranscoderInput input = new TranscoderInput(in);
        TranscoderOutput output  = new TranscoderOutput(out);
        // The product is computed in float from the undoubled size. For example, 50000 by 50000
        // gives 2.5e9, which exceeds Integer.MAX_VALUE and is rejected before rendering.
        float size = width * height;
        if (size > Integer.MAX_VALUE) {
            throw new ConvertException(OfdErrorType.CONVERT_PNG_TOO_LARGE);
        }
        // The hint keys are inherited constants, so they also apply to the JPEG and TIFF
        // transcoders. The image is rendered at twice the requested width and height, so the pixel
        // count is four times size.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width * 2);
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height * 2);
        // A white background fills transparent areas. Disallowing external resources keeps
        // rendering to the given input.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
        transcoder.addTranscodingHint(PNGTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
        try {
            transcoder.transcode(input, output);
        } catch (OutOfMemoryError outOfMemoryError) {
            throw new ConvertException(OfdErrorType.CONVERT_PNG_TOO_LARGE);
        }
        // toByteArray returns everything written to out, so the stream must be empty beforehand
        // for the result to be only this image.
        return out.toByteArray();
    }

}
