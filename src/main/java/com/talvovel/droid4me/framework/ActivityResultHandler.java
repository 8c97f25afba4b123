/*
 * Pairs startActivityForResult with a call-back: execute remembers the event under its request
 * code, and the activity passes its results to handle, which tells and forgets the matching event.
 * Each request code holds one event, so a second execute with the same code keeps only the later
 * event.
 */
package com.talvovel.droid4me.framework;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a call-back when the result of an activity started for a result comes back.
 */
public final class ActivityResultHandler
{

  /**
   * Told about the result of the activity.
   */
  public interface Event
  {

    void done(int requestCode, int resultCode, Intent data);

  }

  /**
   * Remembers an event per request code; the activity hands it its results.
   */
  public static final class CompositeHandler
  {

    private final Map<Integer, Event> events = new HashMap<Integer, Event>();

    /**
     * Starts the activity for a result, and remembers the event to tell when the result comes back.
     */
    public void execute(Activity activity, Intent intent, int requestCode, Event event)
    {
      events.put(requestCode, event);
      activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @return {@code true} if an event was waiting for that request code, and has been told
     */
    public boolean handle(int requestCode, int resultCode, Intent data)
    {
      // Removed once handled, so a second result for the same request code returns false.
      final Event event = events.remove(requestCode);
      if (event == null)
      {
        return false;
      }
      event.done(requestCode, resultCode, data);
      return true;
    }

  }

}
