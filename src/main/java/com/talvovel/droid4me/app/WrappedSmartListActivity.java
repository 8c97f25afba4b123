/*
 * List activity whose rows are business view wrappers: the wrappers give each row's view, type,
 * enabled state, text match and context menu, and receive its clicks, selections and horizontal
 * wipes. onRetrieveDisplayObjects builds the ListView with its listeners,
 * onRetrieveBusinessObjects stores the list in a volatile field, onFulfillDisplayObjects creates
 * the adapter and gives it the list, and onSynchronizeDisplayObjects gives the adapter that list
 * again. These steps must run in that order, since the adapter is built from the wrapped list view
 * and the synchronization uses the adapter. The activity itself is the DetailsProvider that the
 * adapter asks for each row.
 */
package com.talvovel.droid4me.app;

import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.DetailsProvider.BusinessViewWrapper;
import com.talvovel.droid4me.framework.DetailsProvider.ObjectEvent;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.ui.WrappedListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list activity whose rows are the views of the {@link BusinessViewWrapper}s that {@link #retrieveBusinessObjectsList()}
 * gives: a click, a selection or a horizontal wipe on a row goes to its wrapper, and so does its context menu.
 */
public abstract class WrappedSmartListActivity<AggregateClass, ListViewClass extends ListView>
    extends SmartListActivity<AggregateClass>
    implements DetailsProvider.ForList<BusinessViewWrapper<?>, View>
{

  private WrappedListView<BusinessViewWrapper<?>, ListViewClass, View> wrappedListView;

  private WrappedListView.SmartAdapter<BusinessViewWrapper<?>, ListViewClass, View> adapter;

  /**
   * It starts empty and is never null; being volatile, a list stored by the retrieval step on one
   * thread is seen by the fill and synchronize steps on another.
   */
  private volatile List<? extends BusinessViewWrapper<?>> wrappers = Collections.emptyList();

  /**
   * The commands of the context menu being shown.
   */
  private final List<Runnable> contextMenuCommands = new ArrayList<Runnable>();

  @Override
  public WrappedListView<BusinessViewWrapper<?>, ListViewClass, View> getWrappedListView()
  {
    return wrappedListView;
  }

  /**
   * @return the adapter, installed by {@link #onFulfillDisplayObjects()}
   */
  protected WrappedListView.SmartAdapter<BusinessViewWrapper<?>, ListViewClass, View> computeAdapter()
  {
    // It reads getWrappedListView, so it is only valid after onRetrieveDisplayObjects; subclasses
    // override it to install another adapter.
    return new WrappedListView.SmartAdapter<BusinessViewWrapper<?>, ListViewClass, View>(getWrappedListView(), this);
  }

  public abstract List<? extends BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException;

  /**
   * Creates the list and sets it as the content view.
   */
  @SuppressWarnings("unchecked")
  public void onRetrieveDisplayObjects()
  {
    final ListViewClass listView = (ListViewClass) new ListView(this);
    wrappedListView = new WrappedListView<BusinessViewWrapper<?>, ListViewClass, View>(this, listView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The listener reads the adapter field, which onFulfillDisplayObjects sets.
        adapter.getItem(position).onEvent(WrappedSmartListActivity.this, view, ObjectEvent.Clicked);
      }
    });
    listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        adapter.getItem(position).onEvent(WrappedSmartListActivity.this, view, ObjectEvent.Selected);
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
    final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
      {
        // GestureDetector can give a null start event; otherwise the row under the touch-down
        // point is used, not the one under the lift.
        final int position = start == null ? AdapterView.INVALID_POSITION : listView.pointToPosition((int) start.getX(), (int) start.getY());
        // A fling counts as a wipe only when its horizontal speed is more than twice its vertical
        // one: with velocityX 900 and velocityY 400, 900 > 800 is a wipe, but with velocityY 500,
        // 900 ≤ 1000 returns false and leaves it to scrolling.
        if (position == AdapterView.INVALID_POSITION || Math.abs(velocityX) <= 2 * Math.abs(velocityY))
        {
          return false;
        }
        // getChildAt indexes the visible children only, so the first visible position is
        // subtracted: row 12 with row 10 at the top is child 2. A positive velocityX means the
        // finger moved right, hence left to right.
        adapter.getItem(position).onEvent(WrappedSmartListActivity.this, listView.getChildAt(position - listView.getFirstVisiblePosition()),
            velocityX > 0 ? ObjectEvent.WipedLeftToRight : ObjectEvent.WipedRightToLeft);
        return true;
      }
    });
    listView.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent event)
      {
        // The list still gets the events, so that it scrolls
        gestureDetector.onTouchEvent(event);
        return false;
      }
    });
    // Registering makes a long press call onCreateContextMenu with an AdapterContextMenuInfo that
    // holds the row's position.
    registerForContextMenu(listView);
    setContentView(wrappedListView);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<? extends BusinessViewWrapper<?>> list = retrieveBusinessObjectsList();
    // A null list becomes an empty one, so the adapter never receives null.
    wrappers = list == null ? Collections.<BusinessViewWrapper<?>> emptyList() : list;
  }

  /**
   * Installs the adapter, with the retrieved objects.
   */
  public void onFulfillDisplayObjects()
  {
    adapter = computeAdapter();
    adapter.setBusinessObjects(wrappers);
    wrappedListView.getListView().setAdapter(adapter);
  }

  /**
   * Gives the adapter the last retrieved objects.
   */
  public void onSynchronizeDisplayObjects()
  {
    adapter.setBusinessObjects(wrappers);
  }

  /**
   * Retrieves the objects again, and displays them.
   */
  public void refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(boolean fullRefresh)
  {
    refreshBusinessObjectsAndDisplay(true);
  }

  public int getViewTypeCount()
  {
    return 1;
  }

  public int getObjectViewType(int position, BusinessViewWrapper<?> wrapper)
  {
    return wrapper.getRowType(position);
  }

  public boolean isObjectEnabled(BusinessViewWrapper<?> wrapper)
  {
    return wrapper.isEnabled();
  }

  public boolean objectContainsText(BusinessViewWrapper<?> wrapper, String lowerText)
  {
    return wrapper.containsText(lowerText);
  }

  public View getObjectView(int position, View convertView, BusinessViewWrapper<?> wrapper)
  {
    // A recycled view is reused when the list gives one, but updateView always runs, so a recycled
    // row never keeps another wrapper's content.
    final View view = convertView != null ? convertView : wrapper.getNewView(this);
    wrapper.updateView(this, view, position);
    return view;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    // The commands are cleared for each new menu, because the menu item ids are indexes into this
    // list and start again from 0.
    contextMenuCommands.clear();
    // Only menus opened from a list row carry an AdapterContextMenuInfo, and before
    // onFulfillDisplayObjects there is no adapter to look the row up in.
    if (menuInfo instanceof AdapterView.AdapterContextMenuInfo && adapter != null)
    {
      addContextMenuCommands(menu, adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
    }
  }

  private <BusinessObjectClass> void addContextMenuCommands(ContextMenu menu, BusinessViewWrapper<BusinessObjectClass> wrapper)
  {
    final BusinessObjectClass businessObject = wrapper.getBusinessObject();
    final List<MenuCommand<BusinessObjectClass>> commands = wrapper.getMenuCommands(this, businessObject);
    if (commands != null)
    {
      for (final MenuCommand<BusinessObjectClass> command : commands)
      {
        // The item id is the list's size before the add on the next line, so it equals that
        // runnable's index: the third command gets id 2, which onContextItemSelected uses to find
        // it.
        command.addTo(menu, contextMenuCommands.size(), businessObject);
        contextMenuCommands.add(new Runnable()
        {
          public void run()
          {
            // The business object is captured when the menu is built, so the command runs on the
            // long-pressed row's object even if the list changes before the choice.
            command.executable.run(businessObject);
          }
        });
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Ids outside the list belong to items this class did not add, so they go to the superclass.
    if (item.getItemId() >= 0 && item.getItemId() < contextMenuCommands.size())
    {
      contextMenuCommands.get(item.getItemId()).run();
      return true;
    }
    return super.onContextItemSelected(item);
  }

}
