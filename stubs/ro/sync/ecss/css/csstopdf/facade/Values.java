/*
 * Stand-in for the CSS engine (outside code that cannot be had): reads declared values.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.sync.ecss.css.ContentContent;
import ro.sync.ecss.css.CounterContent;
import ro.sync.ecss.css.LeaderContent;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.StringContent;
import ro.sync.ecss.css.StringFunctionContent;
import ro.sync.ecss.css.TargetCounterContent;
import ro.sync.ecss.css.TargetCountersContent;
import ro.sync.ecss.css.URIContent;
import ro.sync.ecss.css.functions.ContentSourceEnum;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * Helpers over declared values.
 */
final class Values {
  private static final Set<String> NOT_COLORS = Set.of("none", "left", "right", "top", "bottom", "center",
      "repeat", "repeat-x", "repeat-y", "no-repeat", "scroll", "fixed", "inherit");

  private Values() {
  }

  /**
   * @return The text of a unit: the name of an identifier, a string without its quotes, the
   *         address of a url(), the CSS text of anything else.
   */
  static String text(LexicalUnit u) {
    switch (u.getLexicalUnitType()) {
      case LexicalUnit.SAC_IDENT:
      case LexicalUnit.SAC_URI:
      case LexicalUnit.SAC_ATTR:
      case LexicalUnit.SAC_STRING_VALUE:
        return u.getStringValue();
      case LexicalUnit.SAC_INHERIT:
        return "inherit";
      default:
        return LexicalUnitImpl.single(u).toStringNoNext();
    }
  }

  static boolean isLength(LexicalUnit u) {
    short t = u.getLexicalUnitType();
    return (t >= LexicalUnit.SAC_EM && t <= LexicalUnit.SAC_PERCENTAGE) || t == LexicalUnit.SAC_DIMENSION
        || (t == LexicalUnit.SAC_INTEGER && u.getIntegerValue() == 0);
  }

  static boolean isColor(LexicalUnit u) {
    short t = u.getLexicalUnitType();
    return t == LexicalUnit.SAC_RGBCOLOR || (t == LexicalUnit.SAC_IDENT && !NOT_COLORS.contains(u.getStringValue()))
        || (t == LexicalUnit.SAC_FUNCTION && u.getFunctionName().toLowerCase().matches("rgba?|hsla?"));
  }

  /**
   * @return The arguments of a function, each a list of units.
   */
  static List<List<LexicalUnit>> arguments(LexicalUnit function) {
    List<List<LexicalUnit>> args = new ArrayList<>();
    List<LexicalUnit> current = new ArrayList<>();
    args.add(current);
    for (LexicalUnit u = function.getParameters(); u != null; u = u.getNextLexicalUnit()) {
      if (u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
        current = new ArrayList<>();
        args.add(current);
      } else {
        current.add(u);
      }
    }
    return args;
  }

  private static String argument(List<List<LexicalUnit>> args, int index, String fallback) {
    return index < args.size() && !args.get(index).isEmpty() ? text(args.get(index).get(0)) : fallback;
  }

  /**
   * @return The value of attr(name) on the element, or "" when it has no such attribute.
   */
  static String attribute(LexicalUnit attr, AuthorElement element) {
    AttrValue value = element == null ? null : element.getAttribute(attr.getStringValue());
    return value == null ? "" : value.getValue();
  }

  /**
   * @return The base URL of an element: the document's, resolved against the xml:base of each
   *         ancestor and of the element, outermost first.
   */
  static URL base(AuthorElement element, URL documentBase) {
    if (element == null) {
      return documentBase;
    }
    URL base = base(element.getParentElement(), documentBase);
    AttrValue xmlBase = element.getAttribute("xml:base");
    try {
      return xmlBase == null || base == null ? base : new URL(base, xmlBase.getValue());
    } catch (MalformedURLException e) {
      return base;
    }
  }

  /**
   * @return The generated content of a content-like value, up to a comma, or null for none and
   *         normal.
   */
  static StaticContent[] content(LexicalUnit chain, AuthorElement element, URL base) {
    List<StaticContent> items = new ArrayList<>();
    for (LexicalUnit u = chain; u != null && u.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA;
        u = u.getNextLexicalUnit()) {
      switch (u.getLexicalUnitType()) {
        case LexicalUnit.SAC_STRING_VALUE:
          items.add(new StringContent(text(u)));
          break;
        case LexicalUnit.SAC_URI:
          items.add(new URIContent(base, u.getStringValue()));
          break;
        case LexicalUnit.SAC_ATTR:
          items.add(new StringContent(attribute(u, element)));
          break;
        case LexicalUnit.SAC_COUNTER_FUNCTION:
        case LexicalUnit.SAC_COUNTERS_FUNCTION:
          List<List<LexicalUnit>> args = arguments(u);
          boolean counters = u.getLexicalUnitType() == LexicalUnit.SAC_COUNTERS_FUNCTION;
          items.add(new CounterContent(argument(args, 0, ""), counters ? argument(args, 1, "") : null,
              argument(args, counters ? 2 : 1, "decimal")));
          break;
        case LexicalUnit.SAC_IDENT:
          String keyword = u.getStringValue();
          if ("none".equals(keyword) || "normal".equals(keyword)) {
            return null;
          } else if ("open-quote".equals(keyword)) {
            items.add(new StringContent("\u201C"));
          } else if ("close-quote".equals(keyword)) {
            items.add(new StringContent("\u201D"));
          }
          break;
        case LexicalUnit.SAC_FUNCTION:
          StaticContent function = function(u, element);
          if (function != null) {
            items.add(function);
          }
          break;
        default:
          break;
      }
    }
    return items.toArray(new StaticContent[0]);
  }

  private static StaticContent function(LexicalUnit u, AuthorElement element) {
    List<List<LexicalUnit>> args = arguments(u);
    switch (u.getFunctionName().toLowerCase()) {
      case "attr-url":
        String address = element == null ? null : Values.attribute(args.get(0).get(0), element);
        return address == null || address.isEmpty() ? null
            : new URIContent(base(element, ((DocumentModel.ElementNode) element).doc.base), address);
      case "leader":
        String pattern = argument(args, 0, ".");
        return new LeaderContent("dotted".equals(pattern) ? "." : "solid".equals(pattern) ? "_"
            : "space".equals(pattern) ? " " : pattern);
      case "target-counter":
        return new TargetCounterContent(target(args, element), argument(args, 1, "page"), argument(args, 2, "decimal"));
      case "target-counters":
        return new TargetCountersContent(target(args, element), argument(args, 1, "page"), argument(args, 2, "."),
            argument(args, 3, "decimal"));
      case "string":
        String position = argument(args, 1, "first").toUpperCase().replace('-', '_');
        return new StringFunctionContent(argument(args, 0, ""), StringFunctionContent.Position.valueOf(
            position.equals("FIRST_EXCEPT") || position.equals("START") || position.equals("LAST") ? position : "FIRST"));
      case "content":
        String source = argument(args, 0, "text").toUpperCase().replace('-', '_');
        for (ContentSourceEnum value : ContentSourceEnum.values()) {
          if (value.name().equals(source)) {
            return new ContentContent(value);
          }
        }
        return new ContentContent(ContentSourceEnum.TEXT);
      default:
        return null;
    }
  }

  /**
   * @return The id a target-counter() points to: its url(#id) or attr(), without the '#'.
   */
  private static String target(List<List<LexicalUnit>> args, AuthorElement element) {
    if (args.get(0).isEmpty()) {
      return "";
    }
    LexicalUnit first = args.get(0).get(0);
    String target = first.getLexicalUnitType() == LexicalUnit.SAC_ATTR ? attribute(first, element) : text(first);
    return target.startsWith("#") ? target.substring(1) : target;
  }
}
