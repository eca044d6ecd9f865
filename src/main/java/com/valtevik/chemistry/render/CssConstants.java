package com.valtevik.chemistry.render;

public interface CssConstants {
  String ALL = "all";
  String AUTO = "auto";
  String BACKGROUND_IMAGE = "background-image";
  String BLOCK = "block";
  String INLINE_BLOCK = "inline-block";
  String COLUMN_SPAN = "column-span";
  String CONTENT = "content";
  String COUNTER_RESET = "counter-reset";
  String DISPLAY = "display";
  String FOOTNOTE = "footnote";
  String HEIGHT = "height";
  String IMAGE_RESOLUTION = "image-resolution";
  String INLINE = "inline";
  String ITALIC = "italic";
  String LANDSCAPE = "landscape";
  String NONE = "none";
  String OBLIQUE = "oblique";
  String PAGE = "page";
  String START = "start";
  String PORTRAIT = "portrait";
  String RTL = "rtl";
  String SIZE = "size";
  String TABLE = "table";
  /**
   * Unlike the others, this value is typed Object, so it is obtained through a method rather than
   * written as a String literal.
   */
  Object TABLE_CELL = tableCellName();
  String TRANSFORM_ROTATION = "transform-rotation";
  String TRANSFORM = "transform";
  String ROTATE = "rotate";
  String WIDTH = "width";
  String FIRST = "first";
  String LAST = "last";
  String BLANK = "blank";
  String LEFT = "left";
  String RIGHT = "right";
  String ORIENTATION = "orientation";
  String BEFORE = "before";
  String AFTER = "after";
  String LIST_STYLE_IMAGE = "list-style-image";
  String LIST_ITEM = "list-item";
  String PAGE_BREAK_AFTER = "page-break-after";
  String PAGE_BREAK_BEFORE = "page-break-before";
  String OXY_PAGE_GROUP = "oxy-page-group";
  String LINK = "link";

  static Object tableCellName() {
    return "table-cell";
  }
}
