/*
 * Downloads the high-score caller list as semicolon-separated text and replaces the local score
 * store with it. The constructor fixes the region and language. loadScoreList builds the request,
 * adding the user's auth when a stored user id is above 0, and parses each data line into a
 * LookupRequest. It replaces the store, and sets count, only when more than three rows were
 * parsed. It returns true only after such a replacement; a read error, too few rows or any other
 * exception returns false. The stream is closed on every exit.
 */
package app.pelralor.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.database.CallScoreStore;
import model.LookupRequest;
import util.Prefs;

public class ScoreListLoader {

	private Context context;
	private static final String TAG = ScoreListLoader.class.getSimpleName();

	private String region = "de";
	private String language = "de";
	/**
	 * Maximum number of rows requested per download, sent as the limit parameter.
	 */
	private int limit = 1000;
	public int count = 0;
	
	public ScoreListLoader(Context context) {
		language = Locale.getDefault().getLanguage();

		if (language.compareTo("in") == 0) language="id";
		// Remaps language codes: "in" is sent as "id" and "zh" as "tw".
		if (language.compareTo("zh") == 0) language="tw";

		this.context = context;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		region = settings.getString("region", "de");
		
		
	}

	public boolean loadScoreList() {

		List<LookupRequest> scoreList;
		InputStream is = null;

		try { 
			String url = "https://www.callerscore.example/stats/partnerscoredata?partner=androidapp&apikeyMd5=YOUR_API_KEY_MD5&mosttagged=1&minscore=7&mincomments=3&showcallertypeid=1&showcallername=1&showprefixname=1&newiphone=1&limit="+limit+"&country="+region+"&lang="+language;
		
			
			
			// A non-numeric stored id makes parseInt throw, and the outer catch logs it and
			// returns false.
			String registered = Prefs.getString(context.getApplicationContext(), "__USERID__", "0");
			if (Integer.parseInt(registered) > 0 ) {
				String auth = Prefs.getString(context.getApplicationContext(), "__USERAUTH__", "");
				url += "&userapikey="+auth;
			}

			BufferedReader reader;
			URL ws;
			
				ws = new URL(url);
				is = ws.openStream();
				reader = new BufferedReader(new InputStreamReader(is));
			
				scoreList = new ArrayList<LookupRequest>();

				String line;
				// a read error ends the update without logging
				try {
					// first line is the header
					line = reader.readLine();
					while ((line = reader.readLine()) != null) {
						// The -1 limit keeps trailing empty fields: "N;8;5;2;;;City;Name;" splits
						// into nine fields, the last one empty, instead of eight.
						String[] spl = line.split(";",-1);
						// A row is kept only with at least nine fields; with exactly eight,
						// reading spl[8] throws and the inner catch skips the row.
						if (spl.length>7){
							// columns: [0] number, [1] score, [2] comment count, [3] category, [6] location, [7] name, [8] description
							try{	
								LookupRequest cs = new LookupRequest();
								cs.number = spl[0];
								cs.score = Integer.parseInt(spl[1]);
								cs.name = spl[7];
								cs.location = spl[6];
								cs.comments = Integer.parseInt(spl[2]);
								if (spl[8]!=null && spl[8].compareTo("")!=0) cs.description = spl[8];
								if (spl[3]!=null && spl[3].compareTo("")!=0) cs.callertype = spl[3];
								scoreList.add(cs);
							}catch(Exception e){
								final Writer result = new StringWriter();
								final PrintWriter printWriter = new PrintWriter(result);
								e.printStackTrace(printWriter);
								printWriter.flush();						
								Log.d("CallerScore Exception", result.toString() ); 
								Log.d(TAG, "CallerScore Scorelist Exception on Number "+spl[0]);
							}					
						}
					}
				} catch (IOException e) {
					return false;
				}
				// Example: three parsed rows return false and leave the store unchanged; four rows
				// replace it and set count to 4.
				if(scoreList.size() > 3){
					CallScoreStore cstore = new CallScoreStore(context);
					cstore.replaceScoreList(scoreList);
					cstore.close();
					count = scoreList.size();
					Log.d(TAG, "CallerScore Scorelist Updated "+count);
				}else{
					return false;
				}
				
				return true;

			 
			
			
		} catch (Exception e) {
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			printWriter.flush();						
			Log.d("CallerScore Exception", result.toString() ); 
		} finally {

			// Runs on every exit, including the early returns inside the try.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return false;
	}

}
