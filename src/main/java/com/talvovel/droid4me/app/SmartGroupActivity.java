/*
 * Shows a header above a frame that holds the window of one registered sub-activity, and swaps
 * that window when another sub-activity is chosen. Lifecycle callbacks are passed on to a
 * SmartCommons instance, which also holds the aggregate and the handler and runs the refresh.
 * Sub-activities must be registered with addSubActivity before switchToActivity accepts their id.
 * switchToActivity asks the local activity manager for the sub-activity's window, records it as
 * current, then calls onActivityStarted, which by default puts that window into the wrapper.
 * onRetrieveDisplayObjects must have run before any switch, because switchWindow uses the wrapper
 * it creates.
 */
package com.talvovel.droid4me.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity which shows a header above the window of one of its sub-activities, and switches between them.
 */
@SuppressWarnings("deprecation")
public abstract class SmartGroupActivity<AggregateClass>
    extends ActivityGroup
    implements Smarted<AggregateClass>, LifeCycle
{

  private final SmartCommons<AggregateClass> commons = new SmartCommons<AggregateClass>(this);

  private final List<String> subActivityIds = new ArrayList<String>();

  private FrameLayout wrapperView;

  private View contentView;

  private Window currentWindow;

  private String currentActivityId;

  private boolean activityAlreadyStarted;

  /**
   * @return the view shown above the sub-activities
   */
  protected abstract View getHeaderView();

  /**
   * @return the intent which starts the sub-activity with that id
   */
  protected abstract Intent getSubIntent(String id);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // onCreateBefore runs before super.onCreate, and its result decides whether onCreateAfter
    // runs: when it returns true, onCreateAfter is skipped.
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
    // The interceptors fire before super.onPause but after super.onResume, so in both cases they
    // see the activity while it is still resumed.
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
   * Sets the content view: the header, and below it the wrapper of the sub-activities' windows.
   */
  public void onRetrieveDisplayObjects()
  {
    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(getHeaderView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    wrapperView = new FrameLayout(this);
    // A height of 0 with weight 1 makes the wrapper take all the vertical space the wrap-content
    // header leaves free.
    layout.addView(wrapperView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(layout);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  protected void addSubActivity(String id)
  {
    subActivityIds.add(id);
  }

  /**
   * Starts, or resumes, the sub-activity, then calls {@link #onActivityStarted(String)}.
   */
  public void switchToActivity(String id)
  {
    if (subActivityIds.contains(id) == false)
    {
      throw new IllegalArgumentException("No sub-activity with id '" + id + "' has been added");
    }
    // This is computed before currentActivityId is overwritten, so it is false only on the very
    // first switch; switching to the same id again gives true.
    activityAlreadyStarted = currentActivityId != null;
    // LocalActivityManager keys its activities by this id, so an id that was started before can
    // give back the activity already running under it rather than a fresh one.
    currentWindow = getLocalActivityManager().startActivity(id, getSubIntent(id));
    currentActivityId = id;
    // currentWindow and currentActivityId are set first, so an override of onActivityStarted can
    // already read getCurrentActivityId and call switchWindow.
    onActivityStarted(id);
  }

  /**
   * Called once the sub-activity has been started; by default, shows its window.
   */
  protected void onActivityStarted(String id)
  {
    switchWindow();
  }

  /**
   * @return whether a sub-activity had already been shown before the current switch
   */
  protected boolean hasActivityAlreadyStarted()
  {
    return activityAlreadyStarted;
  }

  /**
   * @return the view which holds the sub-activity's window
   */
  protected View getWrapperView()
  {
    return wrapperView;
  }

  /**
   * Shows the current sub-activity's window in place of the previous one.
   */
  protected void switchWindow()
  {
    // Clearing first detaches any previous decor view; when the same id is shown again, its decor
    // view is already a child here, and adding it without removing it would fail because a view
    // can have only one parent.
    wrapperView.removeAllViews();
    contentView = currentWindow.getDecorView();
    wrapperView.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * @return the view shown in the wrapper
   */
  protected View getContentView()
  {
    return contentView;
  }

  public String getCurrentActivityId()
  {
    return currentActivityId;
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

}
