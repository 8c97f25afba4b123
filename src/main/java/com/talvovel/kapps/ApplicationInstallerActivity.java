/*
 * Takes an apk named by the launching intent's data URI, copies it into a temporary file on a pool
 * thread, then opens the platform package installer on that file and finishes.
 * onFulfillDisplayObjects reads the URI stored by onRetrieveBusinessObjects, so the lifecycle must
 * run that retrieval first. A progress dialog that cannot be cancelled covers the copy and is
 * dismissed on the UI thread whatever the outcome. On failure an alert is shown instead, and its
 * OK button leads to onClick, which closes the activity.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installs an application which is the native format of the Android system, namely an "apk".<br />
 * The file is encapsulated into a so-called {@link Intent#setData(Uri) URI}.
 * 
 */
public final class ApplicationInstallerActivity
    extends KappsActivity
    implements KappsApplication.NoSplashScreen, DialogInterface.OnClickListener
{

  /**
   * Content URI of the package to install, copied from the launching intent's data.
   */
  private Uri uri;

  @Override
  public void onRetrieveDisplayObjects()
  {
  }

  @Override
  public void onRetrieveBusinessObjects()
    throws LifeCycle.BusinessObjectUnavailableException
  {
    uri = getIntent().getData();
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The dialog cannot be cancelled, so it stays up for the whole copy; only the worker's finally
    // block dismisses it.
    final ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getText(R.string.ApplicationInstaller_dialogMessage_running));
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.show();

    // Reading the stream and writing the file can block, so they run off the UI thread; every UI
    // change from the worker goes back through runOnUiThread.
    AppPublics.THREAD_POOL.execute(this, new Runnable()
    {
      public void run()
      {
        try
        {
          InputStream inputStream;
          try
          {
            // A failure to open the stream is caught here, apart from the copy's IOException, so
            // it gets its own log message; both paths show the same alert.
            inputStream = getContentResolver().openInputStream(uri);
          }
          catch (FileNotFoundException exception)
          {
            if (log.isErrorEnabled())
            {
              log.error("Cannot open the attached file stream", exception);
            }
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                new AlertDialog.Builder(ApplicationInstallerActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getTitle())
                    .setMessage(R.string.ApplicationInstaller_dialogMessage_failed).setPositiveButton(android.R.string.ok, ApplicationInstallerActivity.this).show();
              }
            });
            // Returning still runs the outer finally, so the progress dialog is dismissed on this
            // path too.
            return;
          }
          final File file = saveToFile(inputStream);
          // The installer is launched before this activity finishes, so the installer's screen
          // takes over.
          installFromInstallationFile(ApplicationInstallerActivity.this, file);
          finish();
        }
        catch (IOException exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("Cannot copy the attached file to the SD card", exception);
          }
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              new AlertDialog.Builder(ApplicationInstallerActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getTitle())
                  .setMessage(R.string.ApplicationInstaller_dialogMessage_failed).setPositiveButton(android.R.string.ok, ApplicationInstallerActivity.this).show();
            }
          });
        }
        finally
        {
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              dialog.dismiss();
            }
          });
        }
      }
    });
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * Opens the Android system application installer for displaying the application "apk" to install.
   * 
   * @param activity
   *          the current activity
   * @param installationPackage
   *          the "apk" to install as an application
   */
  public final static void installFromInstallationFile(Activity activity, File installationPackage)
  {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + installationPackage.getAbsolutePath())).setComponent(new ComponentName(
        "com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity")));
  }

  /**
   * Copies the relevant {@link InputStream stream} to a temporary file.
   * 
   * @param inputStream
   *          the stream from which we are to copy the content
   * @return the temporary file where a copy of the stream is made
   * @throws IOException
   *           if the temporary file cannot be created or written
   */
  public final static File saveToFile(InputStream inputStream)
      throws IOException
  {
    
    FileOutputStream outputStream = null;
    try
    {
      // createTempFile gives a unique name between the prefix and the suffix in the default
      // temporary directory. The returned file belongs to the caller.
      final File file = File.createTempFile("Attachment", ".apk");
      outputStream = new FileOutputStream(file);
      int bytes = -1;
      final byte[] buffer = new byte[8092];
      // Copies chunk by chunk until read returns -1 at end of stream; only the bytes actually read
      // are written, so a short last chunk adds nothing extra.
      while ((bytes = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, bytes);
      }
  
      return file;
    }
    finally
    {
      // Both streams are closed whether the copy succeeds or throws, so the method takes ownership
      // of the stream it is given. A failure to close the input is ignored; a failure to close the
      // output is only logged.
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException exception)
        {
        }
      }
      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (IOException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot properly close the file copied from the attachment", exception);
          }
        }
      }
    }
  }

  /**
   * Both failure alerts use this as their OK handler, so dismissing either one ends the activity.
   */
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    finish();
  }

}
