/*
 * Fetches the newest server message on a background thread, at most once a day, and reports it to
 * a Handler. The constructor gathers the language, app version code, region, premium flag and last
 * seen message id. It also decides whether to skip: if less than a day has passed since the stored
 * launch time, the fetch is skipped; otherwise the current time is saved at once. forcereload
 * cancels the skip and resets the id. run downloads XML, reads the first text and id elements and
 * posts arg1 1 with a CallerResult, or arg1 2 on any error. A skipped run posts nothing.
 */
package app.pelralor.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import model.CallerResult;
import util.Prefs;

/**
 * Loads the newest message from the API.
 * 
 */
public class MessageLoader implements Runnable {
	private Handler handler;
	private String country = "de";
	private String lang = "de";
	private String id = "0";
	private String appversion = "11";
	private Boolean purch = false;
	private Boolean skip = false;
	private static DocumentBuilder documentBuilder;
	private static final String TAG = MessageLoader.class.getSimpleName();

	public MessageLoader(Handler handler, Context context, boolean forcereload) {
		this.handler = handler;

		lang = Locale.getDefault().getLanguage();
		// The language code "in" is sent as "id".
		if (lang.compareTo("in") == 0) lang="id";

		try {
			// If the package is not found, appversion keeps its default "11".
			appversion = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode); 
		}
		catch ( android.content.pm.PackageManager.NameNotFoundException e) {}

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
		country = prefs.getString("region", "de");

		purch = Boolean.valueOf(Prefs.getString(context.getApplicationContext(), "__PREMIUM__", ""));
		SharedPreferences settings = context.getSharedPreferences("messages", Context.MODE_PRIVATE);
		id = Integer.toString(settings.getInt("lastMessageId", 0));

		//check last update time
		long lastupd = settings.getLong("date_lastlaunch", 0);

		// 86400000 ms is 24 h: a launch stored at time t skips every run before t + 86,400,000.
		// The new time is stored here, before run fetches anything, so a failed fetch still counts
		// as the day's attempt.
		if (System.currentTimeMillis() < lastupd + 86400000L ){
			skip = true;
		}else{
			SharedPreferences.Editor editor = settings.edit();  
			editor.putLong("date_lastlaunch", System.currentTimeMillis() );
			editor.commit();

		}

		if (forcereload){
			skip = false;
			// lastID is sent as 0 instead of the stored message id.
			id = "0";
		}


	}

	public void run() {
		if (!skip){
			try {

				String url = "https://www.callerscore.example/app/message?onlyNewest=1&targetSystem=android&paid=0&country="+country+"&lang="+lang+"&targetVersion="+appversion+"&lastID="+id+"&paid="+(purch?"1":"0");
				URL ws = new URL( url );
				Document document = documentBuilder.parse( ws.openStream() );
				CallerResult r = new CallerResult();

				Log.d("CallerScore","XML verarbeitet von "+ws.toString());			
				Node nd = document.getDocumentElement()
						.getElementsByTagName("text").item(0);
				// A missing text or id element makes item(0) return null, so getFirstChild throws
				// and the catch posts arg1 2.
				if(nd.getFirstChild().getNodeValue() != null){
					r.setText(nd.getFirstChild().getNodeValue());
				}
				Node nid = document.getDocumentElement()
						.getElementsByTagName("id").item(0);
				if(nid.getFirstChild().getNodeValue() != null){
					r.setId(Integer.parseInt(nid.getFirstChild().getNodeValue()));
				}
				Message msg = Message.obtain();
				// arg1 1 means success, with the result in obj.
				msg.arg1 = 1;
				msg.obj = r;
				msg.setTarget(handler);
				msg.sendToTarget();
			} catch (Exception e) {
				Log.d("CallerScore","Message Fehler bei Verarbeiten");
				Message msg = Message.obtain();
				msg.setTarget(handler);
				msg.arg1 = 2;
				msg.sendToTarget();
			}
		}
	}
}
