package com.dornemex.util.marshal;

import java.io.Externalizable;
import java.io.IOException;

/**
 * An object that writes and reads its own fields. Its readExternal and writeExternal hand on to
 * ExternalizeDelegate.
 */
public interface IMarshalObject
  extends Externalizable
{
  public void marshal(Marshaller marshaller) throws IOException;

  public void unmarshal(Unmarshaller unmarshaller) throws IOException, ClassNotFoundException;
}
