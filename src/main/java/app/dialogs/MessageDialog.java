/*
 * Builds and shows a dialog in code for a CallerResult message and records the message id in the
 * messages preferences. An optional button opens the message's URL, and a close button dismisses
 * the dialog.
 */
package app.dialogs;

import model.CallerResult;

import android.app.Dialog;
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

/**
 * Message-Dialog anzeigen
 */

abstract public class MessageDialog
{
	/**
	 * Zeigt eine Nachricht an und speichert deren Id als zuletzt gezeigte Nachricht.
	 */
	public static void showMessageDialog(final Context pContext, final CallerResult pMessage)
	{
		SharedPreferences lPrefs = pContext.getSharedPreferences("messages", 0);
		android.content.SharedPreferences.Editor editor = lPrefs.edit();
		// Written and committed before any view is built, so lastMessageId already points at this
		// message when the dialog appears.
		editor.putInt("lastMessageId", pMessage.getId());
		editor.commit();
		
		final Dialog dialog = new Dialog(pContext, StyleIds.dialogTheme);
		dialog.setTitle(pContext.getResources().getString(StringIds.messageDialogTitle));
		TextView lTitle = (TextView) dialog.findViewById(android.R.id.title);
		lTitle.setTextColor(Color.parseColor("#000000"));
		lTitle.setPadding(30,30,30,30);
		LinearLayout ll = new LinearLayout(pContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(pContext);
		tv.setTextSize(18f);
		// Turns each two-character backslash-n sequence into a real line break; the text a\nb of
		// four characters shows as a and b on separate lines.
		tv.setText(pMessage.getText().replace("\\n", "\n"));
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setPadding(30, 30, 30, 30);
		ll.addView(tv);

		// The open button is added only when the message has a URL; its label falls back to the
		// messageDialogOpen string when no button text is given.
		if (pMessage.getUrl() != null) {
			Button b1 = new Button(pContext);
			if (pMessage.getButtonText() != null) {
				b1.setText(pMessage.getButtonText());
			} else {
				b1.setText(pContext.getResources().getString(StringIds.messageDialogOpen));
			}
			b1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = pMessage.getUrl();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					// The dialog stays open after the URL is launched; only the close button
					// dismisses it.
					pContext.startActivity(i);
				}
			});
			ll.addView(b1);
		}

		Button b2 = new Button(pContext);
		b2.setText(pContext.getResources().getString(StringIds.close));
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		dialog.setContentView(ll);
		dialog.show();
	}
}
