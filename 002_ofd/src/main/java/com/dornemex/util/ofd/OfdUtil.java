/*
 * Static entry points over the OFD helpers. Extraction calls go to OfdReadUtil.extractData,
 * signature checks go to OfdSignUtil, and conversions go to OfdConvertUtil with defaults filled
 * in: zoom 1, image type 1 and page -1. No state is held, so each call processes the given bytes
 * from scratch.
 */
package com.dornemex.util.ofd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.util.StrUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfdUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(OfdUtil.class);


    /**
     * 提取ofd内容
     *
     * @param fileBytes
     * @return
     */
    public static Map<String, Object> getInvoiceMap(byte[] fileBytes) {
        return OfdReadUtil.extractData(fileBytes);
    }

    /**
     * 提取ofd内xbrl文件内容
     *
     * @param fileBytes
     * @return
     */
    public static String getXbrlStr(byte[] fileBytes) {
        // Returns null unless extractData reports file_type "xbrl". String.valueOf turns a null
        // file_data into the text "null".
        String str = null;
        Map<String, Object> invoiceMap = OfdReadUtil.extractData(fileBytes);
        if ("xbrl".equals(invoiceMap.get("file_type"))) {
            str = String.valueOf(invoiceMap.get("file_data"));
        }
        return str;
    }
    
    /**
     * 提取ofd内xbrl文件转json
     *
     * @param fileBytes
     * @return
     */
    public static JSONObject getXbrlJson(byte[] fileBytes) {
        // Returns null unless the extracted type is xbrl. The name falls back to an empty string
        // when file_name is null, and the message is file_data as text.
        JSONObject jsonObject = null;
        Map<String, Object> invoiceMap = OfdReadUtil.extractData(fileBytes);
        if ("xbrl".equals(invoiceMap.get("file_type"))) {
        	jsonObject = new JSONObject();
        	jsonObject.put("name", StrUtil.nullToDefault((String) invoiceMap.get("file_name"), ""));
        	jsonObject.put("message", String.valueOf(invoiceMap.get("file_data")));
        }
        return jsonObject;
    }
    
    /**
     * 提取ofd内容(JSON格式)
     *
     * @param fileBytes
     * @return
     */
    public static JSONObject getInvoiceJSON(byte[] fileBytes) {
        // Serialising to a JSON string and parsing it back turns nested maps and lists into
        // fastjson JSONObject and JSONArray values.
        return JSONObject.parseObject(JSON.toJSONString(getInvoiceMap(fileBytes)));
    }

    /**
     * 验证文档签名
     *
     * @param fileBytes
     * @return 验证成功返回true，验证失败抛出异常
     */
    public static boolean verifySign(byte[] fileBytes) {
        // With taxFlag false, the issuer fingerprint need not match, and certificate-reading
        // errors only get logged.
        return OfdSignUtil.verifySign(fileBytes, false);
    }
    
    
    /**
     * 验证文档签名，并校验发证机构指纹是否为指定证书
     *
     * @param fileBytes
     * @return 验证成功返回true，验证失败抛出异常
     */
    public static boolean verifySignTax(byte[] fileBytes) {
        // With taxFlag true, certificate-reading errors are fatal and the issuer fingerprint must
        // equal one of the two fixed values in OfdSignUtil.
        return OfdSignUtil.verifySign(fileBytes, true);
    }

    /**
     * 验证文档签名并返回证书信息(userInfo对应的是被发证信息，issuedInfo对应的是发证信息)
     * FINGER_PRINT对应的是指纹，START_TIME和END_TIME对应的时间戳
     * @param fileBytes
     * @return
     */
    private static Map<String, Object> verifySignAndGetCerInfo(byte[] fileBytes) {
        // With fullFlag true and taxFlag false, the map may be null when the certificate could not
        // be read, and it is empty for the object-identifier signature layout.
        return OfdSignUtil.verifySignAndGetCerInfo(fileBytes, true, false);
    }

    public static byte[] convertToSvg(byte[] fileBytes) {
        return OfdConvertUtil.convertToSvg(fileBytes);
    }

    public static byte[] convertToPng(byte[] fileBytes) {
        // Image type 1 is the value every Png-named method here passes.
        return OfdConvertUtil.convertToImage(fileBytes, 1f, 1);
    }
    
    
    public static byte[] convertToImage(byte[] fileBytes, int imageType) {
        return OfdConvertUtil.convertToImage(fileBytes, 1f, imageType);
    }

    /**
     * 把OFD 文档转成多张Png图片
     *
     * @param fileBytes
     * @return
     */
    public static List<Object> convertToMulPngStr(byte[] fileBytes) {
        // Passes -1 where convertToImageByPageNo passes a page number.
        return OfdConvertUtil.convertToMultImage(fileBytes, 1f, true, 1, -1);
    }

    /**
     * 把OFD 文档转成多张高清图片
     *
     * @param fileBytes
     * @return
     */
    public static List<Object> convertToHDMulImageStr(byte[] fileBytes, float zoomScale, int imageType) {
        return OfdConvertUtil.convertToMultImage(fileBytes, zoomScale, true, imageType, -1);
    }
    
    /**
     * 把OFD 文档按指定图片类型转成多张图片
     *
     * @param fileBytes
     * @return
     */
    public static List<Object> convertToMulImageStr(byte[] fileBytes, int imageType) {
        return OfdConvertUtil.convertToMultImage(fileBytes, 1f, true, imageType, -1);
    }
    
    /**
     * 把OFD 文档指定页转成图片
     *
     * @param fileBytes
     * @return
     */
    public static String convertToImageByPageNo(byte[] fileBytes, float zoomScale, int imageType, int pageNo) {
    	// Keeps only the first element, cast to String, or null when the list is null or empty.
    	List<Object> list = OfdConvertUtil.convertToMultImage(fileBytes, zoomScale, true, imageType, pageNo);
    	String rsStr = null;
    	if (list != null && !list.isEmpty()) {
    		rsStr = (String)list.get(0);
    	}
        return rsStr;
    }
    
    

    /**
     * 把OFD 文档转成多张高清Png图片
     *
     * @param fileBytes
     * @return
     */
    public static List<Object> convertToHDMulPngStr(byte[] fileBytes, float zoomScale) {
        return OfdConvertUtil.convertToMultImage(fileBytes, zoomScale, true, 1, -1);
    }

    public static byte[] convertToPdf(byte[] fileBytes) {
        // Same call as convertToPdfNew, with -1 for the page.
        return OfdConvertUtil.convertToPdfNew(fileBytes, -1);
    }

    /**
     * OFD转PDF
     *
     * @param fileBytes 原文件字节数组
     * @param pageNo    转换页数，-1转换全部
     * @return
     */
    public static List<byte[]> convertToPdfList(byte[] fileBytes, int pageNo) {
        // Returns one PDF byte array per list entry; pageNo -1 converts every page.
        return OfdConvertUtil.convertToPdfList(fileBytes, pageNo);
    }

    /**
     * OFD转PDF
     *
     * @param fileBytes
     * @return
     */
    public static byte[] convertToPdfNew(byte[] fileBytes) {
        return OfdConvertUtil.convertToPdfNew(fileBytes, -1);
    }

    public static byte[] convertToHDPng(byte[] fileBytes, float multipleNum) {
        // multipleNum is passed as the zoom scale, with image type 1.
        return OfdConvertUtil.convertToImage(fileBytes, multipleNum, 1);
    }
    
    public static byte[] convertToHDImage(byte[] fileBytes, float zoomScale, int imageType) {
        return OfdConvertUtil.convertToImage(fileBytes, zoomScale, imageType);
    }


}
