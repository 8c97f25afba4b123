/*
 * Shows the account's applications as an endlessly scrolling wall of icons, five per column.
 * retrieveBusinessObject loads and sorts the account applications, keeping those whose market
 * result has an application id. onRetrieveDisplayObjects must run before onFulfillDisplayObjects,
 * because it sets the gallery field that receives the adapter. The adapter maps each gallery
 * position onto the list by modulo, and the selection starts in the middle so the wall can scroll
 * both ways. A menu command saves a PNG snapshot of the gallery to external storage.
 */
package com.talvovel.kapps;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.ForBusinessObjectActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.kapps.bo.AccountApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Allows to display all the applications of a specific account.
 * 
 */
public final class ApplicationsWallActivity
    extends ForBusinessObjectActivity<TitleBar.TitleBarAggregate, List<ApplicationResult>>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, TitleBar.TitleBarShowHomeFeature
{

  /**
   * Set in onRetrieveDisplayObjects and used by the adapter setup and by the capture command.
   */
  private Gallery gallery;

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.applications_wall);
    gallery = (Gallery) findViewById(R.id.gallery);
  }

  public List<ApplicationResult> retrieveBusinessObject()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<AccountApplication> accountApplications;
    try
    {
      // Passes true as the first argument on every call.
      accountApplications = KappsApplication.getKappsServices().getAccountApplications(true, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    // Sorts in place by the natural order of AccountApplication, so the wall follows that order.
    Collections.sort(accountApplications);
    final List<ApplicationResult> applicationResults = new ArrayList<ApplicationResult>();
    for (AccountApplication accountApplication : accountApplications)
    {
      final ApplicationResult applicationResult = KappsApplication.getKappsServices().getApplicationResult(accountApplication.packageName);
      // Applications with no market result, or a result without an application id, are left out,
      // since the id is what each icon download uses.
      if (applicationResult != null && applicationResult.applicationId != null)
      {
        applicationResults.add(applicationResult);
      }
    }
    return applicationResults;
  }

  public void onFulfillDisplayObjects()
  {
    // The styled attributes are obtained and recycled at once, and no value is read from them.
    final TypedArray styledAttributes = obtainStyledAttributes(R.styleable.ApplicationsWallGallery);
    styledAttributes.recycle();
    gallery.setAdapter(new BaseAdapter()
      {

        public int getCount()
        {
          // A count of Integer.MAX_VALUE makes the gallery scroll as if endless. Items repeat
          // through the modulo below. With no application, there is no column at all.
          return getBusinessObject().isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        public Object getItem(int position)
        {
          return position;
        }

        public long getItemId(int position)
        {
          return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
          // Holds this call's five icon views; the array length also sets the icons per column in
          // the modulo below.
          final ImageView[] imageViews = new ImageView[5];
          final LinearLayout linearLayout;
          if (convertView == null)
          {
            linearLayout = new LinearLayout(getApplicationContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            for (int index = 0; index < imageViews.length; index++)
            {
              // Each icon is a square of the platform icon size, stacked vertically in the column.
              final ImageView imageView = new ImageView(getApplicationContext());
              imageView.setAdjustViewBounds(false);
              imageView.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(android.R.dimen.app_icon_size), (int) getResources().getDimension(android.R.dimen.app_icon_size)));
              linearLayout.addView(imageView);
              imageViews[index] = imageView;
            }
          }
          else
          {
            linearLayout = (LinearLayout) convertView;
            for (int index = 0; index < imageViews.length; index++)
            {
              // A recycled column was built by the branch above, so its first five children are
              // the icon views in order.
              imageViews[index] = (ImageView) linearLayout.getChildAt(index);
            }
          }
          for (int index = 0; index < imageViews.length; index++)
          {
            // Five icons per column, wrapped around the list. For example, with 12 applications,
            // position 3 and index 2 give (15 + 2) % 12 = 5. An empty list has no column, hence
            // never reaches this modulo.
            final int actualPosition = (position * imageViews.length + index) % getBusinessObject().size();
            if (actualPosition < getBusinessObject().size())
            {
              final ApplicationResult applicationResult = getBusinessObject().get(actualPosition);
              // Every icon of the column is rebound on each call, so a recycled column shows the
              // icons of its new position.
              AdvancedBitmapDownloader.getInstance().get(imageViews[index], applicationResult.applicationId, null, getHandler(), MyAppsActivity.ICON_INSTRUCTIONS);
            }
          }
          return linearLayout;
        }
      });
    // Starts at Integer.MAX_VALUE / 2, that is 1073741823, so the wall can scroll a long way in
    // either direction.
    gallery.setSelection(Integer.MAX_VALUE / 2);

  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    commands.add(new StaticMenuCommand("Capture", '1', 'c', android.R.drawable.ic_menu_send, new Commands.StaticEnabledExecutable()
      {

        public void run()
        {
          // The snapshot takes the gallery's current size, and the gallery draws what it shows
          // into an ARGB_8888 bitmap.
          final Bitmap bitmap = Bitmap.createBitmap(gallery.getWidth(), gallery.getHeight(), Bitmap.Config.ARGB_8888);
          gallery.draw(new Canvas(bitmap));
          try
          {
            // Writes Kapps.png at the external storage root, and a new capture overwrites the
            // previous file.
            final FileOutputStream outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Kapps.png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
          }
          catch (IOException exception)
          {
            // A failed write is only logged, and no message reaches the user.
            log.error("", exception);
          }
        }
      }));
    return commands;
  }

}
