package com.valtevik.chemistry.render;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.fop.apps.FopFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.css.FontFaceDefinitionSrcParser.FontLocation;
import ro.sync.ecss.css.FontFaceDefinitionSrcParser.FontLocationType;
import ro.sync.ecss.css.csstopdf.facade.PrettyPrinterFacade;
import ro.sync.exml.view.FontLoadInfo;

/**
 * Builds the FOP configuration from a template, the font load information and the given directories.
 */
public class FopConfigBuilder {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LogManager.getLogger(FopConfigBuilder.class);

  /**
   * Placeholders in the configuration template, each replaced by fillTemplate.
   */
  private static final String FONT_TRIPLETS_PARAM = "${PARAM_FONT_TRIPLETS}";
  private static final String FONT_SUBSTITUTIONS_PARAM = "${PARAM_FONT_SUBSTITUTIONS}";
  private static final String FONTS_DIR_PARAM = "${PARAM_FONTS_DIR}";
  private static final String HYPH_DIR_PARAM = "${PARAM_HYPH_DIR}";
  private static final String IMAGE_RESOLUTION_PARAM = "${PARAM_IMAGE_RESOLUTION_DPI}";
  private static final String PDF_UA_PARAM = "${PARAM_ENABLE_PDF_UA_MODE}";
  
  public static final String CONFIG_FILE_NAME = "chemistry-fop.xconf";
  public static final String CONFIG_PATH = "config/" + CONFIG_FILE_NAME;

  private static final String DEFAULT_STYLE = "normal";

  /**
   * The generated FOP Configuration XML file.
   */
  private String configXml;
  
  /**
   * List of fonts downloaded from remote sources.
   */
  private final List<File> downloadedFonts = new ArrayList<File>();

  /**
   * Constructor.
   * @param outputFileProvider Provider of the base directory.
   * @param fontProvider Font provider.
   * @param fontsDir Directory containing the fonts.
   * @param hyphDir Directory containing the hyphenation patterns.
   * @param imageResolutionDpi The resolution of the images.
   * @param pdfUaMode PDF/UA mode.
   */
  public FopConfigBuilder(OutputFileProvider outputFileProvider, FontLoadInfoProvider fontProvider, File fontsDir, File hyphDir, int imageResolutionDpi, boolean pdfUaMode) {
    // May be null, in which case the configuration stays null and getConfigStream fails.
    String template = loadTemplate(outputFileProvider);

    Set<String> substitutableFonts = null;

    StringBuilder fontTriplets = new StringBuilder();
    StringBuilder fontSubstitutions = new StringBuilder();
    //Add font declarations as from the font load information.
    List<FontLoadInfo> fontLoadInfos = null;
    if (fontProvider != null) {
      fontLoadInfos = fontProvider.getFontLoadInfos();
    }
    if (fontLoadInfos != null) {
      for (FontLoadInfo fontLoadInfo : fontLoadInfos) {
        // Only the first location that can be used is declared for each font load info; failed
        // locations fall through to the next.
        for (FontLocation fl : fontLoadInfo.getFontLocations()) {
          String fontFamily = fontLoadInfo.getFontFamily();
          String fontStyle = fontLoadInfo.getFontStyle();
          String fontWeight = fontLoadInfo.getFontWeight();
          boolean simulateStyle = fontLoadInfo.isSimulateStyle();
          if ("oblique".equals(fontStyle)) {
            // The configuration gets italic for oblique faces.
            fontStyle = "italic"; // Oblique is declared as italic.
          }

          if (FontLocationType.REMOTE == fl.getType()) {
            //Remote font.
            try {
              URL fontLocation = new URL(fl.getCssURL(), fl.getRemoteLocation());
              if (!"file".equals(fontLocation.getProtocol())) {
                //Non-file URLs are downloaded into a local temporary file.
                File tempFile = downloadFont(fontLocation);
                downloadedFonts.add(tempFile);
                fontLocation = tempFile.toURI().toURL();
              } else {
                // Rebuilt from protocol, host, port and path so the query and reference are
                // dropped before conversion to a file.
                File fontFile = new File(new URL(fontLocation.getProtocol(),
                    fontLocation.getHost(), fontLocation.getPort(), fontLocation.getPath()).toURI());
                if (!fontFile.exists()) {
                  throw new IOException("File does not exist.");
                }
              }
              String ttc = null;
              // For a .ttc collection the family name selects the sub-font.
              if (fontLocation.getFile().endsWith(".ttc")) {
                ttc = fontFamily;
              }
              fontTriplets.append(" <font embed-url='" + fontLocation + "'" 
                  + (ttc != null ? " sub-font='" + escape(ttc) + "'" : "") 
                  + (simulateStyle ? " simulate-style='true'" : "") + ">"
                  + "     <font-triplet name='" + escape(fontFamily)
                  + "' style='"  + (fontStyle != null ? fontStyle : DEFAULT_STYLE) 
                  + "' weight='" + (fontWeight != null ? fontWeight : DEFAULT_STYLE) + "'/>"
                      + " </font>\n");
              //Stop at the first usable location of this font.
              break;
            } catch (MalformedURLException | URISyntaxException e) {
              LOGGER.warn("The font location specified in the font face declaration for '{}' is not an URI: {}", fontFamily, fl.getRemoteLocation());
            } catch (IOException e) {
              LOGGER.warn("The font '{}' cannot be loaded from URI: {} because: {}", fontFamily, fl.getRemoteLocation(), e.getMessage());
            }
          } else {
            //Local font.
            
            //Load the available font families on first need.
            if (substitutableFonts == null) {
              // Built lazily, so fonts that are all remote never pay for the temporary FOP
              // factory.
              substitutableFonts = loadFontSubstitutions(outputFileProvider, template, fontsDir);
            }
            if (substitutableFonts != null && substitutableFonts.contains(fl.getLocalFontName())) {
              fontSubstitutions.append(" <substitution>\n   <from font-family='" + escape(fontFamily) + "' font-style='" + (fontStyle != null ? fontStyle : DEFAULT_STYLE) + "' font-weight='" + (fontWeight != null ? fontWeight : DEFAULT_STYLE) + "'/>"
                      + "   <to font-family='" + escape(fl.getLocalFontName()) + "'/> </substitution>");
              //Stop at the first usable location of this font.
              break;
            }
          }
        }
      }
    }

    String xmlContent = fillTemplate(imageResolutionDpi, fontsDir, hyphDir, fontTriplets, fontSubstitutions, template, pdfUaMode);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("FOP Configuration file:\n{}", PrettyPrinterFacade.prettyPrint(xmlContent));
    }

    configXml = xmlContent;
  }
  
  /**
   * Get the list of all available local fonts by building a temporary FOP configuration
   * and a temporary FOP factory and listing the font families.
   * 
   * @param outputFileProvider
   * @param template
   * @param fontsDir
   * @return A list of the available font families.
   */
  private Set<String> loadFontSubstitutions(OutputFileProvider outputFileProvider, String template,
      File fontsDir) {
    Set<String> fontFamilies = new HashSet<String>(0);
    
    try {
      // A temporary configuration with only the fonts directory, resolution 0 and no font entries,
      // used only to list local families.
      String tempConfigXml = fillTemplate(0, fontsDir, null, null, null, template, false);
      if (tempConfigXml != null) {
        FopFactory tempFactory = FopFactory.newInstance(outputFileProvider.getFile().toURI(),
            new ByteArrayInputStream(tempConfigXml.getBytes(StandardCharsets.UTF_8)));
        fontFamilies = new FontFamilyLister().listFontFamilies(tempFactory);
      }
    } catch (SAXException | IOException e) {
      //We cannot build the config, so keep the empty set.
    }
    // Empty on failure, so no substitution is added.
    return fontFamilies;
  }

  /**
   * Replace the parameters of the template with the given values.
   * @return The filled template, or <code>null</code> if there is no template.
   */
  private String fillTemplate(int imageResolutionDpi, File fontsDir, File hyphDir,
      StringBuilder fontTriplets, StringBuilder fontSubstitutions, String template, boolean pdfUaMode) {
    String xmlContent = template;
    if (xmlContent != null) {
      if (fontTriplets != null) {
        // String.replace replaces every occurrence of the placeholder.
        xmlContent = xmlContent.replace(FONT_TRIPLETS_PARAM, fontTriplets);
      } else {
        xmlContent = xmlContent.replace(FONT_TRIPLETS_PARAM, "");
      }
      if (fontSubstitutions != null) {
        xmlContent = xmlContent.replace(FONT_SUBSTITUTIONS_PARAM, fontSubstitutions);
      } else {
        xmlContent = xmlContent.replace(FONT_SUBSTITUTIONS_PARAM, "");
      }
      if (fontsDir != null) {
        // Fonts under this directory are scanned recursively.
        xmlContent = xmlContent.replace(FONTS_DIR_PARAM, "<directory recursive=\"true\">" + fontsDir.getAbsolutePath() + "</directory>");
      } else {
        xmlContent = xmlContent.replace(FONTS_DIR_PARAM, "");
      }
      if (hyphDir != null) {
        xmlContent = xmlContent.replace(HYPH_DIR_PARAM, "<hyphenation-base>" + hyphDir.toURI() + "</hyphenation-base>");
      } else {
        xmlContent = xmlContent.replace(HYPH_DIR_PARAM, "");
      }
      xmlContent = xmlContent.replace(IMAGE_RESOLUTION_PARAM, String.valueOf(imageResolutionDpi));
      if (pdfUaMode) {
        xmlContent = xmlContent.replace(PDF_UA_PARAM, "<pdf-ua-mode>PDF/UA-1</pdf-ua-mode>");
      } else {
        xmlContent = xmlContent.replace(PDF_UA_PARAM, "");
      }
    }
    return xmlContent;
  }

  /**
   * Downloads a font from remote location into a temporary local directory.
   * @param fontLocation The font location.
   * @return The local font file.
   * @throws IOException If it cannot be downloaded.
   * @throws FileNotFoundException If it cannot be written locally.
   */
  private File downloadFont(URL fontLocation)
      throws IOException, FileNotFoundException {
    // Copy buffer; its size only affects speed.
    byte[] b = new byte[9128];
    int read;

    File fontsTempDir = getTempDir();
    File oxyFontsTempDir = new File(fontsTempDir, "oxy_fonts");
    if (!oxyFontsTempDir.exists()) {
      LOGGER.debug("Creating fonts directory.");
      if (!oxyFontsTempDir.mkdirs()) {
         throw new IOException("Cannot create temporary fonts directory: " + oxyFontsTempDir);
      }
    } 
        
    // A UUID name makes clashes unlikely, so the exists check normally passes and each call
    // downloads again.
    File tempFile = new File(oxyFontsTempDir, randomFileName());
    if (!tempFile.exists()) {
      LOGGER.debug("Downloading font: {} into {}", fontLocation, tempFile);
      InputStream is = fontLocation.openStream();
      try {
        // On failure a partial file stays on disk and is not added to downloadedFonts.
        FileOutputStream fos = new FileOutputStream(tempFile);
        try {
          read = is.read(b);
          while (read >= 0) {
            fos.write(b, 0, read);
            read = is.read(b);
          }
        } finally {
          if (fos != null) fos.close();
        }
      } finally {
        try {
          if (is != null) is.close();
        } catch (IOException e) {
          //Ignore.
        }
      }
    }
    return tempFile;
  }

  /**
   * Determine the temporary directory from the "java.io.tmpdir" system property.
   * @return The temporary directory.
   */
  private File getTempDir() {
    return new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * Escape a value for an attribute in single quotes of the configuration.
   * @param value The value.
   * @return The escaped value.
   */
  private static String escape(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
  }

  /**
   * Generate a random file name.
   * @return A filename.
   */
  private String randomFileName() {
    return UUID.randomUUID().toString();
  }

  /**
   * Load the FOP configuration template from the config directory or, if not found there, from the resources.
   * @param outputFileProvider Provider of the base directory.
   * @return The FOP configuration template, or <code>null</code> if none was found.
   */
  private String loadTemplate(OutputFileProvider outputFileProvider) {
    // The file under the base directory wins over the bundled resource.
    File templateFile = new File(outputFileProvider.getFile() + File.separator + CONFIG_PATH);
    LOGGER.debug("Loading FOP configuration template from '{}'", templateFile.getAbsolutePath());
    String template = null;
    try (Reader isr = new InputStreamReader(new BufferedInputStream(new FileInputStream(templateFile)),
          StandardCharsets.UTF_8)) {
      template = IOUtil.read(isr).toString();
    } catch (IOException e) {
      LOGGER.debug("Not found, using the FOP configuration template from resources.");
      // A missing resource gives a null stream, which fails here and is logged as not found.
      try (Reader isr = new InputStreamReader(getClass().getResourceAsStream("/" + CONFIG_FILE_NAME), StandardCharsets.UTF_8)) {
        template = IOUtil.read(isr).toString();
      } catch (IOException | NullPointerException e2) {
        LOGGER.warn("Not found, no FOP configuration template in the resources.");
      }
    }
    return template;
  }

  /**
   * Get the FOP configuration `xconf` stream.
   * @return The stream.
   */
  public InputStream getConfigStream() {
    // Throws if no template was found, since configXml is then null.
    return new ByteArrayInputStream(configXml.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Delete the downloaded fonts. 
   * @throws IOException If a downloaded font file cannot be deleted.
   */
  public void deleteDownloadedFonts() throws IOException {
    // Stops at the first file that cannot be deleted; the rest stay on disk.
    for (File file : downloadedFonts) {
      LOGGER.debug("Deleting downloaded font file: '{}'", file);
      if (!file.delete()) {
        throw new IOException("Cannot delete temporary font file: " + file);
      }
    }
  }
}
