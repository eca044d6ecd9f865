/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package org.w3c.flute.parser;

import org.w3c.css.sac.LexicalUnit;

/**
 * A lexical unit that serializes itself without its successors.
 */
public abstract class LexicalUnitImpl implements LexicalUnit {
  public abstract String toStringNoNext();
}
