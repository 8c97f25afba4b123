/*
 * Preference activity that passes its lifecycle callbacks to SmartCommons in the same order as the
 * group activity, which also gives it an aggregate, a handler, broadcast listeners and a refresh.
 * Its business and display steps are empty, because the preference screens carry the display;
 * subclasses override them when they need to. getPreferences gives the default shared preferences,
 * the store that the preference screens write to.
 */
package com.talvovel.droid4me.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * A preference activity which runs the {@link LifeCycle}; its display objects are its preferences.
 */
@SuppressWarnings("deprecation")
public abstract class SmartPreferenceActivity<AggregateClass>
    extends PreferenceActivity
    implements Smarted<AggregateClass>, LifeCycle
{

  protected static final Logger log = LoggerFactory.getInstance(SmartPreferenceActivity.class);

  private final SmartCommons<AggregateClass> commons = new SmartCommons<AggregateClass>(this);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // When onCreateBefore returns true, onCreateAfter is skipped; super.onCreate runs in both
    // cases.
    final boolean redirected = commons.onCreateBefore();
    super.onCreate(savedInstanceState);
    if (redirected == false)
    {
      commons.onCreateAfter();
    }
  }

  @Override
  public void onContentChanged()
  {
    super.onContentChanged();
    commons.fire(InterceptorEvent.onContentChanged);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    commons.fire(InterceptorEvent.onResume);
  }

  @Override
  protected void onPause()
  {
    // The interceptors fire before the pause, while the activity is still resumed.
    commons.fire(InterceptorEvent.onPause);
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    commons.onDestroy();
    super.onDestroy();
  }

  /**
   * Nothing to retrieve by default: the preferences are read directly by their screens.
   */
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  public void onFulfillDisplayObjects()
  {
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  public AggregateClass getAggregate()
  {
    return commons.aggregate;
  }

  public void setAggregate(AggregateClass aggregate)
  {
    commons.aggregate = aggregate;
  }

  public Handler getHandler()
  {
    return commons.handler;
  }

  public void registerBroadcastListeners(AppPublics.BroadcastListener... listeners)
  {
    commons.registerBroadcastListeners(listeners);
  }

  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects)
  {
    commons.refresh(retrieveBusinessObjects);
  }

  /**
   * @return the default shared preferences
   */
  public SharedPreferences getPreferences()
  {
    // PreferenceManager stores preference screen values here by default, so values set through the
    // screens can be read with these preferences; this takes no mode argument, so it is not
    // Activity.getPreferences(int).
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

}
