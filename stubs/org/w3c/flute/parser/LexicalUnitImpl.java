/*
 * Stand-in for the patched Flute CSS parser's lexical unit (outside code that cannot be had): it
 * wraps the units of the served SAC parser and serializes one unit without its successors.
 */
package org.w3c.flute.parser;

import org.w3c.css.sac.LexicalUnit;

/**
 * A lexical unit of a declared value.
 */
public class LexicalUnitImpl implements LexicalUnit {
  /**
   * The type this stand-in gives calc() expressions, which SAC has no code for.
   */
  public static final short SAC_CALC = 100;

  private final LexicalUnit unit;
  private final LexicalUnitImpl previous;
  private LexicalUnitImpl next;
  private final boolean detached;

  private LexicalUnitImpl(LexicalUnit unit, LexicalUnitImpl previous, boolean detached) {
    this.unit = unit;
    this.previous = previous;
    this.detached = detached;
  }

  /**
   * @param unit A unit chain of the SAC parser, or null.
   * @return The same chain, wrapped.
   */
  public static LexicalUnitImpl wrap(LexicalUnit unit) {
    return unit == null ? null : new LexicalUnitImpl(unit instanceof LexicalUnitImpl ? ((LexicalUnitImpl) unit).unit : unit, null, false);
  }

  /**
   * @param unit A unit.
   * @return The unit alone, without its successors.
   */
  public static LexicalUnitImpl single(LexicalUnit unit) {
    return new LexicalUnitImpl(unit instanceof LexicalUnitImpl ? ((LexicalUnitImpl) unit).unit : unit, null, true);
  }

  /**
   * @return The unit, as CSS text, without its successors.
   */
  public String toStringNoNext() {
    return unit.toString();
  }

  @Override
  public short getLexicalUnitType() {
    short type = unit.getLexicalUnitType();
    return type == SAC_FUNCTION && "calc".equalsIgnoreCase(unit.getFunctionName()) ? SAC_CALC : type;
  }

  @Override
  public LexicalUnit getNextLexicalUnit() {
    if (next == null && !detached && unit.getNextLexicalUnit() != null) {
      next = new LexicalUnitImpl(unit.getNextLexicalUnit(), this, false);
    }
    return next;
  }

  @Override
  public LexicalUnit getPreviousLexicalUnit() {
    return previous;
  }

  @Override
  public int getIntegerValue() {
    return unit.getIntegerValue();
  }

  @Override
  public float getFloatValue() {
    return unit.getFloatValue();
  }

  @Override
  public String getDimensionUnitText() {
    return unit.getDimensionUnitText();
  }

  @Override
  public String getFunctionName() {
    return unit.getFunctionName();
  }

  @Override
  public LexicalUnit getParameters() {
    return wrap(unit.getParameters());
  }

  @Override
  public String getStringValue() {
    return unit.getLexicalUnitType() == SAC_STRING_VALUE ? unescape(unit.getStringValue()) : unit.getStringValue();
  }

  @Override
  public LexicalUnit getSubValues() {
    return wrap(unit.getSubValues());
  }

  /**
   * Removes the backslash escapes of a CSS string, which the SAC parser keeps.
   */
  private static String unescape(String s) {
    if (s.indexOf('\\') == -1) {
      return s;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) {
        sb.append(c);
        continue;
      }
      int j = i + 1;
      while (j < s.length() && j < i + 7 && Character.digit(s.charAt(j), 16) != -1) {
        j++;
      }
      if (j > i + 1) {
        sb.appendCodePoint(Integer.parseInt(s.substring(i + 1, j), 16));
        i = j < s.length() && s.charAt(j) == ' ' ? j : j - 1;
      } else {
        sb.append(s.charAt(++i));
      }
    }
    return sb.toString();
  }
}
