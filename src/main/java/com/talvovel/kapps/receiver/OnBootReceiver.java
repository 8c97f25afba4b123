/*
 * Starts the scheduling service once the device has finished booting by calling
 * SchedulerService.initialize with the receiving context; a broadcast with no action is logged as
 * an error and ignored, and any other action does nothing.
 */
package com.talvovel.kapps.receiver;

import android.content.Context;
import android.content.Intent;

import com.talvovel.droid4me.content.SmartBroadcastReceiver;
import com.talvovel.kapps.service.SchedulerService;

/**
 * Gets notified when the device has booted.
 * 
 */
public final class OnBootReceiver
    extends SmartBroadcastReceiver
{

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (log.isInfoEnabled())
    {
      log.info("The intent triggered at boot time responsible for registering the Contoso services has been started");
    }
    final String action = intent.getAction();
    if (action == null)
    {
      if (log.isErrorEnabled())
      {
        log.error("The intent triggered at boot time responsible for registering the Contoso services has been started with no action defined!");
      }
      return;
    }
    else if (action.equals(Intent.ACTION_BOOT_COMPLETED) == true)
    {
      SchedulerService.getInstance().initialize(context);
    }
  }

}
