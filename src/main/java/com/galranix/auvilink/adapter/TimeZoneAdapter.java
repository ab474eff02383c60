/*
 * Shows an array of time-zone strings in the wifi list row layout, reformatting each entry on
 * every bind into an "(offset:minutes)name" label built from its comma-separated fields.
 */
package com.galranix.auvilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galranix.auvilink.vscam.R;

public class TimeZoneAdapter extends BaseAdapter {
	private String[] timeZones;
	private Context mContext;

	public TimeZoneAdapter(Context context, String[] timeZones) {
		mContext = context;
		this.timeZones = timeZones;
	}

	@Override
	public int getCount() {
		return timeZones.length;
	}

	@Override
	public Object getItem(int position) {
		return timeZones[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.wifi_list_item, null);
			holder.textWifi = (TextView) convertView
					.findViewById(R.id.text_wifi);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// strip the surrounding brackets, then split the comma separated fields
		String timeZoneString = timeZones[position];
		// Each entry must be wrapped in one character at each end and hold at least four
		// comma-separated fields, the second an integer with no spaces. Otherwise substring,
		// parseInt or the field reads throw.
		timeZoneString = timeZoneString.substring(1,timeZoneString.length() - 1);
		timeZoneString = timeZoneString.replace("\"", "");
		String[] timeZoneItems = timeZoneString.split(",");
		int hours = Integer.parseInt(timeZoneItems[1]);
		// Positive hours gain a "+", while zero and negatives keep their own text. For example
		// ["Zone","8","00","City"] loses its brackets and quotes, splits into four fields and
		// becomes (+8:00)City; the first field is never shown.
		if (hours > 0)
			timeZoneItems[1] = "+" + timeZoneItems[1];
		timeZoneString = "(" + timeZoneItems[1] + ":" + timeZoneItems[2] + ")"+ timeZoneItems[3];
		holder.textWifi.setText(timeZoneString);
		return convertView;
	}

	private static class Holder {
		private TextView textWifi;
	}
}
