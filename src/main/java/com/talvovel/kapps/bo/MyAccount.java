/*
 * Copies an existing Account's values into a new instance and adds the invitationViaEmail flag.
 */
package com.talvovel.kapps.bo;

/**
 * @see Account
 */
public final class MyAccount
    extends Account
{

  private static final long serialVersionUID = 4931057922539059109L;

  public final boolean invitationViaEmail;

  /**
   * Field values are copied from account, but the devices map is shared by reference.
   */
  public MyAccount(Account account, boolean invitationViaEmail)
  {
    super(account.accountId, account.nickName, account.status, account.description, account.avatarImageId, account.sharedApplicationsCount, account.level, account.score, account.devices,
        account.email, account.applicationsCount);
    this.invitationViaEmail = invitationViaEmail;
  }

}
