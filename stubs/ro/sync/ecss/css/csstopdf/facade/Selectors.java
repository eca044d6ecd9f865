/*
 * Stand-in for the CSS engine (outside code that cannot be had): matches SAC selectors against the
 * elements of the document.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;

import com.steadystate.css.parser.SACParserCSS3;

import ro.sync.ecss.css.csstopdf.facade.DocumentModel.ElementNode;
import ro.sync.ecss.extensions.api.node.AttrValue;

/**
 * Selector matching.
 */
final class Selectors {
  private Selectors() {
  }

  /**
   * @return Whether the selector matches the element (a pseudo-element part matches the element
   *         that originates it).
   */
  static boolean matches(Selector s, ElementNode e) {
    switch (s.getSelectorType()) {
      case Selector.SAC_CONDITIONAL_SELECTOR:
        ConditionalSelector cs = (ConditionalSelector) s;
        return matches(cs.getSimpleSelector(), e) && matches(cs.getCondition(), e);
      case Selector.SAC_ANY_NODE_SELECTOR:
        return true;
      case Selector.SAC_ROOT_NODE_SELECTOR:
        return e.parent == null;
      case Selector.SAC_ELEMENT_NODE_SELECTOR:
        String name = ((ElementSelector) s).getLocalName();
        // Element names here match without regard to case, whereas CSS Selectors compares element
        // names in XML documents case-sensitively.
        return name == null || name.equalsIgnoreCase(e.localName);
      case Selector.SAC_PSEUDO_ELEMENT_SELECTOR:
        return true;
      case Selector.SAC_DESCENDANT_SELECTOR:
        DescendantSelector ds = (DescendantSelector) s;
        if (ds.getSimpleSelector().getSelectorType() == Selector.SAC_PSEUDO_ELEMENT_SELECTOR) {
          return matches(ds.getAncestorSelector(), e);
        }
        if (!matches(ds.getSimpleSelector(), e)) {
          return false;
        }
        for (ElementNode a = e.parent; a != null; a = a.parent) {
          if (matches(ds.getAncestorSelector(), a)) {
            return true;
          }
        }
        return false;
      case Selector.SAC_CHILD_SELECTOR:
        DescendantSelector child = (DescendantSelector) s;
        return matches(child.getSimpleSelector(), e) && e.parent != null && matches(child.getAncestorSelector(), e.parent);
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        SiblingSelector ss = (SiblingSelector) s;
        if (!matches(ss.getSiblingSelector(), e) || e.parent == null) {
          return false;
        }
        List<ElementNode> siblings = e.parent.childElements();
        boolean general = ss.getClass().getSimpleName().startsWith("General");
        for (int i = siblings.indexOf(e) - 1; i >= 0; i--) {
          if (matches(ss.getSelector(), siblings.get(i))) {
            return true;
          }
          if (!general) {
            break;
          }
        }
        return false;
      default:
        return false;
    }
  }

  private static boolean matches(Condition c, ElementNode e) {
    switch (c.getConditionType()) {
      case Condition.SAC_AND_CONDITION:
        CombinatorCondition and = (CombinatorCondition) c;
        return matches(and.getFirstCondition(), e) && matches(and.getSecondCondition(), e);
      case Condition.SAC_OR_CONDITION:
        CombinatorCondition or = (CombinatorCondition) c;
        return matches(or.getFirstCondition(), e) || matches(or.getSecondCondition(), e);
      case Condition.SAC_ID_CONDITION:
        String id = attribute(e, "id");
        return id != null ? id.equals(((AttributeCondition) c).getValue())
            : ((AttributeCondition) c).getValue().equals(attribute(e, "xml:id"));
      case Condition.SAC_CLASS_CONDITION:
        return words(attribute(e, "class")).contains(((AttributeCondition) c).getValue());
      case Condition.SAC_ATTRIBUTE_CONDITION:
        return attributeMatches((AttributeCondition) c, e);
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
        AttributeCondition oneOf = (AttributeCondition) c;
        return words(attribute(e, oneOf.getLocalName())).contains(oneOf.getValue());
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
        AttributeCondition hyphen = (AttributeCondition) c;
        String v = attribute(e, hyphen.getLocalName());
        return v != null && (v.equals(hyphen.getValue()) || v.startsWith(hyphen.getValue() + "-"));
      case Condition.SAC_LANG_CONDITION:
        String lang = ((LangCondition) c).getLang().toLowerCase();
        for (ElementNode a = e; a != null; a = a.parent) {
          String l = attribute(a, "xml:lang") != null ? attribute(a, "xml:lang") : attribute(a, "lang");
          if (l != null) {
            return l.toLowerCase().equals(lang) || l.toLowerCase().startsWith(lang + "-");
          }
        }
        return false;
      case Condition.SAC_PSEUDO_CLASS_CONDITION:
        return pseudoClassMatches(StyleSheets.pseudoClassName(c), e);
      default:
        return false;
    }
  }

  private static boolean attributeMatches(AttributeCondition c, ElementNode e) {
    String value = attribute(e, c.getLocalName());
    String wanted = c.getValue();
    if (value == null) {
      return false;
    }
    switch (c.getClass().getSimpleName()) {
      case "PrefixAttributeConditionImpl":
        return value.startsWith(wanted);
      case "SuffixAttributeConditionImpl":
        return value.endsWith(wanted);
      case "SubstringAttributeConditionImpl":
        return value.contains(wanted);
      default:
        return wanted == null || wanted.equals(value);
    }
  }

  private static boolean pseudoClassMatches(String name, ElementNode e) {
    if (StyleSheets.PSEUDO_ELEMENTS.contains(name)) {
      return true;
    }
    List<ElementNode> siblings = e.parent == null ? Arrays.asList(e) : e.parent.childElements();
    int index = siblings.indexOf(e);
    switch (name) {
      case "first-child":
        return index == 0;
      case "last-child":
        return index == siblings.size() - 1;
      case "only-child":
        return siblings.size() == 1;
      case "first-of-type":
        return siblings.stream().filter(s -> s.localName.equals(e.localName)).findFirst().get() == e;
      case "last-of-type":
        return siblings.stream().filter(s -> s.localName.equals(e.localName)).reduce((a, b) -> b).get() == e;
      case "root":
        return e.parent == null;
      case "empty":
        return e.children.isEmpty();
      default:
        if (name.startsWith("nth-child(")) {
          return nth(name.substring(10, name.length() - 1), index + 1);
        }
        if (name.startsWith("not(")) {
          SelectorList inner = parse(name.substring(4, name.length() - 1));
          for (int i = 0; inner != null && i < inner.getLength(); i++) {
            if (matches(inner.item(i), e)) {
              return false;
            }
          }
          return inner != null;
        }
        // Any pseudo-class not handled above, such as nth-of-type, nth-last-child or hover, never
        // matches in this stub, while CSS Selectors defines matching for them.
        return false;
    }
  }

  /**
   * @return Whether a position is in an+b (also odd, even, b).
   */
  static boolean nth(String formula, int position) {
    String f = formula.replace(" ", "").replace("odd", "2n+1").replace("even", "2n");
    int n = f.indexOf('n');
    if (n == -1) {
      return Integer.parseInt(f) == position;
    }
    String a = f.substring(0, n);
    int step = a.isEmpty() || a.equals("+") ? 1 : a.equals("-") ? -1 : Integer.parseInt(a);
    int offset = n + 1 < f.length() ? Integer.parseInt(f.substring(n + 1).replace("+", "")) : 0;
    return step == 0 ? position == offset : (position - offset) % step == 0 && (position - offset) / step >= 0;
  }

  private static SelectorList parse(String selectors) {
    try {
      return new SACParserCSS3().parseSelectors(new InputSource(new StringReader(selectors)));
    } catch (Exception ex) {
      return null;
    }
  }

  private static String attribute(ElementNode e, String name) {
    AttrValue value = e.getAttribute(name);
    return value == null ? null : value.getValue();
  }

  private static List<String> words(String value) {
    return value == null ? List.of() : Arrays.asList(value.trim().split("\\s+"));
  }
}
