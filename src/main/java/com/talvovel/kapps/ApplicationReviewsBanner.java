/*
 * Builds the timeline row that shows application reviews as a horizontal gallery of icons.
 * ApplicationReviewsWrapper holds an ApplicationReviewAndMarket, which pairs the review list with
 * market data keyed by package name. The wrapper also owns one Adapter, whose items read that same
 * business object. When the row's view is first created, ApplicationReviewsAttributes caches its
 * title, button and gallery, and its update method binds the adapter and click listeners only once
 * per attributes object. Clicking the row or its button opens ApplicationReviewsTimelineActivity,
 * while clicking an icon opens ApplicationReviewActivity for that review.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.kapps.bo.ApplicationReview;

import java.util.List;
import java.util.Map;

/**
 * The class that models the "application reviews" banner.
 * 
 */
public final class ApplicationReviewsBanner
{

  /**
   * Holds the reviews together with the market entries used to resolve each review's icon; the
   * fields are package-visible and set only by the constructor.
   */
  static final class ApplicationReviewAndMarket
  {

    List<ApplicationReview> applicationReviews;

    /**
     * Keyed by package name and matched against ApplicationReview.packageName in the adapter.
     */
    Map<String, ApplicationResult> marketApplications;

    ApplicationReviewAndMarket(List<ApplicationReview> applicationReviews, Map<String, ApplicationResult> marketApplications)
    {
      this.applicationReviews = applicationReviews;
      this.marketApplications = marketApplications;
    }
  }

  /**
   * A class for displaying the application reviews of the timeline.
   * 
   */
  static final class ApplicationReviewsWrapper
      extends KappsListActivity.WithFocusBusinessViewWrapper<ApplicationReviewAndMarket>
  {

    private final class Adapter
        extends BaseAdapter
    {

      /**
       * Handed to every icon download request made by getView.
       */
      private final Handler handler;

      /**
       * Makes the margin change below happen at most once for this adapter, since getView runs
       * many times.
       */
      private boolean leftMarginSet = false;

      private Adapter(Handler handler)
      {
        this.handler = handler;
      }

      public int getCount()
      {
        // Count and items come straight from the wrapper's business object, so the gallery
        // reflects whatever list it holds at call time.
        return getBusinessObject().applicationReviews.size();
      }

      public Object getItem(int position)
      {
        return getBusinessObject().applicationReviews.get(position);
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        if (parent != null)
        {
          // Waits until the parent has a width, then rewrites its left margin once as 2 × margin −
          // width + icon size. For example, margin 10, width 300 and icon size 48 give 20 − 300 +
          // 48 = −232, a negative margin that moves the gallery left. The layout params object is
          // changed in place and no new layout is requested here.
          if (parent.getWidth() > 0 && leftMarginSet == false)
          {
            ((ViewGroup.MarginLayoutParams) parent.getLayoutParams()).leftMargin = 2 * ((ViewGroup.MarginLayoutParams) parent.getLayoutParams()).leftMargin - parent.getWidth() + (int) parent.getResources().getDimension(android.R.dimen.app_icon_size);
            leftMarginSet = true;
          }
        }
        View itemView;
        if (convertView == null)
        {
          // Inflated with no root, so the item's layout params are set just below as a square of
          // the platform icon size, using Gallery.LayoutParams for the gallery parent.
          itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_application_reviews_item, null);
          final int edge = (int) itemView.getResources().getDimension(android.R.dimen.app_icon_size);
          itemView.setLayoutParams(new Gallery.LayoutParams(edge, edge));
        }
        else
        {
          itemView = convertView;
        }
        final ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
        final ApplicationReview applicationReview = getBusinessObject().applicationReviews.get(position);
        // Looks up the market entry by the review's package name and reads its applicationId
        // directly, so every review must have an entry in marketApplications. The request is
        // issued on each call, recycled views included, so the icon view is reassigned to the
        // current position's icon.
        AdvancedBitmapDownloader.getInstance().get(true, iconView, getBusinessObject().marketApplications.get(applicationReview.packageName).applicationId, null, handler,
            AppsActivity.ICON_INSTRUCTIONS);
        return itemView;
      }

    }

    /**
     * A single adapter per wrapper, created with the handler and passed again on every updateView.
     */
    private final Adapter adapter;

    public ApplicationReviewsWrapper(ApplicationReviewAndMarket businessObject, Handler handler)
    {
      super(businessObject);
      adapter = new Adapter(handler);
    }

    @Override
    protected boolean requestFocus()
    {
      return true;
    }

    @Override
    public int getType(int position, ApplicationReviewAndMarket businessObjectClass)
    {
      // Returns the same type for every position, so any view created by this wrapper can be
      // recycled for it.
      return 6;
    }

    @Override
    protected View createNewView(Activity activity, ApplicationReviewAndMarket businessObject)
    {
      return activity.getLayoutInflater().inflate(R.layout.timeline_application_reviews, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ApplicationReviewAndMarket businessObject)
    {
      // Created once per new view; the returned object is handed back to updateView for later
      // bindings.
      return new ApplicationReviewsAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, ApplicationReviewAndMarket businessObject, int position)
    {
      ((ApplicationReviewsAttributes) viewAttributes).update(adapter, businessObject.applicationReviews);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, ApplicationReviewAndMarket businessObject, DetailsProvider.ObjectEvent objectEvent)
    {
      // Only a click yields the timeline intent; every other event falls back to the parent
      // behaviour.
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked)
      {
        return new Intent(activity, ApplicationReviewsTimelineActivity.class);
      }
      else
      {
        return super.computeIntent(activity, viewAttributes, view, businessObject, objectEvent);
      }
    }
  }

  /**
   * The attributes associated to a single view, in order that one can be accessed quickly.
   * 
   */
  static final class ApplicationReviewsAttributes
      implements View.OnClickListener
  {

    private final ImageButton allReviews;

    private final Gallery reviews;

    public ApplicationReviewsAttributes(View view)
    {
      ((TextView) view.findViewById(R.id.text)).setText(R.string.Timeline_applicationReviews);
      allReviews = (ImageButton) view.findViewById(R.id.allReviews);
      reviews = (Gallery) view.findViewById(R.id.reviews);
    }

    public void update(final SpinnerAdapter adapter, final List<ApplicationReview> businessObject)
    {
      // A null adapter marks a gallery never bound, so adapter and listeners are attached once.
      // The item listener captures the list passed on that first call, and later calls leave it in
      // place.
      if (reviews.getAdapter() == null)
      {
        allReviews.setOnClickListener(this);
        reviews.setAdapter(adapter);
        reviews.setOnItemClickListener(new AdapterView.OnItemClickListener()
          {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
              // The gallery position indexes the captured list, and the chosen review travels in
              // the extra named applicationReview.
              view.getContext().startActivity(new Intent(view.getContext(), ApplicationReviewActivity.class).putExtra("applicationReview", businessObject.get(position)));
            }

          });
      }
    }

    public void onClick(View view)
    {
      // Only the all-reviews button is registered with this listener; the check keeps any other
      // view from starting the activity.
      if (view == allReviews)
      {
        view.getContext().startActivity(new Intent(view.getContext(), ApplicationReviewsTimelineActivity.class));
      }
    }

  }

}
