/*
 * Runs a Context end to end as a demonstration. It builds the context, serializes it and reads it
 * back, and layers a Context2 over the result with its own overriding entry. It then prints cache
 * keys from MultiParamKeyString in plain and digested form, and a zip/uzip round trip.
 */
package com.dornemex.bos.example;

import com.dornemex.bos.Context;
import com.dornemex.bos.Context2;
import com.dornemex.bos.util.MultiParamKeyString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * Builds a context, sends it over the wire, reads through a Context2 and makes cache keys.
 */
public class ContextExample
{
  public static void main(String[] args) throws Exception
  {
    Context ctx = new Context(null, "demo-sln", "ais1", Locale.CHINA);
    ctx.setUserName("alice");
    ctx.put("orgUnit", "HQ");
    ctx.put("period", Integer.valueOf(202612));
    System.out.println("before: " + ctx + " id=" + ctx.getContextID());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(ctx);
    out.close();
    Context back = (Context) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    System.out.println("after:  " + back + " id=" + back.getContextID());

    Context2 layered = new Context2(back);
    Context own = new Context();
    own.put("orgUnit", "Branch");
    // "orgUnit" now reads "Branch" from the own map, "period" falls back to the deserialized base,
    // and "missing" gives the default.
    layered.initOwnContext(own);
    System.out.println("Context2 reads orgUnit=" + layered.get("orgUnit") + ", period=" + layered.get("period")
      + ", missing=" + layered.get("missing", "default"));

    Object[] params = { "HQ", new int[] { 1, 2 }, null };
    // The value "false" gives the readable key; once the property is cleared, toString returns the
    // digested form.
    System.setProperty("bos.mpks.digest", "false");
    String plain = MultiParamKeyString.toString("getBalance", params);
    System.out.println("plain key:    " + plain);
    System.clearProperty("bos.mpks.digest");
    System.out.println("digested key: " + MultiParamKeyString.toString("getBalance", params));

    // The plain key is zipped so that the printed length and the uzip result can be compared with
    // it.
    String zipped = MultiParamKeyString.zip(plain);
    System.out.println("zip: " + zipped.length() + " chars, uzip: " + MultiParamKeyString.uzip(zipped));
  }
}
