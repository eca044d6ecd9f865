package com.valtevik.chemistry.logging;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.filter.AbstractFilter;

import ro.sync.basic.util.URLUtil;

/**
 * Add [CH] marker to all logs. Exclude some long and unnecessary messages.
 *
 */
public class LogMessageFilter extends AbstractFilter {

  /**
   * The context of the current configuration.
   */
  private LoggerContext context;
  /**
   * <code>True</code> if the options does not contain the fontsDir param.
   */
  private boolean fontsDirMissing;

  /**
   * Constructor.
   * 
   * @param options Comand line options.
   */
  public LogMessageFilter(OxygenPDFChemistryOptions options) {
    // Get the context of the Log.
    context = LoggerContext.getContext(false);
    // Decided once at construction, so later changes to the options do not affect filtering.
    fontsDirMissing = options.getFontsDir() == null;
  }

  @Override
  public Result filter(LogEvent event) {

    Result result = Result.NEUTRAL;

    String loggerName = event.getLoggerName();
    String msg = event.getMessage().getFormattedMessage();
    Level eventLevel = event.getLevel();

    // These messages are dropped, and the marker logic below leaves them dropped.
    if (   // Links
        msg.contains("non-standard values are allowed if relaxed validation is enabled")
        // Alt
        || msg.contains("Alternate text is missing on")
        // Fonts
        || (fontsDirMissing && msg.contains("The font directory"))) {
      result = Result.DENY;
    }

    // Messages that already contain "[CH]" pass through unchanged. This keeps the re-logged copy
    // from being re-marked in an endless loop.
    if (result == Result.NEUTRAL && msg.indexOf("[CH]") == -1) {
      if (eventLevel.equals(Level.ERROR)) {
        result = Result.DENY;
        // Use the original level but add a marker.
        context.getLogger(loggerName).log(eventLevel, "[CH][ERROR] {}", msg);
      } else if (eventLevel.equals(Level.WARN)) {
        // Same for WARN
        result = Result.DENY;
        context.getLogger(loggerName).log(eventLevel, "[CH][WARN] {}", msg);
      }
    }
    
    // Never log passwords in the log file.
    String shortenedMsg = URLUtil.filterPasswords(msg);
    // If password filtering changed the text, the original is denied and only the filtered text is
    // logged.
    if (!shortenedMsg.equals(msg)) {
      // At least one password was hidden.
      result = Result.DENY;
      // Log it again, without the password.
      context.getLogger(loggerName).log(eventLevel, "[Filtered] {}", shortenedMsg);
    }

    return result;
  }
}
