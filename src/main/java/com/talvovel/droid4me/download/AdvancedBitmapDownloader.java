/*
 * Supplies a concrete downloader class that BitmapDownloader.getInstance can build by reflection.
 * It also adds image specification holders and an Instructions base with defaults: the URL is the
 * bitmap identifier, there is no temporary bitmap, and the bitmap is set straight onto an
 * ImageView. Subclasses of the instructions still have to supply getInputStream and
 * onInputStreamDownloaded.
 */
package com.talvovel.droid4me.download;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.net.URLConnection;

/**
 * The bitmap downloader the application instantiates, with its image specifications and default instructions.
 */
public class AdvancedBitmapDownloader
    extends BasisBitmapDownloader
{

  /**
   * An image with a temporary bitmap, taken from a drawable resource.
   */
  public static class TemporaryImageSpecs
  {

    /**
     * Resource the instructions may show as the temporary bitmap; nothing in this class reads it.
     */
    public final int imageResourceId;

    public TemporaryImageSpecs(int imageResourceId)
    {
      this.imageResourceId = imageResourceId;
    }

  }

  /**
   * An image of a given size.
   */
  public static class SizedImageSpecs
      extends TemporaryImageSpecs
  {

    public final int width;

    public final int height;

    public SizedImageSpecs(int imageResourceId, int width, int height)
    {
      super(imageResourceId);
      this.width = width;
      this.height = height;
    }

  }

  /**
   * Instructions whose bitmap URL is the bitmap identifier, without temporary bitmap, which bind the bitmap to an
   * {@link ImageView}.
   */
  public static abstract class AdvancedAbstractInstructions
      implements BasisBitmapDownloader.Instructions
  {

    public String computeUrl(String bitmapUid, Object imageSpecs)
    {
      // Returning the identifier makes it both the download URL and the memory key in
      // BasisBitmapDownloader.
      return bitmapUid;
    }

    public boolean hasTemporaryBitmap(String bitmapUid, Object imageSpecs)
    {
      return false;
    }

    public void onBindTemporaryBitmap(View view, String bitmapUid, Object imageSpecs)
    {
    }

    public void onBeforeBitmapDownloaded(String bitmapUid, Object imageSpecs, URLConnection urlConnection)
    {
    }

    public boolean onBindBitmap(boolean downloaded, View view, Bitmap bitmap, String bitmapUid, Object imageSpecs)
    {
      ((ImageView) view).setImageBitmap(bitmap);
      // Returning true gives onBitmapReady an allRight of true; the cast above throws
      // ClassCastException for a view that is not an ImageView.
      return true;
    }

    public void onBitmapReady(boolean allRight, View view, Bitmap bitmap, String bitmapUid, Object imageSpecs)
    {
    }

  }

  /**
   * Public with exactly this signature because getInstance looks up a (long, long, boolean,
   * boolean) constructor.
   */
  public AdvancedBitmapDownloader(long maxMemoryInBytes, long lowLevelMemoryWaterMarkInBytes, boolean useReferences, boolean recycleBitmap)
  {
    super(maxMemoryInBytes, lowLevelMemoryWaterMarkInBytes, useReferences, recycleBitmap);
  }

}
