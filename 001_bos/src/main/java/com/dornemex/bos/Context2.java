/*
 * Layers a local key/value map over another Context. Lookups that miss the local map fall back to
 * the delegate, while put and every identity field go to the delegate. Within this code the local
 * map is filled through initOwnContext or unmarshal, never through put. Serialization writes this
 * object's base state first and the delegate's second.
 */
package com.dornemex.bos;

import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.util.marshal.Marshaller;
import com.dornemex.util.marshal.Unmarshaller;

import java.io.IOException;
import java.util.Locale;

/**
 * Layered context. Reads look in this object's own map first and then in the delegate. put and
 * the identity getters and setters all go straight to the delegate.
 */
public class Context2 extends Context
{
  private final Context delegate;

  public void initOwnContext(Context kvs)
  {
    // Copies the other context's current local entries only. Later changes to kvs are not seen
    // here, and its delegate, if it has one, is not copied.
    this.ctx.putAll(kvs.ctx);
  }

  public Context2(Context ctx) {
    this.delegate = ctx;
  }

  public Object get(Object key, Object defaultValue) {
    // Uses containsKey rather than a null check, so a local entry mapped to null hides the
    // delegate's value and returns null.
    if (this.ctx.containsKey(key)) {
      return this.ctx.get(key);
    }

    return this.delegate.get(key, defaultValue);
  }

  public Object get(Object key) {
    if (this.ctx.containsKey(key)) {
      return this.ctx.get(key);
    }

    return this.delegate.get(key);
  }

  public void put(Object key, Object value) {
    this.delegate.put(key, value);
  }

  public String getAIS() {
    return this.delegate.getAIS();
  }

  public IObjectPK getCaller() {
    return this.delegate.getCaller();
  }

  public String getClientHostIP() {
    return this.delegate.getClientHostIP();
  }

  public String getClientHostName() {
    return this.delegate.getClientHostName();
  }

  public String getContextID() {
    return this.delegate.getContextID();
  }

  public Locale getLocale() {
    return this.delegate.getLocale();
  }

  public String getSolution() {
    return this.delegate.getSolution();
  }

  public String getUserName() {
    return this.delegate.getUserName();
  }

  public void setLocale(Locale locale) {
    this.delegate.setLocale(locale);
  }

  public void setUserName(String userName) {
    this.delegate.setUserName(userName);
  }

  public void setSolution(String solution) {
    this.delegate.setSolution(solution);
  }

  public void setCaller(IObjectPK userID) {
    this.delegate.setCaller(userID);
  }

  public void setAIS(String ais) {
    this.delegate.setAIS(ais);
  }

  public void setClientHostIP(String clientHostIP) {
    this.delegate.setClientHostIP(clientHostIP);
  }

  public void setClientHostName(String clientHostName) {
    this.delegate.setClientHostName(clientHostName);
  }

  public Context2() {
    this.delegate = new Context();
  }

  public void marshal(Marshaller marshaller) throws IOException
  {
    // Writes this object's own base fields, including its own generated context id and its local
    // map, not the delegate's. The delegate follows so that unmarshal can read both back in the
    // same order.
    super.marshal(marshaller);
    this.delegate.marshal(marshaller);
  }

  public void unmarshal(Unmarshaller unmarshaller) throws IOException, ClassNotFoundException
  {
    // super.unmarshal reads the own map back into this object's own map, then the delegate reads
    // its own.
    super.unmarshal(unmarshaller);
    this.delegate.unmarshal(unmarshaller);
  }
}
