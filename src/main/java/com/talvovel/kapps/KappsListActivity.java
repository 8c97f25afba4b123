/*
 * Builds the shared list screen on top of WrappedSmartListActivity. While display objects are
 * retrieved it shows a loading layout as the list's empty view, and once the list is fulfilled it
 * swaps that for an HTML explanation read from a raw resource that each subclass supplies.
 * Subclasses hook in through onHeaderAttributesCustom and onRetrieveDisplayObjectsCustom, which
 * run after the shared setup. The nested wrappers provide a plain section header row with view
 * type 1 that can't be selected, and a base row that settles focus between the ListView and the
 * row on selection.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartListActivity;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;
import java.io.InputStream;

/**
 * Has two purposes:
 * <ul>
 * <li>Provide a list of business object as a {@link WrappedSmartListActivity} with the backing list wrapped in an aggregate</li>
 * <li>Fix some common styling features</li>
 * </ul>
 * 
 * @see WrappedSmartListActivity
 */
public abstract class KappsListActivity
    extends WrappedSmartListActivity<TitleBar.TitleBarAggregate, ListView>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent
{

  /**
   * Final so the order stays fixed: framework setup, then the header hook, then list styling and
   * the loading view, and the subclass hook last, so subclasses work on a list that is already
   * styled.
   */
  @Override
  public final void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    // The header hook runs only when both the aggregate and its attributes exist; otherwise it is
    // skipped.
    if (getAggregate() != null && getAggregate().getAttributes() != null)
    {
      onHeaderAttributesCustom(getAggregate().getAttributes());
    }

    getWrappedListView().getListView().setBackgroundResource(R.drawable.kapps_list_background);
    // The loading layout becomes the empty view, so the list shows it while no rows are there yet;
    // onFulfillDisplayObjects later replaces it.
    setLoadingList(getLoadingListResourceId());

    onRetrieveDisplayObjectsCustom();
  }

  /**
   * Called to customize the aggregate header attributes. Does nothing by default.
   */
  protected void onHeaderAttributesCustom(TitleBar.TitleBarAttributes headerAttributes)
  {
  }

  /**
   * Called to customize the list view. Does nothing by default.
   */
  protected void onRetrieveDisplayObjectsCustom()
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // Swaps out the loading view, which would otherwise stay visible for a list that really came
    // back empty.
    setEmptyList(getEmptyListResourceId());
  }

  protected int getLoadingListResourceId()
  {
    return R.layout.list_loading;
  }

  private void setLoadingList(int contentResourceId)
  {
    final View view = LayoutInflater.from(this).inflate(contentResourceId, null);
    getWrappedListView().setEmptyView(view);
  }

  private void setEmptyList(int contentResourceId)
  {
    final View view = LayoutInflater.from(this).inflate(R.layout.list_empty, null);
    final WebView webView = (WebView) view.findViewById(R.id.webView);
    // The argument is a raw resource holding HTML, not a layout; the wrapping layout is always
    // list_empty.
    final InputStream inputStream = getResources().openRawResource(contentResourceId);

    try
    {
      // Only a literal "<body>" is rewritten, every occurrence, so a body tag that already has
      // attributes gets no "empty" class.
      final String content = WebServiceCaller.getString(inputStream).replace("<body>", "<body class=\"empty\">");
      // The asset base URL lets relative references in the HTML resolve against the application's
      // assets folder.
      webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
      // Set only after the HTML has loaded; on IOException the loading view stays as the empty
      // view.
      getWrappedListView().setEmptyView(view);
    }
    catch (IOException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Cannot load the empty list explanation contents", exception);
      }
    }
  }

  protected abstract int getEmptyListResourceId();

  /**
   * Section header row holding a string, drawn with view type 1 and never enabled, so tapping it
   * does nothing.
   */
  static class SectionWrapper
      extends DetailsProvider.BusinessViewWrapper<String>
  {

    protected final int viewResourceId;

    SectionWrapper(String businessObject)
    {
      this(businessObject, -1);
    }

    SectionWrapper(String businessObject, int viewResourceId)
    {
      super(businessObject);
      this.viewResourceId = viewResourceId;
    }

    @Override
    public int getType(int position, String businessObject)
    {
      return 1;
    }

    @Override
    protected View createNewView(Activity activity, String businessObject)
    {
      // Any id of zero or below falls back to kapps_list_section, so both the default -1 and 0
      // give the standard layout.
      return LayoutInflater.from(activity).inflate(viewResourceId <= 0 ? R.layout.kapps_list_section : viewResourceId, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String businessObject)
    {
      return new SectionAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, String businessObject, int position)
    {
      ((SectionAttributes) viewAttributes).updateView(businessObject);
    }

    @Override
    public boolean isEnabled(String businessObject)
    {
      return false;
    }

  }

  /**
   * Keeps the TextView found once per view, so each rebind avoids another findViewById.
   */
  static class SectionAttributes
  {

    private final TextView text;

    SectionAttributes(View view)
    {
      text = (TextView) view.findViewById(R.id.text);
    }

    public void updateView(String businessObject)
    {
      text.setText(businessObject);
    }

  }

  /**
   * Base for rows whose Selected event decides whether the row or the ListView takes focus;
   * subclasses override requestFocus to choose the row.
   */
  static abstract class WithFocusBusinessViewWrapper<BusinessObjectClass>
      extends DetailsProvider.BusinessViewWrapper<BusinessObjectClass>
  {

    protected boolean requestFocus()
    {
      return false;
    }

    /**
     * Constructor.
     * 
     * @param businessObject the business object
     */
    public WithFocusBusinessViewWrapper(BusinessObjectClass businessObject)
    {
      super(businessObject);
    }

    /**
     * Only Selected is handled and reported as processed, and every other event returns false. The
     * activity must be a SmartListActivity, or the cast throws.
     */
    @Override
    public final boolean onObjectEvent(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      boolean processed = false;
      if (objectEvent == DetailsProvider.ObjectEvent.Selected)
      {
        final ListView listView = (ListView) ((SmartListActivity<?>) activity).getWrappedListView().getListView();
        if (requestFocus() == true)
        {
          // We need to focus the item in order it to be notified by
          // a click or whatever event gesture
          listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
          view.requestFocus();
        }
        else if (listView.isFocused() == false)
        {
          // We request focus for the list view in order it to
          // detect the selection event and not the business view
          // wrapper
          listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
          listView.requestFocus();
        }
        processed = true;
      }
      return processed;
    }

  }

}
