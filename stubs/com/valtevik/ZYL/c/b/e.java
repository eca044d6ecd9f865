/*
 * Stand-in for the license library (outside code that cannot be had): it refuses every key, and
 * license checking is never switched off.
 */
package com.valtevik.ZYL.c.b;

/**
 * A license detail to test.
 */
public class e {
}
