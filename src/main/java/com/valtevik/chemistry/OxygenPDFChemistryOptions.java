package com.valtevik.chemistry;

import com.valtevik.chemistry.commandline.CommandLineException;
import com.valtevik.chemistry.commandline.OptionParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Groups the options that can be set to Chemistry through the command line.
 * 
 */
public class OxygenPDFChemistryOptions extends OptionParser {

  /**
   * Name of environment variable designating the installation dir.
   */
  public static final String CHEMISTRY_INSTALL_DIR_ENV_VAR = "CHEMISTRY_INSTALL_DIR";

  /**
   * Name of system property designating the installation dir.
   */
  public static final String CHEMISTRY_INSTALL_DIR_SYS_PROP = "installDir";

  /**
   * The name of the environment variable used to pass catalogs.
   */
  public static final String XML_CATALOG_FILES_EVN_VAR = "XML_CATALOG_FILES";

  /**
   * Default DPI settings.
   */
  private static final int DEFAULT_DPI = 96;

  /**
   * Option for the output URI.
   */
  private static final String OPT_OUT = "-out";

  /**
   * Option for the HTTP proxy port.
   */
  private static final String OPT_HTTP_PROXY_PORT = "-http-proxy-port";

  /**
   * Option for the HTTP proxy host.
   */
  private static final String OPT_HTTP_PROXY_HOST = "-http-proxy-host";

  /**
   * The resolution in dpi of the raster images (an integer).
   */
  private static final String OPT_IMAGE_RESOLUTION = "-image-resolution";

  /**
   * When 'yes', treat the changed content (deleted and inserted text) as PDF
   * annotations. 'yes' by default.
   */
  private static final String OPT_SHOW_CHANGES_AS_PDF_STICKY_NOTES = "-show-changes-and-comments-as-pdf-sticky-notes";

  /**
   * When 'yes', use the change tracking inserted or deleted text in the notes.
   * Otherwise, use as contents the 'added' or 'deleted' keywords. 'yes' by
   * default.
   */
  private static final String OPT_SHOW_CHANGED_TEXT_IN_STICKY_NOTES = "-show-changed-text-in-pdf-sticky-notes-content";

  /**
   * When 'yes', generate PDF named destinations using the ID attributes values
   * when possible. 'yes' by default.
   */
  private static final String OPT_GENERATE_NAMED_DESTINATIONS = "-generate-named-destinations";

  /**
   * The XML catalogs to use when resolving entities.
   */
  private static final String OPT_CATALOGS = "-catalogs";

  /**
   * "system" or "public".
   */
  private static final String OPT_CATALOG_PREFER = "-catalog-prefer";

  /**
   * The CSS url to apply on the XML.
   */
  private static final String OPT_CSS = "-css";

  /**
   * The Input URI.
   */
  private static final String OPT_IN = "-in";

  /**
   * Shows the Chemistry version and exits.
   */
  private static final String OPT_VERSION = "-v";

  /**
   * Print the usage.
   */
  private static final String OPT_HELP = "-help";

  /**
   * Dump the styled content - the XML DOM annotated with CSS properties.
   */
  private static final String OPT_DUMP_STYLED_CONTENT = "-dump-styled-content";

  /**
   * Dump the Formatting Objects DOM.
   */
  private static final String OPT_DUMP_FO = "-dump-fo";

  /**
   * Show the result PDF file.
   */
  private static final String OPT_SHOW_PDF = "-show-pdf";

  /**
   * Show the result PDF file and kill Acrobat Reader before creating the output
   * PDF.
   */
  private static final String OPT_SHOW_PDF_AND_KILL_AR = "-show-pdf-and-kill-ar";

  /**
   * Produces output conformant to the PDF/UA-1 standard.
   */
  private static final String OPT_PDF_UA = "-pdf-ua";

  /**
   * Disables the underscores, camel-case and dots hyphenation points.
   */
  private static final String OPT_NO_AGGRESSIVE_HYPHENATION = "-no-aggressive-hyphenation";

  /**
   * Specifies the maximum memory size.
   */
  private static final String OPT_MAX_MEMORY = "-Xmx<NNN>m";

  /**
   * Disables processing of the external entities. This includes resolution of
   * external DTDs and retrieval of external XML files.
   */
  private static final String OPT_DISABLE_XXE = "-disable-xxe";

  /**
   * Disables processing of the XInclude elements.
   */
  private static final String OPT_DISABLE_XINCLUDE = "-disable-xinclude";

  /**
   * Deny access to any network connections.
   */
  public static final String OPT_NO_NETWORK = "-no-network";

  /**
   * Disables the left and right returning of margins, padding, borders for
   * right-to-left content.
   */
  private static final String OPT_NO_RTL_MIRRORING = "-no-rtl-mirroring";

  /**
   * Location where fonts are read from
   */
  private static final String OPT_FONTS_DIR = "-fonts-dir";

  /**
   * The directory containing the hyphenation dictionaries.
   */
  private static final String OPT_HYPH_DIR = "-hyph-dir";

  /**
   * Chemistry's installation directory.
   */
  private static final String OPT_INSTALL_DIR = "-install-dir";

  /**
   * The directory containing information about the license to use for Chemistry
   * engine. By default, use the install directory.
   */
  private static final String OPT_LICENSEKEY_DIR = "-licensekey-dir";

  /**
   * The Log4J file to be read.
   */
  private static final String OPT_LOG4J_FILE = "-log4j-file";

  /**
   * Enables Latin ligatures. Use with caution, ligatures can make characters
   * non-searchable in PDF readers.
   */
  private static final String OPT_ENABLE_LATIN_LIGATURES = "-enable-latin-ligatures";

  /**
   * Disables the W3C page-breaking by page names.
   */
  private static final String OPT_NO_W3C_PAGE_SPLIT_POLICY = "-no-w3c-page-split-policy";

  /**
   * Removes the top and bottom margins associated with a block element when the
   * block is at the top or at the bottom of the page.
   */
  private static final String OPT_DROP_BLOCK_MARGINS = "-drop-block-margins-at-page-boundary";

  /**
   * Use CSS for embedded SVGs.
   */
  private static final String OPT_USE_CSS_FOR_EMBEDDED_SVG = "-use-css-for-embedded-svg";

  /**
   * The URI pointing to the input XML.
   */
  private URL inputUrl;

  /**
   * The URLs pointing to the CSS(s).
   */
  private URL[] cssUrls;

  /**
   * The URLs of the catalogs to be used.
   */
  private URL[] catalogUrls;

  /**
   * The host name for the HTTP proxy.
   */
  private String proxyHost;

  /**
   * The port for the HTTP proxy.
   */
  private String proxyPort;

  /**
   * The resolution in dpi of the raster images (an integer).
   */
  private int imageResolutionDPI = DEFAULT_DPI;

  /**
   * The output file.
   */
  private File outFile;

  /**
   * {@code true} when the margins, padding and borders are mirrored for
   * right-to-left content.
   */
  private boolean mirroringRTL = true;

  /**
   * <code>true</code> to output a PDF file using the PDF/UA-1 standard.
   * 
   */
  private boolean pdfUA;

  /**
   * {@code true} if ligatures for latin scripts are enabled. Use with caution,
   * the combined characters might not be searchable in the PDF readers.
   */
  private boolean enableLatinLigatures;

  /**
   * <code>true</code> to be predictive about the calculated PDF size.
   * 
   */
  private boolean predictive = false;

  /**
   * Optional directory to look for fonts.
   */
  private File fontsDir;

  /**
   * The directory containing the hyphenation dictionaries.
   */
  private File hyphDir;

  /**
   * The installation directory of Chemistry.
   */
  protected File installDir;

  /**
   * The directory where 'licensekey.txt' resides.
   */
  private File licenseDir;

  /**
   * The configuration file for Log4j, <code>null</code> if none defined.
   */
  protected File log4jFile;

  /**
   * {@code true} when processing of external entities is disabled.
   */
  protected boolean disabledXXE = false;

  /**
   * {@code true} when processing of XInclude is disabled.
   */
  protected boolean disabledXInclude = false;

  /**
   * The Chemistry version.
   */
  private String applicationVersion = null;

  /**
   * The Chemistry name.
   */
  private String applicationName = null;

  /** The product build timestamp. */
  private String applicationBuildTimestamp = null;

  /**
   * <code>true</code> to dump the resulted styled DOM to a file.
   */
  private boolean dumpStyledContent;

  /**
   * <code>true</code> to dump the result Formatting Object DOM to a file.
   */
  private boolean dumpFO;

  /**
   * <code>true</code> to disable networking connections.
   */
  private boolean noNetwork;

  /**
   * <code>true</code> to disable the hyphenation at clear points (underscores,
   * dots, camel-case)
   */
  private boolean noAggressiveHyphenation;

  /**
   * <code>true</code> to disable the W3C page breaking policy.
   */
  private boolean noW3CPageSplitPolicy;

  /**
   * When <code>true</code>, the the changed content (deleted and inserted text)
   * are rendered as PDF sticky notes.
   */
  private boolean showingChangesAsStickyNotes = true;

  /**
   * If <code>true</code> the inserted or deleted text is used as the PDF sticky
   * note contents. It defaults to {@code true}.
   */
  private boolean showingChangedTextInNotes = true;

  /**
   * When <code>true</code>, Chemistry generates PDF named destinations using the
   * ID attributes values.
   */
  private boolean generatingNamedDestinations = true;

  /**
   * When {@code true} the block element margins that are at the top or at the
   * bottom of the page are removed. When {@code false} those are preserved and
   * produce a space between the page edge and the block element.
   */
  private boolean dropBlockMargins = true;

  /**
   * When {@code true} Chemistry processes the CSS style for embedded SVG
   * elements.
   */
  private boolean cssForEmbeddedSvg = true;

  /**
   * <code>true</code> to dump the rendered area tree after processing.
   */
  private boolean dumpingAreaTree;

  /**
   * <code>true</code> to open the resulted PDF from the default application.
   */
  private boolean showingPDF;

  /**
   * The catalog preference.
   */
  private String catalogPrefer = "public";

  /**
   * <code>true</code> to kill Acrobat Reader before opening the PDF in order to
   * allow overwriting the PDF without a lock exception.
   */
  private boolean killAcrobatReaderBeforeOpen;

  /**
   * Internal logger.
   */
  private static final Logger LOGGER = LogManager.getLogger(OxygenPDFChemistryOptions.class);

  /**
   * Constructor.
   */
  public OxygenPDFChemistryOptions() {
    // Project properties are loaded first so the version and name are set before any option, such
    // as -v, can print them.
    loadProjectProperties();
    // Catalogs from XML_CATALOG_FILES are read before the options are parsed, so a later -catalogs
    // value replaces them rather than the reverse.
    loadCatalogsFromEnvironment();

    // Add the available options. For each a name and the methods that validate
    // and apply are specified.

    // Version.
    addOption(
        new Option(OPT_VERSION, "Shows the version and exits.", ValueSpan.ZERO_TOKENS, false, false) {
          // Prints the version, then throws a CommandLineException with a null message so that
          // parsing stops and no conversion runs; callers must treat this as a normal exit, not as
          // a failure.
          @Override
          public void apply(String[] optionValues) throws CommandLineException {
            OxygenPDFChemistryOptions.this.printVersion(System.out);
            // Not really an error code, we throw so no processing will take
            // place.
            throw new CommandLineException(null);
          }
        });

    // Help
    addOption(new Option(OPT_HELP, "Prints the usage.", ValueSpan.ZERO_TOKENS, false, false) {
      // Like -v, this prints and then throws with a null message only to stop further processing.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        OxygenPDFChemistryOptions.this.printUsage(System.out);
        // Not really an error code, we throw so no processing will take place.
        throw new CommandLineException(null);
      }
    });

    // Input URI.
    addOption(new Option(OPT_IN, "The input XML file in URI or file syntax.", ValueSpan.ONE_TOKEN, true, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        // Only the first token is used, because the option is declared with ValueSpan.ONE_TOKEN
        // and is required.
        inputUrl = OxygenPDFChemistryOptions.this.toUrl(optionValues[0]);
      }
    });

    // CSS URI(s).
    addOption(new Option(OPT_CSS, "The list of space separated CSS files in URI or file syntax.",
        ValueSpan.ALL_TOKENS_UNTIL_NEXT_OPTION, false, false) {
      // Takes every token up to the next option, so "-css a.css b.css" gives two URLs in command
      // line order. Each use of -css replaces the whole array instead of adding to it.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        // An empty token list gives an empty array, not null, so callers can then see zero style
        // sheets.
        cssUrls = new URL[optionValues.length];
        for (int i = 0; i < cssUrls.length; i++) {
          cssUrls[i] = toUrl(optionValues[i]);
        }
      }
    });

    // Catalog URI(s).
    addOption(new Option(OPT_CATALOGS,
        "The path to the XML catalog in URI or file syntax. If you have multiple catalog files use ';' to separate the paths.",
        ValueSpan.ONE_TOKEN, false, false) {
      // A single token holds all catalogs separated by ';', for example "a.xml;b.xml" gives two
      // URLs. Setting this overrides any catalogs taken from the environment.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        catalogUrls = toUrls(optionValues[0]);
      }
    });

    // Catalog prefer.
    addOption(new Option(OPT_CATALOG_PREFER,
        "Catalog preference mode. Can be 'system' or 'public'. Default is 'public'", ValueSpan.ONE_TOKEN, false, false) {
      // The value is stored as given, without checking it against "system" or "public"; it stays
      // "public" when the option is absent.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        catalogPrefer = optionValues[0];
      }
    });

    // Image resolution
    addOption(new Option(OPT_IMAGE_RESOLUTION, "The resolution in dpi of the raster images (an integer).",
        ValueSpan.ONE_TOKEN, false, false) {
      // A token that is not an integer is left to parseInt to reject; without the option the value
      // stays at 96 DPI.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        imageResolutionDPI = parseInt(optionValues[0]);
      }
    });

    // The proxy host and port are kept as raw strings, and no check is made here that both are
    // given together.
    addOption(new Option(OPT_HTTP_PROXY_HOST, "The HTTP proxy host.", ValueSpan.ONE_TOKEN, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        proxyHost = optionValues[0];
      }
    });

    // The port is kept as text, so a value that is not a number is only found later by whoever
    // uses it.
    addOption(new Option(OPT_HTTP_PROXY_PORT, "The HTTP proxy port.", ValueSpan.ONE_TOKEN, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        proxyPort = optionValues[0];
      }
    });

    // Output to a file
    addOption(new Option(OPT_OUT, "Output PDF file", ValueSpan.ONE_TOKEN, true, false) {
      // Required option; the path is used as given and may be relative to the working directory.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        outFile = new File(optionValues[0]);
      }
    });

    // Dump the styled tree
    addOption(new Option(OPT_DUMP_STYLED_CONTENT, "Dumps the intermediate annotated XML file next to the output.",
        ValueSpan.ZERO_TOKENS, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        dumpStyledContent = true;
      }
    });

    // Dump the Formatting Object DOM
    addOption(new Option(OPT_DUMP_FO, "Dumps the FO file before converting it to PDF.", ValueSpan.ZERO_TOKENS, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        dumpFO = true;
      }
    });

    // Open the resulted PDF file
    addOption(new Option(OPT_SHOW_PDF, "Open the created PDF file in the default application.", ValueSpan.ZERO_TOKENS, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        showingPDF = true;
      }
    });

    // Open the resulted PDF and kill AR
    addOption(new Option(OPT_SHOW_PDF_AND_KILL_AR,
        "Open the created PDF file, kill Acrobat Reader before generating the output PDF to avoid locks.",
        ValueSpan.ZERO_TOKENS, false, false) {
      // This option implies -show-pdf, so it is enough on its own to open the result.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        showingPDF = true;
        killAcrobatReaderBeforeOpen = true;
      }
    });

    // PDF/UA
    addOption(new Option(OPT_PDF_UA,
        "Produces output conformant to PDF/UA-1 accessibility standard. Conversion will break if fonts are not embedded.",
        ValueSpan.ZERO_TOKENS, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        pdfUA = true;
      }
    });

    // Enable Latin ligautures.
    addOption(new Option(OPT_ENABLE_LATIN_LIGATURES,
        "Enables ligatures for latin scripts (joins characters like: fi, tt, tti). "
            + "Use with caution, the combined characters might not be searchable in the PDF readers.",
        ValueSpan.ZERO_TOKENS, false, false) {
      // Off by default, because ligatures can make the joined characters impossible to search in
      // PDF readers.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        enableLatinLigatures = true;
      }
    });

    // Switch margins, padding and borders for right-to-left content
    // enabled by default
    addOption(new Option(OPT_NO_RTL_MIRRORING,
        "Disable switching of left and right margins, padding "
            + "and borders for right-to-left content.", ValueSpan.ZERO_TOKENS, false, false) {
      // Mirroring is on by default, and this option can only turn it off.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        mirroringRTL = false;
      }
    });

    // Fonts dir
    addOption(new Option(OPT_FONTS_DIR, "The directory with additional fonts.", ValueSpan.ONE_TOKEN, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        fontsDir = new File(optionValues[0]);
      }
    });

    // Hyphenation dictionary
    addOption(new Option(OPT_HYPH_DIR, "The directory with additional hyphenation dictionaries.", ValueSpan.ONE_TOKEN,
        false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        hyphDir = new File(optionValues[0]);
      }
    });

    // Log4j configuration file
    addOption(
        new Option(OPT_LOG4J_FILE, "The logging system configuration file.", ValueSpan.ONE_TOKEN, false, false) {
          @Override
          public void apply(String[] optionValues) throws CommandLineException {
            log4jFile = new File(optionValues[0]);
          }
        });

    // Hidden. Installation dir
    addOption(new Option(OPT_INSTALL_DIR, "The Chemistry installation directory.", ValueSpan.ONE_TOKEN, false, true) {
      // The last argument true marks the option as internal, so printUsage hides it even though it
      // is accepted. A value set here takes precedence over the system property and environment
      // lookup in getInstallDir.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        installDir = new File(optionValues[0]);
      }
    });

    // Directory where the 'licensekey.txt' resides.
    addOption(new Option(OPT_LICENSEKEY_DIR,
        "The directory that contains the licensekey.txt file. " + "Defaults to the installation directory.",
        ValueSpan.ONE_TOKEN, false, false) {
      // When this option is absent the field stays null; the fallback to the installation
      // directory is not made in this class.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {

        licenseDir = new File(optionValues[0]);
      }
    });

    // Allows controlling the memory
    addOption(new Option(OPT_MAX_MEMORY,
        "Use this to set the maximum memory size (for example: -Xmx1024m for 1GB). The default is 512MB.",
        ValueSpan.ZERO_TOKENS, false, false) {
      // This entry exists only so the usage text lists -Xmx. Its value goes to the JVM, so nothing
      // is applied here.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        // Nothing to do, this is specified as a direct argument to the VM
      }
    });

    // Block any network access.
    addOption(new Option(OPT_NO_NETWORK, "Deny access to network connections.", ValueSpan.ZERO_TOKENS, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        noNetwork = true;
      }
    });

    // No aggressive hyphenation (underscores, camel-case and dots)
    addOption(new Option(OPT_NO_AGGRESSIVE_HYPHENATION,
        "Disables the underscores, camel-case and dots hyphenation points.", ValueSpan.ZERO_TOKENS, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        noAggressiveHyphenation = true;
      }
    });

    // Disable processing of external entities
    // including resolution of external DTDs
    addOption(new Option(OPT_DISABLE_XXE,
        "Disables processing of external entities and DTDs. Recommended when using Chemistry in a Web Application.",
        ValueSpan.ZERO_TOKENS, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        disabledXXE = true;
      }
    });

    // Disable processing of XInclude
    addOption(new Option(OPT_DISABLE_XINCLUDE,
        "Disables XInclude processing. Recommended when using Chemistry in a Web Application.", ValueSpan.ZERO_TOKENS,
        false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        disabledXInclude = true;
      }
    });

    // Disable the W3C page breaking policy.
    addOption(new Option(OPT_NO_W3C_PAGE_SPLIT_POLICY,
        "Disables the W3C breaking between named pages policy. Any element"
            + " with a page property will create a new page sequence.",
        ValueSpan.ZERO_TOKENS, false, true) {
      // Marked internal, so it is accepted but left out of the printed usage.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        noW3CPageSplitPolicy = true;
      }
    });

    // Move the review elements from the DOM as PDF annotations.
    // By default show the changes as sticky notes.
    addOption(new Option(OPT_SHOW_CHANGES_AS_PDF_STICKY_NOTES,
        "When 'yes', move the review elements from the DOM as " + "PDF annotations. ", ValueSpan.ONE_TOKEN, false,
        false) {
      // Any value other than a case-insensitive "yes", including "true", turns this off. The same
      // rule holds for the other yes/no options below.
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        showingChangesAsStickyNotes = "yes".equalsIgnoreCase(optionValues[0]);
      }
    });

    // Use the change tracking inserted or deleted text in the notes. Otherwise,
    // use as contents the 'added' or 'deleted' keywords. By default use the
    // changed text.
    addOption(new Option(OPT_SHOW_CHANGED_TEXT_IN_STICKY_NOTES, "When 'yes', use the change tracking "
        + "inserted or deleted text in the notes. Otherwise, use as contents the "
        + "'added' or 'deleted' keywords. ", ValueSpan.ONE_TOKEN, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        showingChangedTextInNotes = "yes".equalsIgnoreCase(optionValues[0]);
      }
    });

    // Generates named PDF destinations using the ID attributes values.
    // By default DO generate them.
    addOption(new Option(OPT_GENERATE_NAMED_DESTINATIONS, "When 'yes', generates PDF named destinations "
        + "using the ID attributes values. ", ValueSpan.ONE_TOKEN, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        generatingNamedDestinations = "yes".equalsIgnoreCase(optionValues[0]);
      }
    });

    // Discard the top/bottom margins associated to a block at the top/bottom of
    // page
    // By default DO discard.
    addOption(new Option(OPT_DROP_BLOCK_MARGINS,
        "Specifies that the top and bottom margins "
            + "associated to a block element should be discarded when the block is "
            + "at the top or bottom of the page.",
        ValueSpan.ONE_TOKEN, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        dropBlockMargins = "yes".equalsIgnoreCase(optionValues[0]);
      }
    });

    // Use CSS for embedded SVGs.
    // By default use CSS for embedded SVGs.
    addOption(new Option(OPT_USE_CSS_FOR_EMBEDDED_SVG, "Enables the CSS processing for embedded SVG.",
        ValueSpan.ONE_TOKEN, false, false) {
      @Override
      public void apply(String[] optionValues) throws CommandLineException {
        cssForEmbeddedSvg = "yes".equalsIgnoreCase(optionValues[0]);
      }
    });
  }

  /**
   * Load catalogs from the environment.
   */
  private void loadCatalogsFromEnvironment() {
    // The variable uses the same ';' separated syntax as -catalogs.
    String catalogs = getEnvironmentVariable(XML_CATALOG_FILES_EVN_VAR);
    if (catalogs != null) {
      try {
        // A bad value in the environment is discarded silently, so the program runs without
        // catalogs instead of failing at startup.
        catalogUrls = toUrls(catalogs);
      } catch (CommandLineException e) {        
        catalogUrls = null; // Just ignore
      }
    }
  }
  
  /**
   * The environment and system property lookups are kept in overridable methods so that subclasses
   * can supply other values.
   */
  protected String getEnvironmentVariable(String name) {
	  return System.getenv( name);
  }

  /**
   * Loads information from project.properties.
   * <p>
   * It reads the application name, version and build timestamp.
   */
  private void loadProjectProperties() {
    // Every name, version and timestamp stays null when project.properties is not on the
    // classpath.
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream("project.properties");
      if (is != null) {
        try {
          Properties prop = new Properties();
          prop.load(is);
          // If the file exists but has no project.version, applicationVersion stays null and
          // indexOf throws a NullPointerException.
          applicationVersion = prop.getProperty("project.version", applicationVersion);
          // Everything from the first '-' onward is dropped, for example "2.1-SNAPSHOT" becomes
          // "2.1".
          int i = applicationVersion.indexOf('-');
          if (i != -1) {
            applicationVersion = applicationVersion.substring(0, i);
          }

          applicationName = prop.getProperty("project.name", applicationName);

          applicationBuildTimestamp = prop.getProperty("project.build.timestamp", applicationBuildTimestamp);
        } finally {
          // The stream is closed even when parsing throws; the IOException is then caught below
          // and only logged.
          is.close();
        }
      }
    } catch (IOException e) {
      // Only logged, so the constructor still works and the version string just shows null values.
      LOGGER.warn("Cannot detect the name and version of the product. Possibly bad installation.", e);
    }
  }

  /**
   * @return The Chemistry version.
   */
  public String getApplicationVersion() {
    return applicationVersion;
  }

  /**
   * @return The Chemistry product name.
   */
  public String getApplicationName() {
    return applicationName;
  }

  /** @return The product build timestamp. */
  public String getApplicationBuildTimestamp() {
    return applicationBuildTimestamp;
  }

  /**
   * Prints the Chemistry version.
   * 
   * @param out The stream into which to output.
   */
  public void printVersion(PrintStream out) {
    out.println(buildVersionString());
  }

  /**
   * @return The version string.
   */
  String buildVersionString() {
    // Each part is added only when it is non-null, for example name "Chemistry", version "2.1" and
    // timestamp "T" give "Chemistry version 2.1 build T". A null name prints as "null".
    return applicationName + (applicationVersion != null ? ' ' + "version" + ' ' + applicationVersion : "")
        + (applicationBuildTimestamp != null ? ' ' + "build" + ' ' + applicationBuildTimestamp : "");
  }

  /**
   * Print usage.
   * 
   * @param out The stream to print to.
   */
  public void printUsage(PrintStream out) {
    out.println("Usage: -in input.xml -css style1.css style2.css -out output.pdf");
    out.println();
    out.println("Required arguments: ");
    // There are two passes so that required options are listed before optional ones, each group in
    // the order the options were registered. Internal options are skipped in both.
    for (Option option : options) {
      if (option.isRequired() && !option.isInternal()) {
        out.print('\t');
        out.print(option.getName());
        out.print('\t');
        out.println(option.getDescription());
      }
    }

    out.println("Optional arguments: ");
    for (Option option : options) {
      if (!option.isRequired() && !option.isInternal()) {
        out.print('\t');
        out.print(option.getName());
        out.print('\t');
        out.println(option.getDescription());
      }
    }
  }

  /**
   * Print usage.
   */
  @Override
  protected void printUsage() {
    printVersion(System.out);
    printUsage(System.out);
  }

  /**
   * @return The input URL.
   */
  public URL getIn() {
    return inputUrl;
  }

  /**
   * @return The CSS URL.
   */
  public URL[] getCss() {
    return cssUrls;
  }

  /**
   * @return The catalog URLs.
   */
  public URL[] getCatalogs() {
    return catalogUrls;
  }

  /**
   * @return The proxy host.
   */
  public String getProxyHost() {
    return proxyHost;
  }

  /**
   * @return The proxy port.
   */
  public String getProxyPort() {
    return proxyPort;
  }

  /**
   * @return The out.
   */
  public File getOut() {
    return outFile;
  }

  /**
   * @return The application fonts directory.
   */
  public File getFontsDir() {
    return fontsDir;
  }

  /**
   * @return The application hyphenation dictionary.
   */
  public File getHyphDir() {
    return hyphDir;
  }

  /**
   * @return The installDir.
   */
  public File getInstallDir() {
    // Resolved lazily and cached: the -install-dir option wins, then the installDir system
    // property, then CHEMISTRY_INSTALL_DIR, and finally the working directory. The result is
    // always absolute and never null.
    if (installDir == null) {
      String fromEnvInstallDir = getEnvironmentVariable(CHEMISTRY_INSTALL_DIR_ENV_VAR);
      // Both sources are read, but the system property is checked first and therefore wins when
      // both are set.
      String fromSysPropInstallDir = getSystemProperty(CHEMISTRY_INSTALL_DIR_SYS_PROP);
      if (fromSysPropInstallDir != null) {
        installDir = new File(fromSysPropInstallDir).getAbsoluteFile();
        LOGGER.debug("Picked up installation directory from system properties: {}", installDir);
      } else if (fromEnvInstallDir != null) {
        installDir = new File(fromEnvInstallDir).getAbsoluteFile();
        LOGGER.debug("Picked up installation directory from environment vars: {}", installDir);
      } else {
        // Default to working directory
        installDir = new File(".").getAbsoluteFile();
        LOGGER.debug("Considering working directory as installation directory: {}", installDir);
      }
    }
    return installDir;
  }

  /**
   * @param property Property name.
   * @return Property value.
   */
  protected String getSystemProperty(String property) {
    return System.getProperty(property);
  }

  /**
   * @return The directory that contains the 'licensekey.txt' file.
   */
  public File getLicenseDir() {
    return licenseDir;
  }

  /**
   * @return The image resolution in DPIs.
   */
  public Integer getImageResolutionDPI() {
    // The int is autoboxed, so this never returns null.
    return imageResolutionDPI;
  }

  /**
   * @return <code>true</code> to also dump the styled tree.
   */
  public boolean isDumpStyledContent() {
    return dumpStyledContent;
  }

  /**
   * @return <code>true</code> to also dump the FO DOM.
   */
  public boolean isDumpingFO() {
    return dumpFO;
  }

  /**
   * @return <code>true</code> to dump the rendered area tree after processing.
   */
  public boolean isDumpingAreaTree() {
    // No option sets this, so it stays false unless a subclass changes it.
    return dumpingAreaTree;
  }

  /**
   * @return <code>true</code> to be predictive about the calculated PDF size.
   */
  public boolean isPredictive() {
    // No option sets this, so it is always false here.
    return predictive;
  }

  /**
   * @return <code>true</code> to show the result PDF file.
   */
  public boolean isShowingPDF() {
    return showingPDF;
  }

  /**
   * @return The catalogPrefer.
   */
  public String getCatalogPrefer() {
    return catalogPrefer;
  }

  /**
   * @return <code>true</code> to output a PDF file using the PDF/UA-1 standard.
   */
  public boolean isPdfUA() {
    return pdfUA;
  }

  /**
   * @return <code>true</code> to enable Latin ligatures (<code>ff</code>,
   *         <code>fi</code>, <code>tti</code>).
   */
  public boolean isEnableLatinLigatures() {
    return enableLatinLigatures;
  }

  /**
   * @return <code>true</code> when switching of left and right margins, padding
   *         and borders is enabled.
   */
  public boolean isMirroringRTL() {
    return mirroringRTL;
  }

  /**
   * @return The Log4J file to use or <code>null</code>.
   */
  public File getLog4jFile() {
    return log4jFile;
  }

  /**
   * @return <code>true</code> to deny access to any network connections.
   */
  public boolean isNoNetwork() {
    return noNetwork;
  }

  /**
   * @return <code>true</code> to disable the W3C page breaking policy.
   */
  public boolean isNoW3CPageSplitPolicy() {
    return noW3CPageSplitPolicy;
  }

  /**
   * @return <code>true</code> to disable hyphenation aggressiveness.
   */
  public boolean isNoAggressiveHyphenation() {
    return noAggressiveHyphenation;
  }

  /**
   * @return <code>true</code> to show the changes and comments as PDF sticky
   *         notes.
   */
  public boolean isShowingChangesAndCommentsAsPDFStickyNotes() {
    return showingChangesAsStickyNotes;
  }

  /**
   * @return <code>true</code> if the inserted or deleted text is used as the
   *         PDF sticky note contents.
   */
  public boolean isShowingChangedTextInStickyNotesContent() {
    return showingChangedTextInNotes;
  }

  /**
   * @return <code>true</code> if processing of external entities will be
   *         disabled.
   */
  public boolean isDisabledXXE() {
    return disabledXXE;
  }

  /**
   * @return <code>true</code> if processing of XInclude will be disabled.
   */
  public boolean isDisabledXInclude() {
    return disabledXInclude;
  }

  /**
   * @return <code>true</code> if Chemistry generates PDF named destinations
   *         using the ID attributes values.
   */
  public boolean isGeneratingNamedDestinations() {
    return generatingNamedDestinations;
  }

  /**
   * @return <code>true</code> to kill Acrobat Reader before opening the output
   *         PDF in order to avoid errors of type "file is locked".
   */
  public boolean isKillAcrobatReaderBeforeOpen() {
    return killAcrobatReaderBeforeOpen;
  }

  /**
   * @return <code>true</code> if block top/bottom margins are not applied when
   *         the element is at the top or bottom of the page.
   */
  public boolean isDropBlockMarginsAtPageBoundary() {
    return dropBlockMargins;
  }

  /**
   * @return <code>true</code> if the CSS are used for embedded SVG elements.
   */
  public boolean isCssForEmbeddedSvgAllowed() {
    return cssForEmbeddedSvg;
  }
}
