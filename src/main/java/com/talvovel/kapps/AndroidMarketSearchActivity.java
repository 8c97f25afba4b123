package com.talvovel.kapps;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

/**
 * Forwards the search queries to the Android Market and records them as recent suggestions.
 */
public final class AndroidMarketSearchActivity
    extends Activity
{

  /**
   * Handles a search both when the activity is created and, through onNewIntent, when a running
   * instance receives a new search intent.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    final String intentAction = getIntent().getAction();
    if (Intent.ACTION_SEARCH.equals(intentAction) == true)
    {
      onSearch(getIntent());
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    final String intentAction = intent.getAction();
    if (Intent.ACTION_SEARCH.equals(intentAction) == true)
    {
      onSearch(intent);
    }
  }

  private void onSearch(Intent intent)
  {
    final String query = intent.getStringExtra(SearchManager.QUERY);
    // We prepare the intent to use to search the Android Market
    final Intent viewApplicationIntent = new Intent(Intent.ACTION_VIEW);
    // Uri.encode escapes the query, so "chess game" becomes q=chess%20game.
    viewApplicationIntent.setData(Uri.parse("market://search" + "?" + "q" + "=" + Uri.encode(query)));
    startActivity(viewApplicationIntent);

    // We record the entered search
    new SearchRecentSuggestions(this, "com.talvovel.kapps.provider.AndroidMarketSearchProvider", 1).saveRecentQuery(query, null);
    // Finishing leaves no screen of this activity behind the Market.
    finish();
  }

}
