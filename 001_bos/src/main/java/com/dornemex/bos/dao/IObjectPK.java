/*
 * Primary key contract: named key fields with get and set per field; marshalable, cloneable and
 * comparable, with equality and hashing declared.
 */
package com.dornemex.bos.dao;

import com.dornemex.util.marshal.IMarshalObject;

public interface IObjectPK
  extends IMarshalObject, Cloneable, Comparable
{
  public String[] getKeyFields();

  public Object getKeyValue(String keyField);

  public void setKeyValue(String keyField, Object value);

  public String toString();

  public boolean equals(Object obj);

  public int hashCode();
}
