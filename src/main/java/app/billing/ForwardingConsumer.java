/*
 * Adapts a ResultListener to Consumer: each value is cast to d_2 and passed to
 * onProductDetailsResponse with null as the second argument.
 */
package app.billing;

import java.util.function.Consumer;

public final class ForwardingConsumer implements Consumer {
    public final ResultListener listener;

    public ForwardingConsumer(ResultListener resultListener) {
        this.listener = resultListener;
    }

    @Override
    public final void accept(Object obj) {
        this.listener.onProductDetailsResponse((com.android.billingclient.api.d_2) obj, null);
    }
}
