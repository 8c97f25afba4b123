package com.talvovel.kapps;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;

/**
 * The parent class of all the Kapps activities. Provides the default title bar, and the mechanisms to send a loading intent.
 */
public abstract class KappsActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent
{

}
