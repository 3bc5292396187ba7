/*
 * Hashes bytes with BouncyCastle's SM3 digest, which gives 32 bytes, and returns them as Base64
 * through Base64Util.
 */
package com.dornemex.util;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3Util {
    /**
     * Base64 of the SM3 digest.
     */
    public static String doDigestToBase64Str(byte[] bytes) {
        SM3Digest digest = new SM3Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return Base64Util.base64encoder(hash);
    }
}
