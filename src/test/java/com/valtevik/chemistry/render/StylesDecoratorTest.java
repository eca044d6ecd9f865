package com.valtevik.chemistry.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.StringReader;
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
 * The rules the styling stage rests on: inheritance, the order of the generated content and the page
 * definitions.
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
  public void generatedContentGoesAtTheOffsetsOfItsKind() throws Exception {
    String doc = decorate("<h>Text</h>", "h { display: list-item; string-set: t 'S'; bookmark-label: 'B' }"
        + " h::before { content: '<' } h::after { content: '>' }", 2);
    String order = doc.replaceAll("(?s)^.*?<h[^>]*>(.*)</h>.*$", "$1").replaceAll("<css:(string-set|marker|bookmark-label|before|after)[ >][^>]*>", "[$1]")
        .replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">");
    assertEquals("[string-set]S[marker]\u2022 [bookmark-label]B[before]<Text[after]>", order);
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
