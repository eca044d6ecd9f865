/*
 * Stand-in for the licence library (outside code that cannot be had): it refuses every key, and
 * licence checking is never switched off.
 */
package com.valtevik.ZYL.c.b;

/**
 * A licence detail to test.
 */
public class e {
}
