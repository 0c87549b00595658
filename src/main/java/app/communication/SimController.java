/*
 * Answers for one SIM slot: its operator code and which slot is used for calls. Both rely on a map
 * from slot to subscription id, filled on first need or when forced, and read under the same lock.
 * The class also owns an SQLite file, opened on the first SMS write, where outgoing SMS records
 * are inserted and their status is later updated by row id.
 */
package app.communication;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shared.MobileVoip.EventLog;

/**
 * One SIM of the phone: slot -1 is the default SIM, 0 and 1 the SIM in that slot. Also keeps the
 * app's SMS records.
 */
public class SimController {
    private final Context context;
    private final int slot;
    /** slot index -> subscription id of the active SIMs */
    private final Map<Integer, Integer> dualSimMap = new HashMap<>();
    private SmsStore smsStore;

    public SimController(Context context, int slot) {
        this.context = context;
        this.slot = slot;
    }

    /** MCC and MNC of the SIM as a number (e.g. 20404), -1 when unknown. */
    public int getSimOperatorCode() {
        TelephonyManager telephonyManager = getTelephonyManager();
        try {
            // Integer.parseInt throws NumberFormatException for null and for "", so a missing
            // manager or an unknown operator both give -1, while "20404" gives 20404.
            return Integer.parseInt(telephonyManager != null ? telephonyManager.getSimOperator() : null);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads which SIM sits in which slot, when forced or not read yet. Needs READ_PHONE_STATE;
     * without it the map stays empty.
     */
    public synchronized void updateDualSimMap(boolean force) {
        // Without force a filled map is reused; an empty map, as after missing permission, is read
        // again on every call.
        if (!force && !dualSimMap.isEmpty())
            return;
        dualSimMap.clear();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;
        List<SubscriptionInfo> subscriptions = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        if (subscriptions != null) {
            for (SubscriptionInfo subscription : subscriptions)
                dualSimMap.put(subscription.getSimSlotIndex(), subscription.getSubscriptionId());
        }
    }

    /** The slot of the SIM used for calls: this controller's slot, or for the default SIM the slot of the default voice SIM (-1 unknown). */
    public synchronized int getSelectedSim() {
        if (slot >= 0)
            return slot;
        updateDualSimMap(false);
        // With the map {0: 1, 1: 2} and default voice subscription 2 the result is slot 1; no
        // match, as with an empty map, gives -1.
        int voiceSubscription = SubscriptionManager.getDefaultVoiceSubscriptionId();
        for (Map.Entry<Integer, Integer> entry : dualSimMap.entrySet()) {
            if (entry.getValue() == voiceSubscription)
                return entry.getKey();
        }
        return -1;
    }

    public void onLocalAccessCallEnded() {
        EventLog.instance.log(EventLog.Category.Phone, "Local access call ended (sim " + getSelectedSim() + ")");
    }

    public void addSms(Messaging.SmsRecord record) {
        ContentValues values = new ContentValues();
        values.put("number", record.address.number);
        values.put("date", record.date.getTime());
        values.put("text", record.text);
        values.put("status", record.status.name());
        values.put("direction", record.direction.name());
        // insert returns -1 when the row could not be written, so the record then keeps -1.
        record.id = getSmsDatabase().insert("sms", null, values);
    }

    public void updateSms(Messaging.SmsRecord record) {
        ContentValues values = new ContentValues();
        values.put("status", record.status.name());
        // Only the status column changes; the row is found by the id addSms stored in the record.
        getSmsDatabase().update("sms", values, "_id = ?", new String[]{Long.toString(record.id)});
    }

    private synchronized TelephonyManager getTelephonyManager() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (slot < 0)
            return telephonyManager;
        updateDualSimMap(false);
        // A slot with no active SIM, or no READ_PHONE_STATE, gives null, which getSimOperatorCode
        // turns into -1.
        Integer subscription = dualSimMap.get(slot);
        if (subscription == null)
            return null;
        // The manager is bound to that SIM's subscription, so it answers for that SIM rather than
        // the default one.
        return telephonyManager.createForSubscriptionId(subscription);
    }

    private synchronized SQLiteDatabase getSmsDatabase() {
        // Created on first use; the helper opens the database once and returns the same one
        // afterwards.
        if (smsStore == null)
            smsStore = new SmsStore(context);
        return smsStore.getWritableDatabase();
    }

    private static class SmsStore extends SQLiteOpenHelper {
        SmsStore(Context context) {
            super(context, "sms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, text TEXT, status TEXT, direction TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
