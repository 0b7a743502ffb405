/*
 * Backs a list view with one text row per name in a single list, which the adapter holds by
 * reference. Row views are reused through convertView, so the layout is inflated only when no view
 * is passed in.
 */
package com.norreren.whounfriendedmefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeactivatedAdapter extends BaseAdapter {

	private ArrayList<String> names;
	Context context;

	public DeactivatedAdapter(final Context context,
			final ArrayList<String> deactivated) {
		this.names = deactivated;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count follows the list as it is now, so rows added to it appear after the view is
		// refreshed.
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// check if the view already exists
		// if so, no need to inflate it again
		if (convertView == null) {
			// Inflate new view
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_deactivated, null);
		}

		// Concatenating with an empty string turns a null entry into the text "null".
		String name = getItem(position) + "";
		TextView tvName = (TextView) convertView.findViewById(R.id.textViewName);
		tvName.setText(name);

		return convertView;
	}
}
