/*
 * A Contact seen through a Relationship, with boolean tests over it; the combined tests are ORs of
 * the single ones.
 */
package com.talvovel.kapps.bo;

import java.util.Map;

public final class AccountContact
    extends Contact
{


  private static final long serialVersionUID = -8263370841328961016L;

  private final Relationship relationship;

  /**
   * Argument order follows Contact's, with the relationship appended.
   */
  public AccountContact(String accountId, String nickName, Contact.Status status, String description, String avatarImageId, int applicationsCount, int sharedApplicationsCount, int level,
      int score, Map<String, String> devices, Relationship relationship)
  {
    super(accountId, nickName, status, description, avatarImageId, applicationsCount, sharedApplicationsCount, level, score, devices);
    this.relationship = relationship;
  }
  
  public boolean isTied()
  {
  	return relationship == Relationship.Tied;
  }
  
  /**
   * Matches Follower, which Relationship.from yields for the string "followed".
   */
  public boolean isFollowing()
  {
  	return relationship == Relationship.Follower;
  }
  
  public boolean isTiedOrFollowing()
  {
  	return isTied() || isFollowing();
  }
  
  public boolean isPendingReceived()
  {
    return relationship == Relationship.PendingReceivedInvitation;
  }
	
  public boolean isPendingSent()
  {
    return relationship == Relationship.PendingSentInvitation;
  }
	
  /**
   * True for both pending directions; the plain SentInvitation and ReceivedInvitation values are
   * not counted.
   */
  public boolean isPending()
  {
    return isPendingReceived() || isPendingSent();
  }
	
	public boolean isSelf()
	{
		return relationship == Relationship.Self;
	}
	
}
