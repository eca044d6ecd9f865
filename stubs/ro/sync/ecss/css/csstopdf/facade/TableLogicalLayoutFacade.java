/*
 * Stand-in for the CSS engine (outside code that cannot be had); see StyleEngine.
 */
package ro.sync.ecss.css.csstopdf.facade;

import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * Lays tables out on a grid.
 */
public abstract class TableLogicalLayoutFacade {
  public abstract TableLogicalLayout createTableLogicalLayout(AuthorElement table);
}
