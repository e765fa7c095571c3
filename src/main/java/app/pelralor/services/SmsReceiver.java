/*
 * Scores the sender of each incoming SMS while the score_sms preference is on (the default). It
 * takes the sender of the last PDU, skips senders found in the contacts, and records an entry with
 * call type 7. A local score-list hit is recorded at once; otherwise a placeholder is kept and a
 * background NumberLookupTask reports to lookupHandler, which records the result. scoreStore and
 * currentEntry are instance fields shared between onReceive and that handler.
 */
package app.pelralor.services;

import model.CallerInfo;
import model.LookupRequest;

import app.pelralor.loader.LocalScoreList;
import app.pelralor.loader.NumberLookupTask;
import app.database.CallScoreStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    private CallScoreStore scoreStore;
    private CallerInfo currentEntry = null;
    private String senderNumber = "";

    /**
     * Inserts the entry as type 7 and stores any non-negative id back into it. It does nothing
     * while scoreStore is null, which holds until onReceive creates it. The store is closed after
     * each insert, and errors are swallowed.
     */
    public void recordScore(CallerInfo callerInfo) {
        try {
            if (scoreStore != null) {
                LookupRequest lookupJob = callerInfo.toRequest();
                lookupJob.calltype = 7;
                long id = scoreStore.insertScore(lookupJob);
                if (id > -1) callerInfo.setId(id);
                scoreStore.close();
            }
        } catch (Exception ex) {
            // Nothing
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final android.content.SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (mPrefs.getBoolean("score_sms", true)) {
            Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
            SmsMessage[] msgs = null;
            // The format extra tells createFromPdu whether the PDUs are 3GPP or 3GPP2.
            String format = bundle.getString("format");
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus != null) {        //---retrieve the SMS message received---
                msgs = new SmsMessage[pdus.length];
                // A multi-part message arrives as several PDUs, and senderNumber ends up as the
                // address of the last one.
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    senderNumber = msgs[i].getOriginatingAddress();
                }
                // An empty sender, the field's starting value, skips all scoring.
                if (senderNumber.compareTo("") != 0) {
                    try {
                        // Senders found in the contacts are not scored; without contacts
                        // permission the check is skipped.
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(senderNumber));
                        Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                        boolean contactFound = c.moveToFirst();
                        c.close();
                        if (contactFound) {
                            return;
                        }
                    }
                    catch (SecurityException e)
                    {
                        Log.d("ContentValues", "Security Exception on Incoming Call Contacts Check");
                         //This mean, we dont have permissions to check the contact list.
                    }
                    // Created before either path so that recordScore can write both the local hit
                    // and the later lookup result.
                    scoreStore = new CallScoreStore(context);

                    LookupRequest lookupJob = new LookupRequest();
                    LocalScoreList localScorelist = new LocalScoreList(context);
                    lookupJob.number = senderNumber;
                    CallerInfo localScore = localScorelist.findLocal(lookupJob);
                    if (localScore != null)
                    {
                        recordScore(localScore);
                    }
                    else
                    {
                        // Placeholder with score "5", whose id carries over to the lookup result
                        // in lookupHandler.
                        this.currentEntry = new CallerInfo();
                        this.currentEntry.setNumber(senderNumber);
                        this.currentEntry.setFormattedNumber(senderNumber);
                        this.currentEntry.setSearches("0");
                        this.currentEntry.setScore("5");
                        this.currentEntry.setCommentCount("0");
                        NumberLookupTask lookupTask = new NumberLookupTask(lookupJob, lookupHandler, false, context);
                        Thread scanTask = new Thread(lookupTask);
                        scanTask.start();
                    }
                    Log.d("pelralor SmsReceiver", "SMS checked by pelralor: " + senderNumber);
                }
            }
        }
    }

    /**
     * The no-arg Handler binds to the looper of the thread that builds this receiver. arg1 1
     * carries a CallerInfo, which takes the current entry's id if that has one and is then
     * recorded; other values are ignored.
     */
    final Handler lookupHandler = new Handler() {
        @Override
        public void handleMessage (Message msg){
            if (msg.arg1 == 1) {
                long id = 0;
                if (currentEntry != null && currentEntry.getId() > 0)
                    id = currentEntry.getId();
                currentEntry = (CallerInfo) msg.obj;
                if (id > 0)
                    currentEntry.setId(id);

                if (currentEntry != null) {
                    recordScore(currentEntry);
                }
            }
        }
    };
}
