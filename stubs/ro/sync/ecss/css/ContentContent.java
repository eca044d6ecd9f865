/*
 * Stand-in for the CSS engine (outside code that cannot be had): generated content of a pseudo-element.
 */
package ro.sync.ecss.css;

import ro.sync.ecss.css.functions.ContentSourceEnum;

/**
 * content(text | before | after | first-letter).
 */
public class ContentContent extends StaticContent {
  private final ContentSourceEnum source;

  public ContentContent(ContentSourceEnum source) {
    super(CONTENT);
    this.source = source;
  }

  public ContentSourceEnum getSource() {
    return source;
  }
}
