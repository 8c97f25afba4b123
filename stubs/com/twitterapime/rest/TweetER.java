// Stands in for Twitter API ME's com.twitterapime.rest.TweetER: a posted tweet is kept in memory (POSTED), with
// no Twitter server.
package com.twitterapime.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.twitterapime.search.Tweet;

/**
 * Posts tweets for an account.
 */
public final class TweetER
{

  /**
   * The tweets posted, oldest first.
   */
  public static final List<Tweet> POSTED = Collections.synchronizedList(new ArrayList<Tweet>());

  private final UserAccountManager userAccountManager;

  private TweetER(UserAccountManager userAccountManager)
  {
    this.userAccountManager = userAccountManager;
  }

  public static TweetER getInstance(UserAccountManager userAccountManager)
  {
    return new TweetER(userAccountManager);
  }

  /**
   * @throws SecurityException if the account's credentials do not verify
   */
  public Tweet post(Tweet tweet)
  {
    if (userAccountManager.verifyCredential() == false)
    {
      throw new SecurityException("The credentials are not verified");
    }
    // Returns the given tweet unchanged; Twitter API ME returns the one Twitter sends back.
    TweetER.POSTED.add(tweet);
    return tweet;
  }

}
