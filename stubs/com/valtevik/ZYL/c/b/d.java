/*
 * Stand-in for the licence library (outside code that cannot be had): it refuses every key, and
 * licence checking is never switched off.
 */
package com.valtevik.ZYL.c.b;

import java.util.Date;

/**
 * Licence details.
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
