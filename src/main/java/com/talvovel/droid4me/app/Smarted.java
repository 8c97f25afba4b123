/*
 * Implemented by the group and preference activities, which delegate all four members to their
 * SmartCommons, so the aggregate and the handler live in that shared helper rather than in the
 * activity.
 */
package com.talvovel.droid4me.app;

import android.os.Handler;

/**
 * What the framework's activities share: an aggregate that the application attaches, a UI-thread handler and broadcast listeners
 * that live as long as the activity.
 */
public interface Smarted<AggregateClass>
{

  AggregateClass getAggregate();

  void setAggregate(AggregateClass aggregate);

  /**
   * @return a handler on the UI thread
   */
  Handler getHandler();

  /**
   * Registers the listeners until the activity is destroyed; their {@code onReceive} runs on the UI thread.
   */
  void registerBroadcastListeners(AppPublics.BroadcastListener... listeners);

}
