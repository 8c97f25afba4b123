/*
 * Shows the signed-in user's account for editing: avatar, description, public or private status
 * and the email-invitation choice. onRetrieveDisplayObjects inflates and binds the views,
 * retrieveBusinessObject loads the account and the HTML shown in the web view,
 * onFulfillDisplayObjects attaches listeners, and onSynchronizeDisplayObjects copies the account
 * into the views. A picked image is only held as avatarUri until save. Saving runs on a
 * low-priority pool: it uploads a downscaled PNG when an image was picked, updates the account,
 * flags AccountStats so the next load skips the cache, and finishes on success. Back and cancel
 * ask for confirmation while edits are pending.
 */
package com.talvovel.kapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.ForBusinessObjectActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.MyAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Displays a "MyAccount" screen.
 * 
 */
public final class MyAccountActivity
    extends ForBusinessObjectActivity<TitleBar.TitleBarAggregate, MyAccount>
    implements KappsApplication.RequiresUnAnonymous, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature,
    TitleBar.TitleBarHelpFeature, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

  /**
   * Defines attributes part of the layout required to show a MyAccount screen.
   * 
   */
  static class MyAccountAttributes
    extends AccountActivity.AccountBasisAttributes
  {

    /**
     * Area whose click opens the image picker; onClick compares the clicked view to it by
     * identity.
     */
    private final View avatarBlock;

    /**
     * May be absent from the inflated layout, which is why updateView checks it for null.
     */
    private final TextView devices;

    public MyAccountAttributes(View viewGroup, boolean longApplicationsLabel)
    {
      super(viewGroup, longApplicationsLabel);
      avatarBlock = viewGroup.findViewById(R.id.avatarBlock);
      devices = (TextView) viewGroup.findViewById(R.id.devices);
    }

    @Override
    public void updateView(Handler handler, Contact contact, boolean substituteGavatar)
    {
      // The base class fills the shared contact fields first; only the devices list is added here,
      // rendered from an HTML string.
      super.updateView(handler, contact, substituteGavatar);
      if (devices != null)
      {
        devices.setText(Html.fromHtml(contact.getDevicesString()));
      }
    }

    public final void setOnAvatarBlockClick(View.OnClickListener onClickListener)
    {
      avatarBlock.setOnClickListener(onClickListener);
    }

  }

  /**
   * Checked means Public and unchecked means Private; updateStatus hides it for Guru accounts.
   */
  private CheckBox status;

  private TextView statusText;

  private ImageView statusIcon;

  private Button cancel;

  private Button save;

  private MyAccountAttributes myAccountAttributes;

  private ImageView avatar;

  private WebView webView;

  private EditText description;

  private CheckBox invitationViaEmail;

  /**
   * Content URI of the image picked in the picker, null until one is picked; a non-null value
   * marks a pending avatar change for synchronization, saving and checkModifications.
   */
  private Uri avatarUri;

  /**
   * Holds the description typed before picking an avatar, so that it can be restored afterwards.
   */
  private String savedDescription;

  /**
   * Request codes and dialog ids are separate namespaces, so both constants can be zero.
   */
  private static final int PICK_IMAGE_REQUEST_CODE = 0;

  private static final int CONFIRM_CANCEL_DIALOG_ID = 0;

  /**
   * HTML read from a raw resource on each retrieval and loaded into webView by
   * onFulfillDisplayObjects.
   */
  private String content;

  /**
   * Tells whether the account may be read from the cache.
   */
  private boolean fromCache = true;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    final Dialog result;
    switch (id)
    {
    case CONFIRM_CANCEL_DIALOG_ID:
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.setTitle(R.string.MyAccount_activityLabel);
      // OK finishes the screen and drops the edits; the negative button has no listener, so it
      // only dismisses the dialog.
      builder.setMessage(R.string.MyAccount_dialogMessage_cancelConfirmation);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            finish();
          }
        });
      builder.setNegativeButton(android.R.string.cancel, null);
      result = builder.create();
      break;
    default:
      result = super.onCreateDialog(id);
    }
    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case PICK_IMAGE_REQUEST_CODE:
      if (resultCode == RESULT_OK)
      {
        if (log.isDebugEnabled())
        {
          log.debug("Picked the image with data '" + data + "'");
        }
        // On a cancelled pick avatarUri keeps its earlier value; the image is displayed later by
        // updateAvatar, called from onSynchronizeDisplayObjects.
        avatarUri = data.getData();
      }
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Returning true consumes the back key while the confirmation dialog is up, so the screen
    // stays open until the user chooses.
    if (keyCode == KeyEvent.KEYCODE_BACK && checkModifications())
    {
      return (true);
    }
    return (super.onKeyDown(keyCode, event));
  }

  public void onRetrieveDisplayObjects()
  {
    final View view = LayoutInflater.from(this).inflate(R.layout.my_account, null);
    setContentView(view);
    webView = (WebView) findViewById(R.id.webView);
    // True selects the long applications label in the base attributes.
    myAccountAttributes = new MyAccountAttributes(view, true);
    avatar = (ImageView) findViewById(R.id.avatar);
    description = (EditText) findViewById(R.id.description);
    status = (CheckBox) findViewById(R.id.status);
    statusIcon = (ImageView) findViewById(R.id.statusIcon);
    statusText = (TextView) findViewById(R.id.statusText);
    invitationViaEmail = (CheckBox) findViewById(R.id.invitationViaEmail);
    cancel = (Button) findViewById(R.id.cancel);
    save = (Button) findViewById(R.id.save);
  }

  public MyAccount retrieveBusinessObject()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final MyAccount account;
    try
    {
      // The cache is used only when fromCache is set and no AccountStats notification is pending:
      // after a title-bar refresh (fromCache false) or a save (which remembers AccountStats) the
      // account is fetched fresh.
      account = KappsApplication.getKappsServices().getAccount(
          fromCache && !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountStats), KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID);
      // Reset right after a successful fetch so that only the refresh-triggered retrieval bypasses
      // the cache, and the notification is discarded so later loads use the cache again.
      fromCache = true;
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountStats);
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    final InputStream stream = getResources().openRawResource(R.raw.my_account);
    try
    {
      content = WebServiceCaller.getString(stream);
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    return (account);
  }

  public void onFulfillDisplayObjects()
  {
    // The asset base URL lets relative links and images in the HTML resolve to the application's
    // assets.
    webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
    myAccountAttributes.setOnAvatarBlockClick(this);
    status.setOnCheckedChangeListener(this);
    cancel.setOnClickListener(this);
    save.setOnClickListener(this);
  }

  public void onSynchronizeDisplayObjects()
  {
    if (avatarUri == null)
    {
      // With no picked image, the stored avatar is fetched by its id and sized to a square of
      // avatarEdge pixels, using the default avatar drawable in its image specs.
      final int avatarSize = (int) avatar.getContext().getResources().getDimension(R.dimen.avatarEdge);
      BitmapDownloader.getInstance(0).get(avatar, getBusinessObject().avatarImageId,
          new KappsApplication.ImageSpecs(R.drawable.avatar, avatarSize, avatarSize), getHandler(), KappsApplication.CACHE_IMAGE_INSTRUCTIONS);
    }
    else
    {
      updateAvatar();
    }
    // Gravatar substitution is requested only when no local image is pending, so it does not
    // override the picked one.
    myAccountAttributes.updateView(getHandler(), getBusinessObject(), avatarUri == null);
    // A description saved before opening the picker takes precedence over the stored one, so text
    // typed before picking is not lost on resynchronization.
    if (savedDescription == null)
    {
      description.setText(getBusinessObject().description);
    }
    else
    {
      description.setText(savedDescription);
    }
    updateStatus(getBusinessObject().status);
    invitationViaEmail.setChecked(getBusinessObject().invitationViaEmail);
  }

  public void onTitleBarRefresh()
  {
    // Forces the next retrieveBusinessObject to skip the cache.
    fromCache = false;
    refreshBusinessObjectsAndDisplay(true);
  }

  public int getHelpResoureId()
  {
    return R.raw.my_account_help;
  }

  public void onClick(View view)
  {
    if (view == myAccountAttributes.avatarBlock)
    {
      // Kept so that onSynchronizeDisplayObjects restores the typed text instead of the account's
      // description.
      savedDescription = description.getText().toString();
      startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
    }
    else if (view == cancel)
    {
      // When edits are pending, checkModifications has already shown the confirmation dialog,
      // which then decides whether to finish.
      if (checkModifications() == false)
      {
        finish();
      }
    }
    else if (view == save)
    {
      final KappsApplication.KappsProgressHandler progressHandler = new KappsApplication.KappsProgressHandler();
      // The progress indicator is shown on the UI thread before the background work starts and is
      // hidden in the finally block whatever the outcome.
      progressHandler.onProgress(this, true, null);
      AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(this)
        {
          @Override
          protected void runGuarded()
              throws Exception
          {
            final String avatarImageId;
            boolean success = false;
            try
            {
              if (avatarUri != null)
              {
                final BitmapFactory.Options options = new BitmapFactory.Options();

                options.inJustDecodeBounds = true;

                final Rect paddingRectangle = new Rect();
                options.inJustDecodeBounds = true;

                // First pass only reads the image bounds into options.outWidth and
                // options.outHeight without decoding pixels.
                decodeFileDescriptorAsBitmap(avatarUri, paddingRectangle, options);

                final int width = options.outWidth;
                final int height = options.outHeight;

                options.inJustDecodeBounds = false;

                final int targetSize = 256;
                // Downscales by the smaller ratio to 256: a 1024x768 image gives min(4, 3) = 3; a
                // 200x300 image gives min(0, 1) = 0, raised to 1 so it is decoded at full size.
                options.inSampleSize = Math.max(1, Math.min(width / targetSize, height / targetSize));

                final Bitmap croppedBitmap = decodeFileDescriptorAsBitmap(avatarUri, paddingRectangle, options);

                final ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality argument has no effect on the output.
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                final ByteArrayInputStream streamImage = new ByteArrayInputStream(stream.toByteArray());
                try
                {
                  // The server returns the id of the uploaded image, which is then passed to
                  // updateAccount.
                  avatarImageId = KappsApplication.getKappsServices().postAvatarImage(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, streamImage);
                }
                finally
                {
                  streamImage.close();
                }
              }
              else
              {
                avatarImageId = null;
              }
              // Guru accounts send a null status so the checkbox never changes it; others send
              // Public or Private from the checkbox.
              KappsApplication
                  .getKappsServices()
                  .updateAccount(
                      KappsApplication.ACCOUNT_ID,
                      KappsApplication.FRONT_ID,
                      null,
                      null,
                      getBusinessObject().status == Contact.Status.Guru ? null : MyAccountActivity.this.status.isChecked() ? Contact.Status.Public : Contact.Status.Private,
                      MyAccountActivity.this.description.getText().toString(),
                      avatarImageId,
                      MyAccountActivity.this.invitationViaEmail.isChecked());
              // Marks the account stats as stale so the next retrieval reads the account from the
              // server.
              KappsApplication.getNotifier().remember(getApplicationContext(), KappsApplication.NotificationKind.AccountStats);
              // Set only after the upload, update and notification all succeed; an exception
              // leaves it false, so no toast or finish happens and the edits stay on screen.
              success = true;
              runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    Toast.makeText(MyAccountActivity.this, R.string.MyAccount_toast_profileSaved, Toast.LENGTH_SHORT).show();
                  }
                });
            }
            finally
            {
              runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    progressHandler.onProgress(MyAccountActivity.this, false, null);
                  }
                });
              if (success)
              {
                MyAccountActivity.this.finish();
              }
            }
          }
        });
    }
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (buttonView == status)
    {
      // Updates the status icon and text as soon as the checkbox changes, before anything is
      // saved.
      updateStatus(isChecked ? Contact.Status.Public : Contact.Status.Private);
    }
  }

  /**
   * Shows the picked image in the avatar view using the same two-pass decode as saving, sized to
   * avatarEdge; any failure is only logged and leaves the view unchanged.
   */
  private void updateAvatar()
  {
    if (avatarUri != null)
    {
      try
      {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        final Rect paddingRectangle = new Rect();
        options.inJustDecodeBounds = true;

        decodeFileDescriptorAsBitmap(avatarUri, paddingRectangle, options);

        final int width = options.outWidth;
        final int height = options.outHeight;

        options.inJustDecodeBounds = false;

        // Division is in pixels as floats: with avatarEdge 96 and a 1000x800 image, min(10.4, 8.3)
        // truncates to 8.
        options.inSampleSize = Math.max(1, (int) Math.min(width / getResources().getDimension(R.dimen.avatarEdge), height / getResources().getDimension(R.dimen.avatarEdge)));
  
        final Bitmap croppedBitmap = decodeFileDescriptorAsBitmap(avatarUri, paddingRectangle, options);
        avatar.setImageBitmap(croppedBitmap);
      }
      catch (Exception exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot properly extract the avatar bitmap", exception);
        }
      }
    }
  }

  private void updateStatus(Contact.Status theStatus)
  {
    // Guru hides the checkbox; the icon shows private for anything but Public, while the text
    // distinguishes all three statuses.
    status.setVisibility(theStatus == Contact.Status.Guru ? View.GONE : View.VISIBLE);
    status.setChecked(theStatus == Contact.Status.Public);
    statusIcon.setImageResource(theStatus == Contact.Status.Public ? R.drawable.account_public : R.drawable.account_private);
    statusText.setText(theStatus == Contact.Status.Public ? R.string.MyAccount_statusPublic : theStatus == Contact.Status.Guru ? R.string.MyAccount_statusGuru
        : R.string.MyAccount_statusPrivate);
  }

  /**
   * Returns true only when it showed the confirmation dialog, so callers stop; with no loaded
   * account it returns false.
   */
  private boolean checkModifications()
  {
    final boolean result;
    if (getBusinessObject() == null)
    {
      result = false;
    }
    else
    {
      // A null and an empty description both count as empty, so an unchanged empty field next to a
      // null stored value is not treated as an edit.
      final boolean isEmptyBefore = (getBusinessObject().description == null) || (getBusinessObject().description.length() <= 0);
      final boolean isEmptyAfter = (description.getText().toString().length() <= 0);
      // Since && binds tighter than ||, edits are: a picked image, or a changed description when
      // either side is non-empty, or for non-Guru accounts a checkbox state differing from the
      // stored status.
      if (avatarUri != null || (isEmptyBefore == false || isEmptyAfter == false) && !description.getText().toString().equals(getBusinessObject().description)
          || (getBusinessObject().status != Contact.Status.Guru)
          && (getBusinessObject().status != (status.isChecked() ? Contact.Status.Public : Contact.Status.Private)))
      {
        showDialog(CONFIRM_CANCEL_DIALOG_ID);
        result = true;
      }
      else
      {
        result = false;
      }
    }
    return result;
  }

  /**
   * Opens the content URI read-only; with inJustDecodeBounds set, decodeStream returns null and
   * only fills the size fields of options.
   */
  private Bitmap decodeFileDescriptorAsBitmap(Uri imageUri, final Rect paddingRectangle, final BitmapFactory.Options options)
      throws IOException
  {
    final AssetFileDescriptor fileDescriptor = getContentResolver().openAssetFileDescriptor(imageUri, "r");

    final FileInputStream inputStream = fileDescriptor.createInputStream();
    try
    {
      return BitmapFactory.decodeStream(inputStream, paddingRectangle, options);
    }
    finally
    {
      inputStream.close();
    }
  }

}
