/*
 * A Rating attributed to a contact by account id and nickname; ordering comes from Rating, so
 * lists sort by rating first and then by recency.
 */
package com.talvovel.kapps.bo;

import java.util.Date;

public class ContactRating
    extends Rating
{

  private static final long serialVersionUID = 3069270998410164417L;

  public final String accountId;

  public final String nickName;

  public ContactRating(String accountId, String nickName, Date lastModificationDate, Date ratingDate, int rating, String comment)
  {
    super(lastModificationDate, ratingDate, rating, comment);
    this.accountId = accountId;
    this.nickName = nickName;
  }

}
