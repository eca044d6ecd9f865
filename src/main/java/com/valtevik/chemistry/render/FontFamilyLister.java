package com.valtevik.chemistry.render;

import java.util.Set;
import java.util.TreeSet;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retrieve the font families available in the XSL-FO render chain. The order is
 * not preserved, sorting them alphabetically instead.
 */
public class FontFamilyLister {

  /**
   * Logging stuff.
   */
  private static final Logger logger = LogManager.getLogger(FontFamilyLister.class);

  /**
   * Lists the font families as detected by the PDF XSL-FO renderer.
   * 
   * @return the font families
   * @throws FOPException  Cannot retrieve font families.
   */
  public Set<String> listFontFamilies(FopFactory fopFactory) throws FOPException {
    FontInfo fontInfo = createFontInfo(fopFactory);
    Set<String> res = new TreeSet<>();
    // A TreeSet removes duplicate family names across styles and weights and sorts them.
    for(FontTriplet f : fontInfo.getFontTriplets().keySet()) {
     res.add(f.getName());
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Available font families, detected by FOP: ");
      for (String fontFamily : res) {
        logger.debug(">> {}", fontFamily);
      }
    }

    return res;
  }

  /**
   * Creates FO font info.
   * 
   * @return FO font info.
   * 
   * @throws FOPException  Cannot retrieve fonts info.
   */
  private FontInfo createFontInfo(FopFactory fopFactory) throws FOPException {
    FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
    // Fonts are set up as the PDF renderer would, so the list matches what PDF output can use.
    IFDocumentHandler ifDocumentHandler =
        fopFactory.getRendererFactory().createDocumentHandler(foUserAgent, "application/pdf");
    IFDocumentHandlerConfigurator configurator = ifDocumentHandler.getConfigurator();
    FontInfo fontInfo = new FontInfo();
    configurator.setupFontInfo(ifDocumentHandler.getMimeType(), fontInfo);
    ifDocumentHandler.setFontInfo(fontInfo);

    return fontInfo;
  }

}
