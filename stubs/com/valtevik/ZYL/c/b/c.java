/*
 * Stand-in for the licence library (outside code that cannot be had): it refuses every key, and
 * licence checking is never switched off.
 */
package com.valtevik.ZYL.c.b;

import java.util.Date;

/**
 * Base of the licence details.
 */
public abstract class c implements d {
  /**
   * @return The date of the licence details: none is known without an accepted licence.
   */
  @Override
  public Date v() {
    return null;
  }
}
