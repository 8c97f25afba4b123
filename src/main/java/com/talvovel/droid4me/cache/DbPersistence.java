/*
 * Persistence backed by an SQLite table with one row per URI, holding the timestamp in
 * milliseconds and the data as a blob. Each instance takes its file and table name from the static
 * arrays at its position, so FILE_NAMES and TABLE_NAMES must be set before the first instance is
 * created. Database handles are opened lazily and kept per file path in a static map, so instances
 * that share a file share one connection, each with its own table. Reads return streams over bytes
 * already copied from the cursor.
 */
package com.talvovel.droid4me.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistence in an SQLite table, one table per instance; the instances which share a file share its database.
 */
public final class DbPersistence
    extends Persistence
{

  private static final Logger log = LoggerFactory.getInstance(DbPersistence.class);

  /**
   * The database file name of each instance.
   */
  public static String[] FILE_NAMES;

  /**
   * The table name of each instance.
   */
  public static String[] TABLE_NAMES;

  private static final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

  private final File file;

  private final String table;

  private SQLiteDatabase database;

  public DbPersistence(String directoryPath, int position)
  {
    // position must be a valid index in both FILE_NAMES and TABLE_NAMES, and both arrays must be
    // set, or the constructor throws.
    file = new File(directoryPath, FILE_NAMES[position]);
    table = TABLE_NAMES[position];
  }

  /**
   * @return the database of the file, shared by the instances of that file, and opened again if it was closed
   */
  private SQLiteDatabase getDatabase()
  {
    // Locking the shared map keeps two instances of the same file from opening it twice at once.
    synchronized (databases)
    {
      // An instance keeps its own handle while it is open, and only otherwise looks up the shared
      // one or opens a new one.
      if (database == null || database.isOpen() == false)
      {
        database = databases.get(file.getPath());
        if (database == null || database.isOpen() == false)
        {
          // The parent directories are created first, because opening the database file does not
          // create missing directories.
          file.getParentFile().mkdirs();
          database = SQLiteDatabase.openOrCreateDatabase(file, null);
          databases.put(file.getPath(), database);
        }
        // The table is created each time a handle is acquired, so a second table in a file already
        // open still gets created; the table name is concatenated because SQL cannot bind
        // identifiers.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (uri TEXT PRIMARY KEY, timestamp INTEGER, data BLOB)");
      }
      return database;
    }
  }

  @Override
  public Business.InputAtom extractInputStream(String uri)
  {
    final Cursor cursor = getDatabase().rawQuery("SELECT timestamp, data FROM " + table + " WHERE uri = ?", new String[] { uri });
    try
    {
      // No row gives null; the blob is copied into memory, so the stream stays readable after the
      // cursor is closed.
      return cursor.moveToFirst() == false ? null : new Business.InputAtom(new Date(cursor.getLong(0)), new ByteArrayInputStream(
          cursor.getBlob(1)));
    }
    finally
    {
      cursor.close();
    }
  }

  @Override
  public Business.InputAtom flushInputStream(String uri, Business.InputAtom inputAtom)
  {
    final byte[] bytes;
    try
    {
      // The whole stream is read into memory before anything is written.
      bytes = WebServiceCaller.getBytes(inputAtom.inputStream);
    }
    catch (IOException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot read the stream to persist under the URI '" + uri + "'", exception);
      }
      // When the stream cannot be read, nothing is stored and null is returned.
      return null;
    }
    final ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("timestamp", inputAtom.timestamp.getTime());
    values.put("data", bytes);
    // uri is the primary key, so CONFLICT_REPLACE turns a second write under the same URI into a
    // replacement of the row.
    getDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    // The given stream has been consumed, so the caller gets a new atom over the stored bytes with
    // the same timestamp.
    return new Business.InputAtom(inputAtom.timestamp, new ByteArrayInputStream(bytes));
  }

  @Override
  public void remove(String uri)
  {
    getDatabase().delete(table, "uri = ?", new String[] { uri });
  }

  @Override
  protected void clear()
  {
    // A null where clause deletes every row but keeps the table.
    getDatabase().delete(table, null, null);
  }

}
