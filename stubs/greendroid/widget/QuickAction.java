// Stands in for GreenDroid's greendroid.widget.QuickAction: one action of a quick action popup.
package greendroid.widget;

import android.content.Context;

/**
 * An action: its drawable and its title.
 */
public class QuickAction
{

  final int drawableId;

  final int titleId;

  /**
   * The context is unused here; GreenDroid loads the drawable and title with it at once.
   */
  public QuickAction(Context context, int drawableId, int titleId)
  {
    this.drawableId = drawableId;
    this.titleId = titleId;
  }

}
