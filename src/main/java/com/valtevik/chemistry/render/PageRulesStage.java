package com.valtevik.chemistry.render;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.flute.css.sac.PageSelector;

import ro.sync.ecss.css.PageRule;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.csstopdf.facade.StyleSheetFacade;

/**
 * Adds the page definitions built from the @page rules to the styled document: a css:pages element,
 * first in the root, with a css:page for each page name and pseudo-class combination that the rules
 * name. Each definition holds the properties of every rule that applies to it, in cascade order, and
 * its margin boxes with their generated content.
 */
public class PageRulesStage extends XsltStage {
  /**
   * A rotation in a transform: rotate(90deg).
   */
  private static final Pattern ROTATION = Pattern.compile("rotate\\((-?\\d+)deg\\)");

  /**
   * Gives the @page rules.
   */
  private PageRuleProvider pageRuleProvider;

  /**
   * Writes the content of the margin boxes.
   */
  private StaticContentRenderer contentRenderer;

  /**
   * Constructor.
   * 
   * @param pageRuleProvider Gives the @page rules.
   * @param styleSheetFacade The styles of the document; the page rules carry all that this stage reads.
   * @param valueFactory Creates the attribute values.
   * @param options The options.
   */
  public PageRulesStage(PageRuleProvider pageRuleProvider, StyleSheetFacade styleSheetFacade,
      AttrValueFactory valueFactory, OxygenPDFChemistryOptions options) {
    super("xmltofo-page-rules.xsl", options);
    this.pageRuleProvider = pageRuleProvider;
    this.contentRenderer = new StaticContentRenderer(valueFactory);
  }

  @Override
  protected List<StylesheetParameter> getParameters() throws SlicingException {
    // The page definitions are built anew on each call, from the rules the provider gives at that
    // time.
    return Collections.singletonList(new StylesheetParameter("page-definitions", buildPageDefinitions()));
  }

  /**
   * @return The css:pages element.
   * @throws SlicingException The DOM cannot be created.
   */
  Document buildPageDefinitions() throws SlicingException {
    Document doc;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Must be namespace-aware: every element is created with createElementNS in the CSS
      // namespace.
      factory.setNamespaceAware(true);
      doc = factory.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new SlicingException(e.getMessage(), e);
    }
    Element pages = doc.createElementNS(Namespaces.CSS_NS, PdfConstants.CSS_PAGES);
    doc.appendChild(pages);
    List<PageRule> rules = new ArrayList<>();
    // A provider that gives null is taken as no rules; the default definitions are still written.
    if (pageRuleProvider.getPageRules() != null) {
      rules.addAll(pageRuleProvider.getPageRules());
    }
    // A stable sort: among rules of the same specificity the later one stays later and wins.
    rules.sort(new PageRuleSpecificityComparator());

    // Insertion-ordered sets: duplicates collapse and the output starts with the unnamed page and
    // the empty pseudo-class set. Sets of different classes still compare equal by content, so a
    // rule's {first} merges with the {first} added below.
    Set<String> names = new LinkedHashSet<>();
    Set<Set<String>> pseudoSets = new LinkedHashSet<>();
    names.add(null);
    pseudoSets.add(Collections.emptySet());
    // The first page is a right page: its definition also takes the :right rules.
    pseudoSets.add(Set.of(CssConstants.FIRST));
    for (PageRule rule : rules) {
      names.add(selector(rule).getName());
      pseudoSets.add(pseudos(selector(rule)));
    }
    // Every name is paired with every pseudo-class set seen in any rule. For example, names {null,
    // wide} and sets {}, {first} give four css:page elements.
    for (String name : names) {
      for (Set<String> pseudos : pseudoSets) {
        pages.appendChild(definition(doc, name, pseudos, rules));
      }
    }
    return doc;
  }

  /**
   * @return The definition of the pages with that name and those pseudo-classes.
   */
  private Element definition(Document doc, String name, Set<String> pseudos, List<PageRule> rules) {
    Map<String, LexicalUnit> properties = new LinkedHashMap<>();
    Set<String> important = new TreeSet<>();
    Map<String, Map<String, LexicalUnit>> boxes = new LinkedHashMap<>();
    Map<String, StaticContent[]> contents = new LinkedHashMap<>();
    // Normal declarations go in the first pass and !important ones in the second, so an important
    // value beats any normal one whatever its specificity. Within a pass, a later rule in the
    // sorted list overwrites an earlier one.
    for (boolean importantPass : new boolean[] {false, true}) {
      for (PageRule rule : rules) {
        PageSelector selector = selector(rule);
        Set<String> matched = new TreeSet<>(pseudos);
        if (matched.contains(CssConstants.FIRST)) {
          matched.add(CssConstants.RIGHT);
        }
        // A rule applies when its name is absent or equal and its pseudo-classes are a subset of
        // the page's. For example, a {first} page takes @page, @page :first and @page :right, but
        // not @page :left.
        if ((selector.getName() == null || selector.getName().equals(name)) && matched.containsAll(pseudos(selector))) {
          for (Map.Entry<String, LexicalUnit> property : rule.getProperties().entrySet()) {
            if (rule.isImportant(property.getKey()) == importantPass) {
              properties.put(property.getKey(), property.getValue());
              if (importantPass) {
                important.add(property.getKey());
              }
            }
          }
          // Margin boxes are gathered only in the first pass, so their properties follow rule
          // order alone, with no !important handling. putAll merges property by property, with
          // later rules winning.
          if (!importantPass) {
            for (Map.Entry<String, Map<String, LexicalUnit>> box : rule.getMarginBoxes().entrySet()) {
              boxes.computeIfAbsent(box.getKey(), k -> new LinkedHashMap<>()).putAll(box.getValue());
              // content: none gives no content, and clears what an earlier rule gave the box.
              if (box.getValue().containsKey(CssConstants.CONTENT)) {
                contents.put(box.getKey(), rule.getMarginBoxContent(box.getKey()));
              }
            }
          }
        }
      }
    }

    Element page = doc.createElementNS(Namespaces.CSS_NS, PdfConstants.CSS_PAGE);
    if (name != null) {
      page.setAttribute(PdfConstants.NAME, name);
    }
    if (!pseudos.isEmpty()) {
      // Sorted, so the attribute does not depend on set order: {right, first} gives "first right".
      page.setAttribute("pseudo", String.join(" ", new TreeSet<>(pseudos)));
    }
    // size is taken out so it is not written as an ordinary property; it becomes page-width and
    // page-height below.
    LexicalUnit size = properties.remove(CssConstants.SIZE);
    PageSizes.PageSize pageSize = new PageSizes().parsePageSize(size);
    // Landscape swaps the two sides: A5 landscape writes page-width from the A5 height, giving
    // 595x420 pt instead of 420x595.
    boolean landscape = CssConstants.LANDSCAPE.equals(pageSize.getOrientation());
    // Without a width, neither page-width nor page-height is written.
    if (pageSize.getWidth() != null) {
      addProperty(doc, page, "page-width", landscape ? pageSize.getHeight() : pageSize.getWidth(), false);
      addProperty(doc, page, "page-height", landscape ? pageSize.getWidth() : pageSize.getHeight(), false);
    }
    for (Map.Entry<String, LexicalUnit> property : properties.entrySet()) {
      addProperty(doc, page, property.getKey(), serialize(property.getValue()), important.contains(property.getKey()));
    }
    for (Map.Entry<String, Map<String, LexicalUnit>> box : boxes.entrySet()) {
      StaticContent[] content = contents.get(box.getKey());
      // A box that no applying rule gave content is left out, even if it has other properties.
      if (content == null) {
        continue;
      }
      Element boxElement = doc.createElementNS(Namespaces.CSS_NS, "css:margin-box");
      boxElement.setAttribute(PdfConstants.NAME, box.getKey());
      // A transform of the form rotate(Ndeg), with whole degrees only, is taken out of the
      // properties and handed to the renderer as the angle. For example, "rotate(90deg)" gives 90.
      // Any other transform, such as "rotate(1.5deg)", stays as an ordinary property.
      int rotation = PdfConstants.NONE;
      for (Map.Entry<String, LexicalUnit> property : box.getValue().entrySet()) {
        if (!CssConstants.CONTENT.equals(property.getKey())) {
          String value = serialize(property.getValue());
          Matcher rotate = ROTATION.matcher(value);
          if (CssConstants.TRANSFORM.equals(property.getKey()) && rotate.find()) {
            rotation = Integer.parseInt(rotate.group(1));
          } else {
            addProperty(doc, boxElement, property.getKey(), value, false);
          }
        }
      }
      contentRenderer.appendStaticContent(doc, boxElement, content, false, rotation);
      page.appendChild(boxElement);
    }
    return page;
  }

  /**
   * Only the first selector of the list counts. A rule with an empty selector list throws
   * NoSuchElementException.
   */
  private static PageSelector selector(PageRule rule) {
    return rule.getPageSelectorList().getIterable().iterator().next();
  }

  /**
   * A sorted set, so two selectors with the same pseudo-classes in any order give equal sets.
   */
  private static Set<String> pseudos(PageSelector selector) {
    Set<String> pseudos = new TreeSet<>();
    selector.getPseudos().forEach(pseudos::add);
    return pseudos;
  }

  private static void addProperty(Document doc, Element parent, String name, String value, boolean important) {
    Element property = doc.createElementNS(Namespaces.CSS_NS, PdfConstants.CSS_PROPERTY);
    property.setAttribute(PdfConstants.NAME, name);
    property.setAttribute(PdfConstants.VALUE, value);
    if (important) {
      property.setAttribute(PdfConstants.IMPORTANT, PdfConstants.TRUE_VALUE);
    }
    parent.appendChild(property);
  }

  /**
   * @return The value as CSS text: strings without quotes, units separated by spaces.
   */
  private static String serialize(LexicalUnit value) {
    // A null value gives "". No space goes before a comma, so "Times, serif" stays as written.
    // Strings and identifiers lose their quotes: 'Page ' gives "Page " with its space kept. Every
    // other unit must be a Flute LexicalUnitImpl for the cast to work.
    StringBuilder sb = new StringBuilder();
    for (LexicalUnit u = value; u != null; u = u.getNextLexicalUnit()) {
      if (sb.length() > 0 && u.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
        sb.append(' ');
      }
      sb.append(u.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE || u.getLexicalUnitType() == LexicalUnit.SAC_IDENT
          ? u.getStringValue() : ((org.w3c.flute.parser.LexicalUnitImpl) u).toStringNoNext());
    }
    return sb.toString();
  }
}
