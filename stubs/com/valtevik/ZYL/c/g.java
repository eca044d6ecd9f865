/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c;

import java.util.Date;

/**
 * The data of an accepted license; this stand-in accepts none, so there is never one.
 */
public abstract class g {
  /** @return The licensee. */
  public abstract String i();

  /** @return The start date. */
  public abstract Date k();

  /** @return The license version. */
  public abstract String p();
}
