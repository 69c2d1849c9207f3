package com.raldefen.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldefen.R;
import com.raldefen.domain.RaldefenListItem;

import java.util.List;

/**
 * Lists RaldefenListItem rows with their icon and title, as on the home screen.
 */
public class RaldefenImageArrayAdapter extends ArrayAdapter<RaldefenListItem> {

	/**
	 * Caches the row's child views in the row tag, so recycled rows skip findViewById.
	 */
	private static class RaldefenImageHolder {
		private ImageView imgIcon;
		private TextView txtTitle;
	}

	private final transient int layoutResourceId;
	private final transient Context context;
	private final transient List<RaldefenListItem> data;

	// ***** Methods

	public RaldefenImageArrayAdapter(final Context context, final int layoutResourceId, final List<RaldefenListItem> data) {

		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View row = convertView;
		RaldefenImageHolder holder = null;

		if (row == null) {

			// inflate row layout and get view objects

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RaldefenImageHolder();

			holder.imgIcon = (ImageView) row.findViewById(R.id.icon);
			holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			row.setTag(holder);

		} else {

			holder = (RaldefenImageHolder) row.getTag();

		}

		if (position < data.size()) {

			// set icon and text contents

			final RaldefenListItem raldefenListItem = data.get(position);

			holder.imgIcon.setImageResource(raldefenListItem.getIcon());
			holder.txtTitle.setText(raldefenListItem.getTitle());
		}

		return row;
	}
}
