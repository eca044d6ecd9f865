/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * url(...), resolved against the stylesheet that holds it.
 */
public class URIContent extends StaticContent {
  private final URL base;
  private final String uri;

  public URIContent(URL base, String uri) {
    super(URI);
    this.base = base;
    this.uri = uri;
  }

  /**
   * @return The absolute URL.
   * @throws MalformedURLException When the URI cannot be resolved.
   */
  public URL getCatalogExpandedURL() throws MalformedURLException {
    return base == null ? new URL(uri) : new URL(base, uri);
  }
}
