/*
 * Base rating record with dates, a score and a comment, ordered best first.
 */
package com.talvovel.kapps.bo;

import java.io.Serializable;
import java.util.Date;

/**
 * A rating with its dates and comment.
 * 
 */
public class Rating
    implements Serializable, Comparable<Rating>
{

  private static final long serialVersionUID = -1176579324533421097L;

  public final Date lastModificationDate;

  public final Date ratingTimestamp;

  public final int rating;

  public final String comment;

  public Rating(Date lastModificationDate, Date ratingDate, int rating, String comment)
  {
    this.lastModificationDate = lastModificationDate;
    ratingTimestamp = ratingDate;
    this.rating = rating;
    this.comment = comment;
  }

  @Override
  public int compareTo(Rating another)
  {
    // Higher rating comes first (4 before 2, since 2 - 4 < 0); equal ratings put the newer
    // lastModificationDate first, so that date must be non-null.
    return rating == another.rating ? another.lastModificationDate.compareTo(lastModificationDate) : another.rating - rating;
  }

}
