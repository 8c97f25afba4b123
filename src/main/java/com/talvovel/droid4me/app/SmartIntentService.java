/*
 * Base for the application's intent services: it only fixes the worker thread's name and gives
 * subclasses a shared logger.
 */
package com.talvovel.droid4me.app;

import android.app.IntentService;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * The base of the application's intent services.
 */
public abstract class SmartIntentService
    extends IntentService
{

  protected static final Logger log = LoggerFactory.getInstance(SmartIntentService.class);

  public SmartIntentService()
  {
    // Every subclass that uses this constructor names its worker thread "SmartIntentService",
    // whatever its own class is.
    this(SmartIntentService.class.getSimpleName());
  }

  /**
   * @param name
   *          names the worker thread
   */
  public SmartIntentService(String name)
  {
    super(name);
  }

}
