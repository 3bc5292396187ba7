/*
 * Builds a key string from a name and an argument list, and can zip or unzip such strings.
 * toString renders each argument recursively through dealObject, which sends arrays to dealArray,
 * maps to dealMap and matching objects to dealMetadataPK. By default it then replaces the text
 * with a Base64 MD5 digest of the text's Java-serialized form. zip and uzip store text as a single
 * zip entry held in an ISO-8859-1 string.
 */
package com.dornemex.bos.util;

import com.dornemex.util.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class MultiParamKeyString
{
  private static final Logger logger = Logger.getLogger(MultiParamKeyString.class);

  public static void main(String[] args)
  {
  }

  public static String zip(String s) throws IOException {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();

    ZipOutputStream zipOut = new ZipOutputStream(bOut);
    zipOut.putNextEntry(new ZipEntry("key"));
    zipOut.write(s.getBytes("UTF-8"));
    zipOut.close();

    // ISO-8859-1 keeps every byte as one char, so uzip gets the same bytes back.
    return new String(bOut.toByteArray(), "ISO-8859-1");
  }

  public static String uzip(String s) throws IOException {
    // Reads only the first entry, whatever its name.
    ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));
    zipIn.getNextEntry();
    int bSize = 16;
    byte[] tempBuf = new byte[bSize];
    // An entry with no bytes, such as one zipped from an empty string, makes this first read
    // return -1 and throws EOFException.
    int length = zipIn.read(tempBuf);
    if (length < 0) {
      throw new EOFException();
    }
    byte[] buffer = new byte[length];
    System.arraycopy(tempBuf, 0, buffer, 0, length);

    // Each read adds at most 16 bytes, which are copied together with the earlier output into a
    // new array sized to fit both.
    while (length > 0) {
      tempBuf = new byte[bSize];
      length = zipIn.read(tempBuf);
      if (length < 0) {
        break;
      }
      byte[] buffer1 = new byte[buffer.length + length];
      System.arraycopy(buffer, 0, buffer1, 0, buffer.length);
      System.arraycopy(tempBuf, 0, buffer1, buffer.length, length);

      buffer = buffer1;
      buffer1 = null;
      tempBuf = null;
    }

    return new String(buffer, "UTF-8");
  }

  public static String toStringAndZip(String name, Object[] objs)
  {
    String s = toString(name, objs);
    String zipString = null;
    try
    {
      zipString = zip(s);
    }
    catch (IOException e) {
      throw new RuntimeException("IO Exception when zip", e);
    }
    return zipString;
  }

  static boolean objectIsMetadataPK(Object o)
  {
    // Returns false when the class cannot be loaded, so this code still runs without it.
    try {
      return o.getClass().isAssignableFrom(Class.forName("com.dornemex.bos.metadata.MetaDataPK"));
    }
    catch (ClassNotFoundException e) {
    }
    return false;
  }

  public static void dealMetadataPK(StringBuffer sbuf, Object pk)
  {
    Object fullName = null;
    try {
      // Looked up by reflection. Any lookup or call failure, or a null result, falls back to
      // toString.
      Method md = pk.getClass().getMethod("getFullName", new Class[0]);
      fullName = md.invoke(pk, new Object[0]);
    }
    catch (SecurityException e) {
    }
    catch (IllegalArgumentException e) {
    }
    catch (NoSuchMethodException e) {
    }
    catch (IllegalAccessException e) {
    }
    catch (InvocationTargetException e) {
    }
    if (fullName == null) {
      fullName = pk.toString();
    }
    sbuf.append(fullName);
  }

  /**
   * Key layout: the name, then, when there are arguments, "!" and "argN:value;" for each one. For
   * ("load", {"a", null}) the result is "load!arg0:[class java.lang.String]a;arg1:null;".
   */
  public static String toString(String name, Object[] objs)
  {
    StringBuffer sbuf = new StringBuffer();
    assert (name != null && name.length() > 0);

    sbuf.append(name);

    if ((objs != null) && (objs.length > 0)) {
      sbuf.append("!");
      for (int i = 0; i < objs.length; i++) {
        sbuf.append("arg").append(i).append(":");
        dealObject(sbuf, objs[i]);

        sbuf.append(";");
      }

    }

    // the plain key is returned when the bos.mpks.digest property is "false"
    if ("false".equalsIgnoreCase(System.getProperty("bos.mpks.digest"))) {
      return sbuf.toString();
    }

    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance("MD5");

      InnerOutputStream out = new InnerOutputStream();
      ObjectOutputStream objOut = new ObjectOutputStream(out);
      // The string is hashed in its Java serialization form, stream header included, not as raw
      // UTF-8.
      objOut.writeObject(sbuf.toString());

      int length = 0;
      // Feeds the buffer in 256-byte slices bounded by size(), since the backing array can be
      // longer. For example, 600 bytes go in as 256, 256 and 88.
      for (int offset = 0; offset < out.size(); ) {
        length = Math.min(out.size() - offset, 256);

        md.update(out.getBuffer(), offset, length);

        offset += 256;
      }
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("MessageDigest error", e);
    }
    catch (IOException e)
    {
      throw new RuntimeException("IOException when generate md5", e);
    }

    byte[] out = md.digest();

    // The 16-byte MD5 result is Base64-encoded to form the key.
    return Base64Encoder.byteArrayToBase64(out);
  }

  private static void dealMap(StringBuffer sbuf, Object object)
  {
    Map map = (Map)object;
    // Sorting by key text makes the output independent of the map's iteration order. Keys whose
    // text is equal keep only the last value seen.
    TreeMap treeMap = new TreeMap();
    Iterator iter = map.keySet().iterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      StringBuffer sbuf1 = new StringBuffer();
      dealObject(sbuf1, map.get(key));

      String sKey = "";
      if ((key != null) && (sKey.toString() != null))
        sKey = key.toString();
      else {
        sKey = "null";
      }
      treeMap.put(sKey, sbuf1.toString());
    }
    sbuf.append(treeMap.toString());
  }

  private static void dealObject(StringBuffer sbuf, Object object)
  {
    if (object == null)
      sbuf.append("null");
    else {
      Class paramClass = object.getClass();
      if (paramClass.isArray())
        try {
          // A failure while rendering an array is only logged, and whatever was appended so far
          // stays.
          dealArray(sbuf, object);
        }
        catch (Exception e) {
          logger.warn(e, e);
        }
      else if (Map.class.isAssignableFrom(paramClass))
        dealMap(sbuf, object);
      else if (objectIsMetadataPK(object))
        dealMetadataPK(sbuf, object);
      else {
        // Any other object prints as its class in brackets followed by its toString: Integer 5
        // gives "[class java.lang.Integer]5".
        sbuf.append("[").append(paramClass.toString()).append("]");
        sbuf.append(object.toString());
      }
    }
  }

  private static void dealArray(StringBuffer sb, Object array) throws Exception
  {
    sb.append("{");
    int size = Array.getLength(array);
    for (int i = 0; i < size; i++) {
      // Array.get boxes primitive elements, so int {1,2} gives "{[class java.lang.Integer]1,[class
      // java.lang.Integer]2}".
      Object element = Array.get(array, i);
      dealObject(sb, element);
      if (i < size - 1)
        sb.append(",");
    }
    sb.append("}");
  }

  static class InnerOutputStream extends ByteArrayOutputStream
  {
    /**
     * Exposes the internal array without copying; only the first size() bytes hold data.
     */
    public byte[] getBuffer()
    {
      return this.buf;
    }
  }
}
