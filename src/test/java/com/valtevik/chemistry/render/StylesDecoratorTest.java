package com.valtevik.chemistry.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.css.sac.InputSource;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.component.CSSInputSource;

/**
 * The rules the styling stage rests on: cascade, inheritance, counters, tables, the order of the
 * generated content, page definitions and font faces.
 */
public class StylesDecoratorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private StylesDecorator decorator;

  /**
   * @param css Pairs of stylesheet text and origin.
   * @return The decorated document.
   */
  private String decorate(String xml, Object... css) throws Exception {
    CSSInputSource[] sources = new CSSInputSource[css.length / 2];
    for (int i = 0; i < sources.length; i++) {
      InputSource source = new InputSource(new StringReader((String) css[2 * i]));
      source.setURI(tmp.getRoot().toURI().toString());
      sources[i] = new CSSInputSource(source, (byte) (int) (Integer) css[2 * i + 1]);
    }
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    options.parse(new String[] {"-in", "x.xml", "-out", "x.pdf"});
    decorator = new StylesDecorator(sources, new AttrValueFactory(), false, options);
    return IOUtil.read(decorator.slice(new StreamSource(new StringReader(xml))).getReader()).toString();
  }

  private static String attribute(String doc, String id, String name) {
    Matcher m = Pattern.compile("<[^>]* id=\"" + id + "\"[^>]*>").matcher(doc);
    assertTrue(id, m.find());
    Matcher a = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(m.group());
    return a.find() ? a.group(1) : null;
  }

  @Test
  public void cascadeOrdersImportanceOriginSpecificityAndOrder() throws Exception {
    String doc = decorate("<r><p id='a' class='c'/><p id='b' class='c' style='color: olive'/><q id='q'/></r>",
        "p { color: red !important; font-size: 10pt } p.c { color: blue; font-size: 12pt } #b { font-size: 14pt }"
            + " q { color: green } q { color: navy }", 2,
        "p { font-size: 16pt }", 3);
    assertEquals("red", attribute(doc, "a", "css:color"));
    assertEquals("red", attribute(doc, "b", "css:color"));
    assertEquals("16pt", attribute(doc, "a", "css:font-size"));
    assertEquals("16pt", attribute(doc, "b", "css:font-size"));
    assertEquals("navy", attribute(doc, "q", "css:color"));
  }

  @Test
  public void inheritedValuesAreWrittenWhereTheyDiffer() throws Exception {
    String doc = decorate("<a id='a'><b id='b'><c id='c'/></b></a>",
        "a { color: red; margin-top: 5pt; font-weight: bold } b { color: red } c { color: blue; font-weight: 700 }", 2);
    assertEquals("red", attribute(doc, "a", "css:color"));
    assertEquals(null, attribute(doc, "b", "css:color"));
    assertEquals(null, attribute(doc, "b", "css:margin-top"));
    assertEquals(null, attribute(doc, "c", "css:font-weight"));
    assertEquals("blue", attribute(doc, "c", "css:color"));
  }

  @Test
  public void countersFollowScopesAndFormats() throws Exception {
    String doc = decorate("<d><i/><i/><s><h/><s><h/><h/></s></s><s><h/></s><l><li/><li><l><li/></l></li></l></d>",
        "d { counter-reset: n 25 } i { counter-increment: n }"
            + " i::before { content: counter(n, lower-alpha) '|' counter(n, upper-roman) '|' counter(n, decimal-leading-zero) }"
            + " s { counter-reset: t } h { counter-increment: t } h::before { content: counters(t, '.') }"
            + " li { display: list-item; list-style-type: lower-greek }", 2);
    String values = doc.replaceAll("<css:counter name=\"[^\"]*\" value=\"([^\"]*)\"/>", " $1 ")
        .replaceAll("<css:text>([^<]*)</css:text>", " $1 ").replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " ");
    assertEquals("z | XXVI | 26 aa | XXVII | 27 1 1.1 1.2 1 \u03b1 . \u03b2 . \u03b1 .", values);
  }

  @Test
  public void tableCellsTakeTheirGridPlaces() throws Exception {
    String doc = decorate("<t><r><c id='a' rowspan='2'/><c id='b' colspan='2'/></r><r><c id='c'/><c id='d'/></r>"
        + "<r><c id='e' colspan='3'/></r></t>",
        "t { display: table } r { display: table-row } c { display: table-cell }", 2);
    String[][] expected = {{"a", "1", "1"}, {"b", "1", "2"}, {"c", "2", "2"}, {"d", "2", "3"}, {"e", "3", "1"}};
    for (String[] cell : expected) {
      assertEquals(cell[0], cell[1], attribute(doc, cell[0], "css:table-row"));
      assertEquals(cell[0], cell[2], attribute(doc, cell[0], "css:table-column"));
    }
  }

  @Test
  public void generatedContentGoesAtTheOffsetsOfItsKind() throws Exception {
    String doc = decorate("<h>Text</h>", "h { display: list-item; string-set: t 'S'; bookmark-label: 'B' }"
        + " h::before { content: '<' } h::after { content: '>' }", 2);
    String order = doc.replaceAll("(?s)^.*?<h[^>]*>(.*)</h>.*$", "$1").replaceAll("<css:(string-set|marker|bookmark-label|before|after)[ >][^>]*>", "[$1]")
        .replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">");
    assertEquals("[string-set]S[marker]\u2022 [bookmark-label]B[before]<Text[after]>", order);
  }

  @Test
  public void fontFacesReachTheFopConfiguration() throws Exception {
    File font = tmp.newFile("face.ttf");
    decorate("<r/>", "@font-face { font-family: Face; font-weight: bold; src: url(face.ttf) }", 2);
    FopConfigBuilder config = new FopConfigBuilder(() -> tmp.getRoot(), decorator, null, null, 96, false);
    try (InputStream in = config.getConfigStream()) {
      String xconf = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(xconf, xconf.contains("embed-url='" + font.toURI().toURL() + "'")
          && xconf.contains("<font-triplet name='Face' style='normal' weight='bold'/>"));
    }
  }

  @Test
  public void pageDefinitionsCascadeBySpecificityWithSizes() throws Exception {
    decorate("<r/>", "@page :first { margin-top: 1cm } @page { size: letter landscape; margin-top: 2cm }"
        + " @page chap { size: 100mm 50mm } @page chap:first { margin-top: 3cm !important }"
        + " @page chap:first { margin-top: 4cm; @bottom-center { content: counter(page, lower-roman) } }", 2);
    String pages = xml(new PageRulesStage(decorator, decorator.getStylesheetFacade(), new AttrValueFactory(),
        new OxygenPDFChemistryOptions()).buildPageDefinitions());
    // The default stylesheet gives every page 1in margins; the rules here change the top one.
    String defaults = "<css:property name=\"margin-right\" value=\"1in\"/><css:property name=\"margin-bottom\" value=\"1in\"/>"
        + "<css:property name=\"margin-left\" value=\"1in\"/>";
    String[] expected = {
        "<css:page><css:property name=\"page-width\" value=\"11.0in\"/><css:property name=\"page-height\" value=\"8.5in\"/>"
            + "<css:property name=\"margin-top\" value=\"2cm\"/>" + defaults + "</css:page>",
        "<css:page pseudo=\"first\"><css:property name=\"page-width\" value=\"11.0in\"/>"
            + "<css:property name=\"page-height\" value=\"8.5in\"/><css:property name=\"margin-top\" value=\"1cm\"/>",
        "<css:page name=\"chap\"><css:property name=\"page-width\" value=\"100.0mm\"/>"
            + "<css:property name=\"page-height\" value=\"50.0mm\"/><css:property name=\"margin-top\" value=\"2cm\"/>",
        "<css:page name=\"chap\" pseudo=\"first\"><css:property name=\"page-width\" value=\"100.0mm\"/>"
            + "<css:property name=\"page-height\" value=\"50.0mm\"/><css:property important=\"true\" name=\"margin-top\" value=\"3cm\"/>"
            + defaults + "<css:margin-box name=\"bottom-center\"><css:counter format=\"lower-roman\" name=\"page\"/></css:margin-box></css:page>"};
    for (String page : expected) {
      assertTrue(pages, pages.contains(page));
    }
  }

  private static String xml(org.w3c.dom.Node node) throws Exception {
    java.io.StringWriter out = new java.io.StringWriter();
    javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(out));
    return out.toString();
  }
}
