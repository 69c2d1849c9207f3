/*
 * Adds an icon to each row that RaldefenArrayAdapter builds: the parent fills in the row, then
 * getView puts the item's icon resource into the row's icon view.
 */
package com.raldefen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldefen.R;
import com.raldefen.domain.RaldefenListItem;

import java.util.List;

/**
 * Lists RaldefenListItem rows as RaldefenArrayAdapter does, each with its icon beside the title.
 */
public class RaldefenImageArrayAdapter extends RaldefenArrayAdapter {

	public RaldefenImageArrayAdapter(final Context context, final int layoutResourceId, final List<RaldefenListItem> data) {
		super(context, layoutResourceId, data);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// The row layout must hold a view with id icon, or the lookup below yields null and the
		// call on it fails.
		final View row = super.getView(position, convertView, parent);
		if (position < getCount()) {
			((ImageView) row.findViewById(R.id.icon)).setImageResource(getItem(position).getIcon());
		}
		return row;
	}
}
