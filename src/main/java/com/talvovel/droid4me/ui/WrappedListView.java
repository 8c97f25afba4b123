/*
 * Lays a list view out vertically between two stacks of extra views, in a frame that shows either
 * the list or an empty view, and supplies an adapter that turns business objects into rows through
 * a DetailsProvider.ForList and can narrow them by text. The adapter keeps the full list and the
 * shown one; setBusinessObjects and the filter both replace the shown list and notify the view,
 * and the last published filter text is reapplied whenever the items are replaced.
 */
package com.talvovel.droid4me.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talvovel.droid4me.framework.DetailsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list view with header and footer slots above and below it, and an empty view in its place when it has no item.
 */
public class WrappedListView<BusinessObjectClass, ListViewClass extends ListView, ViewClass extends View>
    extends LinearLayout
{

  /**
   * The adapter of the list, whose items are the business objects that its provider turns into views.
   */
  public static class SmartAdapter<BusinessObjectClass, ListViewClass extends ListView, ViewClass extends View>
      extends BaseAdapter
      implements Filterable
  {

    private final DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider;

    private List<? extends BusinessObjectClass> allObjects = Collections.emptyList();

    /**
     * Items shown: the same list instance as allObjects when there is no filter text, otherwise a
     * new filtered list.
     */
    private List<? extends BusinessObjectClass> objects = allObjects;

    /**
     * Last filter text published; null until the filter first publishes.
     */
    private CharSequence constraint;

    public SmartAdapter(WrappedListView<BusinessObjectClass, ListViewClass, ViewClass> smartListView,
        DetailsProvider.ForList<BusinessObjectClass, ViewClass> forListProvider)
    {
      this.forListProvider = forListProvider;
    }

    /**
     * Replaces the items, keeping the current text filter.
     */
    public void setBusinessObjects(List<? extends BusinessObjectClass> businessObjects)
    {
      allObjects = businessObjects;
      // Reapplying the stored constraint keeps a search in place across reloads: with constraint
      // "ab" only the new objects matching it are shown.
      objects = filterObjects(businessObjects, constraint);
      notifyDataSetChanged();
    }

    private List<? extends BusinessObjectClass> filterObjects(List<? extends BusinessObjectClass> businessObjects, CharSequence constraint)
    {
      // Null or empty text returns the given list itself, not a copy.
      if (constraint == null || constraint.length() == 0)
      {
        return businessObjects;
      }
      // The provider always receives lower-cased text, so "Ab" is matched as "ab"; the provider
      // decides how to compare it with the object.
      final String lowerText = constraint.toString().toLowerCase();
      final List<BusinessObjectClass> filtered = new ArrayList<BusinessObjectClass>();
      for (BusinessObjectClass businessObject : businessObjects)
      {
        if (forListProvider.objectContainsText(businessObject, lowerText) == true)
        {
          filtered.add(businessObject);
        }
      }
      return filtered;
    }

    public int getCount()
    {
      return objects.size();
    }

    public BusinessObjectClass getItem(int position)
    {
      return objects.get(position);
    }

    public long getItemId(int position)
    {
      // Ids are positions in the shown list, so the same object gets another id once the filter
      // changes.
      return position;
    }

    @Override
    public int getViewTypeCount()
    {
      // ListView requires getItemViewType to return values from 0 to this count minus one, so the
      // provider's two answers must agree.
      return forListProvider.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position)
    {
      return forListProvider.getObjectViewType(position, getItem(position));
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      // Returning false makes ListView ask isEnabled for each position, which the provider answers
      // per object.
      return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
      return forListProvider.isObjectEnabled(getItem(position));
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // The convert view is null or a row ListView recycled for the same view type, cast to the
      // provider's view class.
      return forListProvider.getObjectView(position, (ViewClass) convertView, getItem(position));
    }

    public Filter getFilter()
    {
      return new Filter()
      {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
          // Filter runs this off the UI thread, reading allObjects; the shown list is only
          // replaced in publishResults, on the UI thread.
          final FilterResults results = new FilterResults();
          final List<? extends BusinessObjectClass> filtered = filterObjects(allObjects, constraint);
          results.values = filtered;
          results.count = filtered.size();
          return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
          // The constraint is stored only when results are published, so setBusinessObjects
          // reapplies the search the user last saw.
          SmartAdapter.this.constraint = constraint;
          objects = (List<? extends BusinessObjectClass>) results.values;
          notifyDataSetChanged();
        }

      };
    }

  }

  private final ListViewClass listView;

  private final LinearLayout headers;

  private final LinearLayout footers;

  private final FrameLayout listLayout;

  private View emptyView;

  public WrappedListView(Context context, ListViewClass listView)
  {
    super(context);
    this.listView = listView;
    setOrientation(LinearLayout.VERTICAL);
    headers = new LinearLayout(context);
    headers.setOrientation(LinearLayout.VERTICAL);
    footers = new LinearLayout(context);
    footers.setOrientation(LinearLayout.VERTICAL);
    listLayout = new FrameLayout(context);
    listLayout.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    addView(headers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 makes the list frame take all the height left after the headers
    // and footers wrap their content.
    addView(listLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    addView(footers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public ListViewClass getListView()
  {
    return listView;
  }

  /**
   * Replaces the view shown in place of the list while it has no item.
   */
  public void setEmptyView(View view)
  {
    // Removing the previous empty view keeps only one in the frame.
    if (emptyView != null)
    {
      listLayout.removeView(emptyView);
    }
    emptyView = view;
    listLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // ListView then hides itself and shows this view while its adapter has no items, and the
    // reverse otherwise.
    listView.setEmptyView(view);
  }

  /**
   * Adds a view above or below the list, out of it, so that the list positions stay those of the adapter.
   * 
   * @param onTop
   *          whether the view goes above or below the list
   * @param fixed
   *          whether the view stays while the list scrolls: only fixed views are laid out
   */
  public void addHeaderFooterView(boolean onTop, boolean fixed, View view)
  {
    (onTop == true ? headers : footers).addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

}
