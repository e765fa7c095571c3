/*
 * Screens incoming calls on API 29 and later. It formats the number to E.164, lets calls from
 * known contacts through untouched, and checks a local score list to either block the call or show
 * a caller overlay. For every call it does not block, it starts a background NumberLookupTask.
 * Results of that first lookup arrive on lookupHandler, which keeps the stored row id, redraws the
 * overlay and saves a record through CallScoreStore. The overlay's reload button starts another
 * lookup whose answers reach handleUiMessage through weakHandler. currentEntry, callerInfoView,
 * screeningMode and context are shared by these callbacks, and context is only set in
 * onScreenCall, so that method must run first.
 */
package app.pelralor.services;

import model.CallerInfo;
import model.LookupRequest;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.preference.PreferenceManager;

import app.database.CallScoreStore;
import app.pelralor.activities.Anrufliste;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import app.pelralor.loader.LocalScoreList;
import app.pelralor.loader.NumberLookupTask;


import app.resources.ArrayIds;
import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.PluralIds;
import app.resources.StringIds;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class CallScreen extends CallScreeningService {

    /**
     * Set only in onScreenCall to the application context; every helper below reads it.
     */
    private Context context;
    private NotificationManager notificationManager;
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    /**
     * The overlay last handed to the window manager, or null; each new display removes it before
     * inflating a fresh one.
     */
    private View callerInfoView = null;
    /**
     * Entry for the call being screened; lookup results replace it but inherit its database id
     * once one has been assigned.
     */
    private CallerInfo currentEntry = null;
    private CallScoreStore scoreStore = null;
    /**
     * Call type written into the saved record: 1 for a normal screened call, 5 for a call blocked
     * by the local list.
     */
    private int screeningMode = 1;
    /**
     * When true, the overlay hides its reload button.
     */
    private boolean callerInfoSuppressed = false;

    /**
     * Handles the result of the first lookup started in onScreenCall; the no-arg Handler runs on
     * the looper of the thread that builds the service.
     */
    final Handler lookupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 1 carries a CallerInfo in obj, and other values are ignored. Example: the
            // current entry was saved with id 12 and the result arrives with id 0, so the result
            // is given id 12 before display and saving.
            if (msg.arg1 == 1) {
                long id = 0;
                if (currentEntry != null && currentEntry.getId() > 0)
                    id = currentEntry.getId();
                currentEntry = (CallerInfo) msg.obj;
                if (id > 0)
                    currentEntry.setId(id);

                // Saving uses whatever screeningMode onScreenCall set for this call.
                if (currentEntry != null) {
                    displayCallerInfo(currentEntry);
                    saveCallRecord();
                }
            }
        }
    };

    /**
     * Holds the service only weakly, so a pending reload lookup does not keep the service
     * reachable; messages arriving after it is collected are dropped.
     */
    static class ScreenWeakHandler extends Handler {
        private final WeakReference<CallScreen> screenRef;

        ScreenWeakHandler(CallScreen service) {
            screenRef = new WeakReference<CallScreen>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CallScreen screen = screenRef.get();
            if (screen != null) {
                screen.handleUiMessage(msg);
            }
        }
    }

    /**
     * Handed to reload lookups started from the overlay, so their results go to handleUiMessage
     * rather than lookupHandler.
     */
    final ScreenWeakHandler weakHandler = new ScreenWeakHandler(this);

    /**
     * Shows the entry as a centred, non-focusable overlay that also appears over the lock screen;
     * on API 23 and later nothing is shown without overlay permission.
     */
    private void displayCallerInfo(CallerInfo callerInfo) {
        // The services are looked up again on every call; windowManager must stay set because the
        // click listeners and handleUiMessage use it later.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (callerInfo == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) return;
        }
        Log.d("ContentValues", "displayCallerInfo in Handler with 500ms");

        int LAYOUT_FLAG;
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);

        // Replaces the TRANSPARENT format passed to the constructor.
        myParams.format = PixelFormat.TRANSLUCENT;
        myParams.gravity = Gravity.CENTER;
        final LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Removing the previous overlay keeps at most one caller view on screen; a failure, such
        // as when the user already dismissed it by tapping, is only logged.
        if (callerInfoView != null) {
            try {
                windowManager.removeView(callerInfoView);
            } catch (Exception ee) {
                Log.d("ContentValues", "callerInfoView could not be removed from window manager");
            }
        }
        callerInfoView = layoutInflater.inflate(LayoutIds.callerInfo, null);

        // Tapping anywhere on the overlay removes it.
        callerInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(v);
            }
        });

        populateCallerView(callerInfo, callerInfoView);

        // An addView failure is swallowed, so screening goes on without an overlay.
        try {
            windowManager.addView(callerInfoView, myParams);
        } catch (Exception ex) {
            // Nothing
        }
    }

    /**
     * Fills the inflated layout from entry and hides each optional text field whose value is null;
     * the comment count is read from currentEntry rather than entry.
     */
    private View populateCallerView(CallerInfo entry, View v) {

        Button reloadBtn = (Button) v.findViewById(IdRes.reloadButton);

        if (callerInfoSuppressed) {
            reloadBtn.setVisibility(View.GONE);
        } else {
            reloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LookupRequest lookupJob = new LookupRequest();
                    lookupJob.number = entry.getNumber();
                    // Passing weakHandler and true routes this lookup's answer to handleUiMessage,
                    // which closes the overlay and opens the call list.
                    NumberLookupTask lookupTask = new NumberLookupTask(lookupJob, weakHandler, true, context);
                    Thread scanTask = new Thread(lookupTask);
                    scanTask.start();
                }
            });
        }

        ImageView closeIv = (ImageView) v.findViewById(IdRes.closeImage);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Closing removes the whole caller info overlay
                windowManager.removeView(v);
            }
        });

        // The count string is converted to an Integer and used both to pick the plural form and as
        // its format argument.
        TextView count = (TextView) v.findViewById(IdRes.countText);
        count.setText(context.getResources().
                getQuantityString(PluralIds.comments,
                        Integer.valueOf(currentEntry.getCommentCount()),
                        Integer.valueOf(currentEntry.getCommentCount())));

        ImageView ivStar = (ImageView) v.findViewById(IdRes.scoreImage);
        // The score string is a 1-based index into scoreIcons: score "5" picks listStarIcons[4]. A
        // non-numeric score throws NumberFormatException, and a value outside 1..length throws an
        // index exception.
        int score = Integer.parseInt(entry.getScore());
        String[] listStarIcons = context.getResources().getStringArray(ArrayIds.scoreIcons);
        // The icon name is resolved to a drawable id at run time with getIdentifier in this
        // package.
        ivStar.setImageDrawable(context.getResources().getDrawable(context.getResources().
                getIdentifier(listStarIcons[score - 1], "drawable", context.getPackageName())));

        TextView location = (TextView) v.findViewById(IdRes.locationText);
        if (entry.getLocation() != null) {
            location.setVisibility(View.VISIBLE);
            location.setText(entry.getLocation());
        } else {
            location.setVisibility(View.GONE);
        }

        TextView phone = (TextView) v.findViewById(IdRes.phoneText);
        if (entry.getNumber() != null) {
            phone.setVisibility(View.VISIBLE);
            phone.setText(entry.getNumber());
        } else {
            phone.setVisibility(View.GONE);
        }

        // The address takes priority, and the country is shown only when the address is null.
        TextView address = (TextView) v.findViewById(IdRes.addressText);
        if (entry.getAddress() != null) {
            address.setText(entry.getAddress());
            address.setVisibility(View.VISIBLE);
        } else if (entry.getCountry() != null) {
            address.setText(entry.getCountry());
            address.setVisibility(View.VISIBLE);
        } else {
            address.setVisibility(View.GONE);
        }

        TextView description = (TextView) v.findViewById(IdRes.descriptionText);
        if (entry.getDescription() != null) {
            description.setText(entry.getDescription());
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        TextView caller = (TextView) v.findViewById(IdRes.callerText);
        if (entry.getCallerType() != null) {
            caller.setText(entry.getCallerType());
            caller.setVisibility(View.VISIBLE);
        } else {
            caller.setVisibility(View.GONE);
        }

        TextView info = (TextView) v.findViewById(IdRes.infoText);
        if (entry.getInfo() != null) {
            info.setText(entry.getInfo());
            info.setVisibility(View.VISIBLE);
        } else {
            info.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * With arg1 2, closes the overlay and shows the lookupFinished toast. With arg1 1, takes the
     * result (keeping the known id), closes the overlay and opens Anrufliste with the entry. Other
     * values are ignored.
     */
    public void handleUiMessage(Message msg) {
        switch (msg.arg1) {
            case 2:
                try {
                    if (callerInfoView != null) {
                        windowManager.removeView(callerInfoView);
                    }
                } catch (Exception e) {
                }
                Toast.makeText(context, context.getResources().getText(StringIds.lookupFinished), Toast.LENGTH_LONG).show();
                break;
            case 1:

                long id = 0;
                if (currentEntry != null && currentEntry.getId() > 0)
                    id = currentEntry.getId();
                currentEntry = (CallerInfo) msg.obj;
                if (id > 0)
                    currentEntry.setId(id);

                if (currentEntry != null) {
                    try {
                        if (callerInfoView != null) {
                            windowManager.removeView(callerInfoView);
                        }
                    } catch (Exception e) {
                    }
                    Intent anrufintent = new Intent(context, Anrufliste.class);
                    // NEW_TASK is required because the activity is started from a non-activity
                    // context.
                    anrufintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    anrufintent.putExtra("app.pelralor.entry", currentEntry);
                    context.startActivity(anrufintent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Converts currentEntry to a request tagged with screeningMode and inserts it, storing any id
     * above -1 back into the entry; currentEntry must be set, and store errors are swallowed.
     */
    public void saveCallRecord() {
        LookupRequest lookupJob = this.currentEntry.toRequest();
        lookupJob.calltype = this.screeningMode;

        try {
            if (scoreStore == null)
                scoreStore = new CallScoreStore(context);
            long id = scoreStore.insertScore(lookupJob);
            if (id > -1) currentEntry.setId(id);
            if (scoreStore != null)
                scoreStore.close();
        } catch (Exception ex) {
            // Nothing
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("CallScreen", "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onScreenCall(Call.Details details) {
        try {
            // Reset for every call, so mode 5 from an earlier blocked call and the suppressed
            // reload button of an earlier lookup-disabled number do not carry over.
            this.screeningMode = 1;
            this.callerInfoSuppressed = false;

            // Everything is skipped below API 29, which is also the level at which
            // getCallDirection exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                long startTime = System.currentTimeMillis();

                // Assigned here, before any helper that reads the field runs.
                context = getApplicationContext();
                CallResponse.Builder response = new CallResponse.Builder();

                Log.d("CallScreen", "Call screening service triggered");
                LookupRequest lookupJob = new LookupRequest();
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // With check_callstate_pref off (default on), the method ends without calling
                // respondToCall.
                if (sharedPrefs.getBoolean("check_callstate_pref", true) && details != null) {
                    // The handle is a tel: URI, and stripping the scheme leaves the
                    // percent-encoded number that is decoded below, for example "tel:%2B4930123"
                    // becomes "+4930123".
                    String handle = details.getHandle().toString().replace("tel:", "");

                    // Only incoming calls with a non-empty number are screened; other calls get no
                    // response from this method.
                    if (handle != null && !handle.isEmpty() && details.getCallDirection() == Call.Details.DIRECTION_INCOMING) {
                        try {
                            String number = URLDecoder.decode(handle, "UTF-8");
                            number = number.replace("%2B", "+");

                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                            try {
                                // Parsed in the region preference (default "de", upper-cased) and
                                // formatted as E.164, so "030 123456" in region DE becomes
                                // "+4930123456"; on a parse error the decoded string is kept.
                                number = phoneUtil.format(phoneUtil.parse(number, sharedPrefs.getString("region", "de").toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.E164);
                            } catch (NumberParseException e) {
                                System.err.println("NumberParseException was thrown: " + e.toString());
                            }
                            try {
                                // A number found in the contacts ends screening with a response
                                // that lets the call through unchanged, with no lookup, overlay or
                                // record.
                                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                                Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                                boolean contactFound = c.moveToFirst();
                                c.close();
                                if (contactFound) {
                                    //Stop processing the Call and do what the Callscreening default would to keep app functionally (i.e. call log)
                                    response.setRejectCall(false);
                                    response.setSkipCallLog(false);
                                    response.setSkipNotification(false);
                                    response.setDisallowCall(false);
                                    respondToCall(details, response.build());
                                    return;
                                }
                            } catch (SecurityException e) {
                                Log.d("ContentValues", "Security Exception on Incoming Call Contacts Check");
                                //This mean, we dont have permissions to check the contact list.
                            }

                            boolean blockCall = false;
                            // Cleared so that an entry from an earlier call is not reused.
                            this.currentEntry = null;
                            LocalScoreList localScorelist = new LocalScoreList(context);
                            lookupJob.number = number;
                            CallerInfo localScore = localScorelist.findLocal(lookupJob);
                            if (localScore != null) {
                                Log.i("CallScreen", "Found Number on local Scorelist");
                                this.currentEntry = localScore;
                                // A blocked number is saved with mode 5 and gets neither an
                                // overlay nor an online lookup.
                                if (localScorelist.isBlocked(localScore)) {
                                    blockCall = true;
                                    this.screeningMode = 5;
                                    saveCallRecord();
                                } else {
                                    if (localScorelist.lookupDisabled) {
                                        callerInfoSuppressed = true;
                                    }
                                    displayCallerInfo(this.currentEntry);
                                }
                            } else {
                                // An unknown number gets a placeholder entry with score "5" and
                                // zero counts; no overlay appears until the lookup result reaches
                                // lookupHandler.
                                this.currentEntry = new CallerInfo();
                                this.currentEntry.setNumber(number);
                                this.currentEntry.setFormattedNumber(number);
                                this.currentEntry.setSearches("0");
                                this.currentEntry.setScore("5");
                                this.currentEntry.setCommentCount("0");
                            }
                            // Every call that is not blocked, whether or not the local list knew
                            // it, starts an online lookup.
                            if (!blockCall) {
                                NumberLookupTask lookupTask = new NumberLookupTask(lookupJob, lookupHandler, false, context);
                                Thread scanTask = new Thread(lookupTask);
                                scanTask.start();
                            }
                            // Blocking rejects and disallows the call and skips its notification
                            // but keeps it in the call log; otherwise the call is allowed.
                            response.setRejectCall(blockCall);
                            response.setSkipCallLog(false);
                            response.setSkipNotification(blockCall);
                            response.setDisallowCall(blockCall);
                            long endTime = System.currentTimeMillis();
                            Log.i("CallScreen", String.format("(Waiting for call) time for processing %s = %d", number, endTime - startTime));
                            // The response goes out before the lookup finishes, so the lookup can
                            // only change the overlay and the saved record.
                            respondToCall(details, response.build());

                            if (blockCall) {
                                Log.i("CallScreen", "Call Blocked Successfully");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("CallScreen", String.format("Finished handling call event. Handle='%s'", handle));
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returning false means onRebind is not called for a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("CallScreen", "onUnBind");
        return false;
    }
}
