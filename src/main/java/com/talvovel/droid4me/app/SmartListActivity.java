package com.talvovel.droid4me.app;

import com.talvovel.droid4me.ui.WrappedListView;

/**
 * An activity which displays a list.
 */
public abstract class SmartListActivity<AggregateClass>
    extends SmartActivity<AggregateClass>
{

  /**
   * @return the list, created by {@link #onRetrieveDisplayObjects()}
   */
  public abstract WrappedListView<?, ?, ?> getWrappedListView();

}
