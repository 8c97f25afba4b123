/*
 * Immutable, serializable review entry that links a package to a reviewing account, with that
 * account's nickname, a URL, creation and last-modification dates, and a Contact status and
 * relationship.
 */
package com.talvovel.kapps.bo;

import java.io.Serializable;
import java.util.Date;

public final class ApplicationReview
    implements Serializable
{

  private static final long serialVersionUID = -5131557717424969427L;

  public final String packageName;

  public final String accountId;

  public final String accountNickname;

  public final String url;

  public final Date creationDate;

  public final Date lastModificationDate;

  /**
   * Uses Contact's enums; Contact.Status.from maps null or unknown strings to Private.
   */
  public final Contact.Status status;

  public final Contact.Relationship relationship;

  public ApplicationReview(String packageName, String accountId, String accountNickname, String url, Date creationDate, Date lastModificationDate, Contact.Status status,
      Contact.Relationship relationship)
  {
    this.packageName = packageName;
    this.accountId = accountId;
    this.accountNickname = accountNickname;
    this.url = url;
    this.creationDate = creationDate;
    this.lastModificationDate = lastModificationDate;
    this.status = status;
    this.relationship = relationship;
  }

}
