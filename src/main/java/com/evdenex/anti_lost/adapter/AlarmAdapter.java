/*
 * Lists alarm file names in a ListView and marks one row, the selected position, with a check
 * icon. addAlarm appends a name without refreshing the list, while setSelectedPosition does
 * refresh it.
 */
package com.evdenex.anti_lost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	/**
	 * Starts at 0, so the first row is checked until another row is selected.
	 */
	private int selectedPosition = 0;

	private List<String> alarms = new ArrayList<String>();;
	
	public AlarmAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public void addAlarm(String alarm) {
		alarms.add(alarm);
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	@Override
	public Object getItem(int position) {
		return alarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlarmHolder holder;

		if (convertView==null) {
			convertView = inflater.inflate(R.layout.adapter_alarm, parent, false);
			holder = new AlarmHolder();
			holder.checkIcon = convertView.findViewById(R.id.alarm_check);
			holder.text = convertView.findViewById(R.id.alarm_text);
			convertView.setTag(holder);
		} else {
			holder = (AlarmHolder) convertView.getTag();
		}
		
		// Every ".ogg" in the name is removed, so "bell.ogg" shows as "bell".
		holder.text.setText(alarms.get(position).replace(".ogg", ""));
		// Hidden first because a recycled row may still show the icon from an earlier position.
		holder.checkIcon.setVisibility(View.GONE);
		if (selectedPosition==position) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	private class AlarmHolder {
		private ImageView checkIcon;
		private TextView text;
	}

}
