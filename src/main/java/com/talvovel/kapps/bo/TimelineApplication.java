/*
 * An AccountApplication tagged with an account's id, nickname, status and relationship, exposed
 * through RatedApplication for code that needs only a rating and a name.
 */
package com.talvovel.kapps.bo;

import java.util.Date;

/**
 * A full description of the timeline application.
 * 
 */
public final class TimelineApplication
    extends AccountApplication
    implements RatedApplication
{

  private static final long serialVersionUID = -2054842822723317561L;

  public final String accountId;

  public final String accountNickName;

  public final Contact.Status status;

  public final Contact.Relationship relationship;

  public TimelineApplication(String accountId, String accountNickName, Contact.Status status, Contact.Relationship relationship, String packageName, Date lastModificationDate, boolean shared, Date ratingDate, int rating,
      String comment)
  {
    super(packageName, lastModificationDate, shared, ratingDate, rating, comment);
    this.accountId = accountId;
    this.accountNickName = accountNickName;
    this.status = status;
    this.relationship = relationship;
  }

  @Override
  public float getRating()
  {
    // The int rating widens to float, so 4 becomes 4.0f.
    return rating;
  }

  @Override
  public String getWho()
  {
    // Reports the nickname, not the account id, as the rater.
    return accountNickName;
  }

}
