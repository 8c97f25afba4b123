/*
 * Main-account record: Contact's fields plus an email address.
 */
package com.talvovel.kapps.bo;

import java.util.Map;

/**
 * A full description of the main account.
 * 
 */
public class Account
    extends Contact
{

  private static final long serialVersionUID = 813092373700577043L;

  public final String email;

  /**
   * Takes the shared count before the total count, which is the reverse of Contact's order; the
   * super call swaps them back, so callers must follow this signature.
   */
  public Account(String accountId, String nickName, Status status, String description, String avatarImageId, int sharedApplicationCount, int level, int score, Map<String, String> devices,
      String email, int applicationCount)
  {
    super(accountId, nickName, status, description, avatarImageId, applicationCount, sharedApplicationCount, level, score, devices);
    this.email = email;
  }
  
}
