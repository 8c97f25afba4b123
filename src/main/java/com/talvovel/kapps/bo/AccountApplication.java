/*
 * Adds a package name and a shared flag to a Rating; the rating parts may be absent, which isRated
 * checks.
 */
package com.talvovel.kapps.bo;

import java.util.Date;

/**
 * A full description of the account application.
 * 
 */
public class AccountApplication
    extends Rating
{
  
  private static final long serialVersionUID = -6492338886979559911L;

  public final String packageName;
  
  public final boolean shared;

  public AccountApplication(String packageName, Date lastModificationDate, boolean shared, Date ratingDate, int rating, String comment)
  {
    super(lastModificationDate, ratingDate, rating, comment);
    this.packageName = packageName;
    this.shared = shared;
  }

  /**
   * An application counts as rated only when its rating timestamp is non-null; the rating value
   * and the comment are not consulted.
   */
  public boolean isRated()
  {
    return ratingTimestamp != null;
  }

}
