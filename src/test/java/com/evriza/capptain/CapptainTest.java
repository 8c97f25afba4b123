/*
 * Tests two failure paths of the analytics SDK under Robolectric. The first checks that a full
 * spool whose database refuses deletions still lets additions finish, and reports the failed
 * delete exactly once. The second checks that a failed device JID lookup removes its pending
 * callbacks on the main thread and never calls them.
 */
package com.evriza.capptain;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.evriza.capptain.android.service.AppContext;
import com.evriza.capptain.android.service.DeviceJidResolver;
import com.talvovel.kapps.KappsTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The analytics SDK's message spool and device JID resolver, which no job of the app reaches.
 */
@RunWith(KappsTestRunner.class)
public final class CapptainTest
{

  @Test
  public void aFullSpoolWhoseOldestRowCannotBeDeletedGivesTheMessageUp()
      throws Exception
  {
    final Context context = RuntimeEnvironment.getApplication();
    AppContext.setContext(context);
    final List<String> errors = new Vector<String>();
    final PacketSpool spool = new PacketSpool("kept", new PacketSpool.SpoolListener()
    {
      public void onFull(SQLiteFullException exception)
      {
      }

      public void onError(String operation, SQLException exception)
      {
        errors.add(operation);
      }
    });
    // Called once so that the database file and its spool table exist before the read-write
    // connection below opens them.
    spool.isEmpty();
    // The spooled messages may not be deleted
    final SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("capptain.kept.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    // The trigger aborts every DELETE on the spool table, so any purge of old rows fails.
    database.execSQL("CREATE TRIGGER kept BEFORE DELETE ON spool BEGIN SELECT RAISE(ABORT, 'kept'); END");
    database.close();
    // Twenty messages of 10 × 1024 chars each, about 200 K chars in all; the daemon thread cannot
    // keep the JVM alive if an add never returns.
    final char[] xml = new char[10 * 1024];
    Arrays.fill(xml, 'x');
    final Thread adding = new Thread(() -> {
      for (int index = 0; index < 20; index++)
      {
        spool.add(new String(xml), index);
      }
    });
    adding.setDaemon(true);
    adding.start();
    adding.join(20000);
    assertFalse("the spool keeps purging", adding.isAlive());
    // A single "delete" error is expected, which shows the spool gave the message up instead of
    // purging over and over.
    assertEquals(Arrays.asList("delete"), errors);
  }

  @Test
  public void aFailedLookupForgetsItsCallbacksOnTheMainThread()
      throws Exception
  {
    AppContext.setContext(RuntimeEnvironment.getApplication());
    final List<Thread> removers = new Vector<Thread>();
    // The static pendingCallbacks map is swapped, through reflection, for one that records which
    // thread removes an entry.
    final Field pending = DeviceJidResolver.class.getDeclaredField("pendingCallbacks");
    pending.setAccessible(true);
    pending.set(null, new HashMap<String, List<DeviceJidResolver.Callback>>()
    {
      @Override
      public List<DeviceJidResolver.Callback> remove(Object key)
      {
        removers.add(Thread.currentThread());
        return super.remove(key);
      }
    });
    // The discovery host is not reachable here
    final List<String> jids = new ArrayList<String>();
    DeviceJidResolver.resolve("354700000000001", jids::add);
    final long deadline = System.currentTimeMillis() + 20000;
    // Idles the main looper every 20 ms, for at most 20 s, so that posted work can run until a
    // removal is seen.
    while (removers.isEmpty() && System.currentTimeMillis() < deadline)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // Exactly one removal, made on the main looper's thread, and the callback never received a
    // JID.
    assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), removers);
    assertEquals(Collections.emptyList(), jids);
  }

}
