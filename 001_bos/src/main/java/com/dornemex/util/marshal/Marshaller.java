/*
 * Wraps an ObjectOutput so that an IMarshalObject's marshal writes objects and ints straight
 * through to it.
 */
package com.dornemex.util.marshal;

import java.io.IOException;
import java.io.ObjectOutput;

public class Marshaller
{
  private final ObjectOutput out;

  public Marshaller(ObjectOutput out) {
    this.out = out;
  }

  public void writeObject(Object o) throws IOException {
    this.out.writeObject(o);
  }

  public void writeInt(int i) throws IOException {
    this.out.writeInt(i);
  }
}
