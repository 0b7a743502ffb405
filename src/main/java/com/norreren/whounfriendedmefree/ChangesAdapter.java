/*
 * Feeds a list view with one row per recorded friend-list change, built from five parallel string
 * lists that must stay index-aligned. getCount takes its size from the names list. getView reads
 * the start date, end date, name and change code at the same position, so a list shorter than
 * names throws IndexOutOfBoundsException for the missing rows. Row views are reused through
 * convertView.
 */
package com.norreren.whounfriendedmefree;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ChangesAdapter extends BaseAdapter {
	Context context;
	/**
	 * Held by reference, not copied, like the other lists; changes the caller makes later show up
	 * the next time the list is redrawn.
	 */
	private ArrayList<String> startDates;
	private ArrayList<String> names;
	private ArrayList<String> endDates;
	private ArrayList<String> changeTypes;
	private ArrayList<String> friendIds;

	public ChangesAdapter(final Context context,
			final ArrayList<String> start_dates,
			final ArrayList<String> end_dates, final ArrayList<String> friendIds,
			final ArrayList<String> names,
			final ArrayList<String> change_types) {
		this.startDates = start_dates;
		this.endDates = end_dates;
		this.friendIds = friendIds;
		this.names = names;
		this.changeTypes = change_types;
		this.context = context;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns only the start date at this position; the other columns come from getEndDate,
		// getName and getChangeType.
		return startDates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids are not stable when the lists are reordered.
		return position;
	}
	
	public Object getEndDate(int position) {
		return endDates.get(position);
	}
	
	public Object getName(int position) {
		return names.get(position);
	}
	
	public Object getChangeType(int position) {
		return changeTypes.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// check if the view already exists
		// if so, no need to inflate it again
		if (convertView == null) {
			// Inflate new view
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_changes, null);
		}

		String start_date = (String) getItem(position);
		String endDate = (String) getEndDate(position);
		// Concatenating with an empty string turns a null name into the text "null" instead of
		// failing.
		String name = getName(position) + "";
		String changetype = (String) getChangeType(position);
		
		String between = context.getString(R.string.between);
		String and = context.getString(R.string.and);
		
		// Builds two display lines: the between text plus the start date, a CRLF, then the and
		// text plus the end date.
		start_date = between + start_date + "\r\n"+and + endDate;
		
		TextView tvDate = (TextView) convertView
				.findViewById(R.id.textViewDate);
		TextView tvChange = (TextView) convertView
				.findViewById(R.id.textViewChange);
		TextView tvName = (TextView) convertView
				.findViewById(R.id.textViewName);

		tvDate.setText(start_date);
		tvName.setText(name);

		// matches treats its argument as a regex that must cover the whole string, so the code
		// must be exactly "1" to "4"; any other code sets neither the colour nor the text of
		// tvChange.
		if (changetype.matches("1")) {
			tvChange.setTextColor(Color.RED);
			tvChange.setText(R.string.lostfriend);
		} else if (changetype.matches("2")) {
			tvChange.setTextColor(Color.GREEN);
			tvChange.setText(R.string.addedfriend);
		} else if (changetype.matches("3")) {
			tvChange.setTextColor(Color.MAGENTA);
			tvChange.setText("Deactivated Profile");
		} else if (changetype.matches("4")) {
			tvChange.setTextColor(Color.YELLOW);
			tvChange.setText("Reactivated Profile");
		}
		
		return convertView;
	}
}
