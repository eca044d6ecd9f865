/*
 * Stand-in for the CSS engine (outside code that cannot be had): an @page rule.
 */
package ro.sync.ecss.css;

import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.css.sac.PageSelectorList;

/**
 * An @page rule: its selectors, its properties and its margin boxes.
 */
public class PageRule {
  private final PageSelectorList pageSelectorList;
  private final Map<String, LexicalUnit> properties;
  private final Set<String> importantProperties;
  private final Map<String, Map<String, LexicalUnit>> marginBoxes;
  private final Map<String, StaticContent[]> marginBoxContents;

  /**
   * @param pageSelectorList The selectors.
   * @param properties The properties, shorthands expanded, in declaration order.
   * @param importantProperties The names of the properties declared !important.
   * @param marginBoxes The properties of each margin box (top-center…), by box name.
   * @param marginBoxContents The content of each margin box, by box name.
   */
  public PageRule(PageSelectorList pageSelectorList, Map<String, LexicalUnit> properties,
      Set<String> importantProperties, Map<String, Map<String, LexicalUnit>> marginBoxes,
      Map<String, StaticContent[]> marginBoxContents) {
    this.pageSelectorList = pageSelectorList;
    this.properties = properties;
    this.importantProperties = importantProperties;
    this.marginBoxes = marginBoxes;
    this.marginBoxContents = marginBoxContents;
  }

  public PageSelectorList getPageSelectorList() {
    return pageSelectorList;
  }

  public Map<String, LexicalUnit> getProperties() {
    return properties;
  }

  public boolean isImportant(String property) {
    return importantProperties.contains(property);
  }

  public Map<String, Map<String, LexicalUnit>> getMarginBoxes() {
    return marginBoxes;
  }

  /**
   * @return The content of the margin box, or null when it has none.
   */
  public StaticContent[] getMarginBoxContent(String boxName) {
    return marginBoxContents.get(boxName);
  }
}
