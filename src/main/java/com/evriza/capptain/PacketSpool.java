package com.evriza.capptain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evriza.capptain.android.service.AppContext;

/**
 * Persistent storage for a list of entries, with a maximum size.
 */
final class PacketSpool {

    /**
     * Each spool has its own database file. The database and cursor open lazily and are reused
     * until close.
     */
    private SQLiteDatabase db = null;
    private Cursor cursor = null;
    private boolean fullReported = false;
    private boolean errorReported = false;
    private String name = null;
    private SpoolListener listener = null;

    public PacketSpool(String aName, SpoolListener aListener) {
        name = aName;
        listener = aListener;
    }

    private SQLiteDatabase openDatabase() {
        // Example: name "logs" gives file "capptain.logs.db". The cap is 100 * 1024 = 102400
        // bytes, and inserts beyond it fail with SQLiteFullException, which add handles by
        // purging.
        if (db == null) {
            SpoolDbHelper dbHelper = new SpoolDbHelper(AppContext.getContext(), "capptain." + name + ".db");
            db = dbHelper.getWritableDatabase();
            // Max DB size is 100KB
            db.setMaximumSize(100 * 1024);
        }
        return db;
    }

    private void loadCursor() {
        if (cursor == null) {
            // Open cursor on messages
            cursor = openDatabase().query("spool", null, null, null, null, null, null);
        } else {
            // A reused cursor is refreshed so it reflects rows added or removed since it was last
            // loaded.
            cursor.requery();
        }
    }

    /**
     * Only the first error of this instance reaches the listener; later ones are dropped. onFull
     * is likewise reported once.
     */
    private void reportError(String operation, SQLException e) {
        // Report only the first error
        if (!errorReported) {
            listener.onError(operation, e);
            errorReported = true;
        }
    }

    public void close() {
        try {
            // Close cursor if needed
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            // Close database if needed
            if (db != null) {
                db.close();
                db = null;
            }

        } catch (SQLiteException e) {
            reportError("close", e);
        }
    }

    public boolean isEmpty() {
        boolean empty = true;
        try {
            loadCursor();
            // If counting fails, the spool is reported as empty.
            empty = cursor.getCount() == 0;
        } catch (SQLException e) {
            reportError("count", e);
        }
        return empty;
    }

    public Long add(String xml, long inTimeMillis) {
        Long key = null;
        ContentValues values = new ContentValues();
        values.put("xml", xml);
        values.put("timestamp", inTimeMillis);

        // Each SQLiteFullException deletes the first row the cursor returns and retries the
        // insert. The loop ends on success, on an empty table, on a failed delete, or on any other
        // SQL error, and the last three leave key null.
        while (true) {
            try {
                key = openDatabase().insertOrThrow("spool", null, values);
                break;
            } catch (SQLiteFullException e) {
                // Purge oldest entry

                // Report database full if never done before
                if (!fullReported) {
                    listener.onFull(e);
                    fullReported = true;
                }

                // Move to first record
                loadCursor();
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    if (!remove(cursor.getLong(0))) {
                        break;
                    }
                } else {
                    break;
                }
            } catch (SQLException e) {
                reportError("put", e);
                break;
            }
        }

        // Return inserted key
        return key;
    }

    /**
     * Remove the specified key.
     *
     * @param key the key to remove
     * @return false if the delete failed
     */
    public boolean remove(long key) {
        try {
            // key is a long, so the where clause can only contain a number.
            openDatabase().delete("spool", "id = " + key, null);
            return true;
        } catch (SQLException e) {
            reportError("delete", e);
            return false;
        }
    }

    public void clear() {
        try {
            openDatabase().delete("spool", null, null);
        } catch (SQLException e) {
            reportError("clear", e);
        }
    }

    public void scan(EntryVisitor visitor) {
        try {
            loadCursor();
            while (cursor.moveToNext())
                visitor.visit(cursor.getLong(0), cursor.getString(1), cursor.getLong(2));
        } catch (SQLException e) {
            reportError("scan", e);
        }
    }

    private static final class SpoolDbHelper extends SQLiteOpenHelper {

        SpoolDbHelper(Context aContext, String aName) {
            // Schema version 1. Because onUpgrade is empty, raising it leaves existing tables
            // unchanged.
            super(aContext, aName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids increasing and never reuses them, so a lower id means an
            // earlier insert.
            db.execSQL("CREATE TABLE spool (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "xml TEXT, "
                    + "timestamp INTEGER" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    public interface EntryVisitor {
        void visit(long id, String xml, long inTimeMillis);
    }

    public interface SpoolListener {
        void onFull(SQLiteFullException e);

        void onError(String operation, SQLException e);
    }

}
