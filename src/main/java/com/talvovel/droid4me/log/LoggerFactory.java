/*
 * Hands out loggers that all read one process-wide level, so a call to setLogLevel changes the
 * answer of every is…Enabled check at once, including on loggers made before it. Each logger tags
 * its lines with the simple name of the class it was made for.
 */
package com.talvovel.droid4me.log;

import android.util.Log;

/**
 * Gives the loggers, which write to {@link Log} from the level that {@link #setLogLevel(int)} sets.
 */
public final class LoggerFactory
{

  /**
   * Defaults to Log.WARN, so debug and info checks answer false until the level is lowered;
   * volatile so a change made on one thread is seen by all.
   */
  private static volatile int logLevel = Log.WARN;

  /**
   * @param level
   *          one of the {@link Log} priorities: messages below it are not written
   */
  public static void setLogLevel(int level)
  {
    logLevel = level;
  }

  public static Logger getInstance(Class<?> theClass)
  {
    final String tag = theClass.getSimpleName();
    return new Logger()
    {

      public boolean isDebugEnabled()
      {
        return logLevel <= Log.DEBUG;
      }

      public boolean isInfoEnabled()
      {
        return logLevel <= Log.INFO;
      }

      public boolean isWarnEnabled()
      {
        return logLevel <= Log.WARN;
      }

      public boolean isErrorEnabled()
      {
        return logLevel <= Log.ERROR;
      }

      public boolean isFatalEnabled()
      {
        return logLevel <= Log.ASSERT;
      }

      // The writing methods do not read the level; only the is…Enabled checks do, so callers guard
      // with them.
      public void debug(String message)
      {
        Log.d(tag, message);
      }

      public void info(String message)
      {
        Log.i(tag, message);
      }

      public void warn(String message)
      {
        Log.w(tag, message);
      }

      public void warn(String message, Throwable throwable)
      {
        Log.w(tag, message, throwable);
      }

      public void error(String message)
      {
        Log.e(tag, message);
      }

      public void error(String message, Throwable throwable)
      {
        Log.e(tag, message, throwable);
      }

      public void fatal(String message)
      {
        Log.println(Log.ASSERT, tag, message);
      }

    };
  }

}
