/*
 * A run with no assertions. It serves stubs/data.txt through LookupServer, launches Anrufliste as
 * the launcher would, and lays the window out at 480 by 800. It then prints every visible
 * non-empty text depth-first and draws the window into target/screenshot.png.
 */
package app.pelralor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import app.pelralor.activities.Anrufliste;
import stubs.LookupServer;

/**
 * Starts the app as the launcher does, with the lookup stand-in running, prints the screen's
 * visible texts and writes target/screenshot.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Paths are relative to the working directory, and the finally block stops the server even
        // when launching or drawing fails.
        LookupServer server = new LookupServer(Paths.get("stubs/data.txt")).start();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Anrufliste activity = Robolectric.buildActivity(Anrufliste.class, launch).setup().get();
            View root = activity.getWindow().getDecorView();
            // Measured and laid out at exactly the bitmap's size, so the drawing fills the 480 by
            // 800 image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // Gives real pixels only because the class runs in Robolectric's NATIVE graphics mode.
            root.draw(new Canvas(bitmap));
            // Throws FileNotFoundException if the target directory does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
