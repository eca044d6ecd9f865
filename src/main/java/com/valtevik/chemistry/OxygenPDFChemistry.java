package com.valtevik.chemistry;

import com.valtevik.chemistry.commandline.CommandLineException;
import com.valtevik.chemistry.license.LicenseChecker;
import com.valtevik.chemistry.license.LicenseException;
import com.valtevik.chemistry.logging.LogMessageFilter;
import com.valtevik.chemistry.render.AttrValueFactory;
import com.valtevik.chemistry.render.CssFileProvider;
import com.valtevik.chemistry.render.ExpandEntitiesDefaultAttrs;
import com.valtevik.chemistry.render.FileDumpingStreamProcessor;
import com.valtevik.chemistry.render.FontLoadInfoProvider;
import com.valtevik.chemistry.render.HtmlNormalizingStage;
import com.valtevik.chemistry.render.OutputFileProvider;
import com.valtevik.chemistry.render.PageRulesStage;
import com.valtevik.chemistry.render.PageSlicer;
import com.valtevik.chemistry.render.PageSlicer2;
import com.valtevik.chemistry.render.PdfRenderer;
import com.valtevik.chemistry.render.SlicingException;
import com.valtevik.chemistry.render.StylesDecorator;
import com.valtevik.chemistry.render.XmlToFoStage;
import com.valtevik.chemistry.review.PdfSource;
import com.valtevik.chemistry.review.ReviewPdfWriter;
import com.valtevik.chemistry.util.PDFUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.w3c.css.sac.InputSource;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.component.CSSInputSource;
import ro.sync.ecss.css.csstopdf.facade.CatalogResolverFacade;
import ro.sync.ecss.css.csstopdf.facade.EncodingDetectorFacade;
import ro.sync.ecss.css.csstopdf.facade.PreferencesDirectoryDetectorFacade;
import ro.sync.net.protocol.Installer;
import ro.sync.security.ISecurityChecker;
import ro.sync.security.Sandbox;
import ro.sync.security.SecurityChecker;
import ro.sync.security.UntrustedFileException;
import ro.sync.security.UntrustedHostException;
import ro.sync.security.UntrustedThreadException;
import ro.sync.security.manager.SandboxSecurityManagerInstaller;
import ro.sync.ui.hidpi.HeadlessRetinaDetector;
import ro.sync.ui.hidpi.RetinaDetector;

/**
 * Main processor.
 * 
 * 
 */
public class OxygenPDFChemistry {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LogManager.getLogger(OxygenPDFChemistry.class);

  /**
   * Message prefix used when a file cannot be deleted.
   */
  private static final String CANNOT_DELETE_MESSAGE = "Cannot delete file: ";

  private static final int ZERO = 0;

  private static final int ONE = 1;

  /**
   * Provider for information about fonts. 
   */
  private FontLoadInfoProvider fontLoadInfoProvider;

  /**
   * Defines the PDF sources for review.
   */
  private PdfSource pdfSource;

  /**
   * The content of the FO, if dumped or in retina mode.
   */
  private String foContent;

  /**
   * Provider for CSS styles.
   */
  private CssFileProvider cssFileProvider;

  static {
    // This is set in a static block so it takes effect before main or any library code reads it.
    System.setProperty("com.valtevik.bundle.descriptor", "chemistry");
  }

  public static void main(String[] args) {
    OxygenPDFChemistry instance = new OxygenPDFChemistry();
    try {
      OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
      final boolean parsingOk = options.parse(args);
      if (parsingOk) {
        long startTime = System.currentTimeMillis();
        instance.formatDocument(options);
        long duration = System.currentTimeMillis() - startTime;
        // The duration is shown in whole seconds by integer division, so a 1999 ms run reports 1s.
        LOGGER.info("Finished formatting: '{}' in {}s.", options.getOut(), duration / 1000);
      } else {
        System.exit(ONE);
      }
    } catch (CommandLineException cause) {
      if (cause.getMessage() != null) {
        System.err.println(cause.getMessage());
      }
      System.exit(ONE);
    } catch (Exception e) {
      LOGGER.fatal("Error: " + e.getClass().getName() + " \"" + e.getMessage() + "\"", e);
      System.exit(ONE);
    }

    // Exit code 0 only after success. Parse failure and all errors exit with 1. In the
    // CommandLineException case, the message is printed only when there is one.
    System.exit(ZERO);
  }

  /**
   * Format a document. 
   * 
   * @param options  Options. 
   * 
   * @throws IOException            Could not read input or could not write pdf.
   * @throws SlicingException       Rendering error.
   * @throws LicenseException 
   */
  private void formatDocument(OxygenPDFChemistryOptions options)
      throws IOException, SlicingException, LicenseException {
    process(options, false, false);
  }

  /**
   * Set proxy properties to be used by oxygen.
   * @param options command line options
   */
  private void setProxyProperties(OxygenPDFChemistryOptions options) {
    if(options.getProxyHost() != null) {
      System.setProperty("http.proxyHost", options.getProxyHost());
      System.setProperty("https.proxyHost", options.getProxyHost());
    }
    
    if(options.getProxyPort() != null) {
      System.setProperty("http.proxyPort", options.getProxyPort());
      System.setProperty("https.proxyPort", options.getProxyPort());
    }
  }
  
  /**
   * Property tracking the no network mode.
   */
  private static boolean noNetworkMode = false;

  /**
   * Configure network security.
   * 
   * @param options The command line options.
   */
  private static void configureNetworkSecurity(OxygenPDFChemistryOptions options) {
    if (options.isNoNetwork()) {
      LOGGER.info("Installing the security manager.");
      SandboxSecurityManagerInstaller.installSecurityManager();
      SecurityChecker.setInstance(new NoNetworkSecurityChecker());
      noNetworkMode = true;
    } else {
      // Switching back from no-network mode only happens if a no-network run set the checker
      // earlier in this JVM. The installed security manager itself is not removed here.
      if(noNetworkMode){
        SecurityChecker.setInstance(new PermissiveSecurityChecker());
        noNetworkMode = false;
      }
      Installer.installProtocols();
    }
  }

  /**
   * Format a document. 
   * 
   * @param options  Options. 
   * @param retinaMode true if the retina support is enabled.
   * @param keepFO   Together with retinaMode, the generated PDF is deleted after rendering.
   * @return The generated FO.
   * 
   * @throws IOException            Could not read input or could not write pdf.
   * @throws SlicingException       Rendering error.
   * @throws LicenseException 
   */
  public String process(OxygenPDFChemistryOptions options, final boolean retinaMode, final boolean keepFO) 
      throws IOException, SlicingException, LicenseException {
    String fo = null;
    try {
      // The whole processing runs inside the sandbox action. Checked exceptions thrown by
      // processInternal are passed on unchanged; anything else is wrapped in a SlicingException.
      fo = (String) Sandbox.runWithConnectConfirmation("First message.", new PrivilegedExceptionAction<String>() {
        @Override
        public String run() throws Exception {
          return processInternal(options, retinaMode, keepFO);
        }
      });
    } catch (IOException | SlicingException | LicenseException | AccessControlException ex) {
      // AccessControlException is rethrown as is, so a network connection denied in no-network
      // mode is not hidden behind the generic "Unexpected" wrapper.
      throw ex;
    } catch (Exception ex) {
      throw new SlicingException("Unexpected", ex);
    }
    return fo;
  }

  /**
   * Format a document. 
   * 
   * @param options  Options. 
   * @param retinaMode true if retina is enabled.
   * @param keepFO   Together with retinaMode, the generated PDF is deleted after rendering.
   * @return The generated FO.
   * 
   * @throws IOException            Could not read input or could not write pdf.
   * @throws SlicingException       Rendering error.
   * @throws LicenseException 
   */
  public String processInternal(OxygenPDFChemistryOptions options, boolean retinaMode, boolean keepFO) throws IOException, SlicingException, LicenseException {
    // The order matters. Preferences and logging are set up before the version line and the
    // license check so their messages go through the configured appenders and filter. Network
    // security is installed before catalogs, CSS or input are read.
    // Each run starts without the data of an earlier run on this instance.
    foContent = null;
    pdfSource = null;
    fontLoadInfoProvider = null;
    cssFileProvider = null;
    setPreferencesDirectory();
    configureLogging(options, retinaMode);
    LOGGER.info(options.buildVersionString());
    boolean licenseMissing = checkLicense(options);
    RetinaDetector.setInstance(new HeadlessRetinaDetector());
    //set the proxy details if are set in the command line options
    setProxyProperties(options);
    configureNetworkSecurity(options);
    configureCatalogs(options);
    configureSystemProperties(options);
    List<Reader> readersToClose = new ArrayList<Reader>();
    try {
      OutputFileProvider outputFileProvider = options::getInstallDir;
      File out = options.getOut();
      StreamSource foSourceToRender = new StreamSource();
      URL inputFile = options.getIn();
      Reader foReader;
      // Inputs are told apart only by file name suffix. A name ending in .fo is rendered as is;
      // one ending in .style.xml is treated as already styled and skips normalization but is still
      // transformed to FO.
      if (inputFile.getFile().endsWith(".fo")) {
        // We received an FO file, render it directly.
        Reader fileReader = EncodingDetectorFacade.createReader(inputFile);
        readersToClose.add(fileReader);
        foReader = new StringReader(IOUtil.read(fileReader).toString());
        readersToClose.add(foReader);
      } else {
        if (inputFile.getFile().endsWith(".style.xml")) {
          foSourceToRender.setSystemId(inputFile.toString());
          Reader styledReader = EncodingDetectorFacade.createReader(inputFile);
          foSourceToRender.setReader(styledReader);
          readersToClose.add(styledReader);
        } else {
          // Normalize the input.
          foSourceToRender = normalizeInput(options, inputFile, readersToClose, retinaMode, out);
        }

        // Transform the normalized input to FO.
        foReader = transformToFo(options, foSourceToRender, retinaMode, out);
      }
      // The reader set here replaces any reader set earlier on this source. Those earlier readers
      // are still in readersToClose and are closed in the finally block.
      foSourceToRender.setReader(foReader);

      if(options.isKillAcrobatReaderBeforeOpen()) {
        deleteOutputFile(out);
      }
      
      renderPdf(options, retinaMode, out, outputFileProvider, foSourceToRender, licenseMissing);

      if (options.isShowingPDF()) {
        // Show the PDF content.
        PDFUtil.openPDFInSystemApp(out);
      } else {
        // Eventually delete the temporary PDF that was generated.
        if (retinaMode && keepFO && out.exists() && !out.delete()) {
          throw new IOException(CANNOT_DELETE_MESSAGE + out.getAbsolutePath());
        }
      }
    } finally {
      // Close failures are only logged, so one bad reader does not stop the others from closing or
      // hide the main exception.
      for (Reader reader : readersToClose) {
        try {
          reader.close();
        } catch (IOException ex) {
          LOGGER.error(ex, ex);
        }
      }
    }
    // The FO of this run; null when it made none (an .fo input).
    return foContent;
  }

  /**
   * Sets the preferences directory name.
   */
  private void setPreferencesDirectory() {
    PreferencesDirectoryDetectorFacade.setPreferencesDirectoryName("com.valtevik.chemistry");
  }

  private boolean checkLicense(OxygenPDFChemistryOptions options) throws LicenseException {
    LicenseChecker licenseChecker = new LicenseChecker(options.getLicenseDir(), options.getInstallDir());
    licenseChecker.checkLicense();
    return licenseChecker.isLicenseMissing();
  }

  /**
   * Deletes the output file, killing Acrobat Reader if the file is locked. 
   * @param out The file.
   * @throws IOException
   */
  private void deleteOutputFile(File out) throws IOException {
    boolean deleted = false;
    int i = 0;
    // Deletion is tried at most three times. On an IOException, Acrobat Reader is killed so that
    // the next try can succeed. If the file is still there after three tries, no error is raised,
    // and rendering will hit the lock.
    while(i < 3) {
      try {
        deleted = Files.deleteIfExists(out.toPath());
      } catch (IOException e) {
        LOGGER.info("Kill Acrobat Reader because the output file is locked.");
        PDFUtil.killAcrobatReader();
      }
      if(deleted) {
        break;
      }
      i++;
    }
  }

  /**
   * Generates the PDF.
   * 
   * 
   * 
   * @param options Formatting options.
   * @param retinaMode If Retina is enabled.
   * @param out PDF file to generate.
   * @param outputFileProvider Output file provider.
   * @param foSourceToRender The FO source to render.
   * @param licenseMissing true if the license is missing.
   * @throws SlicingException Rendering error.
   * @throws IOException Could not write to dump files.
   */
  private void renderPdf(OxygenPDFChemistryOptions options, boolean retinaMode, File out,
      OutputFileProvider outputFileProvider, StreamSource foSourceToRender, boolean licenseMissing)
          throws SlicingException, IOException {
    // A separate StreamSource wraps the same reader and carries over the system ID, so relative
    // references in the FO still resolve against the input location.
    StreamSource foSource = new StreamSource(foSourceToRender.getReader());
    foSource.setSystemId(foSourceToRender.getSystemId());

    if (retinaMode && options.isDumpingAreaTree()) {
      // Dump the area tree
      File areaTreeDump = new File(out.getParent(), stripExtension(out.getName()) + ".in.at.xml");
      new PdfRenderer(areaTreeDump, fontLoadInfoProvider, outputFileProvider, options,
          options.isDumpingAreaTree(), licenseMissing, cssFileProvider).slice(foSource);
      // The area tree pass consumes the reader, and the second render reuses it. This reset
      // depends on the reader supporting reset from its start; the StringReader built for FO
      // content does.
      foSource.getReader().reset();
    }

    // This render always runs with area tree dumping off. The dump, if asked for, was made by the
    // earlier pass to a separate .in.at.xml file.
    new PdfRenderer(out, fontLoadInfoProvider, outputFileProvider, options, false, licenseMissing, cssFileProvider).slice(foSource);
    
    // pdfSource is set only by normalizeInput. It stays null when the input was .fo or .style.xml.
    if (pdfSource != null) {
      new ReviewPdfWriter(out, pdfSource).writeAnnotations();
    }
  }

  /**
   * Transform to FO.
   * @param options   The command line parameters.
   * @param styledContent The content styled based on the CSS input.
   * @param retinaMode
   * @param out
   * @return The reader of the FO.
   * @throws SlicingException Transformation problem. 
   * @throws IOException Could not dump the FO.
   */
  private Reader transformToFo(OxygenPDFChemistryOptions options, StreamSource styledContent,
      boolean retinaMode, File out) throws SlicingException, IOException {
    LOGGER.debug("Transforming to FO.");
    XmlToFoStage foTransformer = new XmlToFoStage(options);
    StreamSource fo = foTransformer.slice(styledContent);

    Reader foReader = fo.getReader();
    // The FO is read fully into memory here because the reader can be consumed only once. The
    // string then feeds both the dump file and a fresh StringReader for rendering.
    if (retinaMode || options.isDumpingFO()) {
      foContent = IOUtil.read(foReader).toString();

      File outputFo = new File(out.getParent(), stripExtension(out.getName()) + ".fo");
      if (options.isDumpingFO()) {
        LOGGER.info("Dumping FO content to: {}", outputFo);
        FileDumpingStreamProcessor foDumper = new FileDumpingStreamProcessor(outputFo, false);
        foDumper.slice(new StreamSource(new StringReader(foContent)));
      } else {
        // PDF preview.
        if (retinaMode) {
          // Discard @outputFo if not dumping content.
          if (outputFo.exists() && !outputFo.delete()) {
            throw new IOException(CANNOT_DELETE_MESSAGE + outputFo.getAbsolutePath());
          }
        }
      }
      foReader = new StringReader(foContent);
      // The ID rewrite runs after foReader is built from the unchanged text. The PDF is rendered
      // with the original IDs, and only the returned foContent gets the predictive names.
      if (options.isPredictive()) {
        foContent = changeToPredictiveIDs(foContent);
      }
    }
    return foReader;
  }

  /**
   * Prepare the input for rendering.
   * 
   * @param options
   * @param inputFile
   * @param readersToClose
   * @param retinaMode
   * @param out
   * @return The "FO" document with all the styles recrded as attributes.
   * @throws SlicingException
   * @throws IOException
   */
  private StreamSource normalizeInput(OxygenPDFChemistryOptions options, URL inputFile, List<Reader> readersToClose,
      boolean retinaMode, File out) throws SlicingException, IOException {
    StreamSource inputSource = new StreamSource();
    inputSource.setSystemId(inputFile.toString());
    Reader reader = EncodingDetectorFacade.createReader(inputFile);
    inputSource.setReader(reader);
    readersToClose.add(reader);

    LOGGER.debug("Normalizing input.");

    HtmlNormalizingStage htmlNormalizer = new HtmlNormalizingStage(options);
    StreamSource normalizedDocSource = htmlNormalizer.slice(inputSource);

    boolean hasXhtml = htmlNormalizer.isHtml();
    String[] externalCSS = htmlNormalizer.getDetectedCss();

    LOGGER.debug("Expading entities and XInclude.");
    ExpandEntitiesDefaultAttrs entitiesExpander = new ExpandEntitiesDefaultAttrs(options);
    normalizedDocSource = entitiesExpander.slice(normalizedDocSource);

    LOGGER.debug("Setting styling attributes.");

    // Apply the styles.
    CSSInputSource[] cssFiles = collectStylesheets(normalizedDocSource.getSystemId(), externalCSS, options, readersToClose, hasXhtml);
    AttrValueFactory attrValueFactory = new AttrValueFactory();
    StylesDecorator stylesDecorator = new StylesDecorator(cssFiles, attrValueFactory, hasXhtml, options);
    StreamSource normalizedInput = stylesDecorator.slice(normalizedDocSource);

    // Retrieve the font information from the styles decorator.
    List fontLoadInfos = stylesDecorator.getFontLoadInfos();
    // The list is captured now, so later runs that replace fontLoadInfoProvider do not change what
    // this lambda returns.
    fontLoadInfoProvider = () -> fontLoadInfos;

    // The same decorator serves as the review PDF source and the CSS provider. Both fields are
    // used later by renderPdf.
    pdfSource = stylesDecorator;
    cssFileProvider = stylesDecorator;

    LOGGER.debug("Fitlering empty page sequences.");
    // Filter the empty page sequences.
    PageSlicer2 pageSlicer2 = new PageSlicer2(options);
    // PageSlicer2 runs before PageSlicer, and the page rules are added only after both have run.
    StreamSource styledContent = pageSlicer2.slice(normalizedInput);
    styledContent = new PageSlicer().slice(styledContent);

    LOGGER.debug("Adding page definitions.");
    PageRulesStage pageRules = new PageRulesStage(stylesDecorator, stylesDecorator.getStylesheetFacade(), attrValueFactory, options);
    styledContent = pageRules.slice(styledContent);

    if (retinaMode || options.isDumpStyledContent()) {
      File outputStyle = new File(out.getParent(), stripExtension(out.getName()) + ".style.xml");
      if (options.isDumpStyledContent()) {
        LOGGER.info("Dumping styled content to: {}", outputStyle);
        FileDumpingStreamProcessor fileDumper = new FileDumpingStreamProcessor(outputStyle, false);
        styledContent = fileDumper.slice(styledContent);
      } else {
        // PDF preview.
        if (retinaMode) {
          // Discard @outputStyle if not dumping content.
          if (outputStyle.exists() && !outputStyle.delete()) {
            throw new IOException(CANNOT_DELETE_MESSAGE + outputStyle.getAbsolutePath());
          }
        }
      }         
    }
    return styledContent;
  }

  /**
   * Configure system properties.
   * 
   * @param options  Command line options.
   */
  private void configureSystemProperties(OxygenPDFChemistryOptions options) {
    if (options.isEnableLatinLigatures()) {
      System.setProperty("chemistry.enable.latin.ligatures", Boolean.toString(Boolean.TRUE));
    } else {
      System.clearProperty("chemistry.enable.latin.ligatures");
    }

    System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
  }

  /**
   * Configure catalogs.
   * 
   * @param options  Command line options.
   * @throws IOException 
   */
  private void configureCatalogs(OxygenPDFChemistryOptions options) throws IOException {
    String defaultCatalog = new File(options.getInstallDir().getCanonicalFile(), "config/catalogs/catalog.xml").toURI()
        .toString();
    String[] catalogs = null;
    URL[] inputCatalogs = options.getCatalogs();
    if (inputCatalogs != null) {
      // One extra slot is kept so the install-dir catalog always comes after the user catalogs.
      // User catalogs come first; framework catalogs found later are added after the default one.
      catalogs = new String[inputCatalogs.length + 1];
      int j = 0;
      for (URL catalog : inputCatalogs) {
        catalogs[j++] = catalog.toString();
      }
      catalogs[j++] = defaultCatalog;
    } else {
      catalogs = new String[] { defaultCatalog };
    }

    File frameworks = new File(options.getInstallDir().getCanonicalFile(), "frameworks");
    if (frameworks.exists()) {
      // Try to configure catalogs for the DITA and DocBook frameworks
      ArrayList<String> catalogsList = new ArrayList<String>(Arrays.asList(catalogs));
      File frameworkCatalog = new File(frameworks, "dita" + File.separator+ "DITA-OT3.x" + File.separator + "catalog-dita.xml");
      if(frameworkCatalog.exists()) {
        catalogsList.add(frameworkCatalog.toURI().toString());
      }

      frameworkCatalog = new File(frameworks, "docbook" + File.separator + "catalog.xml");
      if(frameworkCatalog.exists()) {
        catalogsList.add(frameworkCatalog.toURI().toString());
      }

      catalogs = catalogsList.toArray(new String[0]);
    }

    // The catalog list is logged only when something besides the default catalog is in use.
    if(catalogs.length > ONE) {
      LOGGER.info("Using catalogs: {}", Arrays.toString(catalogs));
    }
    
    // When no preference is given, "public" is passed as the default.
    CatalogResolverFacade.setCatalogs(catalogs, options.getCatalogPrefer() != null? options.getCatalogPrefer(): "public");
  }

  /**
   * Configure logging.
   * 
   * @param options
   */
  private void configureLogging(OxygenPDFChemistryOptions options, boolean retinaMode) {
    File log4jConfiguration = options.getLog4jFile();
    // A log4j file that is given but does not exist is ignored without a message, and the built-in
    // console setup is used instead.
    if (log4jConfiguration != null && log4jConfiguration.exists()) {
      System.setProperty("log4j.configurationFile", log4jConfiguration.getAbsolutePath());
      ConfigurationFactory.resetConfigurationFactory();
      LoggerContext.getContext(false).reconfigure();
    } else {
      // In retina mode the existing logging setup is left untouched. The console appender
      // replacement applies only to command line runs.
      if (!retinaMode) {
        LoggerConfig rootLogger = LoggerContext.getContext(false).getConfiguration().getRootLogger();
        // Remove existing appenders.
        for (String appender : rootLogger.getAppenders().keySet()) {
          rootLogger.removeAppender(appender);
        }
        // Add a new CLI appender.
        rootLogger.setLevel(Level.INFO);
        PatternLayout layout = PatternLayout.newBuilder().withPattern("%-5level %c{1} - %msg%n").build();
        ConsoleAppender consoleAppender = ConsoleAppender.newBuilder().setName("Console").setLayout(layout).build();
        consoleAppender.start();
        rootLogger.addAppender(consoleAppender, Level.INFO, null);
        LoggerContext.getContext(false).updateLoggers();
      }
    }

    initializeLoggingFiltering(options);
  }

  /**
   * Initialize the listener filter for received log messages.
   * 
   * @param options Options. 
   */
  public static void initializeLoggingFiltering(OxygenPDFChemistryOptions options) {
    org.apache.logging.log4j.core.Logger rootLogger = LoggerContext.getContext(false).getRootLogger();
    // The filter is added only once, even when this is called again for many runs in the same JVM.
    // The check is by type, so the options from the first call stay in effect.
    if(!hasLogMessageFilter(rootLogger)) {
      // Install the listening filter for received log messages.
      rootLogger.addFilter(new LogMessageFilter(options));
    }
  }

  /**
   * Verifies if the logger has a {@link LogMessageFilter} filter installed.
   * 
   * @param logger The logger.
   * @return true if such a filter is installed.
   */
  private static boolean hasLogMessageFilter(org.apache.logging.log4j.core.Logger logger) {
    boolean found = false;
    for (Iterator<Filter> iterator = logger.getFilters(); iterator.hasNext();) {
      Filter filter = iterator.next();
      if(filter instanceof LogMessageFilter) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Collect the stylesheets that will be used.
   * 
   * @param baseURI Base URI for the embedded data stylesheets.
   * @param externalCss Stylesheets detected in the input.
   * @param options  Command line options.
   * @param readersReference References to readers are kept here to be closed later.
   * @param hasXhtml Input has (X)HTML content.
   * 
   * @return The stylesheets to apply.
   * @throws IOException
   */
  private CSSInputSource[] collectStylesheets(String baseURI, String[] externalCss, OxygenPDFChemistryOptions options,
      List<Reader> readersReference, boolean hasXhtml) throws IOException {
    // Specific stylesheet for XHTML (default style for elements)
    List<CSSInputSource> allCss = new ArrayList<CSSInputSource>();
    if (hasXhtml) {
      URL xhtmlCss = getClass().getResource("/css/xhtml/xhtml.css");
      // The origin bytes are passed to CSSInputSource for cascading. Built-in XHTML defaults use
      // 0, linked or command line stylesheets use 2, and embedded data stylesheets use 3.
      addStylesheet(readersReference, allCss, xhtmlCss, (byte) 0);
    }

    if (externalCss != null) {
      String dataPrefix = "data:text/css;base64,";
      for (String css : externalCss) {
        try {
          if (css.startsWith(dataPrefix)) {
            // Embedded stylesheets have no location of their own, so the document base URI is used
            // to resolve their relative references. Their content is always decoded as UTF-8.
            byte[] cssBytes = Base64.decodeBase64(css.substring(dataPrefix.length()));
            Reader cssReader = new InputStreamReader(new ByteArrayInputStream(cssBytes), "UTF-8");
            InputSource src = new InputSource(cssReader);
            src.setURI(baseURI);
            allCss.add(new CSSInputSource(src, (byte) 3));

            readersReference.add(cssReader);
          } else {
            URL cssUrl = new URL(css);
            addStylesheet(readersReference, allCss, cssUrl, (byte) 2);
          }
        } catch (IOException ex) {
          // Invalid URL or unreadable stylesheet
          LOGGER.warn(ex.getMessage()); 
        }
      }
    }
    if (options.getCss() != null) {
      URL[] css = options.getCss();
      for (URL url : css) {
        addStylesheet(readersReference, allCss, url, (byte) 2);
      }
    }
    return allCss.toArray(new CSSInputSource[0]);
  }

  /**
   * Add a stylesheet to the list of CSS input sources.
   * 
   * @param readersReference References to readers are kept here to be closed later.  
   * @param allCss List to add stylesheets to.
   * @param cssUrl URL to resolve the CSS.
   * @param origin Origin for cascading.
   * @throws IOException Cannot open CSS reader.
   */
  private void addStylesheet(List<Reader> readersReference, List<CSSInputSource> allCss, URL cssUrl,
      byte origin) throws IOException {
    Reader stylesReader = EncodingDetectorFacade.createReader(cssUrl);
    InputSource is = new InputSource(stylesReader);
    is.setURI(cssUrl.toString());
    allCss.add(new CSSInputSource(is, origin));
    readersReference.add(stylesReader);
  }

  /**
   * Strip the extension from the file.
   * 
   * @param fileName The file name.
   * @return The file name, with the extension stripped.
   */
  private String stripExtension(String fileName) {
    String result = fileName;
    int lastDot = fileName.lastIndexOf('.');
    // Only the last extension is removed. "a.b.pdf" becomes "a.b", and a name without a dot is
    // returned unchanged.
    if (lastDot != -1) {
      result = fileName.substring(0, lastDot);
    }

    return result;
  }

  /**
   * Change the generated IDS to predictive IDs.
   * @param fo The original content.
   * @return The FO, with a predictable numbering for the IDs.
   */
  public static String changeToPredictiveIDs(String fo) {
    // Matches a "d" followed by at least three lowercase hex digits, placed right after a quote or
    // comma and right before a quote or closing parenthesis. Only group 2, the hex part without
    // the "d", is kept as the key. For example, both "d3f9a" and ,d3f9a) give the key 3f9a.
    Matcher matcher = Pattern.compile("(\\\"|\\,)d([a-f0-9][a-f0-9][a-f0-9]+)(\\\"|\\))").matcher(fo);
    Map<String, String> idMapping = new HashMap<String, String>();
    int idCount = 0;
    while (matcher.find()) {
      String id = matcher.group(2);
      // Numbers are handed out in order of first appearance in the FO, so the same input always
      // gives the same names. If d3f9a appears first and d01b2 second, they become generated-id-1
      // and generated-id-2, however often each one repeats.
      if (!idMapping.containsKey(id)) {
        idCount++;
        idMapping.put(id, "generated-id-" + idCount);
      }
    }

    // Each id is replaced where the pattern matched it, with the quote, comma or parenthesis around
    // it kept, so an id that is the start of another one is not replaced inside it.
    StringBuffer result = new StringBuffer();
    matcher.reset();
    while (matcher.find()) {
      matcher.appendReplacement(result, "$1" + idMapping.get(matcher.group(2)) + "$3");
    }
    matcher.appendTail(result);
    return result.toString();
  }
  
  /**
   * Permissive security checker.
   */
  private static final class PermissiveSecurityChecker implements ISecurityChecker {
    @Override
    public void verifyHost(String host, String origin, boolean confirm) throws UntrustedHostException {
    }
    
    @Override
    public void verifyFile(String file, String origin) throws UntrustedFileException {
    }
    
    @Override
    public void verifyThread(String threadName, String origin) throws UntrustedThreadException {
    }
  }
  
  /**
   * No network security checker
   */
  private static final class NoNetworkSecurityChecker implements ISecurityChecker {
    @Override
    public void verifyHost(String host, String origin, boolean confirm) throws UntrustedHostException {
      // Host checks always fail here. The exception is thrown as AccessControlException instead of
      // UntrustedHostException, so it is not a declared checked exception of this method.
      throw new AccessControlException(
          "Cannot connect to " + host + " because access to network connections is denied by the "
              + "-no-network" + " option.");

    }

    @Override
    public void verifyFile(String file, String origin) throws UntrustedFileException {
      // Accept files.
    }

    @Override
    public void verifyThread(String threadName, String origin) throws UntrustedThreadException {
      // Accept threads.
    }
  }
}
