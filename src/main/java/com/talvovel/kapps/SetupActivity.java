/*
 * Shows one of several wizard pages as HTML in a WebView and routes the previous and next buttons
 * according to a mode. onRetrieveDisplayObjects picks the mode from the "mode" intent extra and
 * labels the buttons. onRetrieveBusinessObjects then loads the matching raw HTML resource and
 * fills its placeholders, and onFulfillDisplayObjects displays it and wires the buttons. The mode
 * field, set in the first step, drives the later steps and onClick, which finishes, restarts this
 * screen, or forwards to the calling intent or another activity.
 */
package com.talvovel.kapps;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ProgressHandler;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Manage the various setup screen that acts as the wizards.
 * 
 */
public final class SetupActivity
    extends BasisSetupActivity<TitleBar.TitleBarAggregate>
{

  private WebView webView;

  private Button previous;

  private Button next;

  private View buttonsBlock;

  /**
   * HTML of the current page, built in onRetrieveBusinessObjects with its placeholders replaced
   * and shown by onFulfillDisplayObjects.
   */
  private String content;

  @Override
  protected ProgressHandler computeProgressHandler()
  {
    return getAggregate().getAttributes();
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    setContentView(R.layout.setup);
    webView = (WebView) findViewById(R.id.webView);
    webView.getSettings().setSupportMultipleWindows(false);
    webView.getSettings().setSupportZoom(false);
    buttonsBlock = findViewById(R.id.buttonsBlock);
    previous = (Button) findViewById(R.id.previous);
    next = (Button) findViewById(R.id.next);

    // Null when the extra is absent; each branch below tests hasExtra first, so equals is never
    // called on null. An absent or unrecognized mode falls through to Welcome.
    final Serializable modeObject = !getIntent().hasExtra("mode") ? null : getIntent().getSerializableExtra("mode");
    if (getIntent().hasExtra("mode") && modeObject.equals(Mode.Eula) == true)
    {
      mode = Mode.Eula;
      previous.setText(R.string.Setup_previous);
      final Drawable drawable = getResources().getDrawable(R.drawable.ic_btn_back);
      // setCompoundDrawables uses the drawable's bounds as they are, so they are first sized to
      // the intrinsic dimensions; with unset bounds the icon would not appear.
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      previous.setCompoundDrawables(drawable, null, null, null);
      next.setText(R.string.Setup_accept);
    }
    else if (getIntent().hasExtra("mode") && modeObject.equals(Mode.EulaOnly) == true)
    {
      mode = Mode.EulaOnly;
      // INVISIBLE hides the button but keeps its space in the layout, unlike the GONE used for
      // WelcomeOnly below.
      previous.setVisibility(View.INVISIBLE);
      next.setCompoundDrawables(null, null, null, null);
      next.setText(android.R.string.ok);
    }
    else if (getIntent().hasExtra("mode") && modeObject.equals(Mode.RegisteredAndTied) == true)
    {
      mode = Mode.RegisteredAndTied;
      previous.setVisibility(View.INVISIBLE);
      next.setText(R.string.Setup_start);
    }
    else if (getIntent().hasExtra("mode") && modeObject.equals(Mode.Registered) == true)
    {
      mode = Mode.Registered;
      previous.setVisibility(View.INVISIBLE);
      next.setText(R.string.Setup_start);
    }
    else if (getIntent().hasExtra("mode") && modeObject.equals(Mode.Back) == true)
    {
      mode = Mode.Back;
      previous.setVisibility(View.INVISIBLE);
      next.setText(R.string.Setup_start);
    }
    else if (getIntent().hasExtra("mode") && modeObject.equals(Mode.NewDevice) == true)
    {
      mode = Mode.NewDevice;
      previous.setVisibility(View.INVISIBLE);
      next.setText(R.string.Setup_start);
    }
    else if (getIntent().hasExtra("mode") && modeObject.equals(Mode.Invited) == true)
    {
      mode = Mode.Invited;
      previous.setVisibility(View.INVISIBLE);
      next.setText(R.string.Setup_next);
    }
    else if (getIntent().hasExtra("mode") && modeObject.equals(Mode.WelcomeOnly) == true)
    {
      mode = Mode.WelcomeOnly;
      // Neither button is shown, which is why onClick has no WelcomeOnly branch.
      buttonsBlock.setVisibility(View.GONE);
    }
    else
    {
      mode = Mode.Welcome;
      previous.setText(R.string.Setup_exit);
      next.setText(R.string.Setup_next);
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    int resourceId;
    // Welcome and WelcomeOnly share the welcome page, and Eula and EulaOnly share the EULA page;
    // default covers any other value.
    switch (mode)
    {
    case RegisteredAndTied:
      resourceId = R.raw.registered_and_tied;
      break;
    case Registered:
      resourceId = R.raw.registered;
      break;
    case Back:
      resourceId = R.raw.back;
      break;
    case NewDevice:
      resourceId = R.raw.new_device;
      break;
    case Invited:
      resourceId = R.raw.invited;
      break;
    case Eula:
    case EulaOnly:
      resourceId = R.raw.eula;
      break;
    case Welcome:
    case WelcomeOnly:
    default:
      resourceId = R.raw.welcome;
      break;
    }
    final InputStream inputStream = getResources().openRawResource(resourceId);
    try
    {
      content = WebServiceCaller.getString(inputStream);
    }
    catch (IOException exception)
    {
      // An unreadable page is reported through the lifecycle exception instead of leaving the
      // WebView empty.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    // CONTACT_NICK_NAME must be replaced before NICK_NAME, which is a substring of it; the other
    // order would turn it into CONTACT_ followed by the account nickname. Values are HTML-encoded
    // because they are inserted into HTML.
    if (getIntent().hasExtra("contactNickName") == true)
    {
      content = content.replace("CONTACT_NICK_NAME", TextUtils.htmlEncode(getIntent().getStringExtra("contactNickName")));
    }

    if (KappsApplication.ACCOUNT_NICKNAME != null)
    {
      content = content.replace("NICK_NAME", TextUtils.htmlEncode(KappsApplication.ACCOUNT_NICKNAME));
    }

    content = content.replace("DEVICE", TextUtils.htmlEncode(Build.MODEL));
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The asset base URL lets relative links and images in the page resolve against the app's
    // assets folder.
    webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);

    previous.setOnClickListener(this);
    next.setOnClickListener(this);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    if (view == previous)
    {
      // Previous is visible only in Welcome and Eula modes; in Welcome it reads exit and simply
      // closes the screen.
      if (mode == Mode.Welcome)
      {
        finish();
      }
      else if (mode == Mode.Eula)
      {
        // We display the welcome
        final Intent intent = new Intent(this, SetupActivity.class);
        // The new intent has no mode extra, so the restarted screen falls back to Welcome; the
        // calling intent is forwarded so later steps can still return to it.
        if (callingIntent != null)
        {
          intent.putExtra("com.talvovel.droid4me.callingIntent", callingIntent);
        }
        startActivity(intent);
        finish();
      }
    }
    else if (view == next)
    {
      // Welcome's next goes through onEulaAccepted with a callback that runs
      // checkAndroidMarketAndFinish.
      if (mode == Mode.Welcome)
      {
        onEulaAccepted(new Runnable()
        {

          public void run()
          {
            checkAndroidMarketAndFinish();
          }
        });
      }
      else if (mode == Mode.EulaOnly)
      {
        finish();
      }
      else if (mode == Mode.Eula)
      {
        // After acceptance, the calling intent is resumed with FLAG_ACTIVITY_CLEAR_TOP, which
        // brings an existing instance forward and clears activities above it; LoginActivity is
        // opened when there is none.
        onEulaAccepted(new Runnable()
        {

          public void run()
          {
            if (callingIntent != null)
            {
              callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(callingIntent);
            }
            else
            {
              startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
            finish();
          }

        });
      }
      else if (mode == Mode.Registered || mode == Mode.RegisteredAndTied || mode == Mode.NewDevice || mode == Mode.Invited)
      {
        // These start modes leave to the calling intent when one was given, otherwise to the main
        // activity.
        if (callingIntent != null)
        {
          callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(callingIntent);
        }
        else
        {
          startActivity(new Intent(this, KappsSplashScreenActivity.MAIN_ACTIVITY));
        }
        finish();
      }
      else if (mode == Mode.Back)
      {
        // Back mode records the WizardRun event before leaving, unlike the other start modes.
        KappsApplication.getEventHandler().remember(this, KappsApplication.Event.WizardRun);
        if (callingIntent != null)
        {
          callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(callingIntent);
        }
        else
        {
          startActivity(new Intent(this, KappsSplashScreenActivity.MAIN_ACTIVITY));
        }
        finish();
      }
    }
  }

}
