/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c;

import java.util.Date;
import java.util.List;

/**
 * What the program tells the validator about itself.
 */
public interface l {
  String b(List<String> components);

  Date b();

  String c();

  String d();
}
