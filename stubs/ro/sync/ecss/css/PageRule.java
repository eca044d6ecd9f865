/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package ro.sync.ecss.css;

import org.w3c.flute.css.sac.PageSelectorList;

/**
 * An @page rule.
 */
public abstract class PageRule {
  public abstract PageSelectorList getPageSelectorList();
}
