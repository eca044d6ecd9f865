/*
 * Stand-in for FOP's SVG user agent (served FOP 2.9 has no user stylesheet setters): it replaces
 * org.apache.fop.svg.SVGUserAgent on the class path, with the constructor and methods FOP calls,
 * and answers getUserStyleSheetURI() from the stylesheet set here.
 */
package org.apache.fop.svg;

import java.awt.geom.AffineTransform;

import org.apache.batik.bridge.FontFamilyResolver;
import org.apache.fop.apps.FOUserAgent;

/**
 * The user agent of the SVG images that FOP renders.
 */
public class SVGUserAgent extends SimpleSVGUserAgent {
  /**
   * The user stylesheet of every SVG image, or null.
   */
  private static volatile String userStylesheetUri;

  private final SVGEventProducer eventProducer;

  public SVGUserAgent(FOUserAgent foUserAgent, FontFamilyResolver fontFamilyResolver, AffineTransform at) {
    super(foUserAgent.getSourcePixelUnitToMillimeter(), at, fontFamilyResolver);
    eventProducer = SVGEventProducer.Provider.get(foUserAgent.getEventBroadcaster());
  }

  /**
   * @param uri The user stylesheet of the SVG images rendered from now on.
   */
  public static void setUserStylesheetUri(String uri) {
    userStylesheetUri = uri;
  }

  /**
   * The SVG images rendered from now on get no user stylesheet.
   */
  public static void removeUserStylesheetUri() {
    userStylesheetUri = null;
  }

  @Override
  public String getUserStyleSheetURI() {
    return userStylesheetUri != null ? userStylesheetUri : super.getUserStyleSheetURI();
  }

  @Override
  public void displayError(String message) {
    eventProducer.error(this, message, null);
  }

  @Override
  public void displayError(Exception ex) {
    eventProducer.error(this, ex.getLocalizedMessage(), ex);
  }

  @Override
  public void displayMessage(String message) {
    eventProducer.info(this, message);
  }

  @Override
  public void showAlert(String message) {
    eventProducer.alert(this, message);
  }
}
