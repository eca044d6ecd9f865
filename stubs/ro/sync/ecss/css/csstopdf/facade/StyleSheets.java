/*
 * Stand-in for the CSS engine (outside code that cannot be had): reads the stylesheets through the
 * served SAC parser into style rules, page rules and font faces.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;
import org.w3c.flute.parser.LexicalUnitImpl;

import com.steadystate.css.parser.SACParserCSS3;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.component.CSSInputSource;
import ro.sync.ecss.css.FontFaceDefinitionSrcParser.FontLocation;
import ro.sync.ecss.css.FontFaceDefinitionSrcParser.FontLocationType;
import ro.sync.ecss.css.PageRule;
import ro.sync.ecss.css.StaticContent;
import ro.sync.exml.view.FontLoadInfo;

/**
 * The rules of the stylesheets, in cascade order of appearance.
 */
class StyleSheets {
  private static final Logger LOGGER = LogManager.getLogger(StyleSheets.class);

  /**
   * The pseudo-elements the engine knows.
   */
  static final Set<String> PSEUDO_ELEMENTS = Set.of("before", "after", "marker", "first-letter", "first-line",
      "footnote-call", "footnote-marker");

  private static final Set<String> BORDER_STYLES = Set.of("none", "hidden", "dotted", "dashed", "solid", "double",
      "groove", "ridge", "inset", "outset");

  private static final Set<String> LINES = Set.of("none", "underline", "overline", "line-through", "blink");

  private static final List<String> SIDES = Arrays.asList("top", "right", "bottom", "left");

  /**
   * A declaration: a longhand property and its value.
   */
  static final class Declaration {
    final String name;
    final LexicalUnit value;
    final boolean important;

    Declaration(String name, LexicalUnit value, boolean important) {
      this.name = name;
      this.value = value;
      this.important = important;
    }
  }

  /**
   * A style rule with one selector.
   */
  static final class Rule {
    final Selector selector;
    final String pseudoElement;
    final int specificity;
    final byte origin;
    final int order;
    final List<Declaration> declarations;
    final URL base;

    Rule(Selector selector, byte origin, int order, List<Declaration> declarations, URL base) {
      this.selector = selector;
      this.pseudoElement = pseudoElement(selector);
      this.specificity = specificity(selector);
      this.origin = origin;
      this.order = order;
      this.declarations = declarations;
      this.base = base;
    }
  }

  final List<Rule> rules = new ArrayList<>();
  final List<PageRule> pageRules = new ArrayList<>();
  final List<FontLoadInfo> fontFaces = new ArrayList<>();

  /**
   * Reads the stylesheets, in order.
   */
  StyleSheets(CSSInputSource[] sources) {
    for (CSSInputSource source : sources) {
      if (source != null) {
        InputSource in = source.getCssInputSource();
        try {
          URL base = in.getURI() == null ? null : new URL(in.getURI());
          Reader reader = in.getCharacterStream() != null ? in.getCharacterStream()
              : new InputStreamReader(base.openStream(), StandardCharsets.UTF_8);
          read(IOUtil.read(reader).toString(), base, source.getOrigin());
        } catch (Exception e) {
          LOGGER.warn("Cannot read the stylesheet {}: {}", in.getURI(), e.getMessage());
        }
      }
    }
  }

  /**
   * Parses a stylesheet. The margin boxes of the @page rules, which the SAC parser rejects, are
   * lifted out of the text first and parsed on their own.
   */
  private void read(String css, URL base, byte origin) throws Exception {
    List<Map<String, String>> liftedBoxes = new ArrayList<>();
    String text = typedAttributes(liftMarginBoxes(css, liftedBoxes));
    Parser parser = new SACParserCSS3();
    parser.setDocumentHandler(new Handler(base, origin, liftedBoxes));
    InputSource source = new InputSource(new StringReader(text));
    source.setURI(base == null ? null : base.toString());
    parser.parseStyleSheet(source);
  }

  /**
   * Parses a declaration block, such as a style attribute, into longhand declarations.
   */
  static List<Declaration> parseDeclarations(String declarations) {
    List<Declaration> result = new ArrayList<>();
    try {
      Parser parser = new SACParserCSS3();
      parser.setDocumentHandler(new HandlerBase() {
        @Override
        public void property(String name, LexicalUnit value, boolean important) {
          result.addAll(expand(name.toLowerCase(), LexicalUnitImpl.wrap(value), important));
        }
      });
      // The parser reports the declarations of a rule only: they are read as the rule of a selector.
      parser.parseStyleSheet(new InputSource(new StringReader("* {" + typedAttributes(declarations) + "}")));
    } catch (Exception e) {
      LOGGER.warn("Cannot parse the declarations '{}': {}", declarations, e.getMessage());
    }
    return result;
  }

  /**
   * The SAC parser drops the type of attr(name url): such a call is renamed attr-url(name) first.
   */
  static String typedAttributes(String css) {
    return css.replaceAll("attr\\(\\s*([\\w:-]+)\\s*,?\\s*url\\s*\\)", "attr-url($1)");
  }

  /**
   * Takes the margin boxes (@top-center { … }) out of every @page rule.
   *
   * @param css The stylesheet.
   * @param lifted Gets, for each @page rule in order, its boxes: name to declarations.
   * @return The stylesheet without the margin boxes.
   */
  static String liftMarginBoxes(String css, List<Map<String, String>> lifted) {
    StringBuilder out = new StringBuilder(css.length());
    int i = 0;
    while (i < css.length()) {
      int skip = skipCommentOrString(css, i);
      if (skip > i) {
        out.append(css, i, skip);
        i = skip;
      } else if (css.regionMatches(true, i, "@page", 0, 5)) {
        int open = find(css, i, '{');
        if (open == -1) {
          break;
        }
        out.append(css, i, open + 1);
        Map<String, String> boxes = new LinkedHashMap<>();
        lifted.add(boxes);
        i = open + 1;
        while (i < css.length() && css.charAt(i) != '}') {
          skip = skipCommentOrString(css, i);
          if (skip > i) {
            out.append(css, i, skip);
            i = skip;
          } else if (css.charAt(i) == '@') {
            int boxOpen = find(css, i, '{');
            int boxClose = find(css, boxOpen, '}');
            boxes.put(css.substring(i + 1, boxOpen).trim().toLowerCase(), css.substring(boxOpen + 1, boxClose));
            i = boxClose + 1;
          } else {
            out.append(css.charAt(i++));
          }
        }
      } else {
        out.append(css.charAt(i++));
      }
    }
    return out.toString();
  }

  private static int skipCommentOrString(String css, int i) {
    char c = css.charAt(i);
    if (c == '/' && css.startsWith("/*", i)) {
      int end = css.indexOf("*/", i + 2);
      return end == -1 ? css.length() : end + 2;
    }
    if (c == '"' || c == '\'') {
      int j = i + 1;
      while (j < css.length() && css.charAt(j) != c) {
        j += css.charAt(j) == '\\' ? 2 : 1;
      }
      return Math.min(j + 1, css.length());
    }
    return i;
  }

  private static int find(String css, int from, char wanted) {
    int i = from;
    while (i < css.length()) {
      int skip = skipCommentOrString(css, i);
      if (skip > i) {
        i = skip;
      } else if (css.charAt(i) == wanted) {
        return i;
      } else {
        i++;
      }
    }
    return css.length() - 1;
  }

  /**
   * Receives what the parser reads.
   */
  private final class Handler extends HandlerBase {
    private final URL base;
    private final byte origin;
    private final List<Map<String, String>> liftedBoxes;
    private List<Declaration> declarations;
    private boolean skippedMedia;
    private int pageIndex;
    private String pageSelector;

    Handler(URL base, byte origin, List<Map<String, String>> liftedBoxes) {
      this.base = base;
      this.origin = origin;
      this.liftedBoxes = liftedBoxes;
    }

    @Override
    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) {
      if (isPrinted(media)) {
        try {
          URL url = base == null ? new URL(uri) : new URL(base, uri);
          read(IOUtil.read(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)).toString(), url, origin);
        } catch (Exception e) {
          LOGGER.warn("Cannot import the stylesheet {}: {}", uri, e.getMessage());
        }
      }
    }

    @Override
    public void startMedia(SACMediaList media) {
      skippedMedia = !isPrinted(media);
    }

    @Override
    public void endMedia(SACMediaList media) {
      skippedMedia = false;
    }

    @Override
    public void startSelector(SelectorList selectors) {
      declarations = new ArrayList<>();
    }

    @Override
    public void endSelector(SelectorList selectors) {
      if (!skippedMedia) {
        for (int i = 0; i < selectors.getLength(); i++) {
          rules.add(new Rule(selectors.item(i), origin, rules.size(), declarations, base));
        }
      }
      declarations = null;
    }

    @Override
    public void startFontFace() {
      declarations = new ArrayList<>();
    }

    @Override
    public void endFontFace() {
      Map<String, LexicalUnit> face = new LinkedHashMap<>();
      for (Declaration d : declarations) {
        face.put(d.name, d.value);
      }
      List<FontLocation> locations = new ArrayList<>();
      for (LexicalUnit u = face.get("src"); u != null; u = u.getNextLexicalUnit()) {
        if (u.getLexicalUnitType() == LexicalUnit.SAC_URI) {
          locations.add(new FontLocation(FontLocationType.REMOTE, base, u.getStringValue()));
        } else if (u.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION && "local".equalsIgnoreCase(u.getFunctionName())
            && u.getParameters() != null) {
          locations.add(new FontLocation(FontLocationType.LOCAL, base, Values.text(u.getParameters())));
        }
      }
      if (face.get("font-family") != null && !skippedMedia) {
        fontFaces.add(new FontLoadInfo(Values.text(face.get("font-family")),
            face.get("font-style") == null ? null : Values.text(face.get("font-style")),
            face.get("font-weight") == null ? null : Values.text(face.get("font-weight")), locations));
      }
      declarations = null;
    }

    @Override
    public void startPage(String name, String pseudoPage) {
      declarations = new ArrayList<>();
      pageSelector = (name == null ? "" : name) + (pseudoPage == null ? "" : pseudoPage);
    }

    @Override
    public void endPage(String name, String pseudoPage) {
      Map<String, LexicalUnit> properties = new LinkedHashMap<>();
      Set<String> important = new HashSet<>();
      for (Declaration d : declarations) {
        properties.put(d.name, d.value);
        if (d.important) {
          important.add(d.name);
        }
      }
      Map<String, Map<String, LexicalUnit>> boxes = new LinkedHashMap<>();
      Map<String, StaticContent[]> contents = new LinkedHashMap<>();
      Map<String, String> lifted = pageIndex < liftedBoxes.size() ? liftedBoxes.get(pageIndex) : Collections.emptyMap();
      pageIndex++;
      for (Map.Entry<String, String> box : lifted.entrySet()) {
        Map<String, LexicalUnit> boxProperties = new LinkedHashMap<>();
        for (Declaration d : parseDeclarations(box.getValue())) {
          boxProperties.put(d.name, d.value);
        }
        boxes.put(box.getKey(), boxProperties);
        LexicalUnit content = boxProperties.get("content");
        if (content != null) {
          contents.put(box.getKey(), Values.content(content, null, base));
        }
      }
      if (!skippedMedia) {
        pageRules.add(new PageRule(pageSelectors(pageSelector), properties, important, boxes, contents));
      }
      declarations = null;
    }

    @Override
    public void property(String name, LexicalUnit value, boolean important) {
      if (declarations != null) {
        declarations.addAll(expand(name.toLowerCase(), LexicalUnitImpl.wrap(value), important));
      }
    }
  }

  private static boolean isPrinted(SACMediaList media) {
    if (media == null || media.getLength() == 0) {
      return true;
    }
    for (int i = 0; i < media.getLength(); i++) {
      String medium = media.item(i).toLowerCase();
      if (medium.equals("all") || medium.equals("print")) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param text An @page selector, such as "chapter:first" or ":left".
   */
  static PageSelectorList pageSelectors(String text) {
    String[] parts = text.split(":");
    String name = parts[0].trim().isEmpty() ? null : parts[0].trim();
    List<String> pseudos = new ArrayList<>();
    for (int i = 1; i < parts.length; i++) {
      pseudos.add(parts[i].trim().toLowerCase());
    }
    PageSelector selector = new PageSelector() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public Iterable<String> getPseudos() {
        return pseudos;
      }
    };
    return () -> Collections.singletonList(selector);
  }

  /**
   * Splits a shorthand into longhands; other properties stay as they are.
   */
  static List<Declaration> expand(String name, LexicalUnit value, boolean important) {
    List<Declaration> result = new ArrayList<>();
    List<LexicalUnit> units = new ArrayList<>();
    for (LexicalUnit u = value; u != null; u = u.getNextLexicalUnit()) {
      units.add(LexicalUnitImpl.single(u));
    }
    boolean inherit = units.size() == 1 && units.get(0).getLexicalUnitType() == LexicalUnit.SAC_INHERIT;
    switch (name) {
      case "margin":
      case "padding":
        box(result, name + "-%s", units, important);
        break;
      case "border-width":
      case "border-style":
      case "border-color":
        box(result, "border-%s-" + name.substring(7), units, important);
        break;
      case "border":
        for (String side : SIDES) {
          border(result, "border-" + side, units, important, inherit);
        }
        break;
      case "border-top":
      case "border-right":
      case "border-bottom":
      case "border-left":
        border(result, name, units, important, inherit);
        break;
      case "outline":
        border(result, name, units, important, inherit);
        break;
      case "list-style":
        for (LexicalUnit u : units) {
          String s = inherit ? null : Values.text(u);
          String longhand = u.getLexicalUnitType() == LexicalUnit.SAC_URI ? "list-style-image"
              : "inside".equals(s) || "outside".equals(s) ? "list-style-position" : "list-style-type";
          result.add(new Declaration(longhand, u, important));
        }
        break;
      case "background":
        for (LexicalUnit u : units) {
          String s = Values.text(u);
          String longhand = u.getLexicalUnitType() == LexicalUnit.SAC_URI ? "background-image"
              : s.contains("repeat") ? "background-repeat"
              : Values.isColor(u) ? "background-color" : "background-position";
          result.add(new Declaration(longhand, u, important));
        }
        break;
      case "text-decoration":
        for (LexicalUnit u : units) {
          String s = Values.text(u);
          result.add(new Declaration(LINES.contains(s) ? "text-decoration-line"
              : Set.of("solid", "double", "dotted", "dashed", "wavy").contains(s) ? "text-decoration-style"
              : "text-decoration-color", u, important));
        }
        break;
      case "font":
        font(result, value, important);
        break;
      default:
        result.add(new Declaration(name, value, important));
    }
    return result;
  }

  private static void box(List<Declaration> result, String pattern, List<LexicalUnit> units, boolean important) {
    int[] pick = units.size() == 1 ? new int[] {0, 0, 0, 0} : units.size() == 2 ? new int[] {0, 1, 0, 1}
        : units.size() == 3 ? new int[] {0, 1, 2, 1} : new int[] {0, 1, 2, 3};
    for (int i = 0; i < 4; i++) {
      result.add(new Declaration(String.format(pattern, SIDES.get(i)), units.get(pick[i]), important));
    }
  }

  private static void border(List<Declaration> result, String prefix, List<LexicalUnit> units, boolean important,
      boolean inherit) {
    for (LexicalUnit u : units) {
      String s = Values.text(u);
      String part = inherit ? null : BORDER_STYLES.contains(s) ? "style" : Values.isLength(u) || Set.of("thin", "medium", "thick").contains(s) ? "width" : "color";
      if (part == null) {
        for (String p : Arrays.asList("width", "style", "color")) {
          result.add(new Declaration(prefix + "-" + p, u, important));
        }
      } else {
        result.add(new Declaration(prefix + "-" + part, u, important));
      }
    }
  }

  /**
   * font: [style] [variant] [weight] size[/line-height] family.
   */
  private static void font(List<Declaration> result, LexicalUnit value, boolean important) {
    LexicalUnit u = value;
    while (u != null) {
      String s = Values.text(u);
      if (Set.of("italic", "oblique").contains(s)) {
        result.add(new Declaration("font-style", LexicalUnitImpl.single(u), important));
      } else if ("small-caps".equals(s)) {
        result.add(new Declaration("font-variant", LexicalUnitImpl.single(u), important));
      } else if (Set.of("bold", "bolder", "lighter").contains(s) || u.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
        result.add(new Declaration("font-weight", LexicalUnitImpl.single(u), important));
      } else if (!"normal".equals(s)) {
        break;
      }
      u = u.getNextLexicalUnit();
    }
    if (u == null) {
      return;
    }
    result.add(new Declaration("font-size", LexicalUnitImpl.single(u), important));
    u = u.getNextLexicalUnit();
    if (u != null && u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
      u = u.getNextLexicalUnit();
      result.add(new Declaration("line-height", LexicalUnitImpl.single(u), important));
      u = u.getNextLexicalUnit();
    }
    if (u != null) {
      result.add(new Declaration("font-family", u, important));
    }
  }

  /**
   * @return The pseudo-element a selector targets, or null.
   */
  static String pseudoElement(Selector s) {
    if (s instanceof DescendantSelector) {
      Selector simple = ((DescendantSelector) s).getSimpleSelector();
      if (simple.getSelectorType() == Selector.SAC_PSEUDO_ELEMENT_SELECTOR) {
        return ((ElementSelector) simple).getLocalName();
      }
    } else if (s instanceof ConditionalSelector) {
      return pseudoElement(((ConditionalSelector) s).getCondition());
    }
    return null;
  }

  private static String pseudoElement(Condition c) {
    if (c instanceof CombinatorCondition) {
      String first = pseudoElement(((CombinatorCondition) c).getFirstCondition());
      return first != null ? first : pseudoElement(((CombinatorCondition) c).getSecondCondition());
    }
    if (c.getConditionType() == Condition.SAC_PSEUDO_CLASS_CONDITION) {
      String name = pseudoClassName(c);
      return PSEUDO_ELEMENTS.contains(name) ? name : null;
    }
    return null;
  }

  /**
   * @return The name of a pseudo-class, without colons: "first-child", "nth-child(2n+1)".
   */
  static String pseudoClassName(Condition c) {
    return c.toString().replaceFirst("^:+", "").toLowerCase();
  }

  /**
   * @return The specificity: ids × 10000 + classes, attributes and pseudo-classes × 100 + types
   *         and pseudo-elements.
   */
  static int specificity(Selector s) {
    if (s instanceof ConditionalSelector) {
      return specificity(((ConditionalSelector) s).getSimpleSelector()) + specificity(((ConditionalSelector) s).getCondition());
    }
    if (s instanceof DescendantSelector) {
      return specificity(((DescendantSelector) s).getAncestorSelector()) + specificity(((DescendantSelector) s).getSimpleSelector());
    }
    if (s instanceof SiblingSelector) {
      return specificity(((SiblingSelector) s).getSelector()) + specificity(((SiblingSelector) s).getSiblingSelector());
    }
    if (s instanceof ElementSelector) {
      return ((ElementSelector) s).getLocalName() == null ? 0 : 1;
    }
    return 0;
  }

  private static int specificity(Condition c) {
    if (c instanceof CombinatorCondition) {
      return specificity(((CombinatorCondition) c).getFirstCondition()) + specificity(((CombinatorCondition) c).getSecondCondition());
    }
    if (c.getConditionType() == Condition.SAC_ID_CONDITION) {
      return 10000;
    }
    if (c.getConditionType() == Condition.SAC_PSEUDO_CLASS_CONDITION && PSEUDO_ELEMENTS.contains(pseudoClassName(c))) {
      return 1;
    }
    return 100;
  }

  /**
   * A handler that ignores what it is not told about.
   */
  private static class HandlerBase implements DocumentHandler {
    @Override
    public void startDocument(InputSource source) {
    }

    @Override
    public void endDocument(InputSource source) {
    }

    @Override
    public void comment(String text) {
    }

    @Override
    public void ignorableAtRule(String atRule) {
    }

    @Override
    public void namespaceDeclaration(String prefix, String uri) {
    }

    @Override
    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) {
    }

    @Override
    public void startMedia(SACMediaList media) {
    }

    @Override
    public void endMedia(SACMediaList media) {
    }

    @Override
    public void startPage(String name, String pseudoPage) {
    }

    @Override
    public void endPage(String name, String pseudoPage) {
    }

    @Override
    public void startFontFace() {
    }

    @Override
    public void endFontFace() {
    }

    @Override
    public void startSelector(SelectorList selectors) {
    }

    @Override
    public void endSelector(SelectorList selectors) {
    }

    @Override
    public void property(String name, LexicalUnit value, boolean important) {
    }
  }
}
