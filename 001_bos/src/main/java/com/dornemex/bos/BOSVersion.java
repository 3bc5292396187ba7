/*
 * Holds the fixed version string as a constant and returns it unchanged.
 */
package com.dornemex.bos;

public class BOSVersion
{
  public static final String BOS_VERSION = "6.2.0.0";

  public static String getBOSVersion()
  {
    return BOS_VERSION;
  }
}
