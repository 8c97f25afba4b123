/*
 * Builds an animated promotional banner for one featured app, plus two custom views that draw its
 * decoration. A list wrapper inflates the banner layout and caches its sub-views in an attributes
 * object. On update, that object starts three bitmap downloads for the first featured entry. Once
 * all three have reported, a chain of translate animations runs, each started from the previous
 * one's end callback. A shared isRunning flag makes further updates do nothing until the chain's
 * last step clears it. ObliqueTextView draws its text along a rising line, and BeamedLayout paints
 * alternating light and dark wedges that meet at its centre.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotix.androidmarket.AndroidMarketWiredService;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.kapps.bo.AppOfTheX;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class AppOfTheXBanner
{

  /**
   * Connects the banner data to the framework's wrapper. New views come from the apps_of_the_x
   * layout, and their sub-views are kept in an AppsOfTheXAttributes. Each update reads the
   * reference's current value, so a new AppsOfTheXData set into the reference is what the next
   * update shows.
   */
  static final class AppsOfTheXWrapper
      extends DetailsProvider.BusinessViewWrapper<AtomicReference<AppsOfTheXData>>
  {

    /**
     * Passed to every update, which uses it to post download callbacks and to start the animation
     * chain.
     */
    private final Handler handler;

    public AppsOfTheXWrapper(AtomicReference<AppsOfTheXData> businessObject, Handler handler)
    {
      super(businessObject);
      this.handler = handler;
    }

    @Override
    protected View createNewView(Activity activity, AtomicReference<AppsOfTheXData> businessObject)
    {
      return activity.getLayoutInflater().inflate(R.layout.apps_of_the_x, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View layout, AtomicReference<AppsOfTheXData> businessObject)
    {
      return new AppsOfTheXAttributes(layout);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View layout, AtomicReference<AppsOfTheXData> businessObject,
        int position)
    {
      ((AppsOfTheXAttributes) viewAttributes).update(activity, handler, businessObject.get().appsOfTheX, businessObject.get().marketApplications);
    }

  }

  /**
   * Pairs the featured entries with market results keyed by package name. The first entry's
   * packageName is the key that update looks up.
   */
  static final class AppsOfTheXData
  {

    List<AppOfTheX> appsOfTheX;

    Map<String, ApplicationResult> marketApplications;

    public AppsOfTheXData(List<AppOfTheX> appsOfTheX, Map<String, ApplicationResult> marketApplications)
    {
      this.appsOfTheX = appsOfTheX;
      this.marketApplications = marketApplications;
    }

  }

  /**
   * Sub-views looked up once per inflated layout, so later updates do not search the view tree
   * again.
   */
  static final class AppsOfTheXAttributes
  {

    private final View containerBlock;

    private final View appsOfTheXBlock;

    private final TextView appOfTheXLabel;

    private final View introductionBlock;

    private final TextView introductionTitle;

    private final TextView introductionBody;

    private final View promotionalPictureBlock;

    private final ImageView promotionalPicture;

    private final View applicationBlock;

    private final ImageView applicationIcon;

    private final TextView applicationLabel;

    private final TextView advertiser;

    private final TextView applicationCategory;

    private final View moreBlock;

    private final View viewInApplicationButton;

    private final ImageView viewInApplicationIcon;

    private final View viewOnMarketButton;

    /**
     * Set when update starts a cycle and cleared only in the last onAnimationEnd. While it is
     * true, update returns at once. If fewer than three downloads ever report, the chain never
     * starts and the flag stays set.
     */
    private boolean isRunning;

    /**
     * Start and repeat hooks are empty and final, so each step of the chain supplies only
     * onAnimationEnd.
     */
    private static abstract class OnEndAnimationListener
        implements Animation.AnimationListener
    {
      @Override
      public final void onAnimationStart(Animation animation)
      {
      }

      @Override
      public final void onAnimationRepeat(Animation animation)
      {
      }
    }

    /**
     * An id that is missing from the layout leaves its field null, which fails only when the field
     * is first used. A wrong view type fails here on the cast.
     */
    public AppsOfTheXAttributes(View layout)
    {
      containerBlock = layout.findViewById(R.id.containerBlock);
      appsOfTheXBlock = layout.findViewById(R.id.appOfTheXBlock);
      appOfTheXLabel = (TextView) layout.findViewById(R.id.appOfTheXLabel);
      introductionBlock = layout.findViewById(R.id.introductionBlock);
      introductionTitle = (TextView) layout.findViewById(R.id.introductionTitle);
      introductionBody = (TextView) layout.findViewById(R.id.introductionBody);
      promotionalPictureBlock = layout.findViewById(R.id.promotionalPictureBlock);
      promotionalPicture = (ImageView) layout.findViewById(R.id.promotionalPicture);
      applicationBlock = layout.findViewById(R.id.applicationBlock);
      applicationIcon = (ImageView) layout.findViewById(R.id.applicationIcon);
      applicationLabel = (TextView) layout.findViewById(R.id.applicationLabel);
      advertiser = (TextView) layout.findViewById(R.id.advertiser);
      applicationCategory = (TextView) layout.findViewById(R.id.applicationCategory);
      moreBlock = layout.findViewById(R.id.moreBlock);
      viewInApplicationButton = layout.findViewById(R.id.viewInApplicationButton);
      viewInApplicationIcon = (ImageView) layout.findViewById(R.id.viewInApplicationIcon);
      viewOnMarketButton = layout.findViewById(R.id.viewOnMarketButton);
    }

    /**
     * Only the first list entry is shown, so the list must not be empty. marketApplications must
     * hold an entry for that entry's packageName, because marketApplication is dereferenced
     * without a check.
     */
    public void update(final Activity activity, final Handler handler, List<AppOfTheX> businessObject,
        Map<String, ApplicationResult> marketApplications)
    {
      if (isRunning == false)
      {
        isRunning = true;
        // Hidden for the whole cycle and shown again only when the final exit animation ends.
        moreBlock.setVisibility(View.INVISIBLE);
        // We animate the first
        final AppOfTheX appOfTheX = businessObject.get(0);
        AppOfTheXBanner.computeXOffset(appOfTheXLabel, R.string.XDay);
        appOfTheXLabel.setText(R.string.XDay);
        final ApplicationResult marketApplication = marketApplications.get(appOfTheX.packageName);
        // One listener serves three views. The market button opens the vending application with
        // -1. The container and the in-app button start AppActivity with the package name and the
        // entry as extras.
        final View.OnClickListener onClickListener = new View.OnClickListener()
        {
          public void onClick(View view)
          {
            if (view == viewOnMarketButton)
            {
              AppsActivity.openVendingApplication(activity, marketApplication.applicationId, marketApplication.applicationPackageName,
                  appOfTheX, -1);
            }
            else
            {
              containerBlock.getContext().startActivity(
                  new Intent(containerBlock.getContext(), AppActivity.class).putExtra("packageName", appOfTheX.packageName).putExtra(
                      "appOfTheX", appOfTheX));
            }
          }
        };
        containerBlock.setOnClickListener(onClickListener);
        viewInApplicationButton.setOnClickListener(onClickListener);
        viewOnMarketButton.setOnClickListener(onClickListener);
        // Created fresh for each cycle, so reports from one cycle never count toward another.
        final AtomicInteger readyCount = new AtomicInteger(0);
        final AppsActivity.ApplicationIconInstructions applicationIconInstructions = new AppsActivity.ApplicationIconInstructions()
        {
          @Override
          public void onBitmapReady(boolean isDownloaded, View binder, Bitmap bitmap, String imageURl, Object facultativeParameter)
          {
            // The inherited handling runs first; only then is the count posted to the handler.
            super.onBitmapReady(isDownloaded, binder, bitmap, imageURl, facultativeParameter);
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                // The counter is shared by all three downloads below, so 3 must match the number
                // of BitmapDownloader.get calls. A download counts once reported, done or failed,
                // and the animation starts on the third, on the handler's thread.
                if (readyCount.incrementAndGet() == 3)
                {
                  AppsOfTheXAttributes.this.startAnimation(handler, appOfTheX, marketApplication);
                }
              }
            });
          }

          @Override
          public boolean onBindBitmap(boolean isNotLoadedNow, View binder, Bitmap bitmap, String imageURl, Object facultativeParameter)
          {
            final boolean result;
            // The in-app button's icon is scaled, without filtering, to a square of
            // appOfTheXApplicationIconEdge pixels and reported as bound. The int cast truncates,
            // so a dimension of 48.7 gives 48 by 48. Other targets use the inherited binding.
            if (binder == viewInApplicationIcon)
            {
              final int size = (int) binder.getResources().getDimension(R.dimen.appOfTheXApplicationIconEdge);
              ((ImageView) binder).setImageBitmap(Bitmap.createScaledBitmap(bitmap, size, size, false));
              result = true;
            }
            else
            {
              result = super.onBindBitmap(isNotLoadedNow, binder, bitmap, imageURl, facultativeParameter);
            }
            return result;
          }
        };
        // All three downloads use the market applicationId and share one instruction object. The
        // launch icon is requested twice, once for each target view.
        BitmapDownloader.getInstance().get(promotionalPicture, marketApplication.applicationId,
            AndroidMarketWiredService.ResourceType.PromotionalImage, handler, applicationIconInstructions);
        BitmapDownloader.getInstance().get(applicationIcon, marketApplication.applicationId, AndroidMarketWiredService.ResourceType.LaunchIcon,
            handler, applicationIconInstructions);
        BitmapDownloader.getInstance().get(viewInApplicationIcon, marketApplication.applicationId,
            AndroidMarketWiredService.ResourceType.LaunchIcon, handler, applicationIconInstructions);
      }
    }

    private void startAnimation(final Handler handler, final AppOfTheX appOfTheX, final ApplicationResult marketApplication)
    {
      // Texts are filled in before any motion starts. A null introduction title or body falls back
      // to a string resource, and the advertiser name is formatted into a resource string.
      introductionTitle
          .setText(appOfTheX.introductionTitle == null ? introductionTitle.getContext()
              .getString(R.string.appOfTheXBanner_introductionTitle) : appOfTheX.introductionTitle);
      introductionBody.setText(appOfTheX.introductionBody == null ? introductionBody.getContext().getString(
          R.string.appOfTheXBanner_introductionBody) : appOfTheX.introductionBody);
      applicationLabel.setText(marketApplication.applicationName);
      applicationCategory.setText(marketApplication.applicationCategory);
      advertiser.setText(advertiser.getContext().getString(R.string.appOfTheXBanner_advertiser, appOfTheX.advertiser));
      // Posting with zero delay moves the geometry reads and the whole chain to a later pass of
      // the handler's queue instead of running them inline.
      handler.postDelayed(new Runnable()
      {
        public void run()
        {
          // Every step lasts this duration. Each exit step first waits the pause duration, via
          // setStartOffset.
          final int animationDurationInMilliseconds = containerBlock.getContext()
              .getResources()
              .getInteger(R.integer.appOfTheXAnimationDurationInMilliseconds);
          final int pauseDurationInMilliseconds = containerBlock.getContext().getResources().getInteger(
              R.integer.appOfTheXPauseDurationInMilliseconds);
          final int width = containerBlock.getWidth();
          final int left = appsOfTheXBlock.getLeft();
          // Example: with left 120 and width 480, xRatio is 0.25. The block then moves 0.25 of its
          // parent's width to the left, which is 120 px when that parent is also 480 wide,
          // bringing its left edge to x 0.
          final float xRatio = (float) left / width;
          final TranslateAnimation appOfTheXBlockAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT,
              -xRatio, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
          appOfTheXBlockAnimation.setInterpolator(new DecelerateInterpolator());
          // Keeps the block at its shifted position after the animation ends, because the final
          // exit animation starts from -xRatio.
          appOfTheXBlockAnimation.setFillAfter(true);
          appOfTheXBlockAnimation.setDuration(animationDurationInMilliseconds);
          appOfTheXBlockAnimation.setAnimationListener(new OnEndAnimationListener()
          {
            @Override
            public void onAnimationEnd(Animation animation)
            {
              // Starts one parent height above the block's position and drops to 0. The block is
              // made visible just before this starts.
              final TranslateAnimation introductionBlockInAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                  Animation.RELATIVE_TO_PARENT, -1f, Animation.ABSOLUTE, 0f);
              introductionBlockInAnimation.setInterpolator(new DecelerateInterpolator());
              introductionBlockInAnimation.setFillAfter(true);
              introductionBlockInAnimation.setDuration(animationDurationInMilliseconds);
              introductionBlock.setVisibility(View.VISIBLE);
              introductionBlockInAnimation.setAnimationListener(new OnEndAnimationListener()
              {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                  // Moves down by one parent height after the pause, speeding up as it goes. There
                  // is no fillAfter; the end handler hides the block instead.
                  final TranslateAnimation introductionBlockOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f,
                      Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 1f);
                  introductionBlockOutAnimation.setInterpolator(new AccelerateInterpolator());
                  introductionBlockOutAnimation.setDuration(animationDurationInMilliseconds);
                  introductionBlockOutAnimation.setStartOffset(pauseDurationInMilliseconds);
                  introductionBlockOutAnimation.setAnimationListener(new OnEndAnimationListener()
                  {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                      introductionBlock.setVisibility(View.INVISIBLE);
                      // The two introduction animation objects are reused on
                      // promotionalPictureBlock. Swapping the listener before restarting makes the
                      // in-animation's end lead to the picture's exit; without the swap it would
                      // rerun the introduction exit step.
                      introductionBlockInAnimation.setAnimationListener(new OnEndAnimationListener()
                      {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                          // Swapped only after this animation's first run, on introductionBlock,
                          // has ended. Its second run, on the picture, then leads to the
                          // application block.
                          introductionBlockOutAnimation.setAnimationListener(new OnEndAnimationListener()
                          {
                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                              // Enters from one parent width to the right and ends at its laid-out
                              // position, so no fillAfter is needed.
                              final TranslateAnimation applicationBlockInAnimation = new TranslateAnimation(
                                  Animation.RELATIVE_TO_PARENT, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
                              applicationBlockInAnimation.setInterpolator(new DecelerateInterpolator());
                              applicationBlockInAnimation.setDuration(animationDurationInMilliseconds);
                              promotionalPictureBlock.setVisibility(View.INVISIBLE);
                              applicationBlock.setVisibility(View.VISIBLE);
                              applicationBlockInAnimation.setAnimationListener(new OnEndAnimationListener()
                              {
                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                  // Leaves to the right by one parent width after the pause.
                                  final TranslateAnimation applicationBlockOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f,
                                      Animation.RELATIVE_TO_PARENT, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
                                  applicationBlockOutAnimation.setInterpolator(new AccelerateInterpolator());
                                  applicationBlockOutAnimation.setDuration(animationDurationInMilliseconds);
                                  applicationBlockOutAnimation.setStartOffset(pauseDurationInMilliseconds);
                                  applicationBlockOutAnimation.setAnimationListener(new OnEndAnimationListener()
                                  {
                                    // Final step: once the block is gone the more block appears
                                    // and the flag is cleared, so the next update can start a new
                                    // cycle.
                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                      applicationBlock.setVisibility(View.INVISIBLE);
                                      moreBlock.setVisibility(View.VISIBLE);
                                      isRunning = false;
                                    }
                                  });
                                  // Starts from -xRatio, where the first animation's fillAfter
                                  // left the block, and ends a full parent width to the left. It
                                  // has the same duration and offset as the application block's
                                  // exit and is started in the same callback, so the two leave
                                  // together.
                                  final TranslateAnimation appOfTheXBlockOutAnimation = new TranslateAnimation(
                                      Animation.RELATIVE_TO_PARENT, -xRatio, Animation.RELATIVE_TO_PARENT, -1f, Animation.ABSOLUTE, 0f,
                                      Animation.ABSOLUTE, 0f);
                                  appOfTheXBlockOutAnimation.setInterpolator(new AccelerateInterpolator());
                                  appOfTheXBlockOutAnimation.setDuration(animationDurationInMilliseconds);
                                  appOfTheXBlockOutAnimation.setStartOffset(pauseDurationInMilliseconds);
                                  appsOfTheXBlock.startAnimation(appOfTheXBlockOutAnimation);
                                  applicationBlock.startAnimation(applicationBlockOutAnimation);
                                }
                              });
                              applicationBlock.startAnimation(applicationBlockInAnimation);
                            }
                          });
                          promotionalPictureBlock.startAnimation(introductionBlockOutAnimation);
                        }
                      });
                      promotionalPictureBlock.startAnimation(introductionBlockInAnimation);
                    }
                  });
                  introductionBlock.startAnimation(introductionBlockOutAnimation);
                }
              });
              introductionBlock.startAnimation(introductionBlockInAnimation);
            }
          });
          appsOfTheXBlock.startAnimation(appOfTheXBlockAnimation);
        }
      }, 0);
    }

  }

  /**
   * Computes the offset of the X for the given string resource; the offset is not applied to the view.
   */
  public static void computeXOffset(TextView view, int ofTheXStringId)
  {
    switch (ofTheXStringId)
    {
    case R.string.XWeek:
      float offsetShadow = 4 * view.getResources().getDisplayMetrics().density;
      break;
    default:
      float offset = 10 * view.getResources().getDisplayMetrics().density;
      break;
    }
  }

  /**
   * A view which the sub-text is oblique
   */
  public final static class ObliqueTextView
      extends TextView
  {

    private Paint paint;

    private Path path;

    /**
     * Vertical rise per horizontal pixel of the text line. It is also used to compute the start
     * offset along the path.
     */
    final float slope = 0.1521739f;

    public ObliqueTextView(Context context)
    {
      super(context);
      initialize();
    }

    public ObliqueTextView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      initialize();
    }

    public ObliqueTextView(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
      initialize();
    }

    /**
     * Colour, size and typeface are copied into the paint once. Later changes to them on the
     * TextView do not reach the drawing. A shadow is added only when the autoLink mask equals
     * Linkify.ALL.
     */
    private void initialize()
    {
      paint = new Paint();
      if (getAutoLinkMask() == Linkify.ALL)
      {
        paint.setShadowLayer(1.5f, -6, 3, getResources().getColor(R.color.app_of_the_x_shadow));
      }
      paint.setAntiAlias(true);
      paint.setColor(getTextColors().getDefaultColor());
      paint.setTextSize(getTextSize());
      paint.setTypeface(getTypeface());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      // Built on the first draw and then kept, so later size or padding changes do not rebuild it.
      // It starts at the bottom-left inside the padding and rises by (width - paddingLeft) * slope
      // at the right edge.
      if (path == null)
      {
        path = new Path();
        path.moveTo(getPaddingLeft(), getHeight() - getPaddingBottom());
        path.lineTo(getWidth(), getHeight() - getPaddingBottom() - (getWidth() - getPaddingLeft()) * slope);
      }
      // super is not called, so this path text replaces TextView's normal rendering. Example:
      // width 200, height 60, no padding gives a line ending near y 29.6 and an offset of about
      // 0.152 * 29.6, or roughly 4.5 px.
      canvas.drawTextOnPath(getText().toString(), path, slope * (getHeight() - getWidth() * slope), 0, paint);
    }

  }

  /**
   * The layout which displays the beamed background
   */
  public final static class BeamedLayout
      extends FrameLayout
  {

    /**
     * Scale from a 474-unit reference width to the real width. Zero means it has not been computed
     * yet.
     */
    private float widthRatio;

    private Paint lightPaint, darkPaint;

    /**
     * @see android.view.View#View(Context, AttributeSet, int)
     */
    public BeamedLayout(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
      initialize();
    }

    /**
     * @see android.view.View#View(Context, AttributeSet)
     */
    public BeamedLayout(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      initialize();
    }

    /**
     * @see android.view.View#View(Context)
     */
    public BeamedLayout(Context context)
    {
      super(context);
      initialize();
    }

    /**
     * Fields are initialized from here
     */
    private void initialize()
    {
      lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      lightPaint.setColor(getResources().getColor(R.color.app_of_the_x_beam_light));
      lightPaint.setStyle(Paint.Style.FILL);
      darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      darkPaint.setColor(getResources().getColor(R.color.app_of_the_x_beam_dark));
      darkPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      // The parent draws first, then the wedges. Children are drawn afterwards by dispatchDraw, so
      // the wedges sit beneath them.
      super.onDraw(canvas);
      // Computed at the first draw with a non-zero width. A width of 0 leaves it at 0, and it is
      // retried on the next draw. Later width changes keep the old ratio. Example: width 948 gives
      // 2, so reference x 55, 82 and 193 land at 110, 164 and 386.
      if (widthRatio == 0)
      {
        widthRatio = getWidth() / 474f;
      }
      // Every wedge has its apex at the centre. The edges are cut at reference x 55, 82 and 193
      // from each side and at the centre line.
      final float xCenter = getWidth() / 2f;
      final float yCenter = getHeight() / 2f;
      Path path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      // Left light area, bounded by the left edge, running from reference x 55 at the top to 82 at
      // the bottom.
      path.moveTo(55 * widthRatio, +0);
      path.lineTo(xCenter, yCenter);
      path.lineTo(82 * widthRatio, getHeight());
      path.lineTo(+0, getHeight());
      path.lineTo(+0, +0);
      path.close();
      canvas.drawPath(path, lightPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.moveTo(55 * widthRatio, +0);
      path.lineTo(193 * widthRatio, +0);
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, darkPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.moveTo(193 * widthRatio, 0);
      path.lineTo(xCenter, +0);
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, lightPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.moveTo(xCenter, +0);
      path.lineTo(getWidth() - 193 * widthRatio, +0);
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, darkPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.moveTo(getWidth() - 193 * widthRatio, +0);
      path.lineTo(getWidth() - 82 * widthRatio, +0);
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, lightPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      // Right dark area, mirroring the left one: 82 from the right at the top and 55 at the
      // bottom.
      path.moveTo(getWidth() - 82 * widthRatio, +0);
      path.lineTo(getWidth(), +0);
      path.lineTo(getWidth(), getHeight());
      path.lineTo(getWidth() - 55 * widthRatio, getHeight());
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, darkPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.moveTo(getWidth() - 55 * widthRatio, getHeight());
      path.lineTo(getWidth() - 193 * widthRatio, getHeight());
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, lightPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.moveTo(getWidth() - 193 * widthRatio, getHeight());
      path.lineTo(xCenter, getHeight());
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, darkPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.moveTo(xCenter, getHeight());
      path.lineTo(193 * widthRatio, getHeight());
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, lightPaint);
      path = new Path();
      path.setFillType(Path.FillType.EVEN_ODD);
      // This wedge overlaps the left light area between reference x 55 and 82 on the bottom edge.
      // Because it is painted later, that band ends up dark, so changing the drawing order changes
      // the picture.
      path.moveTo(193 * widthRatio, getHeight());
      path.lineTo(55 * widthRatio, getHeight());
      path.lineTo(xCenter, yCenter);
      path.close();
      canvas.drawPath(path, darkPaint);
    }

  }

}
