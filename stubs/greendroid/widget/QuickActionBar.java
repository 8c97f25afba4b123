// Stands in for GreenDroid's greendroid.widget.QuickActionBar: the quick action popup as a bar.
package greendroid.widget;

import android.content.Context;

/**
 * A bar of quick actions.
 */
public class QuickActionBar
    extends QuickActionWidget
{

  public QuickActionBar(Context context)
  {
    // Adds no layout of its own, unlike GreenDroid's scrolling bar.
    super(context);
  }

}
