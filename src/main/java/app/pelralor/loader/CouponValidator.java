/*
 * Asks the lookup service whether a coupon is valid for the current user and passes a CouponResult
 * to a Handler. run() builds a GET URL from the stored credentials and adds the stored
 * subscription SKU and purchase token when a SKU exists. It then parses the XML reply, reading
 * <valid>, the optional deferral elements and <valid_until>. On the message, arg1 is 0 for an
 * invalid coupon, 1 for a valid one and 2 when the request or parsing throws.
 */
package app.pelralor.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import model.CouponResult;
import util.Prefs;

public class CouponValidator implements Runnable {
	private static final String TAG = CouponValidator.class.getSimpleName();
	private static DocumentBuilder documentBuilder;
	private Handler handler;
	private String coupon;
	private Context context;
	private Boolean premium = false;

	public CouponValidator(Handler hndl, Context context, String coupon) {
		handler = hndl;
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
		premium = Boolean.valueOf(Prefs.getString(context.getApplicationContext(), "__PREMIUM__", ""));
	}

	@Override
	public void run() {
		String user_auth = Prefs.getString(context.getApplicationContext(), "__USERAUTH__", "");
		String user_email = Prefs.getString(context.getApplicationContext(), "__USEREMAIL__", "");
		String subscription = Prefs.getString(context.getApplicationContext(), "__PREMIUM_SKU__", "");
		String purchasetoken = Prefs.getString(context.getApplicationContext(), "__PREMIUM_PURCHASE_TOKEN__", "");
		String url = "https://www.lookup.example/app/validatecoupon?targetSystem=android&user_auth="+user_auth+"&user_email="+user_email+"&coupon="+coupon;
		// The same non-empty SKU test later decides whether the deferral elements are read and
		// copied into the result.
		if (subscription.compareTo("") != 0) {
			url += "&subscription="+subscription + "&purchasetoken="+purchasetoken;
		}
		try {
			// Message.obtain starts with arg1 at 0, so any reply that does not reach the
			// valid_until branch is reported as invalid.
			Message msg = Message.obtain();
			URL u = new URL(url);
			Document document = documentBuilder.parse(u.openStream());
			// log without the query, it carries credentials
			Log.d("lookupapp/CouponLoader", "XML verarbeitet von "+url.substring(0, url.indexOf('?')));

			int isValid = 1;
			Boolean subDeferred = false;
			long deferred_time = 0;

			// Handle <valid>
			Element el = document.getDocumentElement();
			NodeList nodes = el.getElementsByTagName("valid");
			Node nd = nodes.item(0);
			CouponResult couponResult;
			// A <valid> element with no child text throws here, and the catch then reports 2
			// instead of an invalid coupon.
			if (nd.getFirstChild().getNodeValue() != null) {
				if (nd.getFirstChild().getNodeValue().compareTo("0") == 0) {
					isValid = 0;
					msg.arg1 = 0;
				}

				if (subscription.compareTo("") != 0) {
					// Check if subscription is deferred
					nodes = el.getElementsByTagName("subscription_deferred");
					nd = nodes.item(0);
					if (nd != null) {
						// Boolean.valueOf is true only for "true" in any letter case, so text such
						// as "1" counts as not deferred.
						subDeferred = Boolean.valueOf(nd.getFirstChild().getNodeValue());
						Log.d("lookupapp/CouponLoader", "Subscription_deferred " + nd.getFirstChild().getNodeValue() + " cast to " + subDeferred);
					}
					// Check if subscription has deferred time
					nodes = el.getElementsByTagName("subscription_deferred_value");
					nd = nodes.item(0);
					if (nd != null) {
						// Long.valueOf throws on non-numeric text, which sends the whole check to
						// the error path with arg1 2.
						deferred_time = Long.valueOf(nd.getFirstChild().getNodeValue());
						Log.d("lookupapp/CouponLoader", "Subscription_deferred_time " + String.valueOf(deferred_time));
					}
				}
			} else {
				// No value in <valid>, let's interpret as invalid coupon
				msg.arg1 = 0;
				isValid = 0;
			}

			// Handle <valid_until>
			nodes = el.getElementsByTagName("valid_until");
			nd = nodes.item(0);
			String validUntil = "";
			// <valid_until> is required, but its text is used only when <valid> was not "0". For
			// example, valid "1" with valid_until "X" gives arg1 1 and validUntil "X", while valid
			// "0" leaves arg1 at 0 and validUntil empty.
			if (nd.getFirstChild().getNodeValue() != null && isValid != 0) {
				validUntil = nd.getFirstChild().getNodeValue();
				msg.arg1 = 1;
			}
			couponResult = new CouponResult(0, validUntil);
			if (subscription.compareTo("") != 0) {
				couponResult.setDeferred(subDeferred);
				couponResult.setDeferredValue(deferred_time);
			}
			msg.obj = couponResult;
			msg.setTarget(handler);
			msg.sendToTarget();
		} catch (Exception e) {
			Log.d("lookupapp/CouponLoader", "Message Fehler bei Verarbeiten von URL "+url.substring(0, url.indexOf('?'))+" : "+e.toString());
			Message msg = Message.obtain();
			msg.setTarget(handler);
			msg.arg1 = 2;
			msg.sendToTarget();
		}
	}
}
