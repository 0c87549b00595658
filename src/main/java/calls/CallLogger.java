/*
 * Keeps a call history table in the SQLite file "calls.db" at schema version 1. SQLiteOpenHelper
 * creates the file and runs onCreate on the first getWritableDatabase, so the table exists before
 * the first insert lands. Each insert adds one row.
 */
package calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * The app's own call history, kept in an SQLite database.
 */
public class CallLogger extends SQLiteOpenHelper {

    public CallLogger(Context context) {
        // The null factory selects the default cursor; version 1 matches the schema built in
        // onCreate.
        super(context, "calls.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type INTEGER,"
                + " own TEXT, number TEXT, name TEXT, charge INTEGER, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @param type CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE
     * @param charge the charge in micro cents, or null when unknown
     * @param durationMs the duration in milliseconds, or null when unknown
     */
    public void insert(Date date, int type, String own, String number, String name, Long charge, Long durationMs) {
        ContentValues values = new ContentValues();
        // date must not be null. getTime gives milliseconds since the epoch, so a date one second
        // after it is stored as 1000.
        values.put("date", date.getTime());
        values.put("type", type);
        values.put("own", own);
        values.put("number", number);
        values.put("name", name);
        // A null Long is stored as SQL NULL, which keeps an unknown charge or duration distinct
        // from zero.
        values.put("charge", charge);
        values.put("duration", durationMs);
        getWritableDatabase().insert("calls", null, values);
    }
}
