package app.pelralor;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.pelralor.activities.Anrufliste;
import app.resources.IdRes;

@RunWith(RobolectricTestRunner.class)
public class AnruflisteTest {
    @Test
    public void startShowsOnboarding() {
        ActivityController<Anrufliste> c = Robolectric.buildActivity(Anrufliste.class).setup();
        Anrufliste a = c.get();
        assertNotNull(Anrufliste.appContext);
        TextView t = a.findViewById(IdRes.permission_text);
        assertNotNull(t);
        System.out.println(t.getText());
    }
}
