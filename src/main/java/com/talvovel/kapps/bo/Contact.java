/*
 * Summary of an account: identity, nickname, status, description, avatar id and a device map on
 * top of the AccountStats counters. Nested enums convert status and relationship to and from their
 * string forms, falling back to a default for null or unknown text. Contacts sort by descending
 * score, while equality and hashing use accountId only, so two different accounts with the same
 * score compare as 0 yet stay unequal.
 */
package com.talvovel.kapps.bo;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a summary of a contact.
 * 
 */
public class Contact
    extends AccountStats
    implements Comparable<Contact>
{

  private static final long serialVersionUID = 2989377869170826546L;

  public enum Status
  {
    Anonymous, Private, Public, Guru;

    /**
     * Lower-case text form; Anonymous and any unmatched value both give "anonymous".
     */
    public String to()
    {
      String result;
      switch (this)
      {
      case Private:
        result = "private";
        break;

      case Public:
        result = "public";
        break;

      case Guru:
        result = "guru";
        break;

      case Anonymous:
      default:
        result = "anonymous";
        break;
      }
      return result;
    }

    /**
     * Null, "private" and any unrecognised text all map to Private; matching is case-sensitive, so
     * "Guru" also gives Private.
     */
    public static Status from(String string)
    {
      return string == null ? Private : string.equals("anonymous") ? Anonymous : string.equals("public") ? Public : string.equals("guru") ? Guru : Private;
    }
  }

  public enum Relationship
  {
    Self, Follower, Tied, SentInvitation, ReceivedInvitation, PendingSentInvitation, PendingReceivedInvitation;

    /**
     * Null and unknown text map to Self; "followed" maps to Follower, and SentInvitation and
     * ReceivedInvitation are never returned.
     */
    public static Relationship from(String string)
    {
      return string == null ? Self : string.equals("tied") ? Tied : string.equals("followed") ? Follower : string.equals("pendingSentInvitation") ? PendingSentInvitation : string
          .equals("pendingReceivedInvitation") ? PendingReceivedInvitation : Self;
    }
  }

  public final String accountId;

  public final String nickName;

  public final Status status;

  public final String description;

  public final String avatarImageId;

  /**
   * The constructor replaces this initial empty map with the passed map, kept by reference.
   */
  public Map<String, String> devices = new HashMap<String, String>();

  public Contact(String accountId, String nickName, Status status, String description, String avatarImageId, int applicationsCount, int sharedApplicationsCount, int level, int score,
      Map<String, String> deviceMap)
  {
    super(applicationsCount, sharedApplicationsCount, level, score);
    this.accountId = accountId;
    this.nickName = nickName;
    this.status = status;
    this.description = description;
    this.avatarImageId = avatarImageId;
    this.devices = deviceMap;
  }

  /**
   * Maps an OS version number, held as a string, to the display name used by getDevicesString.
   */
  private static Map<String, String> ANDROID_VERSIONS = new HashMap<String, String>();

  static
  {
    ANDROID_VERSIONS.put("1", "Android");
    ANDROID_VERSIONS.put("2", "Breadcrumb");
    ANDROID_VERSIONS.put("3", "Cupcacke");
    ANDROID_VERSIONS.put("4", "Donut");
    ANDROID_VERSIONS.put("5", "Eclair");
    ANDROID_VERSIONS.put("6", "Eclair");
    ANDROID_VERSIONS.put("7", "Eclair");
    ANDROID_VERSIONS.put("8", "Froyo");
    ANDROID_VERSIONS.put("9", "Gingerbread");
    ANDROID_VERSIONS.put("10", "Gingerbread");
    ANDROID_VERSIONS.put("11", "Honeycomb");
  }

  /**
   * Lists each device as its bold key followed by the mapped name, or by the raw value when it is
   * unmapped: entries ("phone", "8") and ("tab", "12") give "<b>phone</b> Froyo, <b>tab</b> 12",
   * in the map's iteration order.
   */
  public String getDevicesString()
  {
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> entry : devices.entrySet())
    {
      if (sb.length() > 0)
      {
        sb.append(", ");
      }
      String osVersionInteger = entry.getValue();
      sb.append("<b>").append(entry.getKey()).append("</b> ").append(ANDROID_VERSIONS.get(osVersionInteger) == null ? osVersionInteger : ANDROID_VERSIONS.get(osVersionInteger));
    }
    return sb.toString();
  }

  public final boolean isAnonymous()
  {
    return status == Status.Anonymous;
  }

  @Override
  public int compareTo(Contact another)
  {
    // Higher scores sort first: comparing a score of 10 with a score of 4 gives -1 for the 10, so
    // a sort yields descending order.
    return score > another.score ? -1 : score < another.score ? 1 : 0;
  }

  @Override
  public boolean equals(Object object)
  {
    if (object instanceof Contact == false)
    {
      return false;
    }
    final Contact otherObject = (Contact) object;
    return accountId.equals(otherObject.accountId);
  }

  @Override
  public int hashCode()
  {
    return accountId.hashCode();
  }
}
