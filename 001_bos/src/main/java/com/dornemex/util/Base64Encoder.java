/*
 * Encodes bytes as standard Base64 text with padding.
 */
package com.dornemex.util;

import java.util.Base64;

public class Base64Encoder
{
  public static String byteArrayToBase64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
