/*
 * Stand-in for the CSS engine (outside code that cannot be had): counters, computed in document
 * order from counter-reset and counter-increment, formatted by list-style-type.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.sync.ecss.css.CounterContent;
import ro.sync.ecss.css.StaticContent;
import ro.sync.ecss.css.Styles;
import ro.sync.ecss.css.csstopdf.facade.DocumentModel.ElementNode;
import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;

/**
 * The counter values of every element and pseudo-element. Counters follow the CSS 2.1 scopes: a
 * reset makes a new counter for the element, its following siblings and their descendants.
 * Lists reset list-item on the parent of their items, and footnotes count through the document.
 */
class Counters extends CountersManagerFacade {
  private static final String[][] ROMAN = {{"m", "1000"}, {"cm", "900"}, {"d", "500"}, {"cd", "400"}, {"c", "100"},
      {"xc", "90"}, {"l", "50"}, {"xl", "40"}, {"x", "10"}, {"ix", "9"}, {"v", "5"}, {"iv", "4"}, {"i", "1"}};

  private final StyleEngine engine;
  private final ElementNode root;

  /**
   * The values in scope at each element and pseudo-element: name to the values of the nested
   * counters, outermost first.
   */
  private Map<AuthorElementBaseInterface, Map<String, List<Integer>>> snapshots;

  /**
   * How many times the value of each counter was asked for on each node.
   */
  private final Map<AuthorElementBaseInterface, Map<String, Integer>> requests = new IdentityHashMap<>();

  Counters(StyleEngine engine, ElementNode root) {
    this.engine = engine;
    this.root = root;
  }

  @Override
  public String getCounterValue(AuthorElementBaseInterface element, String counterName, boolean isCounters) {
    CounterContent declared = declared(element, counterName);
    String style = declared == null ? "decimal" : declared.getListStyleType();
    String separator = declared == null || declared.getSeparator() == null ? "." : declared.getSeparator();
    return isCounters ? format(values(element, counterName), separator, style) : format(innermost(element, counterName), style);
  }

  @Override
  public String getTargetCounterValue(AuthorElementBaseInterface target, String counterName, String counterStyle) {
    return format(innermost(target, counterName), counterStyle);
  }

  @Override
  public String getTargetCountersValue(AuthorElementBaseInterface target, String counterName, String delimiter,
      String counterStyle) {
    return format(values(target, counterName), delimiter, counterStyle);
  }

  private int innermost(AuthorElementBaseInterface node, String name) {
    List<Integer> values = values(node, name);
    return values.get(values.size() - 1);
  }

  private List<Integer> values(AuthorElementBaseInterface node, String name) {
    if (snapshots == null) {
      snapshots = new IdentityHashMap<>();
      Deque<Map<String, int[]>> scopes = new ArrayDeque<>();
      scopes.push(new LinkedHashMap<>(Map.of("footnote", new int[1])));
      walk(root, scopes);
    }
    Map<String, List<Integer>> snapshot = snapshots.get(node);
    // An element that the stages generated (css:footnote-call…) counts as the element it is in.
    for (AuthorElementBaseInterface n = node; snapshot == null && n instanceof ElementNode; n = ((ElementNode) n).parent) {
      snapshot = snapshots.get(n);
    }
    List<Integer> values = snapshot == null ? null : snapshot.get(name);
    return values == null ? List.of(0) : values;
  }

  /**
   * Visits an element, its pseudo-elements and its children in document order.
   *
   * @param scopes The counters made at each level, innermost first.
   */
  private void walk(ElementNode element, Deque<Map<String, int[]>> scopes) {
    if (DocumentModel.KNOWN_PREFIXES.containsValue(element.namespace)) {
      return;
    }
    Styles styles = engine.getStyles(element);
    apply(styles, scopes, "list-item".equals(styles.getDisplay()), "footnote".equals(styles.getProperty(Styles.KEY_FLOAT)));
    snapshots.put(element, snapshot(scopes));
    for (String pseudo : new String[] {"marker", "footnote-call", "footnote-marker"}) {
      snapshots.put(engine.pseudo(element, pseudo), snapshots.get(element));
    }
    Map<String, int[]> inside = new LinkedHashMap<>();
    for (ElementNode child : element.childElements()) {
      if ("list-item".equals(engine.getStyles(child).getDisplay()) && !pairs(counterReset(styles), 0).containsKey("list-item")) {
        inside.put("list-item", new int[1]);
      }
    }
    scopes.push(inside);
    pseudo(engine.pseudo(element, "before"), scopes);
    for (ElementNode child : element.childElements()) {
      walk(child, scopes);
    }
    pseudo(engine.pseudo(element, "after"), scopes);
    scopes.pop();
  }

  private void pseudo(StyleEngine.PseudoElement pseudo, Deque<Map<String, int[]>> scopes) {
    apply(engine.getStyles(pseudo), scopes, false, false);
    snapshots.put(pseudo, snapshot(scopes));
  }

  private static String counterReset(Styles styles) {
    return (String) styles.getProperty(Styles.getPropertyIndex("counter-reset"));
  }

  private void apply(Styles styles, Deque<Map<String, int[]>> scopes, boolean listItem, boolean footnote) {
    for (Map.Entry<String, Integer> reset : pairs(counterReset(styles), 0).entrySet()) {
      scopes.peek().put(reset.getKey(), new int[] {reset.getValue()});
    }
    Map<String, Integer> increments = pairs((String) styles.getProperty(Styles.KEY_COUNTER_INCREMENT), 1);
    if (listItem) {
      increments.putIfAbsent("list-item", 1);
    }
    if (footnote) {
      increments.putIfAbsent("footnote", 1);
    }
    for (Map.Entry<String, Integer> increment : increments.entrySet()) {
      int[] counter = find(scopes, increment.getKey());
      if (counter == null) {
        counter = new int[1];
        scopes.peek().put(increment.getKey(), counter);
      }
      counter[0] += increment.getValue();
    }
  }

  private static int[] find(Deque<Map<String, int[]>> scopes, String name) {
    for (Map<String, int[]> scope : scopes) {
      if (scope.containsKey(name)) {
        return scope.get(name);
      }
    }
    return null;
  }

  private static Map<String, List<Integer>> snapshot(Deque<Map<String, int[]>> scopes) {
    Map<String, List<Integer>> snapshot = new HashMap<>();
    scopes.descendingIterator().forEachRemaining(scope -> scope.forEach(
        (name, value) -> snapshot.computeIfAbsent(name, n -> new ArrayList<>()).add(value[0])));
    return snapshot;
  }

  /**
   * @return The names and numbers of a counter-reset or counter-increment value: "a 2 b" gives
   *         a=2, b=byDefault.
   */
  private static Map<String, Integer> pairs(String value, int byDefault) {
    Map<String, Integer> pairs = new LinkedHashMap<>();
    if (value == null || value.trim().equals("none")) {
      return pairs;
    }
    String[] tokens = value.trim().split("\\s+");
    for (int i = 0; i < tokens.length; i++) {
      boolean number = i + 1 < tokens.length && tokens[i + 1].matches("[+-]?\\d+");
      pairs.put(tokens[i], number ? Integer.parseInt(tokens[++i].replace("+", "")) : byDefault);
    }
    return pairs;
  }

  /**
   * @return The counter() or counters() that a request for the value of a counter on a node stands
   *         for: the requests for a node come in the order of its generated content, so the n-th
   *         one is for the n-th call of that counter there.
   */
  private CounterContent declared(AuthorElementBaseInterface node, String name) {
    List<CounterContent> calls = new ArrayList<>();
    Styles styles = engine.getStyles(node);
    List<StaticContent[]> contents = new ArrayList<>();
    contents.add(styles.getMixedContent());
    contents.add((StaticContent[]) styles.getProperty(Styles.KEY_BOOKMARK_LABEL));
    Object sets = styles.getProperty(Styles.KEY_STRING_SET);
    if (sets instanceof Map) {
      contents.addAll(((Map<String, StaticContent[]>) sets).values());
    }
    for (StaticContent[] content : contents) {
      for (int i = 0; content != null && i < content.length; i++) {
        if (content[i] instanceof CounterContent && name.equals(((CounterContent) content[i]).getCounterName())) {
          calls.add((CounterContent) content[i]);
        }
      }
    }
    int request = requests.computeIfAbsent(node, n -> new HashMap<>()).merge(name, 1, Integer::sum) - 1;
    return calls.isEmpty() ? null : calls.get(request % calls.size());
  }

  private static String format(List<Integer> values, String separator, String style) {
    StringBuilder sb = new StringBuilder();
    for (int value : values) {
      sb.append(sb.length() == 0 ? "" : separator).append(format(value, style));
    }
    return sb.toString();
  }

  /**
   * @return The number in a list-style-type.
   */
  static String format(int value, String style) {
    switch (style == null ? "decimal" : style) {
      case "none":
        return "";
      case "disc":
        return "\u2022";
      case "circle":
        return "\u25E6";
      case "square":
        return "\u25AA";
      case "decimal-leading-zero":
        return (value < 10 && value >= 0 ? "0" : "") + value;
      case "lower-alpha":
      case "lower-latin":
        return alphabetic(value, 'a', 26);
      case "upper-alpha":
      case "upper-latin":
        return alphabetic(value, 'A', 26);
      case "lower-greek":
        return alphabetic(value, '\u03B1', 24);
      case "lower-roman":
        return roman(value);
      case "upper-roman":
        return roman(value).toUpperCase();
      default:
        return String.valueOf(value);
    }
  }

  private static String alphabetic(int value, char first, int letters) {
    if (value < 1) {
      return String.valueOf(value);
    }
    StringBuilder sb = new StringBuilder();
    for (int v = value; v > 0; v = (v - 1) / letters) {
      sb.insert(0, (char) (first + (v - 1) % letters));
    }
    return sb.toString();
  }

  private static String roman(int value) {
    if (value < 1 || value > 3999) {
      return String.valueOf(value);
    }
    StringBuilder sb = new StringBuilder();
    int v = value;
    for (String[] numeral : ROMAN) {
      for (int n = Integer.parseInt(numeral[1]); v >= n; v -= n) {
        sb.append(numeral[0]);
      }
    }
    return sb.toString();
  }
}
