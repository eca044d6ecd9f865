/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.net.URL;

import ro.sync.exml.view.graphics.Rectangle;

/**
 * Image sizes.
 */
public class ImageFacade {
  public static Rectangle getImageSizeForRasterImage(URL url) {
    throw new UnsupportedOperationException("The CSS engine stand-in does not style documents yet.");
  }
}
