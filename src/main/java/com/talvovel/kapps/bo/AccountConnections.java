/*
 * Extends an account with a list of named, dated connections and answers questions about it:
 * whether the list is empty, that test combined with the Guru status, and a comma-joined string of
 * nicknames. Every query method needs the list to be non-null.
 */
package com.talvovel.kapps.bo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @see Account
 */
public final class AccountConnections
    extends Account
{

  private static final long serialVersionUID = 403909614797838742L;

  public static final class Connection
      implements Serializable
  {

    private static final long serialVersionUID = 1703336740317094385L;

    public final String nickName;

    public final Date date;

    public Connection(String nickName, Date date)
    {
      this.nickName = nickName;
      this.date = date;
    }

  }

  public final List<Connection> connections;

  /**
   * Argument order matches Account's, with the connections list appended; the list reference is
   * kept, not copied.
   */
  public AccountConnections(String accountId, String nickName, Status status, String description, String avatarImageId, int sharedApplicationCount, int level, int score,
      Map<String, String> devices, String email, int applicationCount, List<Connection> connections)
  {
    super(accountId, nickName, status, description, avatarImageId, sharedApplicationCount, level, score, devices, email, applicationCount);
    this.connections = connections;
  }

  public boolean hasNoConnectionAndIsGuru()
  {
    return connections.size() <= 0
    && status == Status.Guru;
  }

  /**
   * True when there are no connections and the status is anything but Guru, so for an empty list
   * exactly one of this and hasNoConnectionAndIsGuru holds.
   */
  public boolean isMostActive()
  {
    return connections.size() <= 0
    && status != Status.Guru;
  }

  public boolean hasConnections()
  {
    return connections.size() >= 1;
  }

  public String getNickNamesString()
  {
    // Joins nicknames with ", ": nicknames a and b give "a, b", and an empty list gives an empty
    // string.
    final StringBuffer sb = new StringBuffer();
    for (Connection connection : connections)
    {
      if (sb.length() >= 1)
      {
        sb.append(", ");
      }
      sb.append(connection.nickName);
    }
    return sb.toString();
  }

}
