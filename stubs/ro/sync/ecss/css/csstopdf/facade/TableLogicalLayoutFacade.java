/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package ro.sync.ecss.css.csstopdf.facade;

import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * Lays tables out on a grid.
 */
public abstract class TableLogicalLayoutFacade {
  public abstract TableLogicalLayout createTableLogicalLayout(AuthorElement table);
}
