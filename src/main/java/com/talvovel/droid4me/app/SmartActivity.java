/*
 * Bridges Android's activity callbacks to SmartCommons, which runs the redirection check, the
 * interceptor events and the business object retrieval; this class also owns the options menu and
 * the dispatch of activity results. Creation checks for redirection, calls super.onCreate, and
 * then, unless the activity was redirected, runs the display objects, the business objects and the
 * first display. State such as the aggregate and the synchronize count lives in the commons
 * object.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.framework.ActivityResultHandler;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.List;

/**
 * The base of the framework's activities: it runs the {@link LifeCycle}, and builds the options menu from
 * {@link #getMenuCommands()}.
 */
public abstract class SmartActivity<AggregateClass>
    extends Activity
    implements Smarted<AggregateClass>, LifeCycle
{

  protected static final Logger log = LoggerFactory.getInstance(SmartActivity.class);

  private final SmartCommons<AggregateClass> commons = new SmartCommons<AggregateClass>(this);

  private final ActivityResultHandler.CompositeHandler compositeActivityResultHandler = new ActivityResultHandler.CompositeHandler();

  private List<StaticMenuCommand> menuCommands;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    final boolean redirected = commons.onCreateBefore();
    // Called even after a redirection, because Android requires super.onCreate; only the
    // framework's life cycle is skipped.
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
    commons.onResume();
  }

  @Override
  protected void onPause()
  {
    // Fired before super.onPause, so the interceptor is told while the activity is still resumed.
    commons.fire(InterceptorEvent.onPause);
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    // Receivers are unregistered and the destroyed flag is set before teardown, so a display
    // update posted later does nothing.
    commons.onDestroy();
    super.onDestroy();
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode, Bundle options)
  {
    super.startActivityForResult(intent, requestCode, options);
    // Android treats a negative request code as a plain start with no result. Only a non-negative
    // one marks a result as awaited, which makes onResume synchronize the display again.
    if (requestCode >= 0)
    {
      commons.resultAwaited = true;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    compositeActivityResultHandler.handle(requestCode, resultCode, data);
  }

  /**
   * Starts activities for a result, and runs their event when it comes back.
   */
  public ActivityResultHandler.CompositeHandler getCompositeActivityResultHandler()
  {
    return compositeActivityResultHandler;
  }

  /**
   * @return the commands of the options menu, computed each time it is shown; {@code null} for none
   */
  public List<StaticMenuCommand> getMenuCommands()
  {
    return null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    // The menu is rebuilt from scratch each time it opens, so its commands can follow the current
    // state. A null or empty list returns false, which keeps the menu from showing.
    menu.clear();
    menuCommands = getMenuCommands();
    if (menuCommands == null || menuCommands.isEmpty() == true)
    {
      return false;
    }
    for (int index = 0; index < menuCommands.size(); index++)
    {
      // The index is passed to addTo, and onOptionsItemSelected maps the item id back to that
      // index in the same stored list.
      menuCommands.get(index).addTo(menu, index, null);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Ids outside the stored list's range go to the super class.
    if (menuCommands != null && item.getItemId() >= 0 && item.getItemId() < menuCommands.size())
    {
      menuCommands.get(item.getItemId()).executable.run(null);
      return true;
    }
    return super.onOptionsItemSelected(item);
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
   * @return how many times {@link #onSynchronizeDisplayObjects()} has been called, the current call included
   */
  public int getOnSynchronizeDisplayObjectsCount()
  {
    return commons.synchronizeCount;
  }

  /**
   * @return the default shared preferences
   */
  public SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

}
