/*
 * Stand-in for the CSS engine (outside code that cannot be had): the sizes of raster images.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import ro.sync.exml.view.graphics.Rectangle;

/**
 * Image sizes.
 */
public class ImageFacade {
  /**
   * @return The size in pixels of a raster image, or null when the URL is no image that the JDK reads.
   */
  public static Rectangle getImageSizeForRasterImage(URL url) {
    try {
      BufferedImage image = ImageIO.read(url);
      return image == null ? null : new Rectangle(image.getWidth(), image.getHeight());
    } catch (IOException e) {
      return null;
    }
  }
}
