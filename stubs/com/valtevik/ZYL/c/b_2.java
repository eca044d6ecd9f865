/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c;

/**
 * The version of a key does not match the required one.
 */
public class b_2 extends Exception {
}
