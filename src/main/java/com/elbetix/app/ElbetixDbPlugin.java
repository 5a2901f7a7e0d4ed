/*
 * Keeps string values by key in a single SQLite table for the web layer. load builds the open
 * helper before any call arrives, and each method then runs on the bridge's executor: get reads a
 * list of keys, set writes or deletes a batch in one transaction, clear empties the table and
 * stats reports the row count and total value length. Helper creates the kv table and, when the
 * version changes, drops and recreates it, which discards every stored row.
 */
package com.elbetix.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@CapacitorPlugin(name = "ElbetixDb")
public class ElbetixDbPlugin extends Plugin {

    /**
     * Set in load and shared by every method; it stays null until load has run.
     */
    private Helper helper;

    @Override
    public void load() {
        helper = new Helper(getContext());
    }

    @PluginMethod
    public void get(PluginCall call) {
        // A missing keys array becomes an empty list, so the call resolves with an empty values
        // object.
        JSArray keysArr = call.getArray("keys");
        getBridge()
                .execute(
                        () -> {
                            try {
                                List<String> keys = keysArr == null
                                        ? Collections.emptyList()
                                        : keysArr.toList();
                                JSObject values = new JSObject();
                                SQLiteDatabase db = helper.getReadableDatabase();
                                for (String key : keys) {
                                    try (Cursor cur =
                                            db.rawQuery(
                                                    "SELECT value FROM kv WHERE key = ?",
                                                    new String[] { key })) {
                                        // A key with no row is left out of values rather than set
                                        // to null.
                                        if (cur.moveToFirst()) values.put(key, cur.getString(0));
                                    }
                                }
                                JSObject out = new JSObject();
                                out.put("values", values);
                                call.resolve(out);
                            } catch (Exception e) {
                                call.reject("Local database read failed: " + e.getMessage());
                            }
                        });
    }

    @PluginMethod
    public void set(PluginCall call) {
        JSObject entries = call.getObject("entries", new JSObject());
        getBridge()
                .execute(
                        () -> {
                            // The whole batch shares one transaction, so a failure at any key
                            // rejects the call and rolls back the writes made before it.
                            SQLiteDatabase db = helper.getWritableDatabase();
                            db.beginTransaction();
                            try {
                                long now = System.currentTimeMillis();
                                Iterator<String> it = entries.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    // A null value deletes the key.
                                    if (entries.isNull(key)) {
                                        db.delete("kv", "key = ?", new String[] { key });
                                        continue;
                                    }
                                    ContentValues cv = new ContentValues();
                                    cv.put("key", key);
                                    // getString turns non-string values into text, so a number 42
                                    // is stored as "42".
                                    cv.put("value", entries.getString(key));
                                    cv.put("updated_at", now);
                                    // On a key that already exists, the primary key conflict
                                    // replaces the old row, refreshing its value and updated_at.
                                    db.insertWithOnConflict(
                                            "kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                                db.setTransactionSuccessful();
                                call.resolve();
                            } catch (Exception e) {
                                call.reject("Local database write failed: " + e.getMessage());
                            } finally {
                                // endTransaction commits only if setTransactionSuccessful was
                                // reached; otherwise the batch is rolled back.
                                db.endTransaction();
                            }
                        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        getBridge()
                .execute(
                        () -> {
                            // A null where clause deletes every row but keeps the table.
                            helper.getWritableDatabase().delete("kv", null, null);
                            call.resolve();
                        });
    }

    @PluginMethod
    public void stats(PluginCall call) {
        getBridge()
                .execute(
                        () -> {
                            JSObject out = new JSObject();
                            // length() on a TEXT value counts its characters, and coalesce turns
                            // the null sum of an empty table into 0.
                            try (Cursor cur =
                                    helper.getReadableDatabase()
                                            .rawQuery(
                                                    "SELECT count(*), coalesce(sum(length(value)), 0) FROM kv",
                                                    null)) {
                                // An aggregate query without GROUP BY always yields exactly one
                                // row, so moveToFirst lands on it.
                                cur.moveToFirst();
                                out.put("rows", cur.getLong(0));
                                out.put("bytes", cur.getLong(1));
                            }
                            call.resolve(out);
                        });
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Raising the version number makes SQLiteOpenHelper call onUpgrade on the next open.
            super(context, "elbetix.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE kv ("
                            + "key TEXT PRIMARY KEY, "
                            + "value TEXT NOT NULL, "
                            + "updated_at INTEGER NOT NULL"
                            + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table with all of its rows before creating it again.
            db.execSQL("DROP TABLE IF EXISTS kv");
            onCreate(db);
        }
    }
}
