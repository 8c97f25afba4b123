/*
 * Logging interface; the is…Enabled checks let callers skip building messages that would not be
 * written, and warn and error can also carry a Throwable.
 */
package com.talvovel.droid4me.log;

/**
 * A logger whose levels follow the one that the application sets.
 */
public interface Logger
{

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

  boolean isFatalEnabled();

  void debug(String message);

  void info(String message);

  void warn(String message);

  void warn(String message, Throwable throwable);

  void error(String message);

  void error(String message, Throwable throwable);

  void fatal(String message);

}
