/*
 * Watchdog for an asynchronous task. When run while its Future is neither done nor cancelled, it
 * cancels the future with interruption and passes a message to e1_2.j under the BillingClient tag.
 * It then runs the timeout callback if one was given. A finished or cancelled future makes it do
 * nothing.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.e1_2;

import java.util.concurrent.Future;

public final class TimeoutRunnable implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutRunnable(Future future, Runnable runnable) {
        this.future = future;
        this.onTimeout = runnable;
    }

    @Override
    public final void run() {
        Future future = this.future;
        if (!future.isDone() && !future.isCancelled()) {
            Runnable onTimeout = this.onTimeout;
            future.cancel(true);
            e1_2.j("BillingClient", "Async task is taking too long, cancel it!");
            if (onTimeout != null) {
                onTimeout.run();
            }
        }
    }
}
