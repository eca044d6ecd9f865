/*
 * Stand-in for the CSS engine (outside code that cannot be had): lays the cells of a table on a
 * grid, honouring rowspan and colspan.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ro.sync.ecss.css.csstopdf.facade.DocumentModel.ElementNode;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * Makes the grid of each table from the display of its rows and cells.
 */
class TableLayouts extends TableLogicalLayoutFacade {
  private final StyleEngine engine;

  TableLayouts(StyleEngine engine) {
    this.engine = engine;
  }

  @Override
  public TableLogicalLayout createTableLogicalLayout(AuthorElement table) {
    List<ElementNode> rows = new ArrayList<>();
    collectRows((ElementNode) table, rows);
    Map<AuthorElement, int[]> cells = new IdentityHashMap<>();
    Set<String> taken = new HashSet<>();
    for (int r = 0; r < rows.size(); r++) {
      int column = 1;
      for (ElementNode cell : rows.get(r).childElements()) {
        if (!"table-cell".equals(engine.getStyles(cell).getDisplay())) {
          continue;
        }
        while (taken.contains((r + 1) + ":" + column)) {
          column++;
        }
        cells.put(cell, new int[] {r + 1, column});
        int rowSpan = span(cell, "rowspan");
        int columnSpan = span(cell, "colspan");
        for (int i = 0; i < rowSpan; i++) {
          for (int j = 0; j < columnSpan; j++) {
            taken.add((r + 1 + i) + ":" + (column + j));
          }
        }
        column += columnSpan;
      }
    }
    return new TableLogicalLayout() {
      @Override
      public int[] getCellIndex(AuthorElement cell) {
        return cells.get(cell);
      }
    };
  }

  private void collectRows(ElementNode parent, List<ElementNode> rows) {
    for (ElementNode child : parent.childElements()) {
      String display = engine.getStyles(child).getDisplay();
      if ("table-row".equals(display)) {
        rows.add(child);
      } else if (display.endsWith("-group") && display.startsWith("table-")) {
        collectRows(child, rows);
      }
    }
  }

  private static int span(ElementNode cell, String attribute) {
    AttrValue value = cell.getAttribute(attribute);
    try {
      return value == null ? 1 : Math.max(1, Integer.parseInt(value.getValue().trim()));
    } catch (NumberFormatException e) {
      return 1;
    }
  }
}
