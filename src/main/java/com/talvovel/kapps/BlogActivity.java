/*
 * Shows the Kapps blog page in a full-screen web view built in code; there are no business objects
 * to load.
 */
package com.talvovel.kapps;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvovel.droid4me.LifeCycle;

/**
 * Displays the blog of the application, from the Kapps web site; the links are followed within the activity.
 */
public final class BlogActivity
    extends KappsActivity
    implements TitleBar.TitleBarShowHomeFeature
{

  private WebView webView;

  public void onRetrieveDisplayObjects()
  {
    webView = new WebView(this);
    // Setting a WebViewClient keeps followed links inside this web view instead of handing them to
    // a browser.
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  public void onFulfillDisplayObjects()
  {
    webView.loadUrl(Constants.KAPPS_BASE_URL + "/blog");
  }

  public void onSynchronizeDisplayObjects()
  {
  }

}
