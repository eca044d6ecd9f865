/*
 * Stand-in for the CSS engine (outside code that cannot be had): the computed styles of an element.
 */
package ro.sync.ecss.css;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

/**
 * The computed value of every recognized property, by index.
 */
public class Styles implements Cloneable {
  public static final int KEY_BACKGROUND_IMAGE = 0;
  public static final int KEY_BOOKMARK_LABEL = 1;
  public static final int KEY_BORDER_BOTTOM_WIDTH = 2;
  public static final int KEY_BORDER_LEFT_WIDTH = 3;
  public static final int KEY_BORDER_RIGHT_WIDTH = 4;
  public static final int KEY_BORDER_TOP_WIDTH = 5;
  public static final int KEY_COUNTER_INCREMENT = 6;
  public static final int KEY_DIRECT_WHITESPACE = 7;
  public static final int KEY_DISPLAY = 8;
  public static final int KEY_EMPTY_CELLS_BOOLEAN = 9;
  public static final int KEY_FLOAT = 10;
  public static final int KEY_FOLDABLE = 11;
  public static final int KEY_FONT = 12;
  public static final int KEY_FONT_FAMILY = 13;
  public static final int KEY_FONT_WEIGHT = 14;
  public static final int KEY_IMAGE_RESOLUTION = 15;
  public static final int KEY_IMPOSED_DISPLAY = 16;
  public static final int KEY_LINK = 17;
  public static final int KEY_LIST_STYLE_IMAGE = 18;
  public static final int KEY_MIXED_CONTENT = 19;
  public static final int KEY_NON_FOLDABLE_CHILD_NAME = 20;
  public static final int KEY_OUTLINE_WIDTH = 21;
  public static final int KEY_OXY_PDF_META_AUTHOR = 22;
  public static final int KEY_OXY_PDF_META_CUSTOM = 23;
  public static final int KEY_OXY_PDF_META_DESCRIPTION = 24;
  public static final int KEY_OXY_PDF_META_KEYWORD = 25;
  public static final int KEY_OXY_PDF_META_KEYWORDS = 26;
  public static final int KEY_OXY_PDF_META_TITLE = 27;
  public static final int KEY_PAGE = 28;
  public static final int KEY_SHOW_PLACEHOLDER = 29;
  public static final int KEY_STRING_SET = 30;
  public static final int KEY_TEXT_DECORATION_COLOR = 31;
  public static final int KEY_TEXT_DECORATION_LINE = 32;
  public static final int KEY_TEXT_DECORATION_STYLE = 33;

  /**
   * The recognized properties: name, inherited ("i") or not ("-"). The first ones are those of the
   * KEY_ constants, in their order.
   */
  static final String[][] PROPERTIES = {
      {"background-image", "-"}, {"bookmark-label", "-"}, {"border-bottom-width", "-"},
      {"border-left-width", "-"}, {"border-right-width", "-"}, {"border-top-width", "-"},
      {"counter-increment", "-"}, {"-oxy-direct-whitespace", "-"}, {"display", "-"},
      {"empty-cells", "i"}, {"float", "-"}, {"-oxy-foldable", "-"}, {"font", "i"},
      {"font-family", "i"}, {"font-weight", "i"}, {"image-resolution", "i"}, {"-oxy-display", "-"},
      {"link", "-"}, {"list-style-image", "i"}, {"content", "-"}, {"-oxy-not-foldable-child", "-"},
      {"outline-width", "-"}, {"-oxy-pdf-meta-author", "-"}, {"-oxy-pdf-meta-custom", "-"},
      {"-oxy-pdf-meta-description", "-"}, {"-oxy-pdf-meta-keyword", "-"},
      {"-oxy-pdf-meta-keywords", "-"}, {"-oxy-pdf-meta-title", "-"}, {"page", "-"},
      {"-oxy-show-placeholder", "-"}, {"string-set", "-"}, {"text-decoration-color", "-"},
      {"text-decoration-line", "-"}, {"text-decoration-style", "-"},
      // Inherited.
      {"color", "i"}, {"font-size", "i"}, {"font-style", "i"}, {"font-variant", "i"},
      {"font-stretch", "i"}, {"line-height", "i"}, {"text-align", "i"}, {"text-align-last", "i"},
      {"text-indent", "i"}, {"text-transform", "i"}, {"letter-spacing", "i"}, {"word-spacing", "i"},
      {"white-space", "i"}, {"direction", "i"}, {"visibility", "i"}, {"list-style-type", "i"},
      {"list-style-position", "i"}, {"hyphens", "i"}, {"orphans", "i"}, {"widows", "i"},
      {"border-collapse", "i"}, {"border-spacing", "i"}, {"caption-side", "i"}, {"quotes", "i"},
      {"overflow-wrap", "i"}, {"writing-mode", "i"},
      // Not inherited.
      {"clear", "-"}, {"position", "-"}, {"top", "-"}, {"right", "-"}, {"bottom", "-"}, {"left", "-"},
      {"width", "-"}, {"height", "-"}, {"min-width", "-"}, {"max-width", "-"}, {"min-height", "-"},
      {"max-height", "-"}, {"margin-top", "-"}, {"margin-right", "-"}, {"margin-bottom", "-"},
      {"margin-left", "-"}, {"padding-top", "-"}, {"padding-right", "-"}, {"padding-bottom", "-"},
      {"padding-left", "-"}, {"border-top-style", "-"}, {"border-right-style", "-"},
      {"border-bottom-style", "-"}, {"border-left-style", "-"}, {"border-top-color", "-"},
      {"border-right-color", "-"}, {"border-bottom-color", "-"}, {"border-left-color", "-"},
      {"background-color", "-"}, {"background-repeat", "-"}, {"background-position", "-"},
      {"vertical-align", "-"}, {"page-break-before", "-"}, {"page-break-after", "-"},
      {"page-break-inside", "-"}, {"break-before", "-"}, {"break-after", "-"}, {"break-inside", "-"},
      {"counter-reset", "-"}, {"bookmark-level", "-"}, {"bookmark-state", "-"}, {"table-layout", "-"},
      {"column-count", "-"}, {"column-gap", "-"}, {"column-span", "-"}, {"overflow", "-"},
      {"outline-style", "-"}, {"outline-color", "-"}, {"transform", "-"}, {"transform-rotation", "-"}};

  /**
   * The initial values that are not "none set": the engine's defaults.
   */
  private static final Map<String, Object> INITIAL = Map.of("display", "inline", "float", "none",
      "font-weight", 400, "direction", "ltr", "text-decoration-line", "none", "border-top-style", "none",
      "border-right-style", "none", "border-bottom-style", "none", "border-left-style", "none",
      "outline-style", "none");

  /**
   * The number of recognized properties.
   */
  protected static int pmCounter = PROPERTIES.length;

  private static final Map<String, Integer> INDEX = new HashMap<>();
  static {
    for (int i = 0; i < pmCounter; i++) {
      INDEX.put(PROPERTIES[i][0], i);
    }
  }

  private Object[] values = new Object[pmCounter];

  /**
   * @param defaultState true for the initial values of every property.
   */
  public Styles(boolean defaultState) {
    if (defaultState) {
      for (int i = 0; i < pmCounter; i++) {
        values[i] = INITIAL.get(PROPERTIES[i][0]);
      }
    }
  }

  /**
   * @return The index of a recognized property, or -1.
   */
  public static int getPropertyIndex(String name) {
    return INDEX.getOrDefault(name, -1);
  }

  public static String getPropertyName(int index) {
    return PROPERTIES[index][0];
  }

  public static boolean isInheritable(int index) {
    return "i".equals(PROPERTIES[index][1]);
  }

  public int getRecognizedPropertiesNumber() {
    return pmCounter;
  }

  public Object getProperty(int index) {
    return values[index];
  }

  public void setProperty(int index, Object value) {
    values[index] = value;
  }

  public void setProperty(int index, Object value, LexicalUnit lexUnit) {
    values[index] = value;
  }

  /**
   * @return The declared lexical unit of a property; this class keeps none.
   */
  public LexicalUnit getLexicalUnit(int index) {
    return null;
  }

  public String getDisplay() {
    return (String) values[KEY_DISPLAY];
  }

  public String getDirection() {
    return ((String) values[getPropertyIndex("direction")]).intern();
  }

  public String getBorderTopStyle() {
    return (String) values[getPropertyIndex("border-top-style")];
  }

  public String getBorderRightStyle() {
    return (String) values[getPropertyIndex("border-right-style")];
  }

  public String getBorderBottomStyle() {
    return (String) values[getPropertyIndex("border-bottom-style")];
  }

  public String getBorderLeftStyle() {
    return (String) values[getPropertyIndex("border-left-style")];
  }

  public String getOutlineStyle() {
    return (String) values[getPropertyIndex("outline-style")];
  }

  /**
   * @return The link target of the element (the link property), or null.
   */
  public String getLinkURL() {
    return (String) values[KEY_LINK];
  }

  public StaticContent[] getMixedContent() {
    return (StaticContent[]) values[KEY_MIXED_CONTENT];
  }

  public String[] getTextDecorationLine() {
    return ((String) values[KEY_TEXT_DECORATION_LINE]).trim().split("\\s+");
  }

  public boolean isInline() {
    return "inline".equals(getDisplay());
  }

  public boolean isInlineBlockInCSS() {
    return "inline-block".equals(getDisplay());
  }

  /**
   * @return Whether the display was imposed by the engine rather than declared.
   */
  public boolean isMorphDisplay() {
    return values[KEY_IMPOSED_DISPLAY] != null;
  }

  @Override
  public Object clone() {
    try {
      Styles copy = (Styles) super.clone();
      copy.values = values.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Styles && Arrays.deepEquals(values, ((Styles) obj).values);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(values);
  }
}
