/*
 * Bundles, for one package, an account's application entry, a second account-application entry
 * held as myAccountApplication, a market ApplicationResult, a version code and a free-form
 * attribute map. Identity rests only on the package name of accountApplication, so that field and
 * its package name must be non-null in any instance that is compared or placed in sets or maps.
 */
package com.talvovel.kapps.bo;

import com.brivotix.androidmarket.bo.ApplicationResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class AppAggregate
    implements Serializable
{

  private static final long serialVersionUID = 4035707287487583312L;
  
  public final AccountApplication accountApplication;
  
  public final AccountApplication myAccountApplication;
  
  public final ApplicationResult marketApplication;
  
  public final Integer versionCode;
  
  /**
   * Starts empty and stays mutable after construction; it takes no part in equals or hashCode.
   */
  public final Map<String, String> attributes = new HashMap<String, String>();

  public AppAggregate(AccountApplication accountApplication, AccountApplication myAccountApplication, ApplicationResult marketApplication, Integer versionCode)
  {
    this.accountApplication = accountApplication;
    this.myAccountApplication = myAccountApplication;
    this.marketApplication = marketApplication;
    this.versionCode = versionCode;
  }
  
  @Override
  public boolean equals(Object object)
  {
    if (this == object)
    {
      return true;
    }
    if (object == null)
    {
      return false;
    }
    if (getClass() != object.getClass())
    {
      return false;
    }
    final AppAggregate other = (AppAggregate) object;
    return accountApplication.packageName.equals(other.accountApplication.packageName);
  }

  @Override
  public int hashCode()
  {
    return accountApplication.packageName.hashCode();
  }


  
}
