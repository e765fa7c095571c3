package app.pelralor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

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

import java.util.List;

import app.database.CallScoreStore;
import app.pelralor.activities.Anrufliste;
import app.pelralor.services.CallScreen;
import app.resources.IdRes;
import model.CallerInfo;
import model.LookupRequest;
import stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupServer server;

    @Before
    public void start() throws Exception {
        Device.resetStatics();
        Device.create().contact("+4989222", "Erika").grantAll();
        server = StandIn.start("number|+4930111|9|Spam Ltd|Berlin|DE|3|Cold caller|Main St 1|10115|Ads",
                "comment|+4930111|3|2|0|anna|Spam|Calls daily");
    }

    @After
    public void stop() {
        server.stop();
    }

    static Call.Details incoming(String number) {
        ParcelableCall call = new ParcelableCall.ParcelableCallBuilder().setId("1")
                .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).setCannedSmsResponses(List.of())
                .createParcelableCall();
        return Call.Details.createFromParcelableCall(call);
    }

    static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private CallScreeningService.CallResponse screen(CallScreen service, String number) {
        service.onScreenCall(incoming(number));
        ShadowCallScreeningService shadow = Shadow.extract(service);
        return shadow.getLastRespondToCallInput().get().getCallResponse();
    }

    private Cursor history() {
        return new CallScoreStore(app).queryScores(null, true);
    }

    @Test
    public void unknownNumberGetsTheOverlayWithTheStandInsAnswerAndIsRecorded() throws Exception {
        CallScreen service = Robolectric.buildService(CallScreen.class).create().get();
        CallScreeningService.CallResponse response = screen(service, "030111");
        assertFalse(response.getRejectCall());
        waitFor(() -> history().getCount() == 1);
        View overlay = overlays().get(overlays().size() - 1);
        assertEquals("+4930111", ((TextView) overlay.findViewById(IdRes.phoneText)).getText().toString());
        assertEquals("Berlin", ((TextView) overlay.findViewById(IdRes.locationText)).getText().toString());
        assertEquals("Cold caller", ((TextView) overlay.findViewById(IdRes.callerText)).getText().toString());
        assertEquals("1 comment", ((TextView) overlay.findViewById(IdRes.countText)).getText().toString());
        Cursor row = history();
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("calltype")));
        assertEquals(10, row.getInt(row.getColumnIndex("score")));
        assertEquals("Spam Ltd", row.getString(row.getColumnIndex("name")));

        overlay.findViewById(IdRes.reloadButton).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Anrufliste.class.getName(), opened.getComponent().getClassName());
        assertEquals("Calls daily", ((CallerInfo) opened.getSerializableExtra("app.pelralor.entry")).getComments().get(0).getText());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void locallyBlockedNumberIsRejectedSilentlyAndRecorded() throws Exception {
        LookupRequest rated = new LookupRequest();
        rated.number = "+4940555";
        rated.score = 9;
        new CallScoreStore(app).insertLocalEntry(rated);
        CallScreen service = Robolectric.buildService(CallScreen.class).create().get();
        CallScreeningService.CallResponse response = screen(service, "+4940555");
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
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        assertEquals(0, history().getCount());
    }
}
