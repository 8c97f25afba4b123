/*
 * ForList is what a list adapter asks for its objects and their views. BusinessViewWrapper pairs
 * one object with the hooks that create, describe and update its view and react to events on it. A
 * view's attributes, typically its sub-views, are extracted once at creation and stored as its
 * tag, so updates reuse them. BusinessViewHolder ties a wrapper to a single view, keeping the
 * attributes in the wrapper instead of the tag.
 */
package com.talvovel.droid4me.framework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.menu.MenuCommand;

import java.util.List;

/**
 * How business objects are turned into views.
 */
public final class DetailsProvider
{

  /**
   * The events which may happen on the view of a business object.
   */
  public enum ObjectEvent
  {
    Clicked, Selected, WipedLeftToRight, WipedRightToLeft
  }

  /**
   * What a list adapter asks its provider.
   */
  public interface ForList<BusinessObjectClass, ViewClass extends View>
  {

    List<? extends BusinessObjectClass> retrieveBusinessObjectsList()
        throws LifeCycle.BusinessObjectUnavailableException;

    /**
     * Values from getObjectViewType must run from 0 to this count minus one.
     */
    int getViewTypeCount();

    int getObjectViewType(int position, BusinessObjectClass businessObject);

    boolean isObjectEnabled(BusinessObjectClass businessObject);

    boolean objectContainsText(BusinessObjectClass businessObject, String lowerText);

    /**
     * @param convertView
     *          a view of the same type to reuse, or {@code null}
     * @return the view, bound to the business object
     */
    ViewClass getObjectView(int position, ViewClass convertView, BusinessObjectClass businessObject);

  }

  /**
   * Wraps a business object, and tells how to build and update its view.
   */
  public static abstract class BusinessViewWrapper<BusinessObjectClass>
  {

    private final BusinessObjectClass businessObject;

    /**
     * The attributes of the view last bound to this wrapper.
     */
    private Object viewAttributes;

    public BusinessViewWrapper(BusinessObjectClass businessObject)
    {
      this.businessObject = businessObject;
    }

    public BusinessObjectClass getBusinessObject()
    {
      return businessObject;
    }

    /**
     * @return the view type of the object, lower than the provider's view types count
     */
    public int getType(int position, BusinessObjectClass businessObject)
    {
      // By default every object has the single type 0.
      return 0;
    }

    /**
     * Final, so getType always receives the wrapper's own object.
     */
    public final int getRowType(int position)
    {
      return getType(position, businessObject);
    }

    protected abstract View createNewView(Activity activity, BusinessObjectClass businessObject);

    /**
     * @return the attributes of a new view (its sub-views, typically), handed to each {@link #updateView} call
     */
    protected abstract Object extractNewViewAttributes(Activity activity, View view, BusinessObjectClass businessObject);

    protected abstract void updateView(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        int position);

    public boolean isEnabled(BusinessObjectClass businessObject)
    {
      return true;
    }

    public boolean isEnabled()
    {
      return isEnabled(businessObject);
    }

    public String getName(BusinessObjectClass businessObject)
    {
      // String.valueOf gives "null" for a null object rather than throwing.
      return String.valueOf(businessObject);
    }

    /**
     * Used by the list text filter.
     */
    public boolean containsText(BusinessObjectClass businessObject, String lowerText)
    {
      // Only the name is lower-cased, so lowerText must already be lower case: "Paris" matches
      // "par" but not "Par".
      return getName(businessObject).toLowerCase().contains(lowerText);
    }

    public final boolean containsText(String lowerText)
    {
      return containsText(businessObject, lowerText);
    }

    /**
     * @return the intent to start on that event, or {@code null}
     */
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        ObjectEvent objectEvent)
    {
      return null;
    }

    public Intent computeIntent(Activity activity, View view, ObjectEvent objectEvent)
    {
      // Uses the attributes of the view last updated through this wrapper.
      return computeIntent(activity, viewAttributes, view, businessObject, objectEvent);
    }

    /**
     * @return {@code true} if the event has been consumed
     */
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, BusinessObjectClass businessObject,
        ObjectEvent objectEvent)
    {
      return false;
    }

    /**
     * Gives the event to {@link #onObjectEvent(Activity, Object, View, Object, ObjectEvent)}, then, if not consumed, starts the
     * intent that {@link #computeIntent(Activity, Object, View, Object, ObjectEvent)} gives.
     */
    public final void onEvent(Activity activity, View view, ObjectEvent objectEvent)
    {
      // With a view, its tag as set by getNewView; without one, the attributes of the last updated
      // view.
      final Object attributes = view == null ? viewAttributes : view.getTag();
      // Returning true from onObjectEvent suppresses the intent.
      if (onObjectEvent(activity, attributes, view, businessObject, objectEvent) == false)
      {
        final Intent intent = computeIntent(activity, attributes, view, businessObject, objectEvent);
        if (intent != null)
        {
          activity.startActivity(intent);
        }
      }
    }

    /**
     * @return the commands of the context menu of the object's view, or {@code null}
     */
    public List<MenuCommand<BusinessObjectClass>> getMenuCommands(Activity activity, BusinessObjectClass businessObject)
    {
      return null;
    }

    /**
     * Creates a view for the object, keeping its attributes as its tag.
     */
    public final View getNewView(Activity activity)
    {
      final View view = createNewView(activity, businessObject);
      // The tag carries the attributes that updateView and onEvent read back, so the view's tag
      // must not be replaced elsewhere.
      view.setTag(extractNewViewAttributes(activity, view, businessObject));
      return view;
    }

    /**
     * Updates a view created by {@link #getNewView(Activity)}, maybe for another object of the same type.
     */
    public final void updateView(Activity activity, View view, int position)
    {
      // Remembered so that computeIntent and onEvent can work without a view.
      viewAttributes = view.getTag();
      updateView(activity, viewAttributes, view, businessObject, position);
    }

  }

  /**
   * Binds a wrapper to a single view.
   */
  public static class BusinessViewHolder<BusinessObjectClass>
  {

    private final BusinessViewWrapper<BusinessObjectClass> businessViewWrapper;

    private View view;

    public BusinessViewHolder(BusinessViewWrapper<BusinessObjectClass> businessViewWrapper)
    {
      this.businessViewWrapper = businessViewWrapper;
    }

    public BusinessViewWrapper<BusinessObjectClass> getBusinessViewWrapper()
    {
      return businessViewWrapper;
    }

    public View getView()
    {
      return view;
    }

    /**
     * Creates the view if needed, without updating it.
     */
    public View getView(Activity activity)
    {
      // Created once; later calls return the same view.
      if (view == null)
      {
        setView(activity, businessViewWrapper.createNewView(activity, businessViewWrapper.getBusinessObject()));
      }
      return view;
    }

    /**
     * Binds an existing view, built like the wrapper's ones, without updating it.
     */
    public View setView(Activity activity, View view)
    {
      this.view = view;
      // Unlike getNewView, the attributes go into the wrapper's field rather than the view's tag.
      businessViewWrapper.viewAttributes = businessViewWrapper.extractNewViewAttributes(activity, view,
          businessViewWrapper.getBusinessObject());
      return view;
    }

    public void updateView(Activity activity)
    {
      // The position is always 0 for a single view.
      businessViewWrapper.updateView(activity, businessViewWrapper.viewAttributes, view, businessViewWrapper.getBusinessObject(), 0);
    }

  }

}
