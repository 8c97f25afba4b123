// Stands in for GreenDroid's greendroid.widget.QuickActionWidget: a popup window over a view that shows actions
// and tells which one is chosen.
package greendroid.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup showing its actions in a row, dismissed by a choice, a touch outside or the back key.
 */
public class QuickActionWidget
    extends PopupWindow
{

  public interface OnQuickActionClickListener
  {

    /**
     * @param position
     *          the index of the chosen action, in the order the actions were added
     */
    void onQuickActionClicked(QuickActionWidget widget, int position);

  }

  private final Context context;

  private final List<QuickAction> quickActions = new ArrayList<QuickAction>();

  private OnQuickActionClickListener onQuickActionClickListener;

  public QuickActionWidget(Context context)
  {
    super(context);
    this.context = context;
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setFocusable(true);
  }

  public void addQuickAction(QuickAction quickAction)
  {
    quickActions.add(quickAction);
  }

  public void setOnQuickActionClickListener(OnQuickActionClickListener onQuickActionClickListener)
  {
    this.onQuickActionClickListener = onQuickActionClickListener;
  }

  /**
   * Shows the actions just under the anchor view.
   */
  public void show(View anchor)
  {
    final LinearLayout row = new LinearLayout(context);
    for (int index = 0; index < quickActions.size(); index++)
    {
      final int position = index;
      final TextView item = new TextView(context);
      item.setText(quickActions.get(index).titleId);
      item.setCompoundDrawablesWithIntrinsicBounds(0, quickActions.get(index).drawableId, 0, 0);
      item.setGravity(Gravity.CENTER);
      item.setPadding(8, 8, 8, 8);
      item.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          dismiss();
          if (onQuickActionClickListener != null)
          {
            onQuickActionClickListener.onQuickActionClicked(QuickActionWidget.this, position);
          }
        }
      });
      row.addView(item);
    }
    setContentView(row);
    // Always drops down under the anchor, where GreenDroid's widget places itself above or below
    // by the room on screen and points an arrow at the anchor.
    showAsDropDown(anchor);
  }

}
