/*
 * An Account copied from another, plus a name and a contact email; equality needs both sides to be
 * this class with the same accountId.
 */
package com.talvovel.kapps.bo;

/**
 * @see Account
 */
public final class SuggestedToTieAccount
    extends Account
{

  private static final long serialVersionUID = -5482025987500625332L;

  public final String name;
  
  public final String contactEmail;

  public SuggestedToTieAccount(Account account, String name, String contacEmail)
  {
    super(account.accountId, account.nickName, account.status, account.description, account.avatarImageId, account.sharedApplicationsCount, account.level, account.score, account.devices,
        account.email, account.applicationsCount);
    this.name = name;
    this.contactEmail = contacEmail;
  }

  @Override
  public boolean equals(Object object)
  {
    // Rejects plain Account or Contact instances even when the accountId matches; the inherited
    // hashCode also uses accountId, so equal instances hash alike.
    if (object instanceof SuggestedToTieAccount == false)
    {
      return false;
    }
    final SuggestedToTieAccount otherObject = (SuggestedToTieAccount) object;
    return accountId.equals(otherObject.accountId);
  }

}
