/*
 * Defines the menu command contracts, with and without a business object; each command runs itself
 * and says whether it is enabled. The abstract classes fix isEnabled to true, so only run remains
 * to implement.
 */
package com.talvovel.droid4me.framework;

/**
 * The commands that the menus run.
 */
public final class Commands
{

  /**
   * A command on a business object.
   */
  public interface Executable<BusinessObjectClass>
  {

    void run(BusinessObjectClass businessObject);

    /**
     * Lets a menu disable the command for a given object.
     */
    boolean isEnabled(BusinessObjectClass businessObject);

  }

  /**
   * A command on a business object which is always enabled.
   */
  public static abstract class EnabledExecutable<BusinessObjectClass>
      implements Executable<BusinessObjectClass>
  {

    public boolean isEnabled(BusinessObjectClass businessObject)
    {
      return true;
    }

  }

  /**
   * A command on no business object.
   */
  public interface StaticExecutable
  {

    void run();

    boolean isEnabled();

  }

  /**
   * A command on no business object which is always enabled.
   */
  public static abstract class StaticEnabledExecutable
      implements StaticExecutable
  {

    public boolean isEnabled()
    {
      return true;
    }

  }

}
