/*
 * Stand-in for the CSS engine (outside code that cannot be had); see StyleEngine.
 */
package ro.sync.ecss.css.csstopdf.facade;

import ro.sync.ecss.extensions.api.AuthorElementBaseInterface;

/**
 * Counter values.
 */
public abstract class CountersManagerFacade {
  public abstract String getCounterValue(AuthorElementBaseInterface element, String counterName, boolean isCounters);

  public abstract String getTargetCounterValue(AuthorElementBaseInterface target, String counterName, String counterStyle);

  public abstract String getTargetCountersValue(AuthorElementBaseInterface target, String counterName, String delimiter,
      String counterStyle);
}
