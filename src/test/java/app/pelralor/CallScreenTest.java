/*
 * Drives the app's call and SMS entry points under Robolectric on a prepared device with a lookup
 * server. Each test resets the app's statics and adds the contact +4989222 with every grant. It
 * then starts a server holding +4930111 with one comment and +4930222 without a location.
 * Afterwards the SDK level is restored and the server stopped. Results are read from three places:
 * the CallScreeningService response, the views added to the window manager, and the history rows
 * of CallScoreStore.
 */
package app.pelralor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import app.pelralor.activities.IncomingCall;
import app.pelralor.services.CallReceiver;
import app.pelralor.services.SmsReceiver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.calls.ListenerHolder;
import app.database.CallScoreStore;
import app.pelralor.activities.Anrufliste;
import app.pelralor.services.CallScreen;
import app.resources.IdRes;
import model.CallerInfo;
import model.LookupRequest;
import stubs.LookupServer;

/** Android's handlers for calls (CallScreen; CallReceiver before SDK 29), SMS, and the caller details. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupServer server;
    /**
     * Saved because listenBeforeAndroid10 overwrites Build.VERSION.SDK_INT, and that static would
     * otherwise carry into later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void start() throws Exception {
        Device.resetStatics();
        Device.create().contact("+4989222", "Erika").grantAll();
        server = StandIn.start("number|+4930111|9|Spam Ltd|Berlin|DE|3|Cold caller|Main St 1|10115|Ads",
                "comment|+4930111|3|2|0|anna|Spam|Calls daily", "number|+4930222|5|||DE|1|Service|||");
    }

    @After
    public void stop() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        server.stop();
    }

    static Call.Details incoming(String number) {
        // The handle is a tel: URI holding the number exactly as given, for example "030111"
        // without a country code, and the call is marked incoming.
        ParcelableCall call = new ParcelableCall.ParcelableCallBuilder().setId("1")
                .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).setCannedSmsResponses(List.of())
                .createParcelableCall();
        return Call.Details.createFromParcelableCall(call);
    }

    static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's shadow window manager keeps every view added and not yet removed, which is
        // how the tests see the overlays the app draws.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, and gives up after about ten seconds without
        // failing, so callers assert the condition afterwards. Each round runs the main looper so
        // that posted UI work happens.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private CallScreeningService.CallResponse screen(CallScreen service, String number) {
        service.onScreenCall(incoming(number));
        ShadowCallScreeningService shadow = Shadow.extract(service);
        // get throws if the service has not responded, so onScreenCall must answer before it
        // returns.
        return shadow.getLastRespondToCallInput().get().getCallResponse();
    }

    private Cursor history() {
        // Each call opens a fresh cursor, so the conditions passed to waitFor see rows written
        // since the previous check.
        return new CallScoreStore(app).queryScores(null, true);
    }

    @Test
    public void unknownNumberGetsTheOverlayWithTheStandInsAnswerAndIsRecorded() throws Exception {
        CallScreen service = Robolectric.buildService(CallScreen.class).create().get();
        // The number is given in national form, yet the overlay and the row must show +4930111, so
        // the number is expected in international form by then.
        CallScreeningService.CallResponse response = screen(service, "030111");
        assertFalse(response.getRejectCall());
        // The overlay is read only once the row exists, so the background lookup has finished by
        // then.
        waitFor(() -> history().getCount() == 1);
        View overlay = overlays().get(overlays().size() - 1);
        assertEquals("+4930111", ((TextView) overlay.findViewById(IdRes.phoneText)).getText().toString());
        assertEquals("Berlin", ((TextView) overlay.findViewById(IdRes.locationText)).getText().toString());
        assertEquals("Cold caller", ((TextView) overlay.findViewById(IdRes.callerText)).getText().toString());
        // The server holds one comment for +4930111, hence the singular "1 comment".
        assertEquals("1 comment", ((TextView) overlay.findViewById(IdRes.countText)).getText().toString());
        Cursor row = history();
        row.moveToFirst();
        // calltype 1 marks this screened unknown call. Score 10 is the lookup result for this
        // number, which LoadersTest expects as Math.round((9 + 10) / 2f) = 10.
        assertEquals(1, row.getInt(row.getColumnIndex("calltype")));
        assertEquals(10, row.getInt(row.getColumnIndex("score")));
        assertEquals("Spam Ltd", row.getString(row.getColumnIndex("name")));

        // Reload must open Anrufliste with the full entry, comments included, and remove the
        // overlay.
        overlay.findViewById(IdRes.reloadButton).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Anrufliste.class.getName(), opened.getComponent().getClassName());
        assertEquals("Calls daily", ((CallerInfo) opened.getSerializableExtra("app.pelralor.entry")).getComments().get(0).getText());
        assertTrue(overlays().isEmpty());

        // A number the service gives no location for still shows its number.
        screen(service, "030222");
        // The click emptied the overlay list, so index 0 is the new overlay.
        waitFor(() -> !overlays().isEmpty());
        assertEquals("+4930222", ((TextView) overlays().get(0).findViewById(IdRes.phoneText)).getText().toString());
    }

    @Test
    public void locallyBlockedNumberIsRejectedSilentlyAndRecorded() throws Exception {
        // An own local rating of 9 must make the service block the call itself, before any overlay
        // is shown.
        LookupRequest rated = new LookupRequest();
        rated.number = "+4940555";
        rated.score = 9;
        new CallScoreStore(app).insertLocalEntry(rated);
        CallScreen service = Robolectric.buildService(CallScreen.class).create().get();
        CallScreeningService.CallResponse response = screen(service, "+4940555");
        // The call is rejected, disallowed and kept from notifying, yet still written to the
        // system call log; the app's history stores it with calltype 5.
        assertTrue(response.getRejectCall());
        assertTrue(response.getDisallowCall());
        assertTrue(response.getSkipNotification());
        assertFalse(response.getSkipCallLog());
        assertTrue(overlays().isEmpty());
        Cursor row = history();
        assertTrue(row.moveToFirst());
        assertEquals(5, row.getInt(row.getColumnIndex("calltype")));
    }

    @Test
    public void contactGetsTheDefaultResponseOnly() throws Exception {
        CallScreen service = Robolectric.buildService(CallScreen.class).create().get();
        CallScreeningService.CallResponse response = screen(service, "+4989222");
        assertFalse(response.getRejectCall());
        // Nothing is awaited here, so a fixed 300 ms sleep and a looper run give a stray lookup
        // time to show an overlay or record a row before both are checked to be absent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        assertEquals(0, history().getCount());
    }

    private TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Before Android 10 the telephony service drives CallerInfoListener, registered as CallReceiver
     * registers it; the listener is told that it runs on Android 9.
     */
    private TelephonyManager listenBeforeAndroid10() {
        // SDK_INT is static final and can be changed only through reflection; @After puts the
        // saved value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener listener = ListenerHolder.getListener(app);
        // Listening with LISTEN_NONE first removes any earlier registration of the same listener,
        // so it ends up registered once, for call states only.
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        return tm;
    }

    @Test
    public void ringingCallShowsThePopupAndIdleSavesItAndShowsTheNotification() throws Exception {
        // With send_notification on, the idle state must also show a view after the call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("send_notification", true).commit();
        // From Android 10 on CallReceiver leaves the calls to CallScreen.
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // At the test's default SDK level, CallReceiver must register no listener at all.
        assertNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
        TelephonyManager tm = listenBeforeAndroid10();
        // setCallState hands the state and number to the registered listener, which must then show
        // the ringing popup.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "030111");
        waitFor(() -> !overlays().isEmpty());
        View popup = overlays().get(0);
        assertEquals("Berlin", text(popup, IdRes.city_txt).getText().toString());
        assertEquals("Spam Ltd", text(popup, IdRes.area_txt).getText().toString());

        // OFFHOOK then IDLE ends an answered call; the row and the notification are read without
        // waiting, so both must exist once setCallState returns.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "030111");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "030111");
        Cursor row = history();
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex("calltype")));
        // The ringing popup is gone by now, so the only overlay is the notification.
        View notification = overlays().get(0);
        assertEquals("Spam Ltd", text(notification, IdRes.name_txt).getText().toString());
        assertEquals("1 comment", text(notification, IdRes.number_txt).getText().toString());

        notification.findViewById(IdRes.report_btn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Anrufliste.class.getName(), opened.getComponent().getClassName());
        assertEquals("+4930111", ((CallerInfo) opened.getSerializableExtra("app.pelralor.entry")).getNumber());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void ringingLocallyBlockedNumberIsSavedWithItsStatus() throws Exception {
        LookupRequest rated = new LookupRequest();
        rated.number = "+4940555";
        rated.score = 9;
        new CallScoreStore(app).insertLocalEntry(rated);
        TelephonyManager tm = listenBeforeAndroid10();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+4940555");
        // A locally blocked number shows no popup while ringing; after IDLE it is saved with
        // calltype 5, and the notification shows its score.
        assertTrue(overlays().isEmpty());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "+4940555");
        Cursor row = history();
        assertTrue(row.moveToFirst());
        assertEquals(5, row.getInt(row.getColumnIndex("calltype")));
        assertEquals("Score 9", text(overlays().get(0), IdRes.score_txt).getText().toString());
    }

    @Test
    public void ringingContactIsNotLookedUpNorSaved() throws Exception {
        TelephonyManager tm = listenBeforeAndroid10();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+4989222");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "+4989222");
        // A fixed wait gives a lookup that should never start the time to show an overlay or a row
        // before both are checked to be absent.
        Thread.sleep(300);
        assertTrue(overlays().isEmpty());
        assertEquals(0, history().getCount());
    }

    /** An SMS-DELIVER PDU from an international sender with the text "hi". */
    static byte[] pdu(String digits) {
        // An odd number of digits gets an F filler so the digits split into whole bytes.
        String number = digits.length() % 2 == 1 ? digits + "F" : digits;
        // The length byte counts digits, not bytes, so "4930111" gives 07.
        StringBuilder hex = new StringBuilder("0004").append(String.format("%02X", digits.length())).append("91");
        // Each pair is written swapped, so "4930111F" becomes 94 03 11 F1.
        for (int i = 0; i < number.length(); i += 2) hex.append(number.charAt(i + 1)).append(number.charAt(i));
        hex.append("0000").append("62216150000000").append("02E834");
        byte[] bytes = new byte[hex.length() / 2];
        // Every two hex characters become one byte; the string is always of even length, because
        // every appended piece is.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private void receiveSms(String digits) {
        // The PDUs go in the pdus extra and their encoding in the format extra, as SmsReceiver
        // reads them from a delivered message.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(digits)}).putExtra("format", "3gpp");
        new SmsReceiver().onReceive(app, sms);
    }

    @Test
    public void smsFromUnknownSenderIsRecordedWithItsEventTypeAndContactsAreNot() throws Exception {
        // The sender is given without a plus sign, yet the row must hold +4930111, with the name
        // filled in from the server's data for that number.
        receiveSms("4930111");
        waitFor(() -> history().getCount() == 1);
        Cursor row = history();
        assertTrue(row.moveToFirst());
        assertEquals("+4930111", row.getString(row.getColumnIndex("telnummer")));
        // SMS events are stored with calltype 7, apart from calls at 1 and blocked calls at 5.
        assertEquals(7, row.getInt(row.getColumnIndex("calltype")));
        assertEquals("Spam Ltd", row.getString(row.getColumnIndex("name")));

        receiveSms("4989222");
        // An SMS from a contact must add no row; the wait gives a background lookup the time to
        // show itself if one were started.
        Thread.sleep(300);
        assertEquals(1, history().getCount());
    }

    @Test
    public void callerDetailsShowTheEntryAndOpenItsRating() {
        // Only number, score, location and comment count are set, and the provider view must then
        // stay hidden.
        CallerInfo entry = new CallerInfo();
        entry.setNumber("+4930111");
        entry.setScore("9");
        entry.setLocation("Berlin");
        entry.setCommentCount("3");
        Intent intent = new Intent(app, IncomingCall.class).putExtra("app.pelralor.entry", entry);
        IncomingCall screen = Robolectric.buildActivity(IncomingCall.class, intent).setup().get();
        assertEquals("9", text(screen.getWindow().getDecorView(), IdRes.intent_score).getText().toString());
        assertEquals("Berlin", text(screen.getWindow().getDecorView(), IdRes.intent_city).getText().toString());
        // The comment count "3" must read "3 entries", unlike the overlay's "1 comment".
        assertEquals("3 entries", text(screen.getWindow().getDecorView(), IdRes.intent_comment).getText().toString());
        assertEquals(View.GONE, screen.findViewById(IdRes.intent_provider).getVisibility());
        // Opening the details must both start Anrufliste and close this screen.
        screen.findViewById(IdRes.intentDetails).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Anrufliste.class.getName(), opened.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        IncomingCall touched = Robolectric.buildActivity(IncomingCall.class, intent).setup().get();
        // A fresh screen must close on any touch; a single ACTION_DOWN at (1, 1) is enough.
        touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(touched.isFinishing());
    }
}
