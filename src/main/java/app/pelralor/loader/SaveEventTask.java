/*
 * Reports an event code for a phone number to the server, together with the region from
 * preferences, and posts the outcome to a Handler. run sends the request and parses the XML reply.
 * A success element with text gives arg1 1 and obj true; otherwise it gives arg1 0 and obj false.
 * Any exception, such as a missing element or a network failure, posts arg1 2 with no obj.
 */
package app.pelralor.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SaveEventTask implements Runnable {
	private Handler handler;
	private String number;
	private int event;
	private static DocumentBuilder documentBuilder = null;
	private static final String TAG = SaveEventTask.class.getSimpleName();
	private String region = "de";

	
	public SaveEventTask( Handler handler, Context context, String number, int event ) {
		this.number = number;
		this.handler = handler;
		this.event = event;
		// Parser is shared between instances
		if (documentBuilder == null) {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				documentBuilder = builderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The region is read once here, so later preference changes do not affect an existing
		// task.
		region = prefs.getString("region", "de");	
	}

	public void run() {
		try {
			Message msg = Message.obtain();
			boolean result = false;
			// Only the number is URL-encoded as UTF-8, so a leading "+" becomes "%2B"; the region
			// and the integer event are appended raw.
			String url = "https://www.callerscore.example/app/saveevent?xml=1&partner=androidapp&apikey=YOUR_API_KEY&number="+URLEncoder.encode(number, "UTF-8")+"&country="+region+"&event="+event;
			URL ws = new URL( url );
			Document document = documentBuilder.parse( ws.openStream() );

			NodeList nodes = document.getDocumentElement()
					.getElementsByTagName("success");
			Node element = nodes.item(0);
			// An empty success element counts as failure (arg1 0), not as an error.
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
