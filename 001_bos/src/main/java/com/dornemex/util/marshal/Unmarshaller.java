/*
 * Wraps an ObjectInput so that unmarshal reads objects and ints back, in the same order that
 * marshal wrote them.
 */
package com.dornemex.util.marshal;

import java.io.IOException;
import java.io.ObjectInput;

public class Unmarshaller
{
  private final ObjectInput in;

  public Unmarshaller(ObjectInput in) {
    this.in = in;
  }

  public Object readObject() throws IOException, ClassNotFoundException {
    return this.in.readObject();
  }

  public int readInt() throws IOException {
    return this.in.readInt();
  }
}
