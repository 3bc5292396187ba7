package com.dornemex.util;

import java.io.Serializable;
import java.util.UUID;

/**
 * Unique id of a context. read parses the string form that toString gives.
 */
public final class Uuid implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final UUID uuid;

  private Uuid(UUID uuid) {
    this.uuid = uuid;
  }

  public static Uuid create() {
    return new Uuid(UUID.randomUUID());
  }

  public static Uuid read(String s) {
    return new Uuid(UUID.fromString(s));
  }

  public String toString() {
    return this.uuid.toString();
  }
}
