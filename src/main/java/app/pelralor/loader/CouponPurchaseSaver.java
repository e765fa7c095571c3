/*
 * Reports a coupon purchase to the lookup service with a GET request that carries the stored user
 * auth and the coupon code. No result reaches the caller, so failures show up only in the debug
 * log.
 */
package app.pelralor.loader;

import android.content.Context;
import android.util.Log;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import util.Prefs;

public class CouponPurchaseSaver implements Runnable {
	private static final String TAG = CouponPurchaseSaver.class.getSimpleName();
	private static DocumentBuilder documentBuilder = null;
	private Context context;
	private String coupon;

	public CouponPurchaseSaver(Context context, String coupon) {
		this.coupon = coupon;
		this.context = context;
		if (documentBuilder == null) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void run() {
		try {
			String user_auth = Prefs.getString(context.getApplicationContext(), "__USERAUTH__", "");
			String url = "https://www.lookup.example/app/savecouponpurchase?targetSystem=android&user_auth="+user_auth+"&coupon="+coupon;
			// log without the query, it carries credentials
			Log.d("CouponPurchaseSaver", url.substring(0, url.indexOf('?')));
			URL u = new URL(url);
			// Opening the stream sends the request, and the body is never read. An unreachable
			// host or an error status throws into the catch, where it is only logged.
			u.openStream();
			Log.d("CouponPurchaseSaver", "XML verarbeitet von "+url.substring(0, url.indexOf('?')));
		} catch (Exception e) {
			Log.d("CouponPurchaseSaver", "Message Fehler bei Verarbeiten: "+e.toString());
		}
	}
}
