package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.framework.ActivityResultHandler;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;

/**
 * Allows the user to send an invitation to another person so as to tie to his friend.<br />
 * The other person friend can be identified by means of his e-mail address, or by means of his Kapps nickname (the user has to be
 * aware of which friend of him has a Kapps account!).
 * 
 */
public class SendInvitationActivity
    extends KappsActivity
    implements KappsApplication.RequiresUnAnonymous, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

  /**
   * Request code for the contact pick; it is the only request this activity starts, so the result
   * handler does not check it.
   */
  private static final int PICK_EMAIL_REQUEST_CODE = 0;

  private WebView webView;

  protected CheckBox viaNickname;

  protected EditText nickName;

  private View emailBlock;

  protected EditText email;

  protected Button pickEmail;

  protected Button button1;

  private Button button2;

  protected String webViewContent;

  /**
   * @return the raw resource which explains the role of the activity
   */
  protected int getExplanationResourceId()
  {
    // Subclasses may override this to show another explanation; the resource is read as one string
    // in onRetrieveBusinessObjects.
    return R.raw.send_invitation_header;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.send_invitation);
    webView = (WebView) findViewById(R.id.webView);
    viaNickname = (CheckBox) findViewById(R.id.viaNickname);
    nickName = (EditText) findViewById(R.id.nickName);
    emailBlock = findViewById(R.id.emailBlock);
    email = (EditText) findViewById(R.id.email);
    pickEmail = (Button) findViewById(R.id.pickEmail);
    button1 = (Button) findViewById(R.id.button1);
    button2 = (Button) findViewById(R.id.button2);

    button1.setText(android.R.string.cancel);
    button2.setText(R.string.send);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // The whole raw resource is read here, before the display step; an IOException is rethrown
      // as BusinessObjectUnavailableException.
      webViewContent = WebServiceCaller.getString(getResources().openRawResource(getExplanationResourceId()));
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public void onFulfillDisplayObjects()
  {
    // The asset base URL lets relative links and images in the HTML resolve against the
    // application's assets.
    webView.loadDataWithBaseURL("file:///android_asset/", webViewContent, "text/html", "utf-8", null);
    viaNickname.setOnCheckedChangeListener(this);
    pickEmail.setOnClickListener(this);
    button1.setOnClickListener(this);
    button2.setOnClickListener(this);
  }

  @Override
  public final void onSynchronizeDisplayObjects()
  {
  }

  @SuppressWarnings("synthetic-access")
  public final void onClick(View view)
  {
    if (view == pickEmail)
    {
      // We launch an Intent that picks a contact
      getCompositeActivityResultHandler().execute(this, new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI), PICK_EMAIL_REQUEST_CODE,
          new ActivityResultHandler.Event()
          {

            @Override
            public void done(int requestCode, int resultCode, Intent data)
            {
              // Once the contact has been picked, we look up its e-mail address
              if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && data.getData().getLastPathSegment() != null)
              {
                // The contact id is the last segment of the picked URI. Sorting on ISPRIMARY
                // descending puts the primary address first, and only that row is read below.
                final Cursor emailCursor = getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI, new String[] { Contacts.ContactMethods.DATA }, Contacts.ContactMethods.PERSON_ID + "=?",
                    new String[] { data.getData().getLastPathSegment() }, Contacts.ContactMethods.ISPRIMARY + " DESC");
                try
                {
                  // Only the first address is used
                  if (emailCursor.moveToFirst())
                  {
                    // A null address leaves the field unchanged.
                    final String pickedEmail = emailCursor.getString(0);
                    if (pickedEmail != null)
                    {
                      email.setText(pickedEmail);
                    }
                  }
                }
                finally
                {
                  emailCursor.close();
                }
              }
            }
          });
    }
    else if (view == button2)
    {
      // Only the visible field is read; the hidden one may still hold earlier text and is ignored.
      if (viaNickname.isChecked() == true)
      {
        sendTieInvitation(nickName.getText().toString());
      }
      else
      {
        sendEMail(email.getText().toString());
      }
    }
    else if (view == button1)
    {
      finish();
    }
  }

  @SuppressWarnings("synthetic-access")
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (buttonView == viaNickname)
    {
      // Exactly one of the nickname field and the e-mail block is visible at a time.
      nickName.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      emailBlock.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Sends an e-mail to ask the friend to sign up on Kapps.
   * 
   * @param recipientEmail
   *          the friend's e-mail address
   */
  protected void sendEMail(String recipientEmail)
  {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.SendInvitation_email_subject));

    // The link carries the encrypted address, whose Base64 may hold a '/', and the sender's own nickname, both
    // encoded; the body also gets a store link built from this package name.
    final String encryptedEmail = InvitationActivity.encrypt(recipientEmail);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipientEmail });
    final String accountTieLink = "http://kapps.example/account/invitation/" + Uri.encode(encryptedEmail) + "/" + Uri.encode(KappsApplication.ACCOUNT_NICKNAME);
    final String kappsApplicationInstallationUrl = "http://market.android.com/details?id=" + getPackageName();
    final String body = getString(R.string.SendInvitation_email_body, KappsApplication.ACCOUNT_NICKNAME, accountTieLink, kappsApplicationInstallationUrl);
    intent.putExtra(Intent.EXTRA_TEXT, body);

    // The activity finishes as soon as the chooser is started, whether or not the mail is sent. A
    // null chooser title is allowed.
    startActivity(Intent.createChooser(intent, null));
    finish();
  }

  /**
   * Sends a tie invitation to the friend through the Kapps services.
   * 
   * @param nickName
   *          the nick name of the friend
   */
  private void sendTieInvitation(String nickName)
  {
    // Runs on a low-priority pool thread. Inside this command, the String parameter nickName
    // shadows the EditText field of the same name.
    AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.ProgressGuardedCommand(this, getAggregate().getAttributes(), null)
    {

      @SuppressWarnings("synthetic-access")
      @Override
      protected void runGuardedProgress()
          throws Exception
      {
        KappsApplication.getKappsServices().sendTieInvitations(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, null, nickName);

        KappsApplication.getNotifier().rememberAndBroadcast(getApplicationContext(), KappsApplication.NotificationKind.Contacts);

        // The toast has to be shown from the UI thread.
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            Toast.makeText(getApplicationContext(), R.string.SendInvitation_toast_invitationSent, Toast.LENGTH_SHORT).show();
          }
        });

        // Reached only when both calls above succeed; an exception skips the toast and leaves the
        // activity open.
        finish();
      }

    });
  }
}
