/*
 * Stand-in for the CSS engine (outside code that cannot be had): the styles of the document.
 */
package ro.sync.ecss.css.csstopdf.facade;

import java.util.List;

import ro.sync.ecss.css.PageRule;
import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;
import ro.sync.ecss.extensions.api.node.AuthorElement;

/**
 * The computed styles and pseudo-elements of the document.
 */
public abstract class StyleSheetFacade {
  public abstract AuthorElementBaseInterface[] getAfterElements(AuthorElement element);

  public abstract AuthorElementBaseInterface[] getBeforeElements(AuthorElement element);

  public abstract AuthorElementBaseInterface getChangebarElement(AuthorElement element);

  public abstract AuthorElementBaseInterface getFirstLetterElement(AuthorElement element);

  public abstract AuthorElementBaseInterface getFirstLineElement(AuthorElement element);

  public abstract AuthorElementBaseInterface getFootnoteCallElement(AuthorElement element);

  public abstract AuthorElementBaseInterface getFootnoteMarkerElement(AuthorElement element);

  public abstract AuthorElementBaseInterface getMarkerElement(AuthorElement element);

  public abstract List<PageRule> getPageRules();

  public abstract Styles getStyles(AuthorElementBaseInterface element);

  public abstract boolean isInline(AuthorElement element);

  public abstract boolean ownsAllLexicalUnits(String propertyName);
}
