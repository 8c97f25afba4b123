/*
 * Shows a single dialog offering to create an account as soon as display objects are retrieved,
 * and finishes in every outcome. OK opens LoginActivity with a fromAnonymous flag and the calling
 * intent this activity received; cancel or the back key only finish. No business objects are
 * loaded.
 */
package com.talvovel.kapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartActivity;

/**
 * This activity proposes the user to create an account, through a dialog.
 */
public final class CreateAccountProposalActivity
    extends SmartActivity<Void>
    implements TitleBar.TitleBarDiscarded
{

  /**
   * The only dialog id built here; any other id goes to the superclass.
   */
  private static final int PROPOSAL_DIALOG_ID = 0;

  /**
   * @category SmartActivity
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    final Dialog dialog;
    switch (id)
    {
    case PROPOSAL_DIALOG_ID:
      {
        dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.applicationName)
            .setMessage(R.string.CreateAccountProposal_dialogMessage)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int which)
              {
                // On OK, the calling intent extra received by this activity is forwarded unchanged
                // under the same key to LoginActivity.
                dialog.dismiss();
                // We start the right activity
                startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("fromAnonymous", true).putExtra(
                    "com.talvovel.droid4me.callingIntent", (Parcelable) getIntent().getParcelableExtra("com.talvovel.droid4me.callingIntent")));
                // Finishing after startActivity removes this activity, leaving LoginActivity in
                // its place.
                finish();
              }

            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                // We finish the activity
                finish();
              }

            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {

              // Dismissing with the back key also finishes, so the activity never stays open
              // without its dialog.
              public void onCancel(DialogInterface dialog)
              {
                // We finish the activity
                finish();
              }
            })
            .create();
        break;
      }
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Opening the dialog is this activity's entire display work.
    showDialog(PROPOSAL_DIALOG_ID);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  public void onFulfillDisplayObjects()
  {
  }

  public void onSynchronizeDisplayObjects()
  {
  }

}
