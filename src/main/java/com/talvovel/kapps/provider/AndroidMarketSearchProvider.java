package com.talvovel.kapps.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * A convenient way to make suggestions to the user.
 */
public final class AndroidMarketSearchProvider extends SearchRecentSuggestionsProvider
{

  public static final String AUTHORITY = "com.talvovel.kapps.provider.AndroidMarketSearchProvider";

  public static final int MODE = DATABASE_MODE_QUERIES;

  public AndroidMarketSearchProvider()
  {
    // Must match the authority and mode given to SearchRecentSuggestions, or saved queries won't
    // appear.
    setupSuggestions(AUTHORITY, MODE);
  }

}
