/*
 * Fills call-log item views from a Cursor. bindView and newView both funnel into bindItem, which
 * reads each column by name and prefers the normalised number. It also colors and decorates the
 * number by score, swaps in a contact name when one is present, and sets the country, place,
 * warning, comment count and call-type icon. newView binds the adapter's current cursor right
 * after inflating the item layout.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import app.resources.ArrayIds;
import app.resources.ColorRes;
import app.resources.DrawableRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.IdRes;

public class CallLogAdapter extends SimpleCursorAdapter {
    /**
     * Handed to SimpleCursorAdapter. bindView is overridden without calling super, so the
     * superclass's column-to-view mapping is not what fills the views.
     */
    public static final String[] projection = {"telnummer", "score"};
    /**
     * Same layout as passed to the superclass; newView inflates it directly.
     */
    private int layoutId;
    private Context context;
    /**
     * Short date and short time in the default locale, built once per adapter and reused for every
     * row.
     */
    private DateFormat dateFormat;

    private static final int[] toViewIds = {IdRes.number};

    public CallLogAdapter(Context _context, Cursor _cursor) {
        super(_context, LayoutIds.call_item, _cursor, projection, toViewIds);
        this.layoutId = LayoutIds.call_item;
        this.context = _context;
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    /**
     * Fills every widget of one item from the cursor's current row, so the cursor must already be
     * positioned on that row.
     */
    private void bindItem(View view, Cursor cursor) {
        int numberIdx = cursor.getColumnIndex("telnummer");
        int numberNIdx = cursor.getColumnIndex("telnummer_norm");
        int dateIdx = cursor.getColumnIndex("zeitstempel");
        int nameIdx = cursor.getColumnIndex("name");
        int scoreIdx = cursor.getColumnIndex("score");
        int countryIdx = cursor.getColumnIndex("country");
        int locationIdx = cursor.getColumnIndex("location");
        int commentsIdx = cursor.getColumnIndex("comments");
        int addressIdx = cursor.getColumnIndex("address");
        int typeIdx = cursor.getColumnIndex("calltype");

        String number = cursor.getString(numberIdx);
        String number_n = cursor.getString(numberNIdx);
        String location = cursor.getString(locationIdx);
        String country = cursor.getString(countryIdx);
        int type = cursor.getInt(typeIdx);
        int commentCount = cursor.getInt(commentsIdx);
        int address = cursor.getInt(addressIdx);
        int score = cursor.getInt(scoreIdx);
        // A non-zero address shows the warning icon further down.
        boolean hasWarning = address != 0;

		// numbers with this prefix are highlighted
		if (number.length() > 7 && number.substring(0, 7).compareTo("+979424") == 0) {
			// The prefix test uses the raw telnummer, before number_n replaces it, and needs at
			// least eight characters, so a number that is exactly the seven-character prefix is
			// not highlighted.
			RelativeLayout greyBar = (RelativeLayout) view.findViewById(IdRes.call_item_type_greybar);
			greyBar.setVisibility(View.VISIBLE);
			RelativeLayout callThis = (RelativeLayout) view.findViewById(IdRes.call_item_normal);
			callThis.setBackgroundColor(Color.parseColor("#2276CF0F"));
		} else {
			// This branch resets both views because an item view can be reused for another row
			// that was highlighted before.
			RelativeLayout greyBar = (RelativeLayout) view.findViewById(IdRes.call_item_type_greybar);
			greyBar.setVisibility(View.GONE);
			RelativeLayout callThis = (RelativeLayout) view.findViewById(IdRes.call_item_normal);
			callThis.setBackgroundColor(Color.TRANSPARENT);
		}

        // From here on the normalised number, when present, is what gets displayed.
        if (number_n != null) {
            number = number_n;
        }

        long date = cursor.getLong(dateIdx);
        String name = cursor.getString(nameIdx);
        // Both arrays are indexed by score minus one, so score 1 picks entry 0.
        String[] scoreColors = context.getResources().getStringArray(ArrayIds.score_colors);
		String[] scoreImg = context.getResources().getStringArray(ArrayIds.score_images);

        TextView tv_number = (TextView) view.findViewById(IdRes.number);
        TextView tv_number_sub = (TextView) view.findViewById(IdRes.number_sub);
        TextView tv_date = (TextView) view.findViewById(IdRes.call_time);
        ImageView i_newnr = (ImageView) view.findViewById(IdRes.new_nr);
        TextView tv_country = (TextView) view.findViewById(IdRes.call_item_country);
        TextView tv_location = (TextView) view.findViewById(IdRes.call_item_locality);
        TextView tv_comments = (TextView) view.findViewById(IdRes.call_item_bills);

 		// Example: score 3 becomes index 2, colors the number with scoreColors[2] and loads the
 		// drawable named scoreImg[2]. An index past an array's end leaves that color or icon
 		// unchanged. A zero or negative score shows the new-number icon in red.
 		if (score > 0) {
			score -= 1;
			if (score < scoreColors.length) tv_number.setTextColor(Color.parseColor(scoreColors[score]));
            if (score < scoreImg.length) {
                int resId = view.getResources().getIdentifier(scoreImg[score], "drawable", view.getContext().getPackageName());
                i_newnr.setImageDrawable(view.getResources().getDrawable(resId));
            }
        }
		else {
            i_newnr.setImageDrawable(view.getResources().getDrawable(DrawableRes.newnumber));
			tv_number.setTextColor(context.getResources().getColor(ColorRes.CallItemRed));
		}

   		if (tv_number != null)
		tv_number.setText(number);

		// The stored timestamp is treated as epoch milliseconds, as Date(long) expects.
		if (tv_date != null) {
			Date datum = new Date(date);
			tv_date.setText(dateFormat.format(datum));
		}

		// A real contact name takes the main line and pushes the number onto the subline.
		// Otherwise the subline is hidden and its height set to zero.
		if(name != null && !name.equals(context.getResources().getString(StringIds.unknown_phone))) {
			tv_number.setText(name);
			tv_number_sub.setText(number);
			tv_number_sub.setVisibility(View.VISIBLE);
			tv_number_sub.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			tv_number_sub.setVisibility(View.GONE);
			tv_number_sub.getLayoutParams().height = 0;
		}

		tv_country.setText(country);

		// A null location falls back to the unknown-place text.
		if (location != null) {
			tv_location.setText(location);
		} else {
			tv_location.setText(context.getResources().getText(StringIds.unknown_place));
		}

        ImageView i_warning = (ImageView) view.findViewById(IdRes.warn_ico);
        if (hasWarning) {
            i_warning.setVisibility(View.VISIBLE);
        } else {
            i_warning.setVisibility(View.GONE);
        }

        // Zero or negative counts clear the text and hide the badge.
        if (commentCount > 0) {
            tv_comments.setText(Integer.toString(commentCount));
            tv_comments.setVisibility(View.VISIBLE);
        } else {
            tv_comments.setText("");
            tv_comments.setVisibility(View.GONE);
        }

		// Visibility is set back to VISIBLE first, since a reused view may have hidden the icon
		// for an unknown type.
		ImageView i_type = (ImageView) view.findViewById(IdRes.call_item_type_img);
		i_type.setVisibility(View.VISIBLE);
        // Type 1 is incoming, 2 outgoing, 3 and 4 missed, 5 and 6 CallOn, 7 blocked. Any other
        // value hides the icon.
        if (type == 1) {
			i_type.setImageDrawable(view.getResources().getDrawable(DrawableRes.CallIn));
		}
        else if (type == 2) {
			i_type.setImageDrawable(view.getResources().getDrawable(DrawableRes.CallOut));
		}
        else if (type == 3 || type == 4) {
			i_type.setImageDrawable(view.getResources().getDrawable(DrawableRes.CallMissed));
		}
        else if (type == 5 || type == 6) {
            i_type.setImageDrawable(view.getResources().getDrawable(DrawableRes.CallOn));
		}
        else if (type == 7) {
            i_type.setImageDrawable(view.getResources().getDrawable(DrawableRes.CallBlock));
		} else {
			i_type.setVisibility(View.GONE);
		}
    }

    /**
     * The context argument is not used; bindItem reads resources through the adapter's stored
     * context.
     */
    @Override
    public void bindView(View view, Context context, Cursor c) {
        this.bindItem(view, c);
    }

    /**
     * Binds from getCursor() rather than the c argument, so the new view is filled before it is
     * returned.
     */
    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        Cursor mCursor = this.getCursor();
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        this.bindItem(view, mCursor);
        return view;
    }
}
