/*
 * Declares the steps a framework activity implements and SmartCommons calls in a fixed order, the
 * marker that moves business object retrieval onto a worker thread, and the checked exception a
 * retrieval throws to abort its round. A retrieval that throws skips that round's fulfill and
 * synchronize steps, and its exception goes to the application's exception handler instead.
 */
package com.talvovel.droid4me;

/**
 * The life cycle of the framework's activities: their display objects are retrieved first, then their business objects, then
 * the display objects are fulfilled once and synchronized after each retrieval.
 */
public interface LifeCycle
{

  /**
   * An activity implementing it has its business objects retrieved off the UI thread.
   */
  interface BusinessObjectsRetrievalAsynchronousPolicy
  {
  }

  /**
   * Thrown when the business objects of an activity cannot be retrieved; the framework reports it to the exception handler.
   */
  class BusinessObjectUnavailableException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    /**
     * Carries neither a message nor a cause, so the handler only sees the exception type.
     */
    public BusinessObjectUnavailableException()
    {
    }

    public BusinessObjectUnavailableException(String message)
    {
      super(message);
    }

    public BusinessObjectUnavailableException(Throwable cause)
    {
      super(cause);
    }

  }

  /**
   * On the UI thread, during the creation: the content view is set here.
   */
  void onRetrieveDisplayObjects();

  /**
   * After {@link #onRetrieveDisplayObjects()} and on each refresh; on a worker thread for a
   * {@link BusinessObjectsRetrievalAsynchronousPolicy} activity.
   */
  void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException;

  /**
   * On the UI thread, once, after the first successful retrieval.
   */
  void onFulfillDisplayObjects();

  /**
   * On the UI thread, after each successful retrieval.
   */
  void onSynchronizeDisplayObjects();

  /**
   * Retrieves the business objects again if asked, then synchronizes the display objects.
   */
  void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects);

}
