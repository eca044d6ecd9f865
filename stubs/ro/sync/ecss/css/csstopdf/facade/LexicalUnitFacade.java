/*
 * Stand-in for the CSS engine (outside code that cannot be had). Signatures only so far: styling
 * XML and HTML input is not there yet.
 */
package ro.sync.ecss.css.csstopdf.facade;

import org.w3c.css.sac.LexicalUnit;

/**
 * Helpers over SAC lexical units.
 */
public class LexicalUnitFacade {
  public static LexicalUnit getCalcExpression(LexicalUnit calcUnit) {
    throw new UnsupportedOperationException("The CSS engine stand-in does not style documents yet.");
  }

  public static boolean isCalc(short lexicalUnitType) {
    throw new UnsupportedOperationException("The CSS engine stand-in does not style documents yet.");
  }

  public static boolean isLength(LexicalUnit unit) {
    throw new UnsupportedOperationException("The CSS engine stand-in does not style documents yet.");
  }
}
