/*
 * Shows eight help pages in a swipeable gallery, with a row of dots marking the current page and a
 * caption below. Each page image is downloaded by its picture number, and selecting a page updates
 * both the dots and the caption. The mode comes from an intent extra: in WelcomeOnly mode the
 * button just finishes; otherwise it goes through EULA acceptance and then
 * checkAndroidMarketAndFinish. HardGallery makes each fast enough fling move exactly one page.
 */
package com.talvovel.kapps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ProgressHandler;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.download.BitmapDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays the help pages through a gallery.
 */
public final class HelpActivity
    extends BasisSetupActivity<TitleBar.TitleBarAggregate>
    implements TitleBar.TitleBarDiscarded, KappsApplication.Setup, View.OnClickListener
{

  /**
   * A gallery which won't fling easily.<br />
   * <br />
   * The default {@link Gallery} fling policy makes it easy to fling the couple of pages right away. This implementation is more conservative.
   */
  public static final class HardGallery
      extends Gallery
  {

    public HardGallery(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
    }

    public HardGallery(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public HardGallery(Context context)
    {
      super(context);
    }

    /**
     * A horizontal speed under 400 px/s is consumed with no move; a faster fling moves one page by
     * a simulated D-pad key: finger moving right gives the previous page, left the next. E.g.
     * velocityX -250 does nothing; -900 with e2 left of e1 moves forward. Returning true keeps the
     * default fling from running.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      if (Math.abs(velocityX) < 400.0f)
      {
        return true;
      }
      else if (e2.getX() > e1.getX())
      {
        this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
      }
      else
      {
        this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
      }
      return true;
    }

  }

  /**
   * A horizontal row of page dots; the selected child is the current page.
   */
  public final static class PageView
      extends LinearLayout
  {

    public PageView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      setOrientation(LinearLayout.HORIZONTAL);
    }

    public PageView(Context context)
    {
      super(context);
      setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Dots are rebuilt only when the count changes. Each dot gets half of dotEdge on both sides,
     * e.g. 10 gives 5 per side and 10 between dots; an odd value such as 7 gives 3 per side
     * through integer division.
     */
    public void setPagesCount(int count, int addDotImageResourceId, int dotEdge)
    {
      if (count != getChildCount())
      {
        removeAllViews();
        final Context context = getContext();
        for (int index = 0; index < count; index++)
        {
          final ImageView dot = new ImageView(context);
          dot.setSelected(false);
          dot.setImageResource(addDotImageResourceId);
          final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          params.leftMargin = dotEdge / 2;
          params.rightMargin = dotEdge / 2;
          addView(dot, params);
        }
      }
    }

    /**
     * An index outside the children deselects every dot.
     */
    public void setSelection(int index)
    {
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
        getChildAt(childIndex).setSelected(childIndex == index);
      }
    }

  }

  /**
   * One help page: its picture number in the download URL and its caption string.
   */
  private static final class HelpItem
  {

    final int pictureIndex;

    final int textResourceId;

    HelpItem(int pictureIndex, int textId)
    {
      this.pictureIndex = pictureIndex;
      textResourceId = textId;
    }

  }

  private HardGallery gallery;

  private PageView pageView;

  private TextView text;

  private Button enter;

  private List<HelpItem> helpItems;

  @Override
  protected ProgressHandler computeProgressHandler()
  {
    return new KappsApplication.KappsProgressHandler();
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // With no mode extra this is null, so the button takes the EULA path.
    mode = (Mode) getIntent().getSerializableExtra("mode");

    final View helpLayout = getLayoutInflater().inflate(R.layout.help, null);
    setContentView(helpLayout);
    gallery = (HardGallery) helpLayout.findViewById(R.id.gallery);
    pageView = (PageView) helpLayout.findViewById(R.id.pageView);
    text = (TextView) helpLayout.findViewById(R.id.text);
    enter = (Button) helpLayout.findViewById(R.id.enter);
    if (mode == Mode.WelcomeOnly)
    {
      enter.setText(R.string.Setup_exit);
    }
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Positions 0 to 7 map to picture numbers 1 to 8.
    helpItems = new ArrayList<HelpActivity.HelpItem>();
    helpItems.add(new HelpItem(1, R.string.Help_picture1));
    helpItems.add(new HelpItem(2, R.string.Help_picture2));
    helpItems.add(new HelpItem(3, R.string.Help_picture3));
    helpItems.add(new HelpItem(4, R.string.Help_picture4));
    helpItems.add(new HelpItem(5, R.string.Help_picture5));
    helpItems.add(new HelpItem(6, R.string.Help_picture6));
    helpItems.add(new HelpItem(7, R.string.Help_picture7));
    helpItems.add(new HelpItem(8, R.string.Help_picture8));
  }

  public void onFulfillDisplayObjects()
  {
    // The dot count follows the list size, so adding a HelpItem adds a dot.
    pageView.setPagesCount(helpItems.size(), R.drawable.help_page_view_dot,
        (int) getResources().getDimension(R.dimen.dotEdge));
    gallery.setAdapter(new BaseAdapter()
    {

      public int getCount()
      {
        return helpItems.size();
      }

      public Object getItem(int position)
      {
        return helpItems.get(position);
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        final View imageLayout;
        if (convertView == null)
        {
          imageLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_gallery_item, null);
          // New pages are sized to the gallery so each fills it; before the gallery is measured
          // its size is 0 and the layout's own params stay. Recycled views keep the size they were
          // created with.
          final int galleryWidth = gallery.getWidth();
          final int galleryHeight = gallery.getHeight();
          if (galleryWidth > 0 && galleryHeight > 0)
          {
            final Gallery.LayoutParams params = new Gallery.LayoutParams(galleryWidth, galleryHeight);
            imageLayout.setLayoutParams(params);
          }
        }
        else
        {
          imageLayout = convertView;
        }
        final HelpItem helpItem = helpItems.get(position);
        final ImageView image = (ImageView) imageLayout.findViewById(R.id.picture);
        // Picture number 3 gives the path "/applicationHelp/help_picture3.png" under
        // KAPPS_BASE_URL; help_loading shows until the download finishes.
        BitmapDownloader.getInstance(0).get(true, image,
            Constants.KAPPS_BASE_URL + "/applicationHelp/help_picture" + helpItem.pictureIndex + ".png", new AdvancedBitmapDownloader.TemporaryImageSpecs(R.drawable.help_loading),
            getHandler(), KappsApplication.CACHE_IMAGE_INSTRUCTIONS);
        return imageLayout;
      }

    });
    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Selection is the single place where dots and caption follow the gallery.
        pageView.setSelection(position);
        final HelpItem helpItem = helpItems.get(position);
        text.setText(helpItem.textResourceId);
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
      }

    });
    enter.setOnClickListener(this);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    if (view == enter)
    {
      // WelcomeOnly just closes the help; any other mode, including null, goes through EULA
      // acceptance.
      if (mode == Mode.WelcomeOnly)
      {
        finish();
      }
      else
      {
        // checkAndroidMarketAndFinish is passed as the continuation, run by onEulaAccepted.
        onEulaAccepted(new Runnable()
        {

          public void run()
          {
            checkAndroidMarketAndFinish();
          }
        });
      }
    }
  }

}
