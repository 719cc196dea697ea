/*
 * Holds the saved devices for the device list screen and binds each one to a row with a signal
 * ring, name, connection age, countdown or state text, and delete and ignore buttons. The status
 * setters find rows by address, update every matching device and refresh the list; addDevice and
 * clear do not refresh it. The row buttons act on stored device data through DeviceDao and on the
 * connection through DeviceListActivity's static deviceManager. A delete also calls showNormalMode
 * once the list is empty and then syncDevices.
 */
package com.evdenex.anti_lost.adapter;

import app.bluetooth.ScannedDevice;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.activity.DeviceListActivity;
import com.evdenex.anti_lost.ble.DeviceDao;
import com.evdenex.anti_lost.device.Device;
import com.evdenex.anti_lost.services.AntiServices;
import com.evdenex.anti_lost.update.AppUtils;
import com.evdenex.anti_lost.view.AroundCircleView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 设备列表 适配器
 * 
 */
public class DeviceListAdapter extends BaseAdapter {
	
	private ArrayList<Device> devices;

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Created for each adapter from the same context and used only by the row buttons.
	 */
	private DeviceDao deviceStore;
	/**
	 * Loaded once from assets and applied to the name and time text of every row.
	 */
	private Typeface typeface;
	
	private boolean deleteMode = false;

	public DeviceListAdapter(Context context) {
		this.context = context;
		devices = new ArrayList<Device>();
		this.inflater = LayoutInflater.from(context);

		deviceStore = new DeviceDao(context);
		typeface = Typeface.createFromAsset(this.context.getAssets(), "OpenSans-Light.ttf");
	}

	public Device getDevice(int position) {
		return devices.get(position);
	}
	
	/**
	 * Copies a name from AntiServices.deviceStatusMap to every device whose address equals an entry's
	 * key. Devices without an entry keep their name.
	 */
	public void updateNames() {
		for (int i = 0; i<devices.size(); i++) {
			for (Iterator iterator = AntiServices.deviceStatusMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry  = (Map.Entry) iterator.next();
				if (devices.get(i).getDevAddr().equals(entry.getKey())) {
					// The map value is cast to String, so a value of any other type throws
					// ClassCastException. It is stored as the device's connect state, which
					// getView shows when the countdown is above 60.
					devices.get(i).setConnectState((String)entry.getValue());
				}
			}
		}
		notifyDataSetChanged();
	}
	
	public void addDevice(Device device) {
		devices.add(device);
	}
	
	public void setRssi(String address, int rssi) {
		// Like the other address-keyed setters, this updates every device with that address, not
		// just the first.
		for (int i = 0; i<devices.size(); i++) {
			if (devices.get(i).getDevAddr().equals(address)) {
				devices.get(i).setRssi(rssi);
			}
		}
		notifyDataSetChanged();
	} 
	
	public void updateConnection(String address, long time, boolean connectIgnore) {
		for (int i = 0; i<devices.size(); i++) {
			if (devices.get(i).getDevAddr().equals(address)) {
				devices.get(i).setIgnore(connectIgnore);
				devices.get(i).setIgnoreTime(time);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Does not refresh the list, so rows show or hide the delete button only on their next bind.
	 */
	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}
	
	public void clear() {
		devices.clear();
	}

	public void setCountdown(String deviceAddress, int countdown) {
		for (int i = 0; i<devices.size(); i++) {
			if (devices.get(i).getDevAddr().equals(deviceAddress)) {
				devices.get(i).setCountdown(countdown);
			}
		}
		notifyDataSetChanged();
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
		return 0;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final DeviceViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.adapter_lost, parent, false);
			holder = new DeviceViewHolder();
			holder.iconView = view.findViewById(R.id.acv_icon);
			holder.nameText = view.findViewById(R.id.tx_devName);
			holder.addrText = view.findViewById(R.id.tx_devAddr);
			holder.timeText = view.findViewById(R.id.tx_time);
			holder.deleteButton = view.findViewById(R.id.list_delete_btn);
			holder.ignoreButton = view.findViewById(R.id.list_ignore_btn);

			view.setTag(holder);
		} else {
			holder = (DeviceViewHolder) view.getTag();
		}
		
		final Device device = devices.get(position);
		
		final String addr = device.getDevAddr();
		
		// Only the address is set, and the delete handler passes this object to disconnectDevice.
		final ScannedDevice scanned = new ScannedDevice();
		scanned.setAddress(addr);
		
		//show delete button in delete mode
		if (deleteMode) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored record is removed first. The manager then drops its devices,
					// disconnects this one and starts a new scan, and only after that is the row
					// removed.
					deviceStore.deleteDevice(addr);
					DeviceListActivity.deviceManager.clearDevices();
					DeviceListActivity.deviceManager.disconnectDevice(scanned);
					DeviceListActivity.deviceManager.startScan();
					// Removes this row's own device, the one just deleted from storage, even when
					// the list changed after the row was bound.
					try {
						devices.remove(device);
					} catch (Exception e) {

					}
					if (devices.size() == 0) DeviceListActivity.showNormalMode();
					
					DeviceListAdapter.this.notifyDataSetChanged();
					DeviceListActivity.syncDevices();
				}
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}
		
		holder.ignoreButton.setVisibility(View.GONE);
		if (!deleteMode && device.isIgnore()) {
			// Whole seconds since the ignore started. With alarmIntervalMinutes at 2, the ignore
			// expires at 120 s. The check runs only when this row is drawn.
			final long elapsedSeconds = (System.currentTimeMillis() - device.getIgnoreTime()) / 1000;
			// The 60L makes the product a long, so a large interval cannot overflow int.
			if (elapsedSeconds >= (AntiServices.alarmIntervalMinutes * 60L)) {
				device.setIgnore(false);
				holder.ignoreButton.setVisibility(View.GONE);
				// On expiry only the in-memory flag is cleared and the switch-off is sent, and the
				// stored ignore state is left as it is. The button below, by contrast, also writes
				// 0 to the store.
				DeviceListActivity.deviceManager.setSwitch((byte) 0x09, false);
			} else {
        holder.ignoreButton.setVisibility(View.VISIBLE);
				holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.w("Adapter", "ignore click");
						// No notifyDataSetChanged follows, so the button stays visible until the
						// list next redraws.
						deviceStore.updateIgnoreState(0, 0, addr);
						DeviceListActivity.deviceManager.setSwitch((byte) 0x09, false);
						device.setIgnore(false);
						device.setIgnoreTime(0);
					}
				});
			}
		}
		
		holder.iconView.setProgress(device.getRssi());

		String setupText = null;
		int setupCount = device.getCountdown();
		String stateText = device.getConnectState();
		// A count from 1 to 60 shows the initialization text, two spaces and the number, so 45
		// gives "<text>  45". A count of 0 hides the line but keeps its space, and above 60 the
		// connect state is shown. A negative count matches no branch and leaves the recycled view
		// as it was.
		if (setupCount > 0 && setupCount <= 60) {
			holder.timeText.setVisibility(View.VISIBLE);
			String wait = context.getResources().getString(R.string.initialization);
			setupText = String.format(wait + "  %s", setupCount);
			holder.timeText.setText(setupText);
		} else if (setupCount == 0) {
			holder.timeText.setVisibility(View.INVISIBLE);
		} else if (setupCount > 60){
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText(stateText);
		}
		
		// The connection age, not the address, goes into addrText.
		String timeText = AppUtils.getTimeAgo(device.getConnectedTime(), context);
		
		holder.nameText.setText(device.getDevName());
		holder.addrText.setText(timeText);
		
		holder.nameText.setTypeface(typeface);
		holder.addrText.setTypeface(typeface);

		return view;
	}

	private class DeviceViewHolder {
		AroundCircleView iconView;
		TextView nameText;//devname
		TextView addrText;//time
		TextView timeText;//countdown or state
		ImageView deleteButton;//delete
		ImageView ignoreButton;//ignore out of range
	}

}
