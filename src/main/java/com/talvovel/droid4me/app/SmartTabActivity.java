package com.talvovel.droid4me.app;

import android.app.TabActivity;

/**
 * The base of tab activities: the application only tells them apart from the others.
 */
@SuppressWarnings("deprecation")
public abstract class SmartTabActivity<AggregateClass>
    extends TabActivity
{

}
