/*
 * Shows a bundled HTML page with the application's version filled in. onRetrieveBusinessObjects
 * builds the page text into content, which onFulfillDisplayObjects loads into the web view found
 * by onRetrieveDisplayObjects, so both earlier steps must run first.
 */
package com.talvovel.kapps;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;

/**
 * Displays the "about" page, where "VERSION_NAME" is replaced by the version of the application.
 */
public final class AboutActivity
    extends KappsActivity
    implements TitleBar.TitleBarShowHomeFeature
{

  private WebView webView;

  private String content;

  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.about);
    webView = (WebView) findViewById(R.id.webView);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // The version name is HTML-escaped so characters such as '<' or '&' show as text; getString
      // reads the raw resource as UTF-8 and closes it.
      content = WebServiceCaller.getString(getResources().openRawResource(R.raw.about)).replace("VERSION_NAME",
          TextUtils.htmlEncode(getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  public void onFulfillDisplayObjects()
  {
    // The asset base URL lets relative links in the page resolve to the application's assets.
    webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

}
