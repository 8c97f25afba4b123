// Stands in for Twitter API ME's com.twitterapime.rest.UserAccountManager: credentials are verified plainly, with
// no Twitter server.
package com.twitterapime.rest;

import com.twitterapime.xauth.Token;

/**
 * The account of a credential.
 */
public final class UserAccountManager
{

  private final Credential credential;

  private Token accessToken;

  private UserAccountManager(Credential credential)
  {
    this.credential = credential;
  }

  public static UserAccountManager getInstance(Credential credential)
  {
    return new UserAccountManager(credential);
  }

  /**
   * Verifies plainly: the consumer key and secret must be given, with the access token's key and secret, or with
   * a user name and a password, for which the user's access token is issued.
   */
  public boolean verifyCredential()
  {
    // Makes up a token from the user name with no password check; Twitter API ME gets it from
    // Twitter by xAuth.
    final Token token = credential.token != null ? credential.token : (isGiven(credential.userName) && isGiven(credential.password)
        ? new Token("key-" + credential.userName, "secret-" + credential.userName) : null);
    if (isGiven(credential.consumerKey) && isGiven(credential.consumerSecret) && token != null && isGiven(token.getToken())
        && isGiven(token.getSecret()))
    {
      accessToken = token;
      return true;
    }
    return false;
  }

  /**
   * @return the access token once the credential is verified, {@code null} before
   */
  public Token getAccessToken()
  {
    return accessToken;
  }

  private static boolean isGiven(String value)
  {
    return value != null && value.length() > 0;
  }

}
