/*
 * Drives a setup screen of permission buttons: onCreateView fills the parallel lists permissions
 * and buttonIds, and onResume recounts what is still missing through checkMissingPermissions. That
 * recount gives each missing button this fragment as its click listener, restyles granted ones,
 * and at zero missing stores check_callstate_pref as true and reports success to the
 * PermissionListener. Clicks start one of four launchers, whose callbacks log analytics, restyle
 * buttons and recount. The launchers are field initializers, so they are registered during
 * construction, before the fragment starts, as the Activity Result API requires.
 */
package app.pelralor.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Map;

import util.ContextLocalizer;
import util.Prefs;
import app.resources.ColorRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.StringIds;

/**
 * Implements View.OnClickListener so one onClick method serves the continue button and every
 * permission button it gets attached to.
 */
public class PermissionFragment extends Fragment implements View.OnClickListener {
    /**
     * Callback to the host: true from checkMissingPermissions when nothing is missing, false from
     * the continue button whenever READ_CONTACTS is granted, whatever else is still missing.
     */
    public interface PermissionListener {
        public void onPermissionsChecked(boolean success);
    }

    /**
     * May stay null; both places that call it check for null first.
     */
    PermissionListener listener;
    /**
     * Holds the inflated layout; every button lookup goes through it, so onCreateView must have
     * run before checkMissingPermissions or any launcher callback.
     */
    private View rootView;

    /**
     * Number of items still missing after the last recount; reset to zero at the start of
     * checkMissingPermissions, so any change made between recounts is overwritten by the next one.
     */
    private int missingCount = 0;
    /**
     * Filled in onCreateView; read only to build the package URI of the overlay settings intent,
     * since the other methods use local variables of the same name.
     */
    private String packageName = "";

    /**
     * Parallel to buttonIds: entry i is checked in checkMissingPermissions and styles the button
     * whose id is entry i there. On API 28 the lists are READ_PHONE_STATE, READ_CALL_LOG,
     * READ_CONTACTS and the phone-state, call-log and contacts button ids.
     */
    ArrayList<String> permissions = new ArrayList<String>();
    ArrayList<Integer> buttonIds = new ArrayList<Integer>();

    // Button als erteilt markieren
    public void styleGrantedButton(Button button) {
        button.setBackground(getResources().getDrawable(DrawableRes.bg_button));
        button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(DrawableRes.ic_done_white_24dp), null, null, null);
        // checkMissingPermissions compares the text color with Color.WHITE to detect that this
        // method already ran on the phone-state button.
        button.setTextColor(Color.WHITE);
    }

    // Button als fehlend markieren
    public void styleMissingButton(Button button) {
        // Used only by the overlay check in checkMissingPermissions, turning a phone-state button
        // that was styled granted back into the missing style with main-color text.
        button.setBackground(getResources().getDrawable(DrawableRes.bg_button_plain));
        button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(DrawableRes.ic_error_white_24dp), null, null, null);
        button.setTextColor(getContext().getResources().getColor(ColorRes.mainColor));
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("PermissionFragment", "onCreateView Inflate Layout");

        // Vor Android Q wird READ_PHONE_STATE direkt angefragt
        if (Build.VERSION.SDK_INT < 29) {
            // From API 29 this button stands for the call screening role instead, which
            // checkMissingPermissions checks separately, so the phone-state pair is left out of
            // the lists there.
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            buttonIds.add(IdRes.btn_request_phone_state);
        }

        // Permissions, welche immer geprüft werden
        permissions.add(Manifest.permission.READ_CALL_LOG);
        permissions.add(Manifest.permission.READ_CONTACTS);
        // Ids are appended in the same order as the permissions above, call log before contacts,
        // so index i pairs them.
        buttonIds.add(IdRes.btn_request_call_log);
        buttonIds.add(IdRes.btn_request_contacts);

        // Kept in the field for the overlay settings intent built in checkOverlayPermission.
        packageName = requireActivity().getPackageName();

        // Logged on every creation of the view, and the current time in milliseconds is then saved
        // through Prefs under the key below.
        FirebaseAnalytics.getInstance(getContext()).logEvent("request_permissions_first_try", new Bundle());
        Long now = System.currentTimeMillis();
        Prefs.putLong(getContext(), "__PREFS_LAST_PERMISSION_CHECK__", now);

        // Layout aufbauen
        try {
            // Inflated without attaching to container, as the fragment manager adds the returned
            // view itself.
            rootView = inflater.inflate(LayoutIds.fragment_welcome_permissions, container,false);
        } catch(Exception e) {
            // An inflation error is only logged; rootView then keeps its previous value, null on
            // first creation, for the lookup below.
            Log.d("PermissionFragment", "onCreateView Inflate Error: " + e.getMessage());
        }

        // Only the continue button gets its listener here; permission buttons get theirs in
        // checkMissingPermissions once found missing.
        Button buttonContinue = (Button)rootView.findViewById(IdRes.btn_continue);
        buttonContinue.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounts on every resume, so coming back from any system screen or permission dialog
        // restyles the buttons and may report success.
        checkMissingPermissions();
    }

    // Prüfe, welche Permissions fehlen
    public void checkMissingPermissions() {

        Log.d("PermissionFragment", "checkMissingPermissions start");
        // Fehlende Permissions reseten
        missingCount = 0;

        int pos = 0;
        int permissionsCount = permissions.size();
        if (permissionsCount > 0) {
            // Walks both lists by the same index; a missing entry gets this fragment as listener
            // and raises the count, while a granted one is restyled but keeps any listener
            // attached earlier.
            for (pos = 0; pos < permissionsCount; pos++) {
                String permission = permissions.get(pos);
                Button button = (Button) rootView.findViewById(buttonIds.get(pos));
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // fehlende Permissions auf den Button Listener lauschen
                    button.setOnClickListener(this);
                    missingCount++;
                } else {
                    styleGrantedButton(button);
                }
            }
        }

        // From API 29 the phone-state button stands for the call screening role, and holding the
        // role counts as granted.
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roleManager = getContext().getSystemService(RoleManager.class);
            boolean isRoleHeld = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
            Button button = (Button) rootView.findViewById(IdRes.btn_request_phone_state);
            if (!isRoleHeld) {
                button.setOnClickListener(this);
                missingCount++;
            } else {
                styleGrantedButton(button);
            }
        }

        String packageName = requireActivity().getPackageName();
        // The battery item counts as missing until PowerManager reports the app exempt from
        // battery optimizations.
        PowerManager pm = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
        Button button = (Button) rootView.findViewById(IdRes.btn_request_battery_optimize);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            button.setOnClickListener(this);
            missingCount++;
        } else {
            styleGrantedButton(button);
        }

        // Overlay Permission
        Button buttonCallState = (Button)rootView.findViewById(IdRes.btn_request_phone_state);

        // White text is set by styleGrantedButton, so overlay drawing is only counted once the
        // phone-state step is granted; the button is then restyled as missing, and a click on it
        // leads to checkOverlayPermission. Example on API 30 with call log and contacts granted,
        // role held, battery exempt and no overlay: the count ends at 1 and success is not
        // reported.
        if (!Settings.canDrawOverlays(getContext()) && buttonCallState.getCurrentTextColor() == Color.WHITE) {
            buttonCallState.setOnClickListener(this);
            styleMissingButton(buttonCallState);
            missingCount++;
        }

        if (missingCount == 0) {
            Log.d("PermissionFragment", "checkMissingPermissions Nothing to do");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

            // commit() writes synchronously, so the flag is stored before the listener hears of
            // success.
            prefs.edit().putBoolean("check_callstate_pref", true).commit();

            FirebaseAnalytics.getInstance(getContext()).logEvent("permissions_success", new Bundle());
            // Without a listener the success is still stored and logged; only the callback and the
            // final log line are skipped.
            if (this.listener == null) {
                return;
            }
            this.listener.onPermissionsChecked(true);
        }
        Log.d("PermissionFragment", "checkMissingPermissions Finish");
    }

    /**
     * Shows an explanation dialog and returns false when overlay drawing is not allowed and isAdded()
     * is true. In every other case it logs the overlay as granted and returns true.
     */
    public boolean checkOverlayPermission() {
        if (!Settings.canDrawOverlays(getContext()) && isAdded()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setTitle(getResources().getText(StringIds.permission_overlay_title));
            String language = ContextLocalizer.getLanguage(getContext());
            // For Italian the message text comes from a Firebase Remote Config key instead of the
            // string resource.
            if (language.compareTo("it") == 0) {
                com.google.firebase.remoteconfig.FirebaseRemoteConfig config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
                String message = config.getString("overlay_permission_request_it");
                alertDialog.setMessage(message);
            } else {
                alertDialog.setMessage(getResources().getText(StringIds.permission_overlay_message));
            }

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(StringIds.title_button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Build the intent that displays the App settings screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
                            // The result arrives in the overlayLauncher callback, which logs
                            // whether overlay drawing is now allowed.
                            overlayLauncher.launch(intent);
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(StringIds.title_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            // False tells the permissions callback not to mark the phone-state button granted yet.
            return false;
        } else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("item_name", "OVERLAY");
            mFirebaseAnalytics.logEvent("permissions_overlay_granted", bundle);
            return true;
        }
    }

    /**
     * A listener set later still hears success on a following recount, since
     * checkMissingPermissions reports it each time nothing is missing.
     */
    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // A non-null button only marks that a runtime permission is to be requested; the collected
        // names go to permissionsLauncher in one call below.
        Button button = null;
        ArrayList<String> missingPermissions = new ArrayList<String>();
        // When isDetached() is true the click ends without any action.
        if (isDetached()) {
            return;
        }
        // Opens the system exemption request only while the app is not yet exempt; the outcome is
        // read in the batteryOptimizationLauncher callback.
        if (v.getId() == IdRes.btn_request_battery_optimize) {

            Intent intent = new Intent();

            String packageName = requireActivity().getPackageName();
            PowerManager pm = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                intent.setData(Uri.parse("package:" + packageName));
                batteryOptimizationLauncher.launch(intent);
            }
        } else if (v.getId() == IdRes.btn_request_phone_state) {
            // Overlay Permission nur, wenn die Call State Permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 a click first requests the call screening role; only once the role
                // is held does a click go on to the overlay dialog.
                RoleManager roleManager = getContext().getSystemService(RoleManager.class);
                boolean isRoleHeld = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);

                if (isRoleHeld == true) {
                    checkOverlayPermission();
                } else {
                    // The role result is read in the roleLauncher callback, which then goes
                    // straight on to the overlay check.
                    Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);

                    roleLauncher.launch(roleRequestIntent);
                }
            } else {
                // Before Q the runtime permission is requested; when it is already granted, the
                // click goes to the overlay step instead.
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    button = (Button)rootView.findViewById(IdRes.btn_request_phone_state);
                    missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
                } else {
                    checkOverlayPermission();
                }
            }
        } else if (v.getId() == IdRes.btn_request_contacts) {
            // Contacts and call-log buttons only queue their permission while it is still denied;
            // a click on a granted one does nothing.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                button = (Button)rootView.findViewById(IdRes.btn_request_contacts);
                missingPermissions.add(Manifest.permission.READ_CONTACTS);
            }
        } else if (v.getId() == IdRes.btn_request_call_log) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                button = (Button)rootView.findViewById(IdRes.btn_request_call_log);
                missingPermissions.add(Manifest.permission.READ_CALL_LOG);
            }
        }
        // Only one branch of the chain above runs per click, so the array holds at most one
        // permission; its result arrives in permissionsLauncher.
        if (button != null) {
            String [] permissionsArray = new String[missingPermissions.size()];
            permissionsArray = missingPermissions.toArray(permissionsArray);
            permissionsLauncher.launch(permissionsArray);
        }

        // Checked apart from the chain above; that chain never matches continue, so button stays
        // null and no request is made before this block.
        if (v.getId() == IdRes.btn_continue) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            // Turns false only when the contacts dialog is shown, which holds back the listener
            // call at the end.
            boolean contactsGranted = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
            
            // From Q on the phone-state step is the call screening role, as in
            // checkMissingPermissions; before Q it is READ_PHONE_STATE.
            boolean callStateGranted = Build.VERSION.SDK_INT >= 29
                    ? getContext().getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
                    : androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!callStateGranted) {
                // Bei Klick auf Weiter ohne Erlaubnis READ_PHONE_STATE, Overlay Einstellungen entsprechend setzen
                prefs.edit().putBoolean("check_callstate_pref", false).commit();

                // Logged under the READ_PHONE_STATE name on API 29 and above as well, where the
                // missing item is the call screening role.
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "READ_PHONE_STATE");
                mFirebaseAnalytics.logEvent("permissions_missing", bundle);
            }

            // This path only ever writes false, so after continue the flag can be true only if it
            // was stored earlier and both phone state and overlay are granted now.
            if (!Settings.canDrawOverlays(getContext())) {
                // Bei Klick auf Weiter ohne Erlaubnis Overlay Einstellungen entsprechend setzen
                prefs.edit().putBoolean("check_callstate_pref", false).commit();
            }

            // The dialog explains why contacts are needed; its OK button requests the permission
            // through permissionsLauncher, whose callback then recounts.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                CharSequence title = getResources().getText(StringIds.permission_missing_contacts_title);
                CharSequence message = getResources().getText(StringIds.permission_missing_contacts_message);
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(StringIds.title_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // missingPermissions is still empty here because no branch of the
                                // click chain matched continue, so the request holds only
                                // READ_CONTACTS.
                                missingPermissions.add(Manifest.permission.READ_CONTACTS);
                                String [] permissionsArray = new String[missingPermissions.size()];
                                permissionsArray = missingPermissions.toArray(permissionsArray);
                                permissionsLauncher.launch(permissionsArray);
                            }
                        });

                alertDialog.show();
                contactsGranted = false;
            }

            // A missing call log is only logged and does not hold back the listener.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "READ_CALL_LOG");
                mFirebaseAnalytics.logEvent("permissions_missing", bundle);
            }

            // When contacts are denied the host hears nothing from this click, and the dialog
            // above takes over.
            if (contactsGranted == true && this.listener != null) {
                this.listener.onPermissionsChecked(false);
            }
        }
    }

    /**
     * Runs when the user leaves the battery exemption screen started from onClick.
     */
    ActivityResultLauncher<Intent> batteryOptimizationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Returns without work when requireActivity() reports finishing.
            if (requireActivity().isFinishing()) {
                return;
            }
            String packageName = getContext().getPackageName();
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // The result code is ignored; exemption is read back from PowerManager instead.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                Log.d("PermissionFragment", "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS success");

                // Below Android R there is no recount here, so the buttons keep their old state
                // until the next onResume() call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    checkMissingPermissions();
                }
            } else {
                Log.d("PermissionFragment", "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS failed ");
                return;
            }
        }
    });

    /**
     * Runs after the role request screen; like the battery callback it reads the state from
     * RoleManager rather than from the result code.
     */
    ActivityResultLauncher<Intent> roleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (requireActivity().isFinishing()) {
                return;
            }
            // Guards RoleManager, which exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle bundle = new Bundle();
                RoleManager roleManager = requireActivity().getSystemService(RoleManager.class);
                if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                    Log.d("PermissionFragment", "ACTION_MANAGE_ROLE_CALL_SCREENING success");

                    // On success the flow goes straight on to the overlay dialog, so one click on
                    // the phone-state button can lead through both steps.
                    checkOverlayPermission();

                    // Below R the buttons are restyled only when onResume recounts after the
                    // fragment comes back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        checkMissingPermissions();
                    }
                } else {
                    Log.d("PermissionFragment", "ACTION_MANAGE_ROLE_CALL_SCREENING failed ");
                    return;
                }
            }
        }
    });

    /**
     * Runs after the overlay settings screen; a grant is logged and ends the callback without a
     * recount.
     */
    ActivityResultLauncher<Intent> overlayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (requireActivity().isFinishing()) {
                return;
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();

            if (Settings.canDrawOverlays(getContext())) {
                bundle.putString("item_name", "OVERLAY");

                firebaseAnalytics.logEvent("permissions_overlay_granted", bundle);
                return;
            }
            // Example with the app op constants: MODE_ALLOWED (0) and MODE_IGNORED (1) return
            // quietly, while MODE_ERRORED (2) and MODE_DEFAULT (3) go on to the missing event and
            // the toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager appOps = (AppOpsManager) requireActivity().getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        android.os.Process.myUid(), requireActivity().getPackageName());

                // Nur bei verweigertem oder Standard-Modus als fehlend melden
                final boolean notErrored = mode < AppOpsManager.MODE_ERRORED;
                if (notErrored) {
                    return;
                }
            }

            // Below O every case without overlay drawing reaches this point.
            bundle.putString("item_name", "OVERLAY");
            firebaseAnalytics.logEvent("permissions_overlay_missing", bundle);

            Toast.makeText(requireActivity(), getResources().getText(StringIds.permission_overlay_denied_message), Toast.LENGTH_LONG).show();
        }
    });

    /**
     * Handles results of runtime permission requests from onClick and from the contacts dialog;
     * each matched entry sets button and granted, so with several entries the last matched one
     * decides the styling below.
     */
    ActivityResultLauncher<String[]> permissionsLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
            Log.d("DEBUG", "${it.key} = ${it.value}");
            CharSequence title = "";
            CharSequence message = "";
            boolean granted = false;
            Button button = null;
            // An empty result map skips straight to the recount.
            if (result.size() > 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    String permission = entry.getKey();

                    if (Manifest.permission.READ_CALL_LOG.equals(permission)) {
                        button = (Button) rootView.findViewById(IdRes.btn_request_call_log);
                        if (entry.getValue()) {
                            granted = true;
                        } else {
                            granted = false;
                            title = getResources().getText(StringIds.missing_permission_alert_title_call_log);
                            message = getResources().getText(StringIds.missing_permission_alert_message_call_log);
                        }
                    }

                    if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                        button = (Button) rootView.findViewById(IdRes.btn_request_phone_state);
                        if (entry.getValue()) {
                            // Overlay permission only if READ_PHONE_STATE is allowed.
                            if (checkOverlayPermission()) {
                                // The flag turns true here only when both the permission and
                                // overlay drawing are granted.
                                prefs.edit().putBoolean("check_callstate_pref", true).commit();
                                granted = true;
                            } else {
                                // Clearing button skips the styling and denial dialog below,
                                // leaving the overlay dialog as the one shown, unless a later
                                // entry sets button again.
                                button = null;
                                granted = false;
                            }
                        } else {
                            granted = false;
                            title = getResources().getText(StringIds.missing_permission_alert_title_phone_state);
                            message = getResources().getText(StringIds.missing_permission_alert_message_phone_state);
                        }
                    }

                    if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                        button = (Button) rootView.findViewById(IdRes.btn_request_contacts);
                        if (entry.getValue()) {
                            prefs.edit().putBoolean("check_known_numbers_pref", false).commit();
                            granted = true;
                        } else {
                            granted = false;
                            title = getResources().getText(StringIds.missing_permission_alert_title_contacts);
                            message = getResources().getText(StringIds.missing_permission_alert_message_contacts);
                        }
                    }
                }
            }
            // A null button means no known permission matched or the overlay step took over.
            if (button != null) {
                if (granted) {
                    styleGrantedButton(button);
                    // The recount below resets missingCount and counts again, so this decrement
                    // does not last past it.
                    missingCount--;
                } else {
                    // A denial shows the title and message chosen above, with an OK button that
                    // only closes the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(StringIds.title_button_ok),
                            new DismissListener(PermissionFragment.this));
                    alertDialog.show();
                }
            }
            // Recounts after every result; with everything granted this stores the flag and
            // reports success to the listener.
            checkMissingPermissions();
        }
    });
}
