/*
 * Submits a referral for the given user and key to the server and reports the outcome to a
 * Handler. run parses the XML reply. A savedreferral element with text counts as success and posts
 * arg1 1 with obj true; otherwise it posts arg1 0 with obj false. Any exception, including a
 * missing element, posts arg1 2 without obj.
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

public class ReferralSaver implements Runnable {
	private String androidKey;
	private Handler handler;
	private String user;
	private static DocumentBuilder documentBuilder = null;
	private static final String TAG = ReferralSaver.class.getSimpleName();

	public ReferralSaver( Handler handler, Context context, String user, String androidkey ) {
		this.handler = handler;
		this.user = user;
		this.androidKey = androidkey;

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
			boolean result = false;
			// user and androidKey are appended exactly as given, without URL encoding.
			String url = "https://www.callerscore.example/app/savereferrals?targetSystem=android&user="+user+"&androidkey="+androidKey;
			URL ws = new URL( url );
			Document document = documentBuilder.parse( ws.openStream() );

			NodeList nodes = document.getDocumentElement()
					.getElementsByTagName("savedreferral");
			Node element = nodes.item(0);
			// The hasChildNodes test makes an empty savedreferral element a plain failure (arg1 0)
			// instead of an exception.
			if(element.hasChildNodes() && element.getFirstChild().getNodeValue() != null){
				result = true;
				msg.arg1 = 1;
			}else{
				msg.arg1 = 0;
			}
			Log.d("CallerScore","XML verarbeitet von "+ws.getPath());
			msg.obj = result;
			msg.setTarget(handler);
			msg.sendToTarget();
		} catch (Exception e) {
			Log.d("CallerScore","Message Fehler bei Verarbeiten: "+e.toString() );
			Message msg = Message.obtain();
			msg.setTarget(handler);
			msg.arg1 = 2;
			msg.sendToTarget();
		}
	}

}
