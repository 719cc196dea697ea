/*
 * Binds Bluetooth scan results to list rows that show a signal-strength icon, the device name and
 * its address. addDevice appends a result and clear removes all of them; neither refreshes the
 * list, so changes appear only after the list is notified. Item ids are the row positions.
 */
package com.evdenex.anti_lost.adapter;

import app.bluetooth.ScannedDevice;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;

import java.util.ArrayList;

public class ScanResultAdapter extends BaseAdapter {
	/**
	 * Display order is the order in which devices were added.
	 */
	private ArrayList<ScannedDevice> devices;
	private LayoutInflater inflater;
	private Context context;
	private Typeface typeface;

	public ScanResultAdapter(Context mContext) {
		this.context = mContext;
		devices = new ArrayList<ScannedDevice>();
		this.inflater = LayoutInflater.from(mContext);
		typeface = Typeface.createFromAsset(this.context.getAssets(),
				"OpenSans-Light.ttf");
	}

	/**
	 * Same as getItem but typed; an index outside 0 to getCount()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public ScannedDevice getDevice(int position) {
		return devices.get(position);
	}

	public void clear() {
		devices.clear();
	}

	public void addDevice(ScannedDevice device) {
		devices.add(device);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ScanViewHolder holder;

		// A new row inflates the layout and caches its three views in a holder stored as the
		// view's tag, and a recycled row reuses that holder.
		if (view == null) {
			holder = new ScanViewHolder();
			view = inflater.inflate(R.layout.layout_devicelist, parent, false);

			holder.nameText = view.findViewById(R.id.device_name);
			holder.addressText = view.findViewById(R.id.device_address);
			holder.signalIcon = view.findViewById(R.id.device_rssi);

			view.setTag(holder);
		} else {
			holder = (ScanViewHolder) view.getTag();
		}

		ScannedDevice device = devices.get(position);

		// Read as dBm; the buckets below assume negative values, and any value above -20 gets the
		// strongest icon.
		int rssi = device.getSignal();

		// Buckets are 20 dBm wide and include their upper bound: -85→1, -60→2, -59→3, -20→4,
		// -19→5. At -100 or below the icon is cleared, as on a new row.
		if (rssi > -100 && rssi <= -80) {
			holder.signalIcon.setBackgroundResource(R.drawable.img_signal_1);
		} else if (rssi > -80 && rssi <= -60) {
			holder.signalIcon.setBackgroundResource(R.drawable.img_signal_2);
		} else if (rssi > -60 && rssi <= -40) {
			holder.signalIcon.setBackgroundResource(R.drawable.img_signal_3);
		} else if (rssi > -40 && rssi <= -20) {
			holder.signalIcon.setBackgroundResource(R.drawable.img_signal_4);
		} else if (rssi > -20) {
			holder.signalIcon.setBackgroundResource(R.drawable.img_signal_5);
		} else {
			holder.signalIcon.setBackgroundResource(0);
		}

		// An empty name is replaced by the default device-name string. getName must not return
		// null, because isEmpty is called on it.
		String device_name = device.getName();
		if (device_name.isEmpty())
			device_name = context.getString(R.string.dev_name);
		String device_address = device.getAddress();

		holder.nameText.setText(device_name);
		holder.addressText.setText(device_address);

		return view;
	}

	private final class ScanViewHolder {
		private TextView nameText;
		private TextView addressText;
		private ImageView signalIcon;
	}

}
