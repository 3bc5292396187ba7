/*
 * Turns bytes into a hex string using BouncyCastle's Hex encoder.
 */
package com.dornemex.util;

import org.bouncycastle.util.encoders.Hex;

public class HexUtil {
    /**
     * Lower-case hex.
     */
    public static String encodeHexStr(byte[] bytes) {
        return Hex.toHexString(bytes);
    }
}
