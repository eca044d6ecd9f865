package com.valtevik.chemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtevik.chemistry.util.PDFUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.fop.hyphenation.HyphenationTree;
import org.apache.fop.render.intermediate.ChemistryEvaluationStampRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The options for input, fonts, hyphenation, images, PDF/UA, SVG and logging, through the main class.
 */
public class OptionsJobTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");

  private File write(String name, String content) throws IOException {
    File file = new File(tmp.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  private File run(OxygenPDFChemistryOptions options, String... args) throws Exception {
    options.parse(args);
    new OxygenPDFChemistry().process(options, false, false);
    return options.getOut();
  }

  private File run(String... args) throws Exception {
    return run(new OxygenPDFChemistryOptions(), args);
  }

  private static String fo(OxygenPDFChemistryOptions options, String... args) throws Exception {
    options.parse(args);
    return new OxygenPDFChemistry().process(options, true, true);
  }

  @Test
  public void catalogsMapTheDtdUnlessExternalEntitiesAreDisabled() throws Exception {
    write("doc.dtd", "<!ENTITY prod 'Widget Pro'><!ATTLIST p kind CDATA 'special'>");
    String in = write("doc.xml", "<!DOCTYPE doc PUBLIC '-//TEST//DTD Doc//EN' 'http://example.invalid/doc.dtd'>"
        + "<doc><p>Use &prod; now.</p></doc>").getPath();
    String css = write("doc.css", "doc, p { display: block } p[kind='special'] { color: red }").getPath();
    String catalog = write("public.xml", "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
        + "<public publicId='-//TEST//DTD Doc//EN' uri='doc.dtd'/></catalog>").getPath();
    String system = write("system.xml", "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
        + "<system systemId='http://example.invalid/doc.dtd' uri='doc.dtd'/></catalog>").getPath();
    OxygenPDFChemistryOptions fromEnvironment = new OxygenPDFChemistryOptions() {
      @Override
      protected String getEnvironmentVariable(String name) {
        return XML_CATALOG_FILES_EVN_VAR.equals(name) ? catalog : super.getEnvironmentVariable(name);
      }
    };
    List<String> fos = new ArrayList<>();
    fos.add(fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", path("a.pdf"), "-catalogs", catalog));
    fos.add(fo(fromEnvironment, "-in", in, "-css", css, "-out", path("a.pdf")));
    fos.add(fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", path("a.pdf"), "-catalogs", system,
        "-catalog-prefer", "system"));
    for (String fo : fos) {
      assertTrue(fo, fo.contains("color=\"red\"") && fo.contains("Use Widget Pro now."));
    }
    String noDtd = fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", path("a.pdf"), "-catalogs", catalog,
        "-disable-xxe");
    assertFalse(noDtd, noDtd.contains("Widget") || noDtd.contains("color=\"red\""));
  }

  @Test
  public void xincludesAreExpandedUnlessDisabled() throws Exception {
    write("parts/part.xml", "<p>Included part<img src='pic.png'/></p>");
    String in = write("inc.xml", "<doc xmlns:xi='http://www.w3.org/2001/XInclude'><p>Main</p><xi:include href='parts/part.xml'/></doc>")
        .getPath();
    String css = write("inc.css", "doc, p { display: block } img { content: attr(src, url) }").getPath();
    String fo = fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", path("i.pdf"));
    // The image of the included file is looked up beside that file.
    assertTrue(fo, fo.contains("Included part") && fo.contains(new File(tmp.getRoot(), "parts/pic.png").toURI().toString()));
    assertFalse(fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", path("i.pdf"), "-disable-xinclude")
        .contains("Included part"));
  }

  @Test
  public void fontsDirAndFontFaceFontsAreEmbedded() throws Exception {
    File fonts = tmp.newFolder("fonts");
    Files.copy(new File(DEJAVU, "DejaVuSansMono.ttf").toPath(), new File(fonts, "mono.ttf").toPath());
    Files.copy(new File(DEJAVU, "DejaVuSerif.ttf").toPath(), new File(fonts, "serif.ttf").toPath());
    Files.copy(new File(DEJAVU, "DejaVuSerif-Bold.ttf").toPath(), new File(tmp.getRoot(), "face.ttf").toPath());
    String in = write("f.xml", "<doc><p class='a'>Mono text</p><p class='b'>Face text</p><p class='c'>Local text</p></doc>").getPath();
    String css = write("f.css", "@font-face { font-family: MyFace; src: url(face.ttf) } doc, p { display: block }"
        + " @font-face { font-family: Body; src: local('DejaVu Serif') }"
        + " p.a { font-family: 'DejaVu Sans Mono' } p.b { font-family: MyFace } p.c { font-family: Body }").getPath();
    List<String> embedded = PDFUtil.getFontsFromPDF(run("-in", in, "-css", css, "-out", path("f.pdf"), "-fonts-dir", fonts.getPath()));
    assertTrue(embedded.toString(), embedded.contains("DejaVuSansMono") && embedded.contains("DejaVuSerif-Bold")
        && embedded.contains("DejaVuSerif"));
  }

  @Test
  public void hyphenationPatternsFromHyphDirAndInstallFolder() throws Exception {
    File patterns = write("hyph/en.xml", "<hyphenation-info><hyphen-min before='2' after='2'/>"
        + "<classes>aA bB cC dD eE fF gG hH iI jJ kK lL mM nN oO pP qQ rR sS tT uU vV wW xX yY zZ</classes>"
        + "<exceptions>super<hyphen/>cali<hyphen/>fragi<hyphen/>listic</exceptions><patterns></patterns></hyphenation-info>");
    HyphenationTree tree = new HyphenationTree();
    tree.loadPatterns(patterns.getPath());
    File install = new File(tmp.getRoot(), "install/config/hyph");
    install.mkdirs();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(install, "en.hyp")))) {
      out.writeObject(tree);
    }
    String in = write("h.xml", "<doc xml:lang='en'><p>The supercalifragilistic word and another supercalifragilistic"
        + " word with one more supercalifragilistic word follow the supercalifragilistic example.</p></doc>").getPath();
    String css = write("h.css", "doc { display: block } p { display: block; margin-right: 11cm; text-align: justify;"
        + " hyphens: auto }").getPath();
    assertFalse(PDFUtil.getTextFromPDF(run("-in", in, "-css", css, "-out", path("h.pdf"))).contains("supercalifragi-\n"));
    assertTrue(PDFUtil.getTextFromPDF(run("-in", in, "-css", css, "-out", path("h.pdf"), "-hyph-dir",
        patterns.getParent())).contains("supercalifragi-\n"));
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      assertTrue(PDFUtil.getTextFromPDF(run("-in", in, "-css", css, "-out", path("h.pdf"), "-install-dir",
          path("install"))).contains("supercalifragi-\n"));
      // The pattern loader left on the thread still finds the other resources, FOP's logging bridge among them.
      assertTrue(Thread.currentThread().getContextClassLoader()
          .getResourceAsStream("META-INF/services/org.apache.commons.logging.LogFactory") != null);
    } finally {
      // The renderer leaves its pattern loader on the thread.
      Thread.currentThread().setContextClassLoader(loader);
    }
  }

  @Test
  public void imageResolutionSetsTheSizeOfImagesWithoutOne() throws Exception {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
    javax.imageio.ImageIO.write(image, "png", new File(tmp.getRoot(), "blue.png"));
    String in = write("i.xml", "<doc><img src='blue.png'/></doc>").getPath();
    String css = write("i.css", "doc { display: block } img { content: attr(src, url) }").getPath();
    assertEquals("225", drawnImageWidth(run("-in", in, "-css", css, "-out", path("i.pdf"))));
    assertEquals("72", drawnImageWidth(run("-in", in, "-css", css, "-out", path("i.pdf"), "-image-resolution", "300")));
  }

  private static String drawnImageWidth(File pdf) throws IOException {
    Matcher m = Pattern.compile("([\\d.]+) 0 0 -?[\\d.]+ [\\d.-]+ [\\d.-]+ cm\\s*/Im").matcher(PDFUtil.getStreamFromPDF(pdf));
    return m.find() ? m.group(1) : null;
  }

  @Test
  public void pdfUaGivesATaggedPdf() throws Exception {
    File fonts = tmp.newFolder("ua");
    Files.copy(new File(DEJAVU, "DejaVuSans.ttf").toPath(), new File(fonts, "sans.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
    String in = write("u.xml", "<doc xml:lang='en'><p>Accessible text</p></doc>").getPath();
    String css = write("u.css", "doc, p { display: block } doc { font-family: 'DejaVu Sans'; -oxy-pdf-meta-title: 'UA' }").getPath();
    File pdf = run("-in", in, "-css", css, "-out", path("u.pdf"), "-pdf-ua", "-fonts-dir", fonts.getPath());
    String tree = PDFUtil.getStructureTreeFromPDF(pdf);
    assertTrue(tree, tree.startsWith("StructTreeRoot") && tree.contains("P\n") && tree.contains("Marked Content"));
    // The stamp is in the embedded font, and readable.
    assertEquals(List.of("DejaVuSans"), PDFUtil.getFontsFromPDF(pdf));
    assertTrue(PDFUtil.getTextFromPDF(pdf).contains(ChemistryEvaluationStampRenderer.STAMP_TEXT));
  }

  @Test
  public void pdfHelpersReadAPdfWithoutBookmarksOrDestinations() throws Exception {
    File fonts = tmp.newFolder("helpers");
    Files.copy(new File(DEJAVU, "DejaVuSans.ttf").toPath(), new File(fonts, "sans.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
    write("a.txt", "attached");
    String in = write("h.fo", "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format' xmlns:pdf='http://xmlgraphics.apache.org/fop/extensions/pdf'>"
        + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='200mm' page-height='100mm'><fo:region-body/>"
        + "</fo:simple-page-master></fo:layout-master-set><fo:declarations><pdf:embedded-file filename='a.txt' src='a.txt'/>"
        + "</fo:declarations><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body' font-family='DejaVu Sans'>"
        + "<fo:block>The office staff filed <fo:basic-link external-destination='url(http://example.com/)'>a link</fo:basic-link>"
        + "</fo:block><fo:block>\u05e9\u05dc\u05d5\u05dd \u05e2\u05d5\u05dc\u05dd</fo:block></fo:flow></fo:page-sequence></fo:root>").getPath();
    File pdf = run("-in", in, "-out", path("h.pdf"), "-fonts-dir", fonts.getPath(), "-install-dir", tmp.getRoot().getPath());
    assertEquals("", PDFUtil.getBookmarksFromPDF(pdf));
    assertEquals("", PDFUtil.getNamedDestinationsFromPDF(pdf));
    assertTrue(PDFUtil.getStructureTreeFromPDF(pdf).contains("  Link\n      Marked Content 1\n      Object Reference PDAnnotationLink\n"));
    String text = PDFUtil.getTextFromPDF(pdf);
    assertTrue(text, text.contains("The office staff filed a link"));
    assertEquals(text, PDFUtil.getTextAndColorsFromPDF(pdf).replaceAll("\\[#\\w{6}\\]", ""));
  }

  @Test
  public void documentCssStylesEmbeddedSvgOnlyWhenAllowed() throws Exception {
    String in = write("s.xml", "<doc><svg xmlns='http://www.w3.org/2000/svg' width='100' height='50'>"
        + "<rect width='100' height='50'/></svg></doc>").getPath();
    String css = write("s.css", "doc { display: block } rect { fill: #00ff00 }").getPath();
    assertTrue(PDFUtil.getStreamFromPDF(run("-in", in, "-css", css, "-out", path("s.pdf"), "-use-css-for-embedded-svg", "yes"))
        .contains("0 1 0 rg"));
    assertFalse(PDFUtil.getStreamFromPDF(run("-in", in, "-css", css, "-out", path("s.pdf"), "-use-css-for-embedded-svg", "no"))
        .contains("0 1 0 rg"));
  }

  @Test
  public void loggedProblemsAreMarkedAndPasswordsMasked() throws Exception {
    File log = new File(tmp.getRoot(), "run.log");
    String conf = write("log4j2.xml", "<Configuration><Appenders><File name='f' fileName='" + log.getPath()
        + "'><PatternLayout pattern='%m%n'/></File></Appenders><Loggers><Root level='info'><AppenderRef ref='f'/>"
        + "</Root></Loggers></Configuration>").getPath();
    String in = write("pw.fo", "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
        + "<fo:simple-page-master master-name='p' page-width='100mm' page-height='80mm'><fo:region-body/>"
        + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'>"
        + "<fo:flow flow-name='xsl-region-body'><fo:block>x<fo:external-graphic src='http://user:secret@127.0.0.1:9/a.png'/>"
        + "</fo:block></fo:flow></fo:page-sequence></fo:root>").getPath();
    try {
      run("-in", in, "-out", path("pw.pdf"), "-log4j-file", conf);
    } finally {
      System.clearProperty("log4j.configurationFile");
    }
    String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    assertTrue(logged, logged.contains("[CH][ERROR] Image not found. URI: http://user:***@127.0.0.1:9/a.png"));
    assertFalse(logged, logged.contains("secret"));
  }
}
