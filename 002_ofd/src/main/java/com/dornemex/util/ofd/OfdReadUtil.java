/*
 * Reads the parts of an OFD package. It unzips, checks for OFD.xml, finds Document.xml through
 * DocBody/DocRoot, and resolves each path against the file that names it. Parts are parsed with
 * dom4j, and unreadable or absent parts, as well as zips without OFD.xml, are reported as
 * ConvertException with OFD_READ_ERROR. extractData chains these steps to return either the first
 * attachment or the text of all pages, and OfdConvertUtil reuses the package-private helpers.
 */
package com.dornemex.util.ofd;

import com.dornemex.config.exception.ConvertException;
import com.dornemex.util.CompressHelper;
import com.dornemex.util.OfdErrorType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class OfdReadUtil {

    /**
     * 解析xml文件，返回根节点
     */
    public static Element getElementByByte(byte[] xmlBytes) {
        // An absent part (null bytes) and a parse failure both reach the same error.
        try {
            if (xmlBytes != null) {
                return new SAXReader().read(new ByteArrayInputStream(xmlBytes)).getRootElement();
            }
        } catch (DocumentException e) {
            // falls through to the error below
        }
        throw new ConvertException(OfdErrorType.OFD_READ_ERROR);
    }

    /**
     * The text of the element at a slash path of local names below the root, or null.
     */
    public static String getTextByPath(byte[] xmlBytes, String path) {
        Element element = getElementByByte(xmlBytes);
        // element matches by name, so the path follows the first child with each name.
        for (String name : path.split("/")) {
            element = element.element(name);
            if (element == null) {
                return null;
            }
        }
        return element.getTextTrim();
    }

    /**
     * Where a path written in the file at basePath lies in the package: "/x" is absolute, a path
     * already under basePath's folder stays, any other is relative to that folder.
     */
    public static String getDirPath(String path, String basePath) {
        // For example, "/Doc_0/Document.xml" gives "Doc_0/Document.xml", and
        // "Pages/Page_0/Content.xml" against "Doc_0/Document.xml" gives
        // "Doc_0/Pages/Page_0/Content.xml". A basePath without "/" has an empty folder, so the
        // path is kept as it is.
        if (path.startsWith("/")) {
            return path.substring(1);
        }
        String baseDir = basePath.substring(0, basePath.lastIndexOf('/') + 1);
        return path.startsWith(baseDir) ? path : baseDir + path;
    }

    /**
     * 提取ofd内容: the first attachment (file_type, file_name, file_data), or without one the
     * pages' text as file_type "ofd".
     */
    public static Map<String, Object> extractData(byte[] fileBytes) {
        Map<String, byte[]> files = readPackage(fileBytes);
        String docPath = getDocPath(files);
        Element document = getElementByByte(files.get(docPath));
        Map<String, Object> data = new HashMap<>();
        // The text of Attachments is the location of the attachments file, relative to
        // Document.xml.
        String attachmentsLoc = document.elementTextTrim("Attachments");
        if (attachmentsLoc != null) {
            String attachmentsPath = getDirPath(attachmentsLoc, docPath);
            Element attachment = getElementByByte(files.get(attachmentsPath)).element("Attachment");
            if (attachment != null) {
                String filePath = getDirPath(attachment.elementTextTrim("FileLoc"), attachmentsPath);
                // The type is the lower-cased extension, so "Data.XML" gives "xml"; a path without
                // a dot gives the whole path lower-cased.
                data.put("file_type", filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase());
                data.put("file_name", attachment.attributeValue("Name"));
                data.put("file_data", new String(files.get(filePath), StandardCharsets.UTF_8));
                return data;
            }
        }
        // Text from the pages is joined in page order with no separator.
        StringBuilder text = new StringBuilder();
        for (String pagePath : getPagePaths(document, docPath)) {
            appendTextCode(getElementByByte(files.get(pagePath)), text);
        }
        data.put("file_type", "ofd");
        data.put("file_data", text.toString());
        return data;
    }

    /**
     * Unzip failures and zips without OFD.xml end in the same error.
     */
    static Map<String, byte[]> readPackage(byte[] fileBytes) {
        try {
            Map<String, byte[]> files = CompressHelper.decompress(fileBytes);
            if (files.containsKey("OFD.xml")) {
                return files;
            }
        } catch (IOException e) {
            // falls through to the error below
        }
        throw new ConvertException(OfdErrorType.OFD_READ_ERROR);
    }

    /**
     * The path of the first document's Document.xml.
     */
    static String getDocPath(Map<String, byte[]> files) {
        // OFD.xml sits at the package root, so DocRoot resolves with an empty base folder.
        return getDirPath(getTextByPath(files.get("OFD.xml"), "DocBody/DocRoot"), "OFD.xml");
    }

    static List<String> getPagePaths(Element document, String docPath) {
        List<String> pagePaths = new ArrayList<>();
        // Page paths keep the order of the Page elements and resolve against Document.xml.
        for (Element page : document.element("Pages").elements("Page")) {
            pagePaths.add(getDirPath(page.attributeValue("BaseLoc"), docPath));
        }
        return pagePaths;
    }

    private static void appendTextCode(Element element, StringBuilder text) {
        // Walks the tree depth-first, taking the text of each TextCode without looking inside it.
        for (Element child : element.elements()) {
            if ("TextCode".equals(child.getName())) {
                text.append(child.getText());
            } else {
                appendTextCode(child, text);
            }
        }
    }
}
