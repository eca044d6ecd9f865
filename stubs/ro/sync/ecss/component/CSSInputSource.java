/*
 * Stand-in for the CSS engine (outside code that cannot be had).
 */
package ro.sync.ecss.component;

import org.w3c.css.sac.InputSource;

/**
 * A stylesheet with its cascade origin: 0 built-in, 2 user or linked, 3 embedded.
 */
public class CSSInputSource {
  private final InputSource cssInputSource;
  private final byte origin;

  public CSSInputSource(InputSource cssInputSource, byte origin) {
    this.cssInputSource = cssInputSource;
    this.origin = origin;
  }

  public InputSource getCssInputSource() {
    return cssInputSource;
  }

  public byte getOrigin() {
    return origin;
  }
}
