/*
 * Carries per-call identity and settings: caller key, solution, AIS, locale, client host data and
 * user name, plus a free-form key/value map. A fresh UUID string becomes the context id unless one
 * is passed in. marshal and unmarshal write and read the fields in one fixed order, followed by
 * the map's entry count and its entries, so the two methods must change together. Java
 * externalization goes through ExternalizeDelegate rather than straight through these fields.
 */
package com.dornemex.bos;

import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.util.Uuid;
import com.dornemex.util.marshal.ExternalizeDelegate;
import com.dornemex.util.marshal.IMarshalObject;
import com.dornemex.util.marshal.Marshaller;
import com.dornemex.util.marshal.Unmarshaller;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Context
  implements IMarshalObject
{
  private static final Logger logger = Logger.getLogger(Context.class);
  public static final String OBJECT_CONTEXT_FEATURE = "IS_OBJECT_CONTEXT";
  public static final String CURRENT_MODE = "current_mode";
  public static final String DEBUG = "DEBUG";
  public static final String STUDIO = "STUDIO";
  public static final String METADATAPATH = "METADATAPATH";
  public static final String BIM_RUNTIME = "BIM_RUNTIME";
  public static final String DEVMETADATALOADER = "DEVMETADATALOADER";
  private String contextID;
  private IObjectPK userID = null;
  private String solution = null;
  private String ais = null;
  private Locale locale = null;

  private String clientHostIP = null;
  private String clientHostName = null;
  private String userName = null;

  /**
   * User-defined entries. HashMap allows null keys and values, and get treats a stored null the
   * same as a missing key.
   */
  protected Map ctx = new HashMap();

  public Context() {
    this(null, null, null, null, null);
  }

  public Context(String slnName) {
    this(null, slnName, null, null, null);
  }

  public Context(IObjectPK userID, String solution, String ais, Locale locale) {
    this(userID, solution, ais, locale, null);
  }

  /**
   * The other three constructors all funnel here, passing null for every argument they lack.
   */
  public Context(IObjectPK userID, String solution, String ais, Locale locale, String contextID)
  {
    this.userID = userID;
    this.ais = ais;
    this.solution = solution;
    this.locale = locale;

    logger.debug("old contextID is " + contextID);
    // A null id gets a newly created UUID string, so each context built without an id gets its
    // own.
    if (contextID != null)
      this.contextID = contextID;
    else
      this.contextID = Uuid.create().toString();
  }

  public String[] getUserDefineFields() {
    // Returns a copy of the keys at call time. It needs every key to be a String, or toArray
    // throws ArrayStoreException.
    return (String[])this.ctx.keySet().toArray(new String[0]);
  }

  public Set getUserDefineFieldKeySet() {
    // Returns the map's live key view, so removing a key from it removes the entry.
    return this.ctx.keySet();
  }

  public Object get(Object key, Object defaultValue) {
    Object o = this.ctx.get(key);
    // A key mapped to null also yields defaultValue: put("k", null) followed by get("k", "d")
    // returns "d".
    if (o == null) {
      return defaultValue;
    }
    return o;
  }

  public Object get(Object key)
  {
    return this.ctx.get(key);
  }

  public void put(Object key, Object value) {
    this.ctx.put(key, value);
  }

  public Object remove(Object key) {
    return this.ctx.remove(key);
  }

  public IObjectPK getCaller() {
    return this.userID;
  }

  public Locale getLocale() {
    // Never returns null: when no locale is set, each call returns a new Locale built from the
    // fixed code below.
    if (this.locale == null) {
      return new Locale("l2");
    }
    return this.locale;
  }

  public String getSolution() {
    return this.solution;
  }

  public void setSolution(String solution) {
    this.solution = solution;
  }

  public void setCaller(IObjectPK userID) {
    this.userID = userID;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public String getContextID() {
    return this.contextID;
  }

  public String getAIS() {
    return this.ais;
  }

  public void setAIS(String ais)
  {
    this.ais = ais;
  }

  public void setClientHostIP(String clientHostIP) {
    this.clientHostIP = clientHostIP;
  }

  public void setClientHostName(String clientHostName) {
    this.clientHostName = clientHostName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getClientHostIP() {
    return this.clientHostIP;
  }

  public String getClientHostName() {
    return this.clientHostName;
  }

  public String getUserName() {
    return this.userName;
  }

  public void marshal(Marshaller marshaller)
    throws IOException
  {
    // The id string is turned into a Uuid before writing, so it must be in a form Uuid.read
    // accepts. unmarshal turns it back into a string with toString.
    marshaller.writeObject(Uuid.read(this.contextID));
    marshaller.writeObject(this.userID);
    marshaller.writeObject(this.solution);
    marshaller.writeObject(this.ais);
    marshaller.writeObject(this.locale);
    marshaller.writeObject(this.clientHostIP);
    marshaller.writeObject(this.clientHostName);
    marshaller.writeObject(this.userName);
    // The entry count comes first so unmarshal knows how many key/value pairs to read.
    marshaller.writeInt(this.ctx.size());
    Iterator iter = this.ctx.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      marshaller.writeObject(entry.getKey());
      marshaller.writeObject(entry.getValue());
    }
  }

  /**
   * Reads the values in the same order marshal wrote them; a type mismatch here throws
   * ClassCastException.
   */
  public void unmarshal(Unmarshaller unmarshaller) throws IOException, ClassNotFoundException {
    this.contextID = ((Uuid)unmarshaller.readObject()).toString();
    this.userID = (IObjectPK)unmarshaller.readObject();
    this.solution = (String)unmarshaller.readObject();
    this.ais = (String)unmarshaller.readObject();
    this.locale = (Locale)unmarshaller.readObject();
    this.clientHostIP = (String)unmarshaller.readObject();
    this.clientHostName = (String)unmarshaller.readObject();
    this.userName = (String)unmarshaller.readObject();
    int size = unmarshaller.readInt();
    for (int i = 0; i < size; i++) {
      Object key = unmarshaller.readObject();
      Object val = unmarshaller.readObject();
      // Entries go into this object's own map, on top of anything already there, also in Context2,
      // whose put would send them to the delegate.
      this.ctx.put(key, val);
    }
  }

  /**
   * Both hooks are final, so subclasses cannot replace this routing.
   */
  public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    new ExternalizeDelegate(this).readExternal(in);
  }

  public final void writeExternal(ObjectOutput out) throws IOException {
    new ExternalizeDelegate(this).writeExternal(out);
  }

  /**
   * Joins the non-null fields, each followed by "|", then the map. Skipped fields shift the
   * positions of the rest: with only solution "s" and locale en set, the result is "s|en|{}".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if(userID != null){
    	sb.append(userID);
    	sb.append("|");
    }
    if(solution != null){
    	sb.append(solution); 
    	sb.append("|");
    }
    if(ais != null){
    	sb.append(ais); 
    	sb.append("|");
    }
    if(locale != null){
    	sb.append(locale); 
    	sb.append("|");
    }
    if(clientHostIP != null){
    	sb.append(clientHostIP); 
    	sb.append("|");
    }
    if(clientHostName != null){
    	sb.append(clientHostName); 
    	sb.append("|");
    }
    if(userName != null){
    	sb.append(userName); 
    	sb.append("|");
    }
    if(ctx != null){
    	sb.append(ctx);
    }
    return sb.toString();
  }
}
