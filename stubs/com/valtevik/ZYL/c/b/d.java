/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c.b;

import java.util.Date;

/**
 * License details.
 */
public interface d {
  String b();

  boolean b(e value);

  String f();

  String h();

  String m();

  String[] r();

  int s();

  Date v();

  String w();
}
