// Stands in for Twitter API ME's com.twitterapime.rest.Credential (plain sign-in stand-in, no Twitter server).
package com.twitterapime.rest;

import com.twitterapime.xauth.Token;

/**
 * An application's consumer key and secret, with either a user's access token or a user's name and password
 * (xAuth).
 */
public final class Credential
{

  final String userName;

  final String password;

  final String consumerKey;

  final String consumerSecret;

  final Token token;

  public Credential(String userName, String consumerKey, String consumerSecret, Token token)
  {
    this(userName, null, consumerKey, consumerSecret, token);
  }

  public Credential(String userName, String password, String consumerKey, String consumerSecret)
  {
    this(userName, password, consumerKey, consumerSecret, null);
  }

  private Credential(String userName, String password, String consumerKey, String consumerSecret, Token token)
  {
    this.userName = userName;
    this.password = password;
    this.consumerKey = consumerKey;
    this.consumerSecret = consumerSecret;
    this.token = token;
  }

}
