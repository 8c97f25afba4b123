/*
 * A serializable value, carried in intent extras, for an application rated by several accounts:
 * rating is their average and count is the number of accounts that rated it. Only packageName is
 * final, while rating and count are protected, so subclasses can change them.
 */
package com.talvovel.kapps.bo;

import java.io.Serializable;

/**
 * An application rated by several accounts: the average rating and how many accounts rated it.
 */
public class ApplicationRatingGroup
    implements Serializable
{

  private static final long serialVersionUID = 6427155834015612471L;

  public final String packageName;

  protected float rating;

  protected int count;

  public ApplicationRatingGroup(String packageName, float rating, int count)
  {
    this.packageName = packageName;
    this.rating = rating;
    this.count = count;
  }

  public float getRating()
  {
    return rating;
  }

  public int getCount()
  {
    return count;
  }

}
