/*
 * Fetches the user's referral count and premium and subscription state from the server, then posts
 * it to a Handler. run builds the request from the stored user auth and adds the SKU and purchase
 * token only when a premium SKU is stored. It parses the XML reply into a CouponResult with
 * referrals and premiumuntil, adding the deferral flag and value only when a SKU exists. arg1 is 1
 * when the referrals element has text and 0 otherwise; any exception posts arg1 2 with no obj.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import model.CouponResult;
import util.Prefs;

/**
 * Loads the referral and subscription state from the API.
 * 
 */
public class ReferralLoader implements Runnable {
	private Handler handler;
	private static DocumentBuilder documentBuilder;
	private static final String TAG = ReferralLoader.class.getSimpleName();
	private Context context;

	public ReferralLoader(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;

		// Parser is shared between instances
		if (documentBuilder == null) {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				documentBuilder = builderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.getMessage());
			}
		}


	}

	public void run() {
		try {
			Message msg = Message.obtain();

			String sku = "";
			Boolean defer = false;
			long defervalue = 0;

			String auth = Prefs.getString(context.getApplicationContext(), "__USERAUTH__", "");
			String purchasetoken = Prefs.getString(context.getApplicationContext(), "__PREMIUM_PURCHASE_TOKEN__", "");

			String url = "https://www.callerscore.example/app/getreferrals?targetSystem=android&user_auth="+auth;

			sku = Prefs.getString(context.getApplicationContext(), "__PREMIUM_SKU__", "");

			// An empty SKU means no subscription is stored; the same test gates the deferral
			// parsing and the CouponResult setters below.
			if ( sku.compareTo("") != 0 ) {
				url += "&subscription="+sku+"&purchasetoken="+purchasetoken; 
			}

			String premiumuntil = "";
			int referrals = 0;

			URL ws = new URL( url );
			Document document = documentBuilder.parse( ws.openStream() );

			NodeList nodes = document.getDocumentElement()
					.getElementsByTagName("referrals");
			Node element = nodes.item(0);
			// A missing referrals element makes item(0) null, so this line throws and the load
			// ends with arg1 2.
			if(element.getFirstChild().getNodeValue() != null){
				msg.arg1 = 1;
				referrals = Integer.parseInt(element.getFirstChild().getNodeValue());

				Node premiumelement = document.getDocumentElement().getElementsByTagName("premiumuntil").item(0);
				if (premiumelement != null) {
					// premiumuntil is optional; when the element is absent, the empty string
					// reaches CouponResult.
					premiumuntil = premiumelement.getFirstChild().getNodeValue();
				}

				if ( sku.compareTo("") != 0 ) {
					Node deferelement = document.getDocumentElement().getElementsByTagName("subscription_deferred").item(0);
					if (deferelement != null) {
						// Boolean.valueOf yields true only for "true", ignoring case; any other
						// text gives false.
						defer = (Boolean.valueOf(deferelement.getFirstChild().getNodeValue()));
						Log.d("callerscore/ReferralLoader", "Subscription_deferred "+deferelement.getFirstChild().getNodeValue()+" cast to "+defer);
					}

					Node defervalueelement = document.getDocumentElement().getElementsByTagName("subscription_deferred_value").item(0);
					if (defervalueelement != null) {
						// Non-numeric text makes Long.valueOf throw, which fails the whole load
						// with arg1 2.
						defervalue = (Long.valueOf(defervalueelement.getFirstChild().getNodeValue()));
						Log.d("callerscore/ReferralLoader", "Subscription_deferred_time "+ String.valueOf(defervalue));
					}					
				}

			}else{
				// Even with arg1 0, a result with 0 referrals and an empty premiumuntil is still
				// sent in obj.
				msg.arg1 = 0;
			}


			CouponResult result = new CouponResult(referrals, premiumuntil);
			if ( sku.compareTo("") != 0 ) {
				result.setDeferred(defer);			
				result.setDeferredValue(defervalue);
			}

			Log.d("callerscore/ReferralLoader","XML verarbeitet von "+ws.getPath()+" | Referrals: "+referrals);
			msg.obj = result;
			msg.setTarget(handler);
			msg.sendToTarget();
		} catch (Exception e) {
			Log.d("callerscore/ReferralLoader","Message Fehler bei Verarbeiten: "+ e.toString());
			Message msg = Message.obtain();
			msg.setTarget(handler);
			msg.arg1 = 2;
			msg.sendToTarget();
		}
	}

}
