package com.talvovel.kapps;

import android.content.Intent;
import android.view.View;

import com.talvovel.droid4me.LifeCycle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends by e-mail a link which enables to register a new device for the account.
 */
public final class RegisterNewDeviceActivity
    extends SendInvitationActivity
{

  /**
   * Intent extra keys; callers must supply both, and the nickname is used unchecked below.
   */
  static final String NICK_NAME = "nickName";

  static final String EMAIL = "email";

  /**
   * Overrides the parent class method.<br />
   * Set the relevant "HOW TO" explanation HTML resource.
   */
  @Override
  protected int getExplanationResourceId()
  {
    return R.raw.register_new_device_header;
  }

  /**
   * Overrides the parent class method, in order to send an e-mail holding the new device registration link.
   * 
   * @param recipientEmail
   *          the User email
   */
  @Override
  protected void sendEMail(String recipientEmail)
  {
    Intent intentSub = new Intent(Intent.ACTION_SEND);
    // The rfc822 type limits the chooser to e-mail apps.
    intentSub.setType("message/rfc822");
    intentSub.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.RegisterNewDevice_email_subject));
    intentSub.putExtra(Intent.EXTRA_EMAIL, new String[] { recipientEmail });
    String accountTieLink;
    try
    {
      // The recipient and FRONT_ID go through encrypt, whose Base64 may hold a '/', and all three are URL-encoded; a
      // missing NICK_NAME extra makes encode throw.
      accountTieLink = "http://invitations.example/account/newdevice/" + URLEncoder.encode(InvitationActivity.encrypt(recipientEmail), "UTF-8") + "/"
          + URLEncoder.encode(InvitationActivity.encrypt(KappsApplication.FRONT_ID), "UTF-8") + "/" + URLEncoder.encode(getIntent().getStringExtra(NICK_NAME), "UTF-8");
    }
    catch (UnsupportedEncodingException exception)
    {
      // This case should never happen
      if (log.isErrorEnabled())
      {
        log.error("Cannot encode the nick-name '" + KappsApplication.ACCOUNT_NICKNAME + "': no e-mail can be sent", exception);
      }
      // No e-mail is offered and the activity stays open.
      return;
    }
    String body = getString(R.string.RegisterNewDevice_email_body, getIntent().getStringExtra(NICK_NAME), accountTieLink);
    intentSub.putExtra(Intent.EXTRA_TEXT, body);
    // The activity finishes as soon as the chooser is started, whatever the user then picks.
    startActivity(Intent.createChooser(intentSub, null));
    finish();
  }

  /**
   * Overrides the parent class method.<br />
   * Only the e-mail field remains visible.
   */
  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    viaNickname.setVisibility(View.GONE);
    nickName.setVisibility(View.GONE);
    pickEmail.setVisibility(View.GONE);
    email.setVisibility(View.VISIBLE);
    button1.setVisibility(View.INVISIBLE);
  }

  /**
   * Overrides the parent class method.<br />
   * Manage custom HTML text.<br />
   * The nickName is provided through the intent.
   */
  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    // The replacement acts on webViewContent after the parent has run and replaces every
    // occurrence; a missing NICK_NAME extra makes it throw.
    super.onRetrieveBusinessObjects();
    // The HTML explanation file has a place-holder: NICK_NAME
    webViewContent = webViewContent.replace("NICK_NAME", getIntent().getStringExtra(NICK_NAME));
  }

  /**
   * Overrides the parent class method, for letting it display the user e-mail provided through the intent.
   */
  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    email.setText(getIntent().getStringExtra(EMAIL));
  }

}
