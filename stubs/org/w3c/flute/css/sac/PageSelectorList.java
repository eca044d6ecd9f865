/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package org.w3c.flute.css.sac;

/**
 * The selectors of an @page rule.
 */
public interface PageSelectorList {
  Iterable<PageSelector> getIterable();
}
