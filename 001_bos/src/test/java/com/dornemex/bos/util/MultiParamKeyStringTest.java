/*
 * Tests the cache keys of MultiParamKeyString. The plain format per argument kind is checked while
 * "bos.mpks.digest" is "false". The digest used when the property is absent is checked against its
 * own computation, and zip/uzip must give their input back.
 */
package com.dornemex.bos.util;

import static org.junit.Assert.assertEquals;

import com.dornemex.bos.Context;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class MultiParamKeyStringTest
{
  /**
   * Named gives dealMetadataPK an object with a getFullName method, and the test expects the value
   * that method returns to be appended.
   */
  public static class Named {
    public String getFullName() {
      return "pkg.Named";
    }
  }

  /**
   * Clearing the property after each test stops one test's mode from leaking into the next.
   */
  @After
  public void clearProperty() {
    System.clearProperty("bos.mpks.digest");
  }

  @Test
  public void plainKeyWritesEachArgumentKind() {
    System.setProperty("bos.mpks.digest", "false");
    Map<Object, Object> map = new HashMap<>();
    map.put("b", 2);
    map.put(null, "n");
    map.put("a", new long[] { 5 });
    Object[] args = { null, new int[] { 1, 2 }, new Object[] { "x", null }, map, "s" };
    // The expected key is the name, then "!", then "argN:" and a value with ";" for each argument.
    // Scalars appear as "[class]value" and nulls as "null". Arrays and maps appear in braces, with
    // primitive elements boxed and map keys written bare.
    assertEquals("f!arg0:null;arg1:{[class java.lang.Integer]1,[class java.lang.Integer]2};"
      + "arg2:{[class java.lang.String]x,null};"
      + "arg3:{a={[class java.lang.Long]5}, b=[class java.lang.Integer]2, null=[class java.lang.String]n};"
      + "arg4:[class java.lang.String]s;", MultiParamKeyString.toString("f", args));
    // With null or empty arguments, the key is only the name, with no "!".
    assertEquals("f", MultiParamKeyString.toString("f", null));
    assertEquals("f", MultiParamKeyString.toString("f", new Object[0]));
  }

  @Test
  public void digestedKeyIsBase64OfMd5OfTheSerializedPlainKey() throws Exception {
    System.setProperty("bos.mpks.digest", "false");
    String plain = MultiParamKeyString.toString("f", new Object[] { 1 });
    System.clearProperty("bos.mpks.digest");

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(plain);
    out.close();
    // The expected digest is computed as Base64 of the MD5 of the Java-serialized plain key
    // string.
    String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes.toByteArray()));
    assertEquals(expected, MultiParamKeyString.toString("f", new Object[] { 1 }));
  }

  @Test
  public void metadataPkWritesItsFullName() {
    StringBuffer sb = new StringBuffer();
    MultiParamKeyString.dealMetadataPK(sb, new Named());
    MultiParamKeyString.dealMetadataPK(sb, new Context("x"));
    assertEquals("pkg.Named" + "x|{}", sb.toString());
  }

  @Test
  public void uzipGivesZipInputBack() throws Exception {
    StringBuilder longKey = new StringBuilder();
    for (int i = 0; i < 300; i++) {
      longKey.append("arg").append(i).append(";\u4e2d");
    }
    // The cases cover short ASCII text, a hex-like string, mixed non-ASCII text and a long key of
    // 300 repeated parts.
    String[] keys = { "abc", "0123456789abcdef", "\u4e2d\u6587\u4e2d\u6587abcd", longKey.toString() };
    for (String key : keys) {
      assertEquals(key, MultiParamKeyString.uzip(MultiParamKeyString.zip(key)));
    }
    // toStringAndZip must equal zip applied to the plain key, so uzip gives back exactly what
    // toString returns.
    System.setProperty("bos.mpks.digest", "false");
    assertEquals(MultiParamKeyString.toString("f", new Object[] { "v" }),
      MultiParamKeyString.uzip(MultiParamKeyString.toStringAndZip("f", new Object[] { "v" })));
  }
}
