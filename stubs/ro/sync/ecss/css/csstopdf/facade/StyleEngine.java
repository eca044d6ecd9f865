/*
 * Stand-in for the CSS engine (outside code that cannot be had): the cascade, inheritance and
 * computed values of the elements and their pseudo-elements.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.css.sac.LexicalUnit;

import ro.sync.ecss.css.CounterContent;
import ro.sync.ecss.css.PageRule;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.StringContent;
import ro.sync.ecss.css.Styles;
import ro.sync.ecss.css.URIContent;
import ro.sync.ecss.css.csstopdf.facade.DocumentModel.ElementNode;
import ro.sync.ecss.css.csstopdf.facade.StyleSheets.Declaration;
import ro.sync.ecss.css.csstopdf.facade.StyleSheets.Rule;
import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * Computes the styles of the elements and pseudo-elements, once each.
 */
class StyleEngine extends StyleSheetFacade {
  /**
   * The marker text of the list-style-type keywords that are symbols.
   */
  private static final Map<String, String> BULLETS = Map.of("disc", "\u2022", "circle", "\u25E6", "square", "\u25AA");

  /**
   * The specificity of a style attribute: above any selector.
   */
  private static final int STYLE_ATTRIBUTE_SPECIFICITY = 100000000;

  /**
   * A rotation in a transform, which the stages read as transform-rotation.
   */
  private static final Pattern ROTATION = Pattern.compile("rotate\\((-?\\d+)deg\\)");

  private static final String CSS_NS = "http://www.w3.org/1998/CSS";

  /**
   * A pseudo-element of an element.
   */
  static final class PseudoElement implements AuthorElementBaseInterface {
    final ElementNode element;
    final String name;

    PseudoElement(ElementNode element, String name) {
      this.element = element;
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  /**
   * A declaration that applies, with what ranks it in the cascade.
   */
  private static final class Applied {
    final Declaration declaration;
    final byte origin;
    final int specificity;
    final int order;
    final URL base;

    Applied(Declaration declaration, byte origin, int specificity, int order, URL base) {
      this.declaration = declaration;
      this.origin = origin;
      this.specificity = specificity;
      this.order = order;
      this.base = base;
    }
  }

  /**
   * Importance, then origin (0 the built-in defaults; the linked (2) and embedded (3) stylesheets are
   * all author styles), then specificity, then order of appearance.
   */
  private static final Comparator<Applied> CASCADE = Comparator
      .comparing((Applied a) -> a.declaration.important)
      .thenComparingInt(a -> a.origin == 0 ? 0 : 1)
      .thenComparingInt(a -> a.specificity)
      .thenComparingInt(a -> a.order);

  private final StyleSheets sheets;
  private final Supplier<? extends Styles> stylesFactory;
  private final URL documentBase;
  private final Map<AuthorElementBaseInterface, Styles> styles = new IdentityHashMap<>();
  private final Map<ElementNode, Map<String, PseudoElement>> pseudoElements = new IdentityHashMap<>();
  private final Map<ElementNode, Map<String, Boolean>> pseudoRules = new IdentityHashMap<>();

  StyleEngine(StyleSheets sheets, Supplier<? extends Styles> stylesFactory, URL documentBase) {
    this.sheets = sheets;
    this.stylesFactory = stylesFactory;
    this.documentBase = documentBase;
  }

  /**
   * @return The pseudo-element of that name of the element, always the same object.
   */
  PseudoElement pseudo(ElementNode element, String name) {
    return pseudoElements.computeIfAbsent(element, e -> new HashMap<>()).computeIfAbsent(name, n -> new PseudoElement(element, n));
  }

  @Override
  public Styles getStyles(AuthorElementBaseInterface target) {
    Styles result = styles.get(target);
    if (result == null) {
      result = target instanceof PseudoElement ? compute(((PseudoElement) target).element, ((PseudoElement) target).name)
          : compute((ElementNode) target, null);
      styles.put(target, result);
    }
    return result;
  }

  private Styles compute(ElementNode element, String pseudo) {
    Styles parentStyles = pseudo != null ? getStyles(element) : element.parent != null ? getStyles(element.parent) : null;
    Map<String, Applied> winners = new HashMap<>();
    for (Applied applied : applying(element, pseudo)) {
      winners.put(applied.declaration.name, applied);
    }
    Styles computed = stylesFactory.get();
    for (int i = 0; i < computed.getRecognizedPropertiesNumber(); i++) {
      Applied applied = winners.get(Styles.getPropertyName(i));
      LexicalUnit value = applied == null ? null : applied.declaration.value;
      if (value != null && value.getLexicalUnitType() != LexicalUnit.SAC_INHERIT) {
        computed.setProperty(i, value(Styles.getPropertyName(i), value, element, parentStyles, applied.base), value);
      } else if ((value != null || Styles.isInheritable(i)) && parentStyles != null) {
        computed.setProperty(i, parentStyles.getProperty(i), parentStyles.getLexicalUnit(i));
      }
    }
    if (pseudo != null) {
      defaultContent(element, pseudo, computed);
    }
    Object transform = computed.getProperty(Styles.getPropertyIndex("transform"));
    // Only a rotation in whole or negative whole degrees, such as rotate(-90deg), is read. CSS
    // also accepts fractional angles and other angle units such as rad or turn, which leave
    // transform-rotation unset here.
    Matcher rotation = ROTATION.matcher(transform instanceof String ? (String) transform : "");
    if (rotation.find()) {
      computed.setProperty(Styles.getPropertyIndex("transform-rotation"), rotation.group(1), null);
    }
    return computed;
  }

  /**
   * @return The declarations that apply to the element or pseudo-element, in cascade order.
   */
  private List<Applied> applying(ElementNode element, String pseudo) {
    List<Applied> applying = new ArrayList<>();
    if (CSS_NS.equals(element.namespace)) {
      return applying;
    }
    for (Rule rule : sheets.rules) {
      if (Objects.equals(rule.pseudoElement, pseudo) && Selectors.matches(rule.selector, element)) {
        for (Declaration d : rule.declarations) {
          applying.add(new Applied(d, rule.origin, rule.specificity, rule.order, rule.base));
        }
      }
    }
    AttrValue style = element.getAttribute("style");
    if (pseudo == null && style != null) {
      for (Declaration d : StyleSheets.parseDeclarations(style.getValue())) {
        applying.add(new Applied(d, (byte) 3, STYLE_ATTRIBUTE_SPECIFICITY, 0, documentBase));
      }
    }
    // Later entries win in compute, and the origin key only puts the built-in defaults (0) below
    // author styles, for important declarations too. This differs from the CSS cascade, where an
    // important user-agent declaration beats an important author one.
    applying.sort(CASCADE);
    return applying;
  }

  /**
   * @return The computed value of a declared value.
   */
  private Object value(String property, LexicalUnit value, ElementNode element, Styles parentStyles, URL base) {
    String first = Values.text(value);
    switch (property) {
      case "font-weight":
        int parent = parentStyles == null ? 400 : (Integer) parentStyles.getProperty(Styles.KEY_FONT_WEIGHT);
        switch (first) {
          case "normal": return 400;
          case "bold": return 700;
          case "bolder": return parent < 400 ? 400 : parent < 600 ? 700 : 900;
          case "lighter": return parent < 600 ? 100 : parent < 800 ? 400 : 700;
          default: return value.getLexicalUnitType() == LexicalUnit.SAC_INTEGER ? value.getIntegerValue() : 400;
        }
      case "content":
      case "bookmark-label":
      case "-oxy-pdf-meta-author":
      case "-oxy-pdf-meta-title":
      case "-oxy-pdf-meta-description":
      case "-oxy-pdf-meta-keyword":
      case "-oxy-pdf-meta-keywords":
        return Values.content(value, element, base);
      case "-oxy-pdf-meta-custom":
        Map<String, StaticContent[]> custom = new LinkedHashMap<>();
        custom.put(first, Values.content(value.getNextLexicalUnit(), element, base));
        return custom;
      case "string-set":
        Map<String, StaticContent[]> sets = new LinkedHashMap<>();
        for (LexicalUnit u = value; u != null; u = u.getNextLexicalUnit()) {
          if (u.getLexicalUnitType() == LexicalUnit.SAC_IDENT && !"none".equals(u.getStringValue())) {
            sets.put(u.getStringValue(), Values.content(u.getNextLexicalUnit(), element, base));
          }
          while (u.getNextLexicalUnit() != null && u.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
            u = u.getNextLexicalUnit();
          }
        }
        return sets.isEmpty() ? null : sets;
      case "link":
        return value.getLexicalUnitType() == LexicalUnit.SAC_ATTR ? emptyToNull(Values.attribute(value, element))
            : "none".equals(first) ? null : first;
      case "background-image":
      case "list-style-image":
        return value.getLexicalUnitType() == LexicalUnit.SAC_URI ? new URIContent(base, first) : null;
      case "page":
      case "image-resolution":
        return "auto".equals(first) || "normal".equals(first) ? null : first;
      default:
        StringBuilder sb = new StringBuilder();
        for (LexicalUnit u = value; u != null; u = u.getNextLexicalUnit()) {
          if (sb.length() > 0 && u.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
            sb.append(' ');
          }
          sb.append(u.getLexicalUnitType() == LexicalUnit.SAC_ATTR ? Values.attribute(u, element) : Values.text(u));
        }
        return sb.toString();
    }
  }

  private static String emptyToNull(String s) {
    return s.isEmpty() ? null : s;
  }

  /**
   * Gives the pseudo-elements that the engine generates their content when the CSS gives none.
   */
  private void defaultContent(ElementNode element, String pseudo, Styles computed) {
    if (computed.getMixedContent() != null) {
      return;
    }
    StaticContent[] content = null;
    switch (pseudo) {
      case "marker":
        Styles elementStyles = getStyles(element);
        String type = (String) elementStyles.getProperty(Styles.getPropertyIndex("list-style-type"));
        type = type == null ? "disc" : type;
        if (elementStyles.getProperty(Styles.KEY_LIST_STYLE_IMAGE) == null && !"none".equals(type)) {
          content = BULLETS.containsKey(type) ? new StaticContent[] {new StringContent(BULLETS.get(type) + " ")}
              : new StaticContent[] {new CounterContent("list-item", null, type), new StringContent(". ")};
        }
        break;
      case "footnote-call":
        content = new StaticContent[] {new CounterContent("footnote", null, "decimal")};
        break;
      case "footnote-marker":
        content = new StaticContent[] {new CounterContent("footnote", null, "decimal"), new StringContent(". ")};
        break;
      case "first-letter":
      case "first-line":
        content = new StaticContent[0];
        break;
      default:
        break;
    }
    computed.setProperty(Styles.KEY_MIXED_CONTENT, content, null);
  }

  /**
   * @return Whether some rule is for that pseudo-element of the element.
   */
  private boolean hasRules(ElementNode element, String pseudo) {
    return pseudoRules.computeIfAbsent(element, e -> new HashMap<>())
        .computeIfAbsent(pseudo, p -> !applying(element, p).isEmpty());
  }

  private AuthorElementBaseInterface withContent(ElementNode element, String pseudo) {
    PseudoElement p = pseudo(element, pseudo);
    StaticContent[] content = getStyles(p).getMixedContent();
    return content != null && content.length > 0 ? p : null;
  }

  @Override
  public AuthorElementBaseInterface[] getBeforeElements(AuthorElement element) {
    AuthorElementBaseInterface before = hasRules((ElementNode) element, "before") ? withContent((ElementNode) element, "before") : null;
    return before == null ? null : new AuthorElementBaseInterface[] {before};
  }

  @Override
  public AuthorElementBaseInterface[] getAfterElements(AuthorElement element) {
    AuthorElementBaseInterface after = hasRules((ElementNode) element, "after") ? withContent((ElementNode) element, "after") : null;
    return after == null ? null : new AuthorElementBaseInterface[] {after};
  }

  /**
   * @return Null: the engine draws no change bars.
   */
  @Override
  public AuthorElementBaseInterface getChangebarElement(AuthorElement element) {
    return null;
  }

  @Override
  public AuthorElementBaseInterface getFirstLetterElement(AuthorElement element) {
    return hasRules((ElementNode) element, "first-letter") ? pseudo((ElementNode) element, "first-letter") : null;
  }

  @Override
  public AuthorElementBaseInterface getFirstLineElement(AuthorElement element) {
    return hasRules((ElementNode) element, "first-line") ? pseudo((ElementNode) element, "first-line") : null;
  }

  @Override
  public AuthorElementBaseInterface getFootnoteCallElement(AuthorElement element) {
    return isFootnote(element) ? withContent((ElementNode) element, "footnote-call") : null;
  }

  @Override
  public AuthorElementBaseInterface getFootnoteMarkerElement(AuthorElement element) {
    return isFootnote(element) ? pseudo((ElementNode) element, "footnote-marker") : null;
  }

  private boolean isFootnote(AuthorElement element) {
    return "footnote".equals(getStyles(element).getProperty(Styles.KEY_FLOAT));
  }

  @Override
  public AuthorElementBaseInterface getMarkerElement(AuthorElement element) {
    return "list-item".equals(getStyles(element).getDisplay()) ? withContent((ElementNode) element, "marker") : null;
  }

  @Override
  public List<PageRule> getPageRules() {
    return sheets.pageRules;
  }

  @Override
  public boolean isInline(AuthorElement element) {
    return getStyles(element).isInline();
  }

  /**
   * @return True: the engine gives every property a unit chain of its own, shorthands included.
   */
  @Override
  public boolean ownsAllLexicalUnits(String propertyName) {
    return true;
  }
}
