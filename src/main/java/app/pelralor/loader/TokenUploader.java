/*
 * Sends a notification token and its active flag, together with the stored region, to the server
 * and reports the result to a Handler. run parses the XML reply. A success element with text gives
 * arg1 1, otherwise 0, and obj is always false. Any exception posts arg1 2 without obj.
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

import util.Prefs;

public class TokenUploader implements Runnable {

	private static final String TAG = TokenUploader.class.getSimpleName();
	private static DocumentBuilder documentBuilder = null;
	private Handler handler;
	private String token;
	private Boolean active;
	private Context context;

	public TokenUploader(Handler handler, Context context, String token, boolean active) {
		this.handler = handler;
		this.token = token;
		this.active = active;
		this.context = context;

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

		// The token is appended raw, and active renders as "true" or "false".
		String url = "https://www.callerscore.example/app/savenotificationtoken?xml=1&partner=androidapp&apikey=YOUR_API_KEY&region="+Prefs.getString(context.getApplicationContext(), "region", "")+"&token="+token+"&active="+active;  

		try {
			Message msg = Message.obtain();
			URL ws = new URL( url );
			Document document = documentBuilder.parse( ws.openStream() );

			NodeList nodes = document.getDocumentElement()
					.getElementsByTagName("success");
			Node element = nodes.item(0);
			// There is no hasChildNodes check here, so an empty or missing success element throws
			// and is reported as arg1 2 rather than 0.
			if(element.getFirstChild().getNodeValue() != null){
				msg.arg1 = 1;
			}else{
				msg.arg1 = 0;
			}
			msg.obj = false;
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
