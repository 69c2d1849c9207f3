/*
 * Binds each row's title through a reused holder; a row's look depends on its own item's size flag
 * and, for the red border line, also on whether the next item is big.
 */
package com.raldefen.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldefen.R;
import com.raldefen.domain.RaldefenListItem;

import java.util.List;

/**
 * Lists RaldefenListItem titles; big items are drawn as bold headings.
 */
public class RaldefenArrayAdapter extends ArrayAdapter<RaldefenListItem> {

	/**
	 * Caches the two child views looked up on inflation so recycled rows skip findViewById.
	 */
	private static class RaldefenHolder {
		private TextView txtTitle;
		private View bottomBorder;
	}

	private final transient int layoutResourceId;
	private final transient Context context;
	private final transient List<RaldefenListItem> data;

	/**
	 * Passed to setTextSize(float), so both sizes are in scaled pixels.
	 */
	private final static int TEXT_SIZE = 18;
	private final static int BIG_TEXT_SIZE = 22;

	// ***** Methods

	public RaldefenArrayAdapter(final Context context, final int layoutResourceId, final List<RaldefenListItem> data) {

		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View row = convertView;
		RaldefenHolder holder = null;

		if (row == null) {

			// inflate row layout and get view objects

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RaldefenHolder();

			holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			holder.bottomBorder = row.findViewById(R.id.redLine);
			row.setTag(holder);

		} else {

			// Recycled rows are not reset here; typeface, size and border visibility are set on
			// every bind so no earlier state survives.
			holder = (RaldefenHolder) row.getTag();

		}

		if (position < data.size()) {

			// set text contents
			
			final RaldefenListItem raldefenListItem = data.get(position);

			holder.txtTitle.setText(raldefenListItem.getTitle());
			// The typeface and size are set in both branches, so a recycled bold heading turns
			// back to normal text.
			if (raldefenListItem.isBig()) {
				holder.txtTitle.setTypeface(null, Typeface.BOLD);
				holder.txtTitle.setTextSize(BIG_TEXT_SIZE);
			} else {
				holder.txtTitle.setTypeface(null, Typeface.NORMAL);
				holder.txtTitle.setTextSize(TEXT_SIZE);
			}

			if ((position + 1) < data.size()) {
				
				// paint horizontal border after the big heading 
				
				final RaldefenListItem raldefenListItemNext = data.get(position + 1);
				// The line shows only where a big item is followed by a small one: big then small
				// shows it, while big then big or small then anything hides it.
				if (raldefenListItem.isBig() && !raldefenListItemNext.isBig()) {
					holder.bottomBorder.setVisibility(View.VISIBLE);
				} else {
					holder.bottomBorder.setVisibility(View.GONE);
				}

			} else {
				// The last row gets no line, also when it is drawn in a recycled row.
				holder.bottomBorder.setVisibility(View.GONE);
			}


		}

		return row;
	}
}
