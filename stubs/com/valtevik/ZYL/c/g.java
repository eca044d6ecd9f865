/*
 * Stand-in for the licence library (outside code that cannot be had): it refuses every key, and
 * licence checking is never switched off.
 */
package com.valtevik.ZYL.c;

import java.util.Date;

/**
 * The data of an accepted licence.
 */
public class g {
  private final String name;
  private final Date start;
  private final String version;

  g(String name, Date start, String version) {
    this.name = name;
    this.start = start;
    this.version = version;
  }

  /** @return The licensee. */
  public String i() {
    return name;
  }

  /** @return The start date. */
  public Date k() {
    return start;
  }

  /** @return The licence version. */
  public String p() {
    return version;
  }
}
