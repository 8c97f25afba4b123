/*
 * get computes the URL and records it as the one the view waits for. It then either binds a bitmap
 * already in memory or queues a Request on a pool of three daemon threads shared by all instances.
 * The Request asks the instructions for a stream, downloads the URL itself when given none, or
 * waits for onDownloaded once marked asynchronous; decoded bitmaps enter an access-ordered memory,
 * and the binding is posted to the caller's handler. When memory passes its maximum, it is
 * released least recently used first down to the low water mark, into soft references or recycled.
 */
package com.talvovel.droid4me.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Gets the bitmaps from memory, from the instructions' streams or over the network, keeps them in memory within its
 * limits, and binds them to the views.
 */
public abstract class BasisBitmapDownloader
    extends BitmapDownloader
{

  /**
   * What the application decides for each bitmap.
   */
  public interface Instructions
  {

    /**
     * @return the URL of the bitmap, which also keys it in memory, or {@code null} when there is none
     */
    String computeUrl(String bitmapUid, Object imageSpecs);

    /**
     * When true and no bitmap is in memory, get calls onBindTemporaryBitmap before any background
     * work.
     */
    boolean hasTemporaryBitmap(String bitmapUid, Object imageSpecs);

    /**
     * Invoked on the caller's thread, before the bitmap is available.
     */
    void onBindTemporaryBitmap(View view, String bitmapUid, Object imageSpecs);

    /**
     * Invoked from one thread at a time.
     * 
     * @return the stream of the bitmap; {@code null} to download the URL, or after {@link InputStreamDownloadInstructor#setAsynchronous()} to
     *         wait for {@link InputStreamDownloadInstructor#onDownloaded(InputStream)}
     */
    InputStream getInputStream(String bitmapUid, Object imageSpecs, String url, InputStreamDownloadInstructor instructor)
        throws IOException;

    /**
     * @return the stream to decode in place of the downloaded one
     */
    InputStream onInputStreamDownloaded(String bitmapUid, Object imageSpecs, String url, InputStream inputStream);

    /**
     * Lets the instructions adjust the connection before its stream is opened.
     */
    void onBeforeBitmapDownloaded(String bitmapUid, Object imageSpecs, URLConnection urlConnection);

    /**
     * Invoked on the handler's thread, if the view still waits for this bitmap.
     *
     * @return whether the bitmap is bound
     */
    boolean onBindBitmap(boolean downloaded, View view, Bitmap bitmap, String bitmapUid, Object imageSpecs);

    /**
     * Invoked after {@link #onBindBitmap(boolean, View, Bitmap, String, Object)}, or when there is no bitmap.
     */
    void onBitmapReady(boolean allRight, View view, Bitmap bitmap, String bitmapUid, Object imageSpecs);

  }

  /**
   * Lets {@link Instructions#getInputStream(String, Object, String, InputStreamDownloadInstructor)} deliver the stream later.
   */
  public interface InputStreamDownloadInstructor
  {

    /**
     * Has to be called within getInputStream, before it returns null, for run to skip the
     * download.
     */
    void setAsynchronous();

    /**
     * May be invoked from any thread, with {@code null} when the bitmap could not be had.
     */
    void onDownloaded(InputStream inputStream);

  }

  private static final Logger log = LoggerFactory.getInstance(BasisBitmapDownloader.class);

  /**
   * Static, so all instances share three threads; daemon threads don't keep the process alive.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory()
  {
    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "BitmapDownloader");
      thread.setDaemon(true);
      return thread;
    }
  });

  private final long maxMemoryInBytes;

  private final long lowLevelMemoryWaterMarkInBytes;

  private final boolean useReferences;

  private final boolean recycleBitmap;

  /**
   * Access order (the third argument) makes iteration start with the least recently used bitmap,
   * which remember releases first. Guarded by the instance lock, like references and
   * memoryInBytes.
   */
  private final LinkedHashMap<String, Bitmap> memory = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

  /**
   * Filled only when useReferences is set; an entry is removed as soon as its URL is looked up
   * again.
   */
  private final Map<String, SoftReference<Bitmap>> references = new HashMap<String, SoftReference<Bitmap>>();

  /**
   * Sum of the byte counts of the bitmaps in memory, kept up to date by remember.
   */
  private long memoryInBytes;

  /**
   * The URL that each view waits for.
   */
  private final Map<View, String> bound = Collections.synchronizedMap(new WeakHashMap<View, String>());

  protected BasisBitmapDownloader(long maxMemoryInBytes, long lowLevelMemoryWaterMarkInBytes, boolean useReferences, boolean recycleBitmap)
  {
    this.maxMemoryInBytes = maxMemoryInBytes;
    this.lowLevelMemoryWaterMarkInBytes = lowLevelMemoryWaterMarkInBytes;
    this.useReferences = useReferences;
    this.recycleBitmap = recycleBitmap;
  }

  @Override
  public void get(boolean isPreBlocking, View view, String bitmapUid, Object imageSpecs, Handler handler, Instructions instructions)
  {
    final String url = instructions.computeUrl(bitmapUid, imageSpecs);
    // Recorded before anything else, so a request still running for an earlier URL of this view
    // finds a mismatch and binds nothing. A null URL is recorded too.
    bound.put(view, url);
    final Bitmap bitmap = url == null ? null : getBitmap(url);
    // Only when pre-blocking is a bitmap in memory bound synchronously on the caller's thread;
    // otherwise it goes through the handler below.
    if (bitmap != null && isPreBlocking == true)
    {
      instructions.onBitmapReady(instructions.onBindBitmap(false, view, bitmap, bitmapUid, imageSpecs), view, bitmap, bitmapUid, imageSpecs);
      return;
    }
    // The temporary bitmap is offered only when nothing is in memory yet.
    if (bitmap == null && instructions.hasTemporaryBitmap(bitmapUid, imageSpecs) == true)
    {
      instructions.onBindTemporaryBitmap(view, bitmapUid, imageSpecs);
    }
    // With no URL, failure is reported at once on the caller's thread, and no request is made.
    if (url == null)
    {
      instructions.onBitmapReady(false, view, null, bitmapUid, imageSpecs);
      return;
    }
    final Request request = new Request(view, bitmapUid, imageSpecs, handler, instructions, url);
    if (bitmap != null)
    {
      // Already in memory but not pre-blocking: posted to the handler without using the pool.
      request.bind(bitmap, false);
    }
    else
    {
      executor.execute(request);
    }
  }

  private synchronized Bitmap getBitmap(String url)
  {
    Bitmap bitmap = memory.get(url);
    if (bitmap == null && useReferences == true)
    {
      // Removed either way: a cleared reference is useless, and a live bitmap moves back into
      // memory below, which may release others.
      final SoftReference<Bitmap> reference = references.remove(url);
      bitmap = reference == null ? null : reference.get();
      if (bitmap != null)
      {
        remember(url, bitmap);
      }
    }
    return bitmap;
  }

  /**
   * Keeps the bitmap in memory; above the maximum, releases the least recently used ones down to the low water mark.
   */
  private synchronized void remember(String url, Bitmap bitmap)
  {
    final Bitmap previous = memory.put(url, bitmap);
    // Replacing a bitmap under the same URL adds only the difference: 400000 bytes replacing
    // 250000 adds 150000.
    memoryInBytes += bitmap.getByteCount() - (previous == null ? 0 : previous.getByteCount());
    // With a maximum of 1000000 and a low water mark of 600000, a total of 1100000 releases the
    // oldest entries until at most 600000 remain or memory is empty. The bitmap just put is the
    // most recently used, so it is released last.
    if (memoryInBytes > maxMemoryInBytes)
    {
      final Iterator<Map.Entry<String, Bitmap>> iterator = memory.entrySet().iterator();
      while (memoryInBytes > lowLevelMemoryWaterMarkInBytes && iterator.hasNext())
      {
        final Map.Entry<String, Bitmap> entry = iterator.next();
        iterator.remove();
        memoryInBytes -= entry.getValue().getByteCount();
        // Released bitmaps are recycled only without references, since a referenced bitmap may
        // still be handed back by getBitmap.
        if (useReferences == true)
        {
          references.put(entry.getKey(), new SoftReference<Bitmap>(entry.getValue()));
        }
        else if (recycleBitmap == true)
        {
          entry.getValue().recycle();
        }
      }
    }
  }

  /**
   * A bitmap to get for a view.
   */
  private final class Request
      implements Runnable, InputStreamDownloadInstructor
  {

    private final View view;

    private final String bitmapUid;

    private final Object imageSpecs;

    private final Handler handler;

    private final Instructions instructions;

    private final String url;

    /**
     * Written by setAsynchronous and read by run; volatile so the write is seen across threads.
     */
    private volatile boolean asynchronous;

    private Request(View view, String bitmapUid, Object imageSpecs, Handler handler, Instructions instructions, String url)
    {
      this.view = view;
      this.bitmapUid = bitmapUid;
      this.imageSpecs = imageSpecs;
      this.handler = handler;
      this.instructions = instructions;
      this.url = url;
    }

    public void run()
    {
      try
      {
        final InputStream inputStream;
        // Locking on the shared executor runs the instructions' getInputStream on one pool thread
        // at a time, across all instances.
        synchronized (executor)
        {
          inputStream = instructions.getInputStream(bitmapUid, imageSpecs, url, this);
        }
        // A stream from the instructions is decoded as it is, with downloaded false and without
        // onInputStreamDownloaded.
        if (inputStream != null)
        {
          bind(decode(inputStream), false);
        }
        else if (asynchronous == false)
        {
          // No stream and not asynchronous: the URL is downloaded here, on the pool thread.
          final URLConnection urlConnection = new URL(url).openConnection();
          instructions.onBeforeBitmapDownloaded(bitmapUid, imageSpecs, urlConnection);
          // The network path goes through onDownloaded as well, so onInputStreamDownloaded applies
          // and downloaded is true.
          onDownloaded(urlConnection.getInputStream());
        }
      }
      catch (IOException exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot get the bitmap with URL '" + url + "'", exception);
        }
        // Even after a failure a null bind is posted, so onBitmapReady still reports allRight
        // false.
        bind(null, false);
      }
    }

    public void setAsynchronous()
    {
      asynchronous = true;
    }

    public void onDownloaded(InputStream inputStream)
    {
      // A null stream is reported as a missing bitmap.
      bind(inputStream == null ? null : decode(instructions.onInputStreamDownloaded(bitmapUid, imageSpecs, url, inputStream)), true);
    }

    private Bitmap decode(InputStream inputStream)
    {
      // decodeStream gives null for undecodable data, and a null bitmap is never remembered.
      final Bitmap bitmap = inputStream == null ? null : BitmapFactory.decodeStream(inputStream);
      if (bitmap != null)
      {
        // Remembered under the URL before binding, so later gets for the same URL find it in
        // memory.
        remember(url, bitmap);
      }
      return bitmap;
    }

    /**
     * Binds the bitmap on the handler's thread, unless the view has been given another bitmap since.
     */
    private void bind(final Bitmap bitmap, final boolean downloaded)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          // Checked when the posted task runs, not when it is posted: if the view has been given
          // another URL since, nothing is called, not even onBitmapReady.
          if (url.equals(bound.get(view)) == true)
          {
            // Short-circuit: onBindBitmap is skipped for a null bitmap, and allRight is then
            // false.
            instructions.onBitmapReady(bitmap != null && instructions.onBindBitmap(downloaded, view, bitmap, bitmapUid, imageSpecs), view,
                bitmap, bitmapUid, imageSpecs);
          }
        }
      });
    }

  }

}
