// Stands in for Twitter API ME's com.twitterapime.xauth.Token (plain sign-in stand-in, no Twitter server).
package com.twitterapime.xauth;

/**
 * A user's access token: its key and its secret.
 */
public final class Token
{

  private final String token;

  private final String secret;

  public Token(String token, String secret)
  {
    this.token = token;
    this.secret = secret;
  }

  public String getToken()
  {
    return token;
  }

  public String getSecret()
  {
    return secret;
  }

}
