/*
 * Stand-in for the CSS engine (outside code that cannot be had): the computed styles of an element.
 */
package ro.sync.ecss.css;

import java.util.Arrays;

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
   * The recognized properties: name, inherited ("i") or not ("-"), initial value (null: none).
   */
  static final String[][] PROPERTIES = {
      {"background-image", "-", null}, {"bookmark-label", "-", null},
      {"border-bottom-width", "-", "medium"}, {"border-left-width", "-", "medium"},
      {"border-right-width", "-", "medium"}, {"border-top-width", "-", "medium"},
      {"counter-increment", "-", null}, {"-oxy-direct-whitespace", "-", null},
      {"display", "-", "inline"}, {"empty-cells", "i", "show"}, {"float", "-", "none"},
      {"-oxy-foldable", "-", null}, {"font", "i", null}, {"font-family", "i", "serif"},
      {"font-weight", "i", "normal"}, {"image-resolution", "i", null}, {"-oxy-display", "-", null},
      {"link", "-", null}, {"list-style-image", "i", null}, {"content", "-", null},
      {"-oxy-not-foldable-child", "-", null}, {"outline-width", "-", "medium"},
      {"-oxy-pdf-meta-author", "-", null}, {"-oxy-pdf-meta-custom", "-", null},
      {"-oxy-pdf-meta-description", "-", null}, {"-oxy-pdf-meta-keyword", "-", null},
      {"-oxy-pdf-meta-keywords", "-", null}, {"-oxy-pdf-meta-title", "-", null},
      {"page", "-", null}, {"-oxy-show-placeholder", "-", null}, {"string-set", "-", null},
      {"text-decoration-color", "-", null}, {"text-decoration-line", "-", "none"},
      {"text-decoration-style", "-", "solid"}, {"direction", "i", "ltr"},
      {"border-top-style", "-", "none"}, {"border-right-style", "-", "none"},
      {"border-bottom-style", "-", "none"}, {"border-left-style", "-", "none"},
      {"outline-style", "-", "none"}};

  /**
   * The number of recognized properties.
   */
  protected static int pmCounter = PROPERTIES.length;

  private static final int KEY_DIRECTION = 34;
  private static final int KEY_BORDER_TOP_STYLE = 35;
  private static final int KEY_BORDER_RIGHT_STYLE = 36;
  private static final int KEY_BORDER_BOTTOM_STYLE = 37;
  private static final int KEY_BORDER_LEFT_STYLE = 38;
  private static final int KEY_OUTLINE_STYLE = 39;

  private Object[] values = new Object[pmCounter];

  /**
   * @param defaultState true for the initial values of every property.
   */
  public Styles(boolean defaultState) {
    if (defaultState) {
      for (int i = 0; i < pmCounter; i++) {
        values[i] = PROPERTIES[i][2];
      }
    }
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
    return ((String) values[KEY_DIRECTION]).intern();
  }

  public String getBorderTopStyle() {
    return (String) values[KEY_BORDER_TOP_STYLE];
  }

  public String getBorderRightStyle() {
    return (String) values[KEY_BORDER_RIGHT_STYLE];
  }

  public String getBorderBottomStyle() {
    return (String) values[KEY_BORDER_BOTTOM_STYLE];
  }

  public String getBorderLeftStyle() {
    return (String) values[KEY_BORDER_LEFT_STYLE];
  }

  public String getOutlineStyle() {
    return (String) values[KEY_OUTLINE_STYLE];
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
