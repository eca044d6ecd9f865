/*
 * Stand-in for the CSS engine (outside code that cannot be had); see StyleEngine.
 */
package ro.sync.ecss.css.csstopdf.facade;

import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * The grid of a table.
 */
public abstract class TableLogicalLayout {
  /**
   * @return {row, column} of the cell, or null.
   */
  public abstract int[] getCellIndex(AuthorElement cell);
}
