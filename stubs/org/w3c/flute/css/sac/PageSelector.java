/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package org.w3c.flute.css.sac;

/**
 * One selector of an @page rule: a name and pseudo-pages.
 */
public interface PageSelector {
  String getName();

  Iterable<String> getPseudos();
}
