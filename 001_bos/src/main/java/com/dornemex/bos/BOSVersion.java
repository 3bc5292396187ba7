package com.dornemex.bos;

public class BOSVersion
{
  public static final String BOS_VERSION = "6.2.0.0";

  public static String getBOSVersion()
  {
    // Must stay equal to BOS_VERSION; the literal is repeated here instead of returning the
    // constant.
    return "6.2.0.0";
  }
}
