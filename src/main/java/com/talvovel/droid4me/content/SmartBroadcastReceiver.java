/*
 * Gives every broadcast receiver of the application one shared logger through a common abstract
 * base.
 */
package com.talvovel.droid4me.content;

import android.content.BroadcastReceiver;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * The base of the application's broadcast receivers.
 */
public abstract class SmartBroadcastReceiver
    extends BroadcastReceiver
{

  protected static final Logger log = LoggerFactory.getInstance(SmartBroadcastReceiver.class);

}
