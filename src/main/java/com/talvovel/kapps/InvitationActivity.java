/*
 * Handles an invitation link. The intent's data URI carries the inviting contact's nickname and an
 * encoded e-mail, which are decoded and inserted into an HTML header shown in a WebView. The go
 * button either creates an account with the entered nickname or, when an account is already
 * registered, ties that account to the inviter. The remote call runs off the UI thread behind a
 * progress indicator: success starts the setup screen and finishes, while a web-service failure
 * shows a dialog and re-enables the button. encrypt and decrypt form the codec for the e-mail
 * segment.
 */
package com.talvovel.kapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.service.SendRatingService;

import java.io.IOException;
import java.util.List;

/**
 * Allows to manage the invitation of a new Kapps user.
 * 
 */
public final class InvitationActivity
    extends KappsActivity
    implements TitleBar.TitleBarShowHomeFeature, View.OnClickListener, Runnable
{

  /**
   * Applied cyclically by encrypt and decrypt: byte i uses entry i % 9.
   */
  private static final byte[] MARKER_MOTIF_BYTES = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 };

  /**
   * Shown in onClick and hidden in the worker's finally block.
   */
  private KappsApplication.KappsProgressHandler progressHandler;

  private WebView webView;

  private EditText nickName;

  private Button go;

  private String email;

  private String contactNickname;

  private String webViewContent;

  /**
   * XORs each byte of the string's default-charset bytes with the table entry at the same index
   * modulo the table length, then Base64-encodes the result. Example: the tenth byte (index 9)
   * wraps to entry 0.
   */
  public static String encrypt(String string)
  {
    final byte[] initialBytes = string.getBytes();
    final byte[] finalBytes = new byte[initialBytes.length];
    for (int index = 0; index < initialBytes.length; index++)
    {
      finalBytes[index] = (byte) (initialBytes[index] ^ MARKER_MOTIF_BYTES[index % MARKER_MOTIF_BYTES.length]);
    }
    return Base64.encode(finalBytes);
  }

  /**
   * With marked true this undoes encrypt, because XOR with the same table byte restores the
   * original. With marked false the Base64-decoded bytes are returned unchanged. The bytes are
   * turned back into text with the default charset.
   */
  static String decrypt(String string, boolean marked)
  {
    String result = "";
    final byte[] initialBytes = string.getBytes();
    byte[] decodedBytes;
    try
    {
      decodedBytes = Base64.decode(initialBytes);
    }
    catch (Base64DecoderException exception)
    {
      // An undecodable string yields an empty result
      return result;
    }
    final byte[] finalBytes = new byte[decodedBytes.length];
    for (int index = 0; index < decodedBytes.length; index++)
    {
      if (marked == true)
      {
        finalBytes[index] = (byte) (decodedBytes[index] ^ MARKER_MOTIF_BYTES[index % MARKER_MOTIF_BYTES.length]);
      }
      else
      {
        finalBytes[index] = decodedBytes[index];
      }
    }
    result = new String(finalBytes);
    return result;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    progressHandler = new KappsApplication.KappsProgressHandler();

    setContentView(R.layout.invitation);
    webView = (WebView) findViewById(R.id.webView);
    nickName = (EditText) findViewById(R.id.nickName);
    go = (Button) findViewById(R.id.go);

    // When an account is already registered, no nickname is asked for and the button offers to
    // accept rather than create.
    if (KappsApplication.getEventHandler().hasHappened(getApplicationContext(), KappsApplication.Event.AccountRegistered) == true)
    {
      // In that case, we just want to tie the accounts
      nickName.setVisibility(View.INVISIBLE);
      go.setText(R.string.Invitation_accept);
    }
    else
    {
      go.setText(R.string.Invitation_createAccount);
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // The URI needs at least two path segments: the last is the contact's nickname and the one
    // before it the encoded e-mail. Example: a path ending in /E/Ann gives the nickname Ann and
    // decrypt(E, true) as the e-mail.
    contactNickname = getIntent().getData().getLastPathSegment();
    final List<String> pathSegments = getIntent().getData().getPathSegments();
    email = decrypt(pathSegments.get(pathSegments.size() - 2), true);
    if (log.isDebugEnabled())
    {
      log.debug("Received an invitation from the contact with nick-name '" + contactNickname + "' and with the e-mail '" + email + "'");
    }
    try
    {
      // The template is chosen by the same registered check as the button text, so the header and
      // the action agree.
      webViewContent = WebServiceCaller.getString(getResources().openRawResource(
          KappsApplication.getEventHandler().hasHappened(getApplicationContext(), KappsApplication.Event.AccountRegistered) == true ? R.raw.tie_invitation_header
              : R.raw.invitation_header));
      // The values come from the invitation link, hence they are escaped before being inserted into the HTML
      webViewContent = webViewContent.replace("NICK_NAME", TextUtils.htmlEncode(contactNickname));
      webViewContent = webViewContent.replace("EMAIL", TextUtils.htmlEncode(email));
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The asset base URL lets relative references in the HTML resolve against the application's
    // assets.
    webView.loadDataWithBaseURL("file:///android_asset/", webViewContent, "text/html", "utf-8", null);
    // The button only reacts once the content has been loaded.
    go.setOnClickListener(this);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    if (view == go)
    {
      // A nickname is required only when a new account must be created.
      if (KappsApplication.getEventHandler().hasHappened(getApplicationContext(), KappsApplication.Event.AccountRegistered) == false
          && nickName.getText().toString().length() == 0)
      {
        Toast.makeText(this, R.string.Invitation_toast_emptyNickName, Toast.LENGTH_SHORT).show();
      }
      else
      {
        // Disabled so a second tap cannot start another call; it is re-enabled only on failure.
        go.setEnabled(false);
        // We have to create an account, or tie it with our existing account within the Kapps service, if possible
        progressHandler.onProgress(this, true, null);
        // Runs this activity's run() on the pool.
        AppPublics.THREAD_POOL.execute(this, this);
      }
    }
  }

  public void run()
  {
    // The nickname is read and trimmed here, before the second hop onto the pool.
    final String theNickName = nickName.getText().toString().trim();
    AppPublics.THREAD_POOL.execute(this, new Runnable()
      {
        public void run()
        {
          try
          {
            // We cache this flag to know what action to map from the service!
            final boolean hadAccount = KappsApplication.getEventHandler().hasHappened(getApplicationContext(), KappsApplication.Event.AccountRegistered);
            // The flag is captured once, so the account action, the rating service start and the
            // setup mode all follow the same value even after rememberAccount runs.
            if (hadAccount == false)
            {
              // We have to create an account
              final Account account = KappsApplication.getKappsServices().createAccount(contactNickname, theNickName, email, KappsApplication.FRONT_ID);
              // Stores the returned status, id and nickname together with the e-mail from the
              // link.
              KappsApplication.rememberAccount(getApplicationContext(), account.status, account.accountId, account.nickName, email);
            }
            else
            {
              // We have to tie to the remote account
              KappsApplication.getKappsServices().tieToAccount(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, contactNickname);
            }
            if (hadAccount == false)
            {
              // At that time, on one hand, we have a created account, an on the other hand, an account to tie with. That means that we can send
              // immediately the necessary information
              startService(new Intent(getApplicationContext(), SendRatingService.class));
            }

            // We request that the contacts synchronization are now retrieved from the Kapps server
            KappsApplication.getNotifier().rememberAndBroadcast(getApplicationContext(), KappsApplication.NotificationKind.Contacts);

            // We finish the process
            startActivity(new Intent(getApplicationContext(), SetupActivity.class).putExtra("mode",
                hadAccount == false ? BasisSetupActivity.Mode.RegisteredAndTied : BasisSetupActivity.Mode.Invited).putExtra("contactNickName", contactNickname));
            // We finish that activity
            finish();
          }
          catch (WebServiceCaller.CallException exception)
          {
            // The dialog must be built on the UI thread.
            runOnUiThread(new Runnable()
              {
                public void run()
                {
                  new AlertDialog.Builder(InvitationActivity.this).setTitle(R.string.problem).setMessage(R.string.Invitation_dialogMessage_failure)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                          public void onClick(DialogInterface dialog, int which)
                          {
                            dialog.dismiss();
                          }

                        }).show();
                  go.setEnabled(true);
                }
              });
          }
          finally
          {
            // Runs after success and failure alike, so the progress indicator is always hidden.
            progressHandler.onProgress(InvitationActivity.this, false, null, false);
          }
        }
      });
  }

}
