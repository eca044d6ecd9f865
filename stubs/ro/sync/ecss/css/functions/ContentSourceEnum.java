/*
 * Stand-in for the CSS engine (outside code that cannot be had): the argument of content().
 */
package ro.sync.ecss.css.functions;

/**
 * What content() copies.
 */
public enum ContentSourceEnum {
  TEXT, BEFORE, AFTER, FIRST_LETTER
}
