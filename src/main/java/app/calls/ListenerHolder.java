/*
 * Hands out one shared CallerInfoListener, created on the first request with that context; later
 * contexts are ignored.
 */
package app.calls;

import android.content.Context;
import android.telephony.PhoneStateListener;

public abstract class ListenerHolder {
	private static PhoneStateListener listener = null;

	public static final PhoneStateListener getListener(Context context) {
		if (listener == null) {
			listener = new CallerInfoListener(context);
		}
		return listener;
	}
}
