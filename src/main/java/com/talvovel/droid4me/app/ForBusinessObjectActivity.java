/*
 * Adapts the life cycle to an activity that shows one business object. Each retrieval, whether
 * initial or on refresh, calls retrieveBusinessObject and stores the result, and the display steps
 * read it back through getBusinessObject.
 */
package com.talvovel.droid4me.app;

import com.talvovel.droid4me.LifeCycle;

/**
 * An activity which displays one business object.
 */
public abstract class ForBusinessObjectActivity<AggregateClass, BusinessObjectClass>
    extends SmartActivity<AggregateClass>
{

  private BusinessObjectClass businessObject;

  /**
   * Called by {@link #onRetrieveBusinessObjects()}, on the same thread.
   */
  public abstract BusinessObjectClass retrieveBusinessObject()
      throws LifeCycle.BusinessObjectUnavailableException;

  /**
   * @return the business object, {@code null} before the first retrieval
   */
  public BusinessObjectClass getBusinessObject()
  {
    return businessObject;
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    businessObject = retrieveBusinessObject();
  }

}
