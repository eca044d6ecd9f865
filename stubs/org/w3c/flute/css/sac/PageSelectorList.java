/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package org.w3c.flute.css.sac;

/**
 * The selectors of an @page rule.
 */
public interface PageSelectorList {
  Iterable<PageSelector> getIterable();
}
