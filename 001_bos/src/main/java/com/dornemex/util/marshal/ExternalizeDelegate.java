package com.dornemex.util.marshal;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Runs an object's marshal and unmarshal as its Externalizable writeExternal and readExternal.
 */
public class ExternalizeDelegate
{
  private final IMarshalObject object;

  public ExternalizeDelegate(IMarshalObject object) {
    this.object = object;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    this.object.marshal(new Marshaller(out));
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    this.object.unmarshal(new Unmarshaller(in));
  }
}
