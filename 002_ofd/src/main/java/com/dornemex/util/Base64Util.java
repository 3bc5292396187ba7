/*
 * Encodes bytes as padded standard Base64, used for image data URIs and digests.
 */
package com.dornemex.util;

import java.util.Base64;

public class Base64Util {
    public static String base64encoder(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
