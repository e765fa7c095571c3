/*
 * Posts a user's comment on a phone number to the lookup service on a worker thread and reports
 * progress to a Handler through Message.arg1. The constructor fixes the language and region; run()
 * builds the URL from the stored user credentials, form-encodes the Comment fields and an optional
 * push token, and passes both to post(). The handler receives 0 first, then 1 if the response text
 * contains "true", or 2 on any other response or on an exception.
 */
package app.pelralor.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import app.pelralor.activities.Anrufliste;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import model.Comment;
import util.Prefs;

public class CommentPoster implements Runnable {
	private static final String TAG = CommentPoster.class.getSimpleName();
	private static DocumentBuilder documentBuilder;
	private Context context;
	private Handler handler;
	private String number;
	private String region = "de";
	private String language = "de";
	private Comment comment;
	private String pushToken;

	public CommentPoster(Comment comment, String number, Handler hndl, Context context, String pushToken) {
		this.number = number;
		this.context = context;
		this.comment = comment;
		handler = hndl;
		this.pushToken = pushToken;
		// Java reports Indonesian with the old code "in", which is rewritten to "id" for the lang
		// parameter.
		language = Locale.getDefault().getLanguage();
		if (language.compareTo("in") == 0)
			language = "id";
		if (documentBuilder == null) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			try {
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		// Preferences laden
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		region = prefs.getString("region", "de");
	}

	/**
	 * Returns the whole response with '\r' appended after each line. Any exception yields the
	 * literal "ERROR", and this includes an HTTP error status, which makes getInputStream throw.
	 */
	private String post(String url, String postData) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length",
					"" + Integer.toString(postData.getBytes().length));
			conn.setDoInput(true);

			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();

			InputStream in = conn.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			StringBuffer response = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();
			return response.toString();
		} catch (Exception e) {
			return "ERROR";
		}
	}

	@Override
	public void run() {
		try {			
			// The 0 message goes out before any network work, so the handler can show that posting
			// has started.
			Message msg = Message.obtain();
			msg.setTarget(handler);
			msg.arg1 = 0;
			msg.sendToTarget();
			String user_auth = Prefs.getString(context.getApplicationContext(), "__USERAUTH__", "");
			String user_email = Prefs.getString(context.getApplicationContext(), "__USEREMAIL__", "");
			String url = "https://www.lookup.example/basic/num/"+number+"?xml=1&partner=androidapp&apikey=YOUR_API_KEY&createcomment=1&country="+region+"&lang="+language+"&user_auth="+URLEncoder.encode(user_auth, "UTF-8")+"&user_email="+URLEncoder.encode(user_email, "UTF-8");

			String data = "caller="+ URLEncoder.encode(comment.getCallerName(), "UTF-8");
			data += "&comment="+URLEncoder.encode(comment.getText(), "UTF-8");
			data += "&complain_type_id="+comment.getComplainTypeId();
			data += "&user="+URLEncoder.encode(comment.getUserName(), "UTF-8");
			data += "&userscore="+comment.getUserScore();
			// Boolean.valueOf is true only for "true" in any letter case, and a missing key
			// defaults to "true".
			boolean push_enabled = Boolean.valueOf(Prefs.getString(Anrufliste.appContext, "send_pushmessage", "true")).booleanValue();
			// send pushmessage token?
			if (push_enabled == true && pushToken != null) {
				data += "&pushmessage_token=" + pushToken;
			}
			// Post data to create a comment
			String result = post(url, data);
			Message result_msg = Message.obtain();
			// This is a substring test over the raw body, so "true" anywhere counts; "ERROR" from
			// post() always maps to 2.
			if (result.contains("true")) {
				result_msg.arg1 = 1;
			} else {
				result_msg.arg1 = 2;
			}
			result_msg.setTarget(handler);
			result_msg.sendToTarget();
		} catch (Exception e) {
			// Exceptions from reading preferences or encoding fields end here; for example, a null
			// comment field makes URLEncoder throw. They report 2 without logging.
			Message result_msg = Message.obtain();
			result_msg.setTarget(handler);
			result_msg.arg1 = 2;
			result_msg.sendToTarget();
		}
	}
}
