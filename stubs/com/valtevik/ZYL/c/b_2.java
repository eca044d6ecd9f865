/*
 * Stand-in for the licence library (outside code that cannot be had): it refuses every key, and
 * licence checking is never switched off.
 */
package com.valtevik.ZYL.c;

/**
 * The version of a key does not match the required one.
 */
public class b_2 extends Exception {
  public b_2(String message) {
    super(message);
  }
}
