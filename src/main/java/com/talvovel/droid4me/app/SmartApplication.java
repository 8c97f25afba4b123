/*
 * Configures the framework as the application starts, in an order the later steps rely on: the log
 * level first, then the texts and the report recipient, then the three activity hooks, and only
 * then the subclass's own set-up. Its default exception handler sorts a failure into connectivity,
 * service, retrieval or other problems and shows a matching dialog on the activity. For other
 * problems it also offers a report built from the stack trace and the device log, sent by e-mail
 * through a chooser.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The base of the application: it sets the log level, and gives the framework its redirector, interceptor and exception
 * handler before {@link #onCreateCustom()}.
 */
public abstract class SmartApplication
    extends Application
{

  /**
   * The texts of the default exception handler's dialogs.
   */
  public static class I18N
  {

    public final CharSequence dialogBoxErrorTitle;

    public final CharSequence businessObjectAvailabilityProblemHint;

    public final CharSequence serviceProblemHint;

    public final CharSequence connectivityProblemHint;

    public final CharSequence connectivityProblemRetryHint;

    public final CharSequence otherProblemHint;

    public final String applicationName;

    public final CharSequence reportButtonLabel;

    public final String retrievingLogProgressMessage;

    public I18N(CharSequence dialogBoxErrorTitle, CharSequence businessObjectAvailabilityProblemHint, CharSequence serviceProblemHint,
        CharSequence connectivityProblemHint, CharSequence connectivityProblemRetryHint, CharSequence otherProblemHint,
        String applicationName, CharSequence reportButtonLabel, String retrievingLogProgressMessage)
    {
      this.dialogBoxErrorTitle = dialogBoxErrorTitle;
      this.businessObjectAvailabilityProblemHint = businessObjectAvailabilityProblemHint;
      this.serviceProblemHint = serviceProblemHint;
      this.connectivityProblemHint = connectivityProblemHint;
      this.connectivityProblemRetryHint = connectivityProblemRetryHint;
      this.otherProblemHint = otherProblemHint;
      this.applicationName = applicationName;
      this.reportButtonLabel = reportButtonLabel;
      this.retrievingLogProgressMessage = retrievingLogProgressMessage;
    }

  }

  protected static final Logger log = LoggerFactory.getInstance(SmartApplication.class);

  private I18N i18n;

  private String logReportRecipient;

  /**
   * Final, so subclasses customize through the getters and onCreateCustom and cannot reorder these
   * steps.
   */
  @Override
  public final void onCreate()
  {
    super.onCreate();
    LoggerFactory.setLogLevel(getLogLevel());
    // Read into fields before the hooks are set, because the default handler reads them when an
    // exception arrives.
    i18n = getI18N();
    logReportRecipient = getLogReportRecipient();
    ActivityController.set(getActivityRedirector(), getActivityInterceptor(), getExceptionHandler());
    onCreateCustom();
  }

  /**
   * @return the {@link Log} priority below which nothing is logged
   */
  protected int getLogLevel()
  {
    return Log.WARN;
  }

  protected abstract I18N getI18N();

  /**
   * @return the e-mail address to which the problem reports are sent
   */
  protected abstract String getLogReportRecipient();

  /**
   * Where the application sets itself up.
   */
  public void onCreateCustom()
  {
  }

  protected ActivityController.Redirector getActivityRedirector()
  {
    return null;
  }

  protected ActivityController.Interceptor getActivityInterceptor()
  {
    return null;
  }

  /**
   * The default one shows a dialog telling whether the problem comes from the connectivity, from a service or from the
   * business objects, or else offers to send a report.
   */
  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    return new ActivityController.ExceptionHandler()
    {
      public void onException(final Activity activity, final Throwable throwable)
      {
        // Nothing is shown without a live activity, because a dialog needs its window;
        // ActivityController.handleException has already logged the exception.
        if (activity == null || activity.isFinishing() == true)
        {
          return;
        }
        WebServiceCaller.CallException callException = null;
        // Walks the cause chain and keeps the first web service call exception it finds, however
        // deeply it is wrapped.
        for (Throwable cause = throwable; cause != null && callException == null; cause = cause.getCause())
        {
          if (cause instanceof WebServiceCaller.CallException)
          {
            callException = (WebServiceCaller.CallException) cause;
          }
        }
        // Only the top-level exception is checked here, so a retrieval failure wrapped in another
        // exception counts as another problem.
        final boolean retrieval = throwable instanceof LifeCycle.BusinessObjectUnavailableException;
        final CharSequence message;
        // For example, a connectivity call exception inside a BusinessObjectUnavailableException
        // gives connectivityProblemHint, while the same failure from a guarded command gives
        // connectivityProblemRetryHint. A call failure that is not about connectivity gives
        // serviceProblemHint either way.
        if (callException != null && callException.isConnectivityProblem() == true)
        {
          message = retrieval == true ? i18n.connectivityProblemHint : i18n.connectivityProblemRetryHint;
        }
        else if (callException != null)
        {
          message = i18n.serviceProblemHint;
        }
        else if (retrieval == true)
        {
          message = i18n.businessObjectAvailabilityProblemHint;
        }
        else
        {
          message = i18n.otherProblemHint;
        }
        // The report button is offered only for failures that are neither a call exception nor a
        // retrieval failure, that is for the otherProblemHint case.
        final boolean report = callException == null && retrieval == false;
        // The handler may be called from a worker thread, so the dialog is built on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(i18n.dialogBoxErrorTitle).setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(message).setPositiveButton(android.R.string.ok, null);
            if (report == true)
            {
              builder.setNegativeButton(i18n.reportButtonLabel, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  sendReport(activity, throwable);
                }
              });
            }
            builder.show();
          }
        });
      }
    };
  }

  /**
   * Gathers the exception and the application log, and lets the user e-mail them.
   */
  private void sendReport(final Activity activity, final Throwable throwable)
  {
    // An indeterminate dialog, shown from the button click on the UI thread and dismissed once the
    // report is ready.
    final ProgressDialog progressDialog = ProgressDialog.show(activity, i18n.applicationName, i18n.retrievingLogProgressMessage, true);
    // Reading the log blocks until the logcat process ends, so it runs on the shared pool rather
    // than on the UI thread.
    AppPublics.THREAD_POOL.execute(new Runnable()
    {
      public void run()
      {
        final StringWriter report = new StringWriter();
        throwable.printStackTrace(new PrintWriter(report));
        try
        {
          // With -d, logcat dumps the current log and exits instead of following it, so the loop
          // ends; -v time prefixes each line with its timestamp.
          final Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
          final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
          for (String line = reader.readLine(); line != null; line = reader.readLine())
          {
            report.append('\n').append(line);
          }
          reader.close();
        }
        catch (Exception exception)
        {
          // A failed log read still sends a report, holding only the stack trace.
          if (log.isWarnEnabled())
          {
            log.warn("Cannot read the application log: the report only holds the exception", exception);
          }
        }
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            progressDialog.dismiss();
            // The message/rfc822 type limits the chooser to apps that handle e-mail, with the
            // recipient, subject and report filled in.
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(
                Intent.EXTRA_EMAIL, new String[] { logReportRecipient }).putExtra(Intent.EXTRA_SUBJECT, i18n.applicationName + " problem report").putExtra(
                Intent.EXTRA_TEXT, report.toString()), i18n.reportButtonLabel));
          }
        });
      }
    });
  }

  /**
   * @return the default shared preferences
   */
  public SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

}
