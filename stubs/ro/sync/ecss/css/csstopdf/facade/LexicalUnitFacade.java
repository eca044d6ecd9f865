/*
 * Stand-in for the CSS engine (outside code that cannot be had): helpers over SAC lexical units.
 */
package ro.sync.ecss.css.csstopdf.facade;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

/**
 * Helpers over SAC lexical units.
 */
public class LexicalUnitFacade {
  /**
   * @return The expression inside calc().
   */
  public static LexicalUnit getCalcExpression(LexicalUnit calcUnit) {
    return calcUnit.getParameters();
  }

  public static boolean isCalc(short lexicalUnitType) {
    return lexicalUnitType == LexicalUnitImpl.SAC_CALC;
  }

  public static boolean isLength(LexicalUnit unit) {
    return Values.isLength(unit);
  }
}
