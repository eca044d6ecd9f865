/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c.b;

import java.util.Date;

/**
 * Base of the license details.
 */
public abstract class c implements d {
  /**
   * @return The date of the license details: none is known without an accepted license.
   */
  @Override
  public Date v() {
    return null;
  }
}
