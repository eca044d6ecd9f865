/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package ro.sync.exml.view;

import java.util.List;

import ro.sync.ecss.css.FontFaceDefinitionSrcParser.FontLocation;

/**
 * An @font-face rule.
 */
public class FontLoadInfo {
  private final String fontFamily;
  private final String fontStyle;
  private final String fontWeight;
  private final List<FontLocation> fontLocations;

  public FontLoadInfo(String fontFamily, String fontStyle, String fontWeight, List<FontLocation> fontLocations) {
    this.fontFamily = fontFamily;
    this.fontStyle = fontStyle;
    this.fontWeight = fontWeight;
    this.fontLocations = fontLocations;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public String getFontStyle() {
    return fontStyle;
  }

  public String getFontWeight() {
    return fontWeight;
  }

  public List<FontLocation> getFontLocations() {
    return fontLocations;
  }

  /**
   * @return Whether the renderer must simulate the style: never, each face names its own file.
   */
  public boolean isSimulateStyle() {
    return false;
  }
}
