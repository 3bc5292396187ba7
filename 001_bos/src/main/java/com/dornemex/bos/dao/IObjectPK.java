package com.dornemex.bos.dao;

import com.dornemex.util.marshal.IMarshalObject;

/**
 * Key made of named fields. It is marshalled, cloned and compared, so equals and hashCode must
 * agree.
 */
public abstract interface IObjectPK
  extends IMarshalObject, Cloneable, Comparable
{
  public abstract String[] getKeyFields();

  public abstract Object getKeyValue(String paramString);

  public abstract void setKeyValue(String paramString, Object paramObject);

  public abstract String toString();

  public abstract boolean equals(Object paramObject);

  public abstract int hashCode();
}
