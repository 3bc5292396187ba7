/*
 * Tests how Context stores its fixed fields and user-defined entries, and how Context2 layers its
 * own map over a base Context. Both are checked directly and after a Java serialization round trip
 * through roundTrip.
 */
package com.dornemex.bos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import org.junit.Test;

public class ContextTest
{
  /**
   * Serializes the object into memory and deserializes it again, so the result has passed through
   * writeObject and readObject.
   */
  static Object roundTrip(Object o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(o);
    out.close();
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  @Test
  public void contextHoldsFieldsAndEntries() {
    Context ctx = new Context(null, "s", "a", null);
    // A null locale argument is expected to give a default locale whose language is "l2".
    assertEquals("l2", ctx.getLocale().getLanguage());
    ctx.setLocale(Locale.ENGLISH);
    ctx.setClientHostIP("127.0.0.1");
    ctx.setClientHostName("host");
    ctx.setUserName("u");
    // The expected text joins the fields with "|" in this order: solution, AIS, locale language,
    // client IP, host name, user name, then the entry map.
    assertEquals("s|a|en|127.0.0.1|host|u|{}", ctx.toString());

    ctx.put("k", "v");
    // A key stored with a null value behaves like a missing key when get is given a default.
    ctx.put("n", null);
    assertEquals("v", ctx.get("k"));
    assertEquals("d", ctx.get("n", "d"));
    assertEquals("d", ctx.get("missing", "d"));
    // The array is a snapshot and keeps both keys, while removing "n" from the key set also
    // removes it from the context.
    String[] keys = ctx.getUserDefineFields();
    ctx.getUserDefineFieldKeySet().remove("n");
    assertEquals(2, keys.length);
    assertArrayEquals(new String[] { "k" }, ctx.getUserDefineFields());
    assertEquals("v", ctx.remove("k"));
    assertNull(ctx.get("k"));
    // Each new Context gets its own id.
    assertNotEquals(new Context().getContextID(), new Context().getContextID());
  }

  @Test
  public void contextSurvivesTheWire() throws Exception {
    Context ctx = new Context(null, "s", "a", Locale.CHINA);
    ctx.setClientHostIP("127.0.0.1");
    ctx.setClientHostName("host");
    ctx.setUserName("u");
    ctx.put("k", Integer.valueOf(7));
    ctx.put("k2", "v2");

    // The id, all fields, the locale and an Integer entry must come back unchanged.
    Context back = (Context) roundTrip(ctx);
    assertEquals(ctx.getContextID(), back.getContextID());
    assertEquals(ctx.toString(), back.toString());
    assertEquals(Locale.CHINA, back.getLocale());
    assertEquals("u", back.getUserName());
    assertEquals(Integer.valueOf(7), back.get("k"));
  }

  @Test
  public void context2ReadsOwnMapThenDelegate() {
    Context base = new Context(null, "s", null, null);
    base.put("shared", "base");
    base.put("onlyBase", "b");
    Context own = new Context();
    own.put("shared", "own");
    own.put("nullHere", null);
    base.put("nullHere", "hidden");

    // Context2 looks up keys in its own map first and falls back to base only when its own map
    // lacks the key.
    Context2 layered = new Context2(base);
    layered.initOwnContext(own);
    assertEquals("own", layered.get("shared"));
    assertEquals("b", layered.get("onlyBase"));
    assertEquals("b", layered.get("onlyBase", "d"));
    assertEquals("d", layered.get("missing", "d"));
    // A null stored in the own map still hides the base value, and the default is not used either.
    assertNull(layered.get("nullHere"));
    assertNull(layered.get("nullHere", "d"));

    // Writes and setters go through to base rather than to the own map.
    layered.put("new", "x");
    layered.setLocale(Locale.GERMAN);
    layered.setUserName("u");
    assertEquals("x", base.get("new"));
    assertEquals(Locale.GERMAN, base.getLocale());
    assertEquals("u", base.getUserName());
    assertEquals("s", layered.getSolution());
    assertEquals(base.getContextID(), layered.getContextID());

    layered.setSolution("s2");
    layered.setAIS("a2");
    layered.setClientHostIP("127.0.0.1");
    layered.setClientHostName("host");
    assertEquals("s2", layered.getSolution());
    assertEquals("a2", layered.getAIS());
    assertEquals("127.0.0.1", layered.getClientHostIP());
    assertEquals("host", layered.getClientHostName());
  }

  @Test
  public void context2WireRoundTripKeepsOwnEntries() throws Exception {
    Context base = new Context(null, "s", "a", Locale.FRENCH);
    base.put("b", "1");
    base.put("shared", "base");
    Context own = new Context();
    own.put("o", "2");
    own.put("shared", "own");
    Context2 layered = new Context2(base);
    layered.initOwnContext(own);

    Context2 back = (Context2) roundTrip(layered);
    assertEquals(base.getContextID(), back.getContextID());
    assertEquals("s", back.getSolution());
    assertEquals(Locale.FRENCH, back.getLocale());
    assertEquals("1", back.get("b"));
    assertEquals("2", back.get("o"));
    assertEquals("own", back.get("shared"));
    // The test expects two names, not the three keys (b, shared, o) that both maps hold together.
    assertEquals(2, back.getUserDefineFields().length);
  }

  @Test
  public void versionIsTheConstant() {
    assertEquals(BOSVersion.BOS_VERSION, BOSVersion.getBOSVersion());
  }
}
