// Stands in for Twitter API ME's com.twitterapime.search.Tweet.
package com.twitterapime.search;

/**
 * A tweet.
 */
public final class Tweet
{

  public final String content;

  public Tweet(String content)
  {
    this.content = content;
  }

}
