package com.valtevik.chemistry.render;

/**
 * Supplies the CSS files used for rendering.
 */
public interface CssFileProvider {

  /**
   * Get a list of CSS styles.
   * @return The list of paths of CSS files.
   */
  public String[] getCssFiles();
}
