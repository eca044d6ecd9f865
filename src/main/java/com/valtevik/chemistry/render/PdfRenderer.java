package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fo.ElementMapping;
import org.apache.fop.render.intermediate.ChemistryEvaluationStampRenderer;
import org.apache.fop.svg.SVGUserAgent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlgraphics.util.QName;

import ro.sync.basic.io.IOUtil;

/**
 * This class is responsible for actually rendering the PDF using Apache
 * FOP.
 */
public class PdfRenderer implements DocumentSlicer {

  /** 
   * Number of the lines for the context of an XML processing error.
   */
  private static final int CONTEXT_LINES = 4;

  /**
   * File where the PDF will be saved.
   */
  private File outputFile;

  /**
   * Provides the list of fonts the FOP processor 
   * will know about.
   */
  private FontLoadInfoProvider fontLoadInfoProvider;
  
  /**
   * Home dir of the fop bundle.
   */
  private OutputFileProvider home;

  /**
   * If the PDF file should be a PDF/UA file.
   */
  private boolean pdfUA;
  
  /** 
   * Embedded images resolution value.
   */
  private int imageResolutionDpi;

  /**
   * Used by all fonts referenced by XSL-FO.
   */
  private File fontsDir;

  /** 
   * Used for loading all the hyphenation trees. 
   */
  private File hyphenationDir;

  /**
   * If areaTree output is generated instead
   */
  private boolean areaTreeOutput;

  private boolean showStamp;

  private CssFileProvider mainCss;

  private boolean cssForEmbeddedSvgAllowed;

  /**
   * Constructor.
   * 
   * @param outputFile The file where the output is saved.
   * @param fontLoadInfoProvider The font info provider. 
   * @param home The home bundle provider.
   * @param options The option bundle provider.
   * @param areaTreeOutput <code>true</code> If an area tree in the intermediate 
   *                       format should be create instead of a PDF file.
   * @param showStamp If the evaluation stamp should be shown.
   * @param mainCss The CSS file provider.
   */
  public PdfRenderer(File outputFile,
                     FontLoadInfoProvider fontLoadInfoProvider,
                     OutputFileProvider home,
                     OxygenPDFChemistryOptions options,
                     boolean areaTreeOutput,
                     boolean showStamp,
                     CssFileProvider mainCss) {
    this.outputFile = outputFile;
    this.fontLoadInfoProvider = fontLoadInfoProvider;
    this.home = home;
    this.showStamp = showStamp;
    this.mainCss = mainCss;
    
    fontsDir = options.getFontsDir();
    hyphenationDir = options.getHyphDir();
    pdfUA = options.isPdfUA();
    
    imageResolutionDpi = options.getImageResolutionDPI();
    cssForEmbeddedSvgAllowed = options.isCssForEmbeddedSvgAllowed();
    
    this.areaTreeOutput = areaTreeOutput;
  }

  private static final Logger logger = LogManager.getLogger(PdfRenderer.class);

  @Override
  public StreamSource slice(StreamSource in) throws SlicingException {
    OutputStream out = null;
    FopConfigBuilder config = null;
    File mainCssFile = null;
    Reader reader = null;
    try {
      // Write main CSS to file
      if(cssForEmbeddedSvgAllowed) {
        mainCssFile = writeMainCss(mainCss);
      }
      
      // Final output stream
      out = new BufferedOutputStream(new FileOutputStream(outputFile));
      
      // FOP configuration
      config = new FopConfigBuilder(home, fontLoadInfoProvider, fontsDir, hyphenationDir, imageResolutionDpi, pdfUA);
    
      FopFactory fopFactory = FopFactory.newInstance(
          home.getFile().toURI(), 
          config.getConfigStream());

      // Configure hyphenation and user CSS
      configureFop(fopFactory, mainCssFile);
      setupHyphenation();
      
      // Construct fop with desired output format
      Fop fop;
      if (areaTreeOutput) {
        fop = fopFactory.newFop("application/X-fop-areatree", out);
      } else {
        fop = fopFactory.newFop("application/pdf", out);
      }

      // Setup XSLT
      Transformer xslt = TransformerFactory.newInstance().newTransformer();

      // Resulting SAX events (the generated FO)
      // We must feed it from XSLT transformation to Fop.
      SAXResult res = new SAXResult(fop.getDefaultHandler());
      // The source text is read fully into memory only when it comes as a character reader, so
      // that the same text can be scanned again to show the lines around a FOP error; byte-stream
      // and system-id sources are passed through unchanged and give no context.
      Reader read4err = in.getReader();
      if (read4err != null) {
        // consume the stream into memory, then parse again
        String t = IOUtil.read(read4err).toString();
        // close() is made a no-op because the XSLT parse closes its input, and reset() in the
        // error path must still be able to rewind this reader to the start.
        reader = new StringReader(t) {
          @Override
          public void close() {
            // dont close us over and over again
          }
        };
        in.setReader(reader);
      }
      
      xslt.transform(in, res);
    } catch(Exception ex) {
      try {
        // The exception chain is unwound to its deepest cause, so a FOPException wrapped by the
        // transformer is caught here as a FOPException and gets the source-context message.
        throwRootCause(ex);
      } catch(FOPException e) {
        try {
          if (reader != null) {
            // Rewinds to the start, since the transform consumed the text; a StringReader with no
            // mark set resets to position zero.
            reader.reset();
          }
        } catch(IOException ioex) {
          logger.error(ioex, ioex);
        }
        String context = "<n/a>";
        if (reader != null) {
          context = errorContext(e, reader, CONTEXT_LINES);
        }
        throw new SlicingException(e.getMessage() + " \n Content around the error: " + "\n" + context, e);
      } catch(Throwable t) {
        throw new SlicingException("FOP stage failed: " + t.getMessage(), t);
      }
    } finally {
      if(out != null) {
        try {
          out.close();
        } catch (IOException e) {
          logger.error("Cannot close the PDF output stream '{}'. {}", outputFile, e.getMessage());
        }
      }
      // Downloaded fonts are removed even when rendering failed, as long as the configuration
      // object was built.
      if (config != null) {
        try {
          config.deleteDownloadedFonts();
        } catch(IOException ex) {
          logger.error(ex, ex);
        }
      }

      // The temporary CSS file exists only when CSS for embedded SVG is allowed and a provider
      // with CSS files was given.
      if (mainCssFile != null
          && mainCssFile.exists()) {
        boolean deleted = mainCssFile.delete();
        if (!deleted) {
          logger.error("Cannot cleanup the temporary file {}", mainCssFile);
        }
      }
    }
    
    // The PDF goes to outputFile; no further source is handed on, so null is always returned.
    return null;
  }

  private File writeMainCss(CssFileProvider cssProvider) throws IOException {
    File target = null;
    if (cssProvider != null) {
      String[] cssFiles = cssProvider.getCssFiles();
      if (cssFiles != null) {
        target = File.createTempFile("chemistry-main-css", ".css");
        try (FileOutputStream fos = new FileOutputStream(target)) {
          StringBuilder sb = new StringBuilder();
          for (String css : cssFiles) {
            // Each entry is written inside single quotes, a quote in it percent-encoded as in a URL.
            sb.append("@import '" + css.replace("'", "%27") + "';\n");
          }
          
          fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
    }
    
    return target;
  }

  /**
   * Configures FOP for Chemistry.
   * 
   *  Registers the Chemistry FOP extension namespace, with its "inch"
   *  attribute property.
   *  
   *  Also sets the user stylesheet for the SVG embedded images.
   *  
   * @param fopFactory The FOP factory.
   * @param userCssUri The user CSS file, or null.
   */
  private void configureFop(FopFactory fopFactory, File userCssUri) {
    fopFactory.getElementMappingRegistry().addElementMapping(
        new ElementMapping() {
          @Override
          public boolean isAttributeProperty(QName att) {
            return "http://www.valtevik.com/chemistry/extensions/fop".equals(att.getNamespaceURI()) 
              && "inch".equals(att.getLocalName());
          }
          
          @Override
          protected void initialize() {
            // nothing to initialize
          }
          
          @Override
          public String getNamespaceURI() {
            return "http://www.valtevik.com/chemistry/extensions/fop";
          }
        });
    
    // Sets the CSS to be used inside SVGDocumentElement
    if (userCssUri != null) {
      // This is a static setting shared by every render; clearing it when there is no CSS keeps
      // one run from inheriting the stylesheet of an earlier run.
      SVGUserAgent.setUserStylesheetUri(userCssUri.toURI().toString());
    } else {
      SVGUserAgent.removeUserStylesheetUri();
    }

    // Configure if to show the stamp at the page bottom
    ChemistryEvaluationStampRenderer.getInstance().setShowStamp(showStamp);
    fopFactory.getRendererFactory().addDocumentHandlerMaker(ChemistryEvaluationStampRenderer.getInstance());
  }

  /**
   * Set up custom .hyp lookup path.
   */
  private void setupHyphenation() {
    // The hyphenation lookup path is fixed under the FOP home, apart from the hyphenation
    // directory passed in through the FOP configuration.
    File dir = new File(home.getFile() + File.separator + "config" + File.separator + "hyph").getAbsoluteFile();
    if (dir.exists()) {
      ClassLoader tccl = Thread.currentThread().getContextClassLoader();
      if (tccl == null) {
        // the thread may have no context class loader
        tccl = this.getClass().getClassLoader();
      }
      // The wrap is skipped when the loader is already a HyphenationClassLoader, so repeated
      // renders on the same thread do not stack loaders; the replaced loader is never restored.
      if (!(tccl instanceof HyphenationClassLoader)) {
        ClassLoader cl = new HyphenationClassLoader(dir, tccl);
        Thread.currentThread().setContextClassLoader(cl);
        logger.debug("Using hyphenation folder: {}", dir);
      }
    } else {
      logger.debug("No hyphenation folder: {}", dir);
    }
  }

  /**
   * Pulls the line number from a message shaped like "name:line:col:" and returns the source lines
   * within contextSize of it, each prefixed by its number; returns an empty string when the
   * message does not match.
   */
  static String errorContext(FOPException ex, Reader reader, int contextSize) {
    StringBuilder sb = new StringBuilder();
    try {
      // the line and column reported by the exception
      String m = ex.getMessage();
      Pattern p = Pattern.compile("^(.*?)\\:(\\d+)\\:(\\d+)\\:");
      Matcher match = p.matcher(m);
      if (match.find()) {
        int errorLine = Integer.parseInt(match.group(2));
        BufferedReader lineReader = new BufferedReader(reader);
        try {
          String line = lineReader.readLine();
          int lineCount = 0;
          while (line != null) {
            lineCount += 1;
            // With contextSize 4 and line 10 reported, lines 6 through 14 are kept.
            if (Math.abs(lineCount - errorLine) <= contextSize) {
              sb.append(lineCount);
              sb.append(": ");
              sb.append(line);
              sb.append("\n");
            }
            // Stops reading once past the window so a large document is not scanned to its end.
            if (lineCount > errorLine+contextSize) {
              break;
            }
            line = lineReader.readLine();
          }
        } finally {
          // Closing also closes the wrapped reader; the no-op close of the in-memory copy makes
          // this harmless.
          lineReader.close();
        }
      }
    } catch (NumberFormatException ex2) {
      // cannot happen
      logger.error("This should not happen: " + ex2, ex2);
    } catch (IOException ex2) {
      // ignore
    }
    return sb.toString();
  }
  
  /**
   * Throws the root cause.
   * 
   * @param e The exception.
   * @throws Throwable The root cause.
   */
  private void throwRootCause(Exception e) throws Throwable {
    // Retrieves the root cause.
    Throwable cause = e;
    Throwable oneMore = e;
    while((oneMore = oneMore.getCause()) != null) {
      cause = oneMore;
    }
    if (cause != null) {
      // Always throws, because the chain starts from a non-null exception.
      throw cause;
    }
  }

}
