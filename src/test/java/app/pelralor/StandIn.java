/*
 * Test helpers. start() writes the given lines, in LookupServer's data-file format, to a temporary
 * file and serves from it. Recorder collects what a loader on another thread sends to the main
 * looper.
 */
package app.pelralor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.LookupServer;

/** Starts the lookup stand-in with the lines of data a test gives, and collects handler messages. */
public class StandIn {

    public static LookupServer start(String... dataLines) throws Exception {
        File data = File.createTempFile("lookup", ".txt");
        data.deleteOnExit();
        Files.write(data.toPath(), List.of(dataLines), StandardCharsets.UTF_8);
        return new LookupServer(data.toPath()).start();
    }

    /** A main-thread handler that keeps copies of the messages it gets. */
    public static class Recorder extends Handler {
        public final List<Message> messages = new ArrayList<>();

        public Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // A copy, because the looper recycles the original once handleMessage returns.
            messages.add(Message.obtain(msg));
        }

        /** Runs a loader as the app does, on its own thread, and delivers what it sent. */
        public Recorder run(Runnable loader) throws InterruptedException {
            Thread thread = new Thread(loader);
            thread.start();
            // The 20-second cap keeps a hung loader from blocking the test. idle() then delivers
            // what the loader posted, since Robolectric's paused main looper holds messages until
            // idled.
            thread.join(20000);
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        public Message last() {
            return messages.get(messages.size() - 1);
        }
    }
}
