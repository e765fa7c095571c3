/*
 * Answers caller lookups from the locally stored score list and decides whether a caller found
 * there should be blocked. The constructor reads the premium flag, the local-list switch and the
 * block threshold from preferences once. findLocal queries the score store, turns a hit into a
 * CallerInfo and sets flagged and lookupDisabled, which isBlocked reads, so findLocal must run
 * before isBlocked. The list size and last update time are kept as strings in preferences.
 */
package app.pelralor.loader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

import app.database.CallScoreStore;
import model.CallerInfo;
import model.LookupRequest;
import premium.PremiumActivator;
import util.Prefs;

public class LocalScoreList {

	public Boolean premium = false;
	public Boolean useLocalList = false;
	/**
	 * Score at or above which a caller is blocked; 0 selects the rule that only flagged entries
	 * are blocked, from score 7 upward.
	 */
	int blockScore = 0;
	Context context;
	/**
	 * Null until findLocal first runs; then true only when the matched store entry has localEntry
	 * 1.
	 */
	public Boolean flagged;
	// A number the user rated himself is not offered for rating again.
	public Boolean lookupDisabled = false;

	final SharedPreferences prefs;

	public LocalScoreList(Context context){
		this.context = context;
		new PremiumActivator(context).applyStoredExpiry();
		premium = Boolean.valueOf(Prefs.getString(context.getApplicationContext(), "__PREMIUM__", ""));
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		useLocalList = prefs.getBoolean("use_local_scorelist", false);
		// Stored as a string preference, so it is parsed here; "8" applies when never set.
		blockScore = Integer.parseInt(prefs.getString("block_score", "8"));
	}

	public Boolean isBlocked(CallerInfo c){

		// Example: with blockScore 8, a score of "8" blocks and "7" does not; with blockScore 0, a
		// score of "7" blocks only when flagged is true.
		if (c!=null && (( blockScore == 0 && flagged && Integer.parseInt(c.getScore()) >= 7) || (blockScore != 0 && Integer.parseInt(c.getScore()) >= blockScore) )){
			return true;
		}
		return false;
	}

	public CallerInfo findLocal(LookupRequest mRequest) {
		// Reset before every lookup so a miss never reports flagged.
		flagged = false;
		LookupRequest cs = new CallScoreStore(context).findByNumber(mRequest.number, premium);
		if (cs!=null){
			CallerInfo result = new CallerInfo();
			result.setNumber(cs.number);
			result.setScore(cs.score.toString());
			result.setCommentCount(cs.comments.toString());
			result.setName(cs.name);
			result.setDescription(cs.description);
			result.setAlias(cs.name);
			result.setLocation(cs.location);
			result.setCategory(Prefs.toCategory(cs.callertype));
			result.setLookupKey(cs.number);
			if (cs.localEntry == 1) flagged = true;
			lookupDisabled = flagged;
			Log.d(ContentValues.TAG, "Found number in local Scorelist: "+cs.number+" | "+cs.score.toString()+" | "+cs.comments.toString()+ " | "+cs.name+"| "+cs.description);
			return result;
		}
		return null;
	}

	public String getSize() {
		String s = Prefs.getString(context.getApplicationContext(), "__PREFS_SCORELIST_SIZE__", "0");
		return s;	
	}
	
	public long getLastUpdateTime() {
		long s=0;
		try{
		// A missing value gives 0 through the default, and any parse failure is swallowed, also
		// returning 0.
		s = Long.valueOf(Prefs.getString(context.getApplicationContext(), "__PREFS_SCORELIST_LAST_UPDATETIME__", "0"));
		Log.d(ContentValues.TAG, "getLastUpdateTime Scorelist "+s+" "+new Date(s).toString());}catch(Exception e){}
		return s;	
	}

	public void setSize(int i) {
		Log.d(ContentValues.TAG, "setLastUpdateTime Scorelist "+String.valueOf(new Date().getTime()));
		Prefs.putString(context, "__PREFS_SCORELIST_SIZE__", String.valueOf(i) );
	}

	public void setLastUpdateTime() {
		Log.d(ContentValues.TAG, "setLastUpdateTime Scorelist "+String.valueOf(new Date().getTime()));
		Prefs.putString(context, "__PREFS_SCORELIST_LAST_UPDATETIME__", String.valueOf(new Date().getTime() ) );
	}

}
