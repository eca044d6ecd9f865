/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package ro.sync.ecss.css;

import java.net.URL;

/**
 * The locations of an @font-face src: url(...) or local(...).
 */
public class FontFaceDefinitionSrcParser {
  /**
   * A remote file or a local font name.
   */
  public enum FontLocationType {
    REMOTE, LOCAL
  }

  /**
   * One location of a font.
   */
  public static class FontLocation {
    private final FontLocationType type;
    private final URL cssURL;
    private final String location;

    /**
     * @param type Remote or local.
     * @param cssURL The stylesheet that declares the font.
     * @param location The URI (remote) or font name (local).
     */
    public FontLocation(FontLocationType type, URL cssURL, String location) {
      this.type = type;
      this.cssURL = cssURL;
      this.location = location;
    }

    public FontLocationType getType() {
      return type;
    }

    public URL getCssURL() {
      return cssURL;
    }

    public String getRemoteLocation() {
      return location;
    }

    public String getLocalFontName() {
      return location;
    }
  }
}
