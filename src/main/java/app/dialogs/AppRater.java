/*
 * Counts launches in the apprater preferences and shows a dialog built in code with three buttons:
 * rate, later and never. showIfNeeded passes its own SharedPreferences.Editor into the dialog, so
 * the counter update and a later dontshowagain flag go through one editor. Once dontshowagain is
 * true, showIfNeeded returns before counting.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.StringIds;
import app.resources.StyleIds;

abstract public class AppRater
{
	/**
	 * This is the fallback for the APP_TITLE placeholder. showIfNeeded replaces it from resources,
	 * so calling showRateDialog directly before that uses this value.
	 */
	private static String appName = "phonescore";

	/**
	 * Zaehlt die Starts mit und zeigt alle 10 Starts den Bewertungsdialog, solange er nicht abgelehnt wurde.
	 */
	public static void showIfNeeded(Context pContext)
	{
		SharedPreferences lPrefs = pContext.getSharedPreferences("apprater", 0);
		if (lPrefs.getBoolean("dontshowagain", false)) { return ; }

        appName = pContext.getResources().getString(StringIds.appName);

		SharedPreferences.Editor editor = lPrefs.edit();
		// A default of 10 makes the first launch show the dialog: a missing count becomes 11,
		// passes the check and is reset to 0. Later launches store 1 to 9, and the tenth one after
		// that reaches 10 and shows it again.
		long launch_count = lPrefs.getLong("launch_count", 10);
		launch_count++;
		editor.putLong("launch_count", launch_count);
		if (lPrefs.getLong("date_firstlaunch", 0) == 0) {
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
		}
			if (launch_count >= 10) {
				editor.putLong("launch_count", 0);
				showRateDialog(pContext, editor);
			}
		// Commits as soon as show() returns, without waiting for a button; the button handlers
		// commit this same editor again with the flag.
		editor.commit();
	}
	public static void showRateDialog(final Context pContext, final SharedPreferences.Editor pEditor)
	{
		final Dialog dialog = new Dialog(pContext, StyleIds.dialogTheme);
		dialog.setTitle(pContext.getResources().getString(StringIds.rateDialogTitle));
		TextView lTitle = (TextView) dialog.findViewById(android.R.id.title);
		lTitle.setTextColor(Color.parseColor("#000000"));
		lTitle.setPadding(30,30,30,30);
		LinearLayout ll = new LinearLayout(pContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(pContext);
		tv.setTextSize(18f);
		tv.setText(pContext.getResources().getString(StringIds.rateDialogMessage).replace("APP_TITLE", appName));
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setPadding(30, 0, 30, 30);
		ll.addView(tv);

		Button b1 = new Button(pContext);
		b1.setText(pContext.getResources().getString(StringIds.rateDialogRate));
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			try
    			{
    				pContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.phonescore")));
					if (pEditor != null)
					{
						pEditor.putBoolean("dontshowagain", true);
						pEditor.commit();
					}
				}
    			catch (ActivityNotFoundException e) {}
    			dialog.dismiss();
				// This also runs when no app handles the market link and the exception was
				// swallowed, so showIfNeeded stops offering the dialog either way.
				if (pEditor != null) { pEditor.putBoolean("dontshowagain", true); pEditor.commit(); }
			}
		});
		ll.addView(b1);

		Button b2 = new Button(pContext);
		b2.setText(pContext.getResources().getString(StringIds.rateDialogLater));
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Later only closes the dialog; counting goes on, so the dialog returns after ten
				// more launches.
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(pContext);
		b3.setText(pContext.getResources().getString(StringIds.rateDialogNever));
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pEditor != null)
				{
					pEditor.putBoolean("dontshowagain", true);
					pEditor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}
}
