/*
 * Shows a connected device's battery and power readings on an Android screen and lets the user
 * toggle four device switches through `DeviceManager`. `onCreateView` inflates the layout.
 * `bindViews` then looks up every widget, chooses the layout variant for
 * `MainActivity.deviceType`, and sets the connection and clickable state. Callers push a new
 * `PowerState` through `setStatus`, which posts message 1 so that `refreshStatus` redraws on the
 * handler's thread. `scheduleRssi` and `updateRssi` drive the signal indicator. Each tap reads the
 * latest `status` snapshot, sends the opposite switch value and finally sends an output limit of
 * 10.0.
 */
package com.evdenex.anti_lost.fragment;

import app.bluetooth.DeviceManager;
import app.bluetooth.PowerState;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.services.AntiServices;
import com.evdenex.anti_lost.view.ProgressBar;

public class AntiLostFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Log tag shared by the lifecycle and click logging below.
	 */
	private String tag = "AntilostFragment";
	private TextView dischargeText;
	private TextView lostText;
	private TextView alarmText;
	private TextView batteryPercent;
	private TextView voltageText;
	private TextView currentText;
	private TextView mahText;
	private TextView lightText;
	private TextView mahLabel;
	private TextView connText;
	private TextView rssiText;
	private TextView batteryLabel;
	private TextView chargingText;
	private ImageView batteryImage;
	private ImageView lostCircle;
	private ImageView alarmCircle;
	private ImageView powerCircle;
	private ImageView productImage;
	private ImageView lightCircle;
	private ProgressBar rssiProgress;
	private ImageView mwhImage;
	private ImageView glImage;
	/**
	 * Starts as a default-constructed snapshot until `setStatus` replaces it; `refreshStatus` and
	 * `onClick` both read whichever snapshot is current.
	 */
	private PowerState status = new PowerState();
	private DeviceManager lostController;
	/**
	 * Gates `updateRssi`; written by `updateClickable` from `AntiServices.deviceLost` and by the
	 * runnable in `scheduleRssi`.
	 */
	private boolean signalReady = false;
	private TextView powerLabel;
	private TextView powerText;
	private View powerView;
	private TextView mwhText;
	private TextView mwhLabel;
	private View mwhView;
	private LinearLayout mwhValueLayout;
	private LinearLayout mwhLabelLayout;
	private LinearLayout mwhViewLayout;
	private View mahView;
	private long currentValue;
	private long capacityValue;
	private LinearLayout noConnLayout;
	private LinearLayout antiLostLayout;
	private RelativeLayout connedLayout;
	/**
	 * Same "MAH" preferences file that `refreshStatus` reads, so the reset in `onClick` is seen on
	 * the next redraw.
	 */
	private SharedPreferences mahPrefs;
	/**
	 * Twenty icons in 5 percent steps; `refreshStatus` uses one shared index into this and
	 * `batteryIcons`, so both arrays must keep the same length and order.
	 */
	private int[] chargeIcons =
	{
		R.drawable.c5, R.drawable.c10, R.drawable.c15, R.drawable.c20, R.drawable.c25, R.drawable.c30, R.drawable.c35, R.drawable.c40, R.drawable.c45, R.drawable.c50,
		R.drawable.c55, R.drawable.c60, R.drawable.c65, R.drawable.c70, R.drawable.c75, R.drawable.c80, R.drawable.c85, R.drawable.c90, R.drawable.c95, R.drawable.c100
	};
	private int[] batteryIcons =
	{
		R.drawable.d5, R.drawable.d10, R.drawable.d15, R.drawable.d20, R.drawable.d25, R.drawable.d30, R.drawable.d35, R.drawable.d40, R.drawable.d45, R.drawable.d50,
		R.drawable.d55, R.drawable.d60, R.drawable.d65, R.drawable.d70, R.drawable.d75, R.drawable.d80, R.drawable.d85, R.drawable.d90, R.drawable.d95, R.drawable.d100
	};
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that constructs
	 * the fragment.
	 */
	private UpdateHandler handler = new UpdateHandler();
	
	
	@SuppressLint("HandlerLeak")
	private class UpdateHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			// Only `what == 1` triggers a redraw; every other message is ignored.
			switch (message.what)
			{
			case 1:
				refreshStatus();
				return;
			default: return;
			}
		}
	}
	
	
	
	@SuppressLint({"DefaultLocale", "WrongConstant", "ApplySharedPref"})
	private void refreshStatus()
	{
		// Voltage and current are treated as hundredths. For example, voltage 512 and current 150
		// display as "5.12 V" and "1.50 A", and power 512*150*0.0001 displays as "7.68 W".
		long capacity = status.getCapacity();
		long voltage = status.getVoltage();
		currentValue = status.getCurrent();
		capacityValue = status.getEnergy();
		boolean charging = status.isCharging();
		// Skips all drawing until `bindViews` has run, because the view fields are still null
		// before `onCreateView`.
		if (batteryPercent != null && voltageText != null && mwhText != null && mahText != null)
		{
			batteryPercent.setText(String.format("%d %%", capacity));
			voltageText.setText(String.format("%1.2f V", 0.01D * voltage));
			currentText.setText(String.format("%1.2f A", 0.01D * currentValue));
			powerText.setText(String.format("%2.2f W", 0.0001D * (voltage * currentValue)));
			// The energy figures come from preferences, not from `status`; a missing "oldaH" key
			// reads as 0. The mAh value divides mWh by 3.7, so 3700 mWh shows "1000 mAh".
			SharedPreferences prefs = getActivity().getSharedPreferences("MAH", Context.MODE_PRIVATE);
			Long storedMwh = prefs.getLong("oldaH", 0L);
			mwhText.setText(String.format("%d mWh", storedMwh));
			mahText.setText(String.format("%.0f mAh", storedMwh.longValue() / 3.7D));
			// Maps percentage to an icon index: 100/5=20 becomes 19 (the last icon), 7/5=1 becomes
			// 0, and 0 to 4 give 0 without the decrement.
			int i = (int) (capacity / 5L);
			if (i > 0) i--;
			if (chargingText != null && batteryImage != null)
			{
				// Resets to the discharging icon and blank text first, then overrides both when
				// charging, so each refresh fully replaces the previous state.
				chargingText.setText("");
				batteryImage.setImageResource(batteryIcons[i]);
				if (charging)
				{
					chargingText.setText(getString(R.string.str_charing));
					batteryImage.setImageResource(chargeIcons[i]);
				}
			}
			if (lostCircle != null)
			{
				lostCircle.setSelected(false);
				lostCircle.setImageResource(R.drawable.anti_lost_off);
				lostText.setText(R.string.str_lost_off);
				if (status.isAntiLost())
				{
					lostCircle.setSelected(true);
					lostCircle.setImageResource(R.drawable.anti_lost_on);
					// Needs `MainActivity.currentDevice` to be set; the stored sensitivity level
					// for that address is prefixed to the "on" text.
					int lostLevel = MainActivity.deviceStore.getSensiLevel(MainActivity.currentDevice.getDevAddr());
					lostText.setText(String.format("%s" + getString(R.string.str_lost_on), lostLevel));
				}
			}
			if (alarmCircle != null)
			{
				alarmCircle.setSelected(false);
				alarmCircle.setImageResource(R.drawable.alarm_off);
				alarmText.setText(R.string.str_alarm_off);
				// The alarm counts as on when either the buzzer or the strobe is active.
				if (status.isBuzzer() || status.isStrobe())
				{
					alarmCircle.setSelected(true);
					alarmCircle.setImageResource(R.drawable.alarm_on);
					alarmText.setText(R.string.str_alarm_on);
				}
			}
			if (powerCircle != null)
			{
				powerCircle.setSelected(false);
				powerCircle.setImageResource(R.drawable.pow_off);
				dischargeText.setText(R.string.str_power_off);
				if (status.isDischarge())
				{
					powerCircle.setSelected(true);
					powerCircle.setImageResource(R.drawable.pow_on);
					dischargeText.setText(R.string.str_power_on);
				}
			}
			if (lightCircle != null)
			{
				lightCircle.setSelected(false);
				lightCircle.setImageResource(R.drawable.light_off);
				lightText.setText(R.string.str_light_off);
				if (status.isFlashlight())
				{
					lightCircle.setSelected(true);
					lightCircle.setImageResource(R.drawable.light_on);
					lightText.setText(R.string.str_light_on);
				}
			}
		}
	}
	
	/**
	 * Enables the four controls only when `AntiServices.deviceLost` is true. The false branch
	 * disables them but leaves `rssiText` unchanged.
	 */
	private void updateClickable()
	{
		signalReady = AntiServices.deviceLost;
		if (signalReady)
		{
			rssiText.setText(R.string.rssi_signal);
			lostCircle.setClickable(true);
			alarmCircle.setClickable(true);
			powerCircle.setClickable(true);
			lightCircle.setClickable(true);
		}
		else
		{
			lostCircle.setClickable(false);
			alarmCircle.setClickable(false);
			powerCircle.setClickable(false);
			lightCircle.setClickable(false);
		}
	}
	
	/**
	 * Used for device type 100. It hides the four controls and the battery widgets, and shows the
	 * power readout, the energy values and the reset layout. It does not touch `mwhLabelLayout` or
	 * `mwhViewLayout`.
	 */
	private void showPowerLayout()
	{
		lightCircle.setVisibility(View.GONE);
		lightText.setVisibility(View.GONE);
		powerCircle.setVisibility(View.GONE);
		dischargeText.setVisibility(View.GONE);
		alarmCircle.setVisibility(View.GONE);
		alarmText.setVisibility(View.GONE);
		batteryImage.setVisibility(View.GONE);
		batteryPercent.setVisibility(View.GONE);
		batteryLabel.setVisibility(View.GONE);
		chargingText.setVisibility(View.GONE);
		productImage.setImageResource(R.drawable.product_type_100);
		lostCircle.setVisibility(View.GONE);
		lostText.setVisibility(View.GONE);
		mwhImage.setVisibility(View.VISIBLE);
		glImage.setVisibility(View.VISIBLE);
		powerText.setVisibility(View.VISIBLE);
		powerLabel.setVisibility(View.VISIBLE);
		powerView.setVisibility(View.VISIBLE);
		antiLostLayout.setVisibility(View.VISIBLE);
		mwhValueLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the power and energy widgets, including the reset layout, for every device type other
	 * than 100.
	 */
	private void hideExtraLayouts()
	{
		mwhLabelLayout.setVisibility(View.GONE);
		mwhViewLayout.setVisibility(View.GONE);
		mwhValueLayout.setVisibility(View.GONE);
		mwhImage.setVisibility(View.GONE);
		glImage.setVisibility(View.GONE);
		powerText.setVisibility(View.GONE);
		powerLabel.setVisibility(View.GONE);
		powerView.setVisibility(View.GONE);
		antiLostLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Every lookup must finish before the last three calls, because they dereference these fields
	 * without null checks.
	 */
	private void bindViews(View view)
	{
		lostCircle = view.findViewById(R.id.circleLost);
		alarmCircle = view.findViewById(R.id.circleAlarm);
		powerCircle = view.findViewById(R.id.circlePow);
		lightCircle = view.findViewById(R.id.circleLight);
		batteryImage = view.findViewById(R.id.im_battery);
		lostCircle.setOnClickListener(this);
		alarmCircle.setOnClickListener(this);
		powerCircle.setOnClickListener(this);
		lightCircle.setOnClickListener(this);
		batteryPercent = view.findViewById(R.id.tx_battery);
		batteryLabel = view.findViewById(R.id.tv_battery);
		voltageText = view.findViewById(R.id.tx_voltage);
		currentText = view.findViewById(R.id.tx_electricity);
		glImage = view.findViewById(R.id.mGL_Image);
		powerLabel = view.findViewById(R.id.text_power);
		powerText = view.findViewById(R.id.tx_power);
		powerView = view.findViewById(R.id.view_power);
		mwhText = view.findViewById(R.id.tx_mwh);
		mwhLabel = view.findViewById(R.id.text_textMwh);
		mwhView = view.findViewById(R.id.mwh_view2);
		mahText = view.findViewById(R.id.tx_mAh);
		mwhValueLayout = view.findViewById(R.id.tx_mwh_mah);
		mwhLabelLayout = view.findViewById(R.id.text_mwh_mah);
		mwhViewLayout = view.findViewById(R.id.view_mwh_mah);
		mahView = view.findViewById(R.id.mah_view2);
		mahLabel = view.findViewById(R.id.text_textMah);
		mwhImage = view.findViewById(R.id.mMwh_Image);
		chargingText = view.findViewById(R.id.tx_charing);
		connText = view.findViewById(R.id.tx_conn);
		rssiText = view.findViewById(R.id.tx_rssi);
		lostText = view.findViewById(R.id.tv_lost);
		alarmText = view.findViewById(R.id.tv_alarm);
		dischargeText = view.findViewById(R.id.tv_discharge);
		lightText = view.findViewById(R.id.tv_light);
		noConnLayout = view.findViewById(R.id.layout_no_conn);
		antiLostLayout = view.findViewById(R.id.anti_lost_restatic);
		connedLayout = view.findViewById(R.id.layout_conned);
		productImage = view.findViewById(R.id.img_product);
		rssiProgress = view.findViewById(R.id.rssi_progress);
		// A maximum of 100 matches the 0 to 100 range that `scheduleRssi` computes.
		rssiProgress.setMaxCount(100.0F);
		antiLostLayout.setOnClickListener(this);
		mahText.setOnClickListener(this);
		mwhText.setOnClickListener(this);
		updateProductType();
		updateClickable();
		refreshConnection();
	}

	public void refreshConnection()
	{
		// Fetches the singleton lazily, so this also works when called before `onCreateView` has
		// set it.
		if (lostController == null) lostController = DeviceManager.getInstance();
		if (!lostController.isDeviceConnected(MainActivity.currentMac))
		{
			// A failure here is only printed; the method still goes on to reset the rest of the
			// screen.
			try
			{
				noConnLayout.setVisibility(View.VISIBLE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			connedLayout.setVisibility(View.GONE);
			connText.setText(R.string.dev_no_conn);
			lostCircle.setSelected(false);
			alarmCircle.setSelected(false);
			powerCircle.setSelected(false);
			lightCircle.setSelected(false);
			lostCircle.setImageResource(R.drawable.anti_lost_off);
			alarmCircle.setImageResource(R.drawable.alarm_off);
			powerCircle.setImageResource(R.drawable.pow_off);
			lightCircle.setImageResource(R.drawable.light_off);
			lostText.setText(R.string.str_lost_off);
			alarmText.setText(R.string.str_alarm_off);
			dischargeText.setText(R.string.str_power_off);
			lightText.setText(R.string.str_light_off);
			rssiProgress.setVisibility(View.INVISIBLE);
			rssiText.setVisibility(View.INVISIBLE);
			// Formats an explicit 0.0, so the display reads "0.00 V" while disconnected.
			voltageText.setText(String.format("%1.2f V", new Object[] { Double.valueOf(0.0D) }));
			currentText.setText(String.format("%1.2f A", new Object[] { Double.valueOf(0.0D) }));
			// Called on both branches, so clickability always follows `AntiServices.deviceLost`
			// rather than the connection state.
			updateClickable();
			return;
		}
		noConnLayout.setVisibility(View.GONE);
		connedLayout.setVisibility(View.VISIBLE);
		connText.setText(R.string.dev_connected);
		rssiProgress.setVisibility(View.VISIBLE);
		rssiText.setVisibility(View.VISIBLE);
		updateClickable();
	}
	
	public void updateProductType()
	{
		// Types 1 to 13 first hide the power widgets and then set the light control and product
		// image. Types 1 and 3 show `lightCircle` but leave `lightText` untouched, and type 5
		// leaves both as they were. Type 100 uses `showPowerLayout`, and any other value changes
		// nothing.
		switch (MainActivity.deviceType)
		{
			case 1:
				hideExtraLayouts();
				lightCircle.setVisibility(View.VISIBLE);
				productImage.setImageResource(R.drawable.product_type_1);
				break;
			case 2:
				hideExtraLayouts();
				lightCircle.setVisibility(View.GONE);
				lightText.setVisibility(View.GONE);
				productImage.setImageResource(R.drawable.product_type_2);
				break;
			case 3:
				hideExtraLayouts();
				lightCircle.setVisibility(View.VISIBLE);
				productImage.setImageResource(R.drawable.product_type_3);
				break;
			case 4:
				hideExtraLayouts();
				lightCircle.setVisibility(View.GONE);
				lightText.setVisibility(View.GONE);
				productImage.setImageResource(R.drawable.product_type_4);
				break;
			case 5:
				hideExtraLayouts();
				productImage.setImageResource(R.drawable.product_type_5);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				hideExtraLayouts();
				lightCircle.setVisibility(View.GONE);
				lightText.setVisibility(View.GONE);
				productImage.setImageResource(R.drawable.new_power);
				break;
			case 100:
				showPowerLayout();
				break;
		}
	}
	
	@Override
	@SuppressLint("WrongConstant")
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
	{
		// Inflates without attaching, because the fragment manager attaches the returned view
		// itself.
		View view = inflater.inflate(R.layout.fragment_antilost, group, false);
		mahPrefs = getActivity().getSharedPreferences("MAH", Context.MODE_PRIVATE);
		// Sets the controller before `bindViews`, whose final `refreshConnection` call uses it.
		if (lostController == null) lostController = DeviceManager.getInstance();
		bindViews(view);
		return view;
	}
	
	/**
	 * Replaces the snapshot and then defers all UI work to the handler, so this can be called from
	 * a non-UI thread.
	 */
	public void setStatus(PowerState powerState)
	{
		status = powerState;
		handler.sendEmptyMessage(1);
	}
	
	public void scheduleRssi(final int rssi)
	{
		// Runs 1 ms later on the handler's thread. Values 1 to 60 show an initialising progress of
		// 100-3.33*rssi, so rssi 30 gives about 0.1. A value of 0 marks the signal ready and
		// enables the controls. Values above 60 re-check the connection, and negative values do
		// nothing.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (rssi > 0 && rssi <= 60)
				{
					signalReady = false;
					rssiText.setText(R.string.initialization);
					rssiProgress.setCurrentCount(100.0F - 3.33F*rssi);
				}
			    else if (rssi == 0)
			    {
					Log.i(tag, "setClickable true");
					rssiText.setText(R.string.rssi_signal);
					signalReady = true;
					lostCircle.setClickable(true);
					alarmCircle.setClickable(true);
					powerCircle.setClickable(true);
					lightCircle.setClickable(true);
			    }
				else if (rssi > 60) refreshConnection();
			}
		}, 1L);
	}

	public void updateRssi(int rssi)
	{
	    // Passes the raw value against the maximum of 100, and only once the signal is ready.
	    if (signalReady) rssiProgress.setCurrentCount(rssi);
	}
	
	/**
	 * The lifecycle overrides below only log and then delegate to the superclass.
	 */
	@Override
	public void onResume()
	{
		Log.i(tag, "fragment onResume");
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		Log.i(tag, "fragment onPause");
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		Log.i(tag, "fragment onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		Log.i(tag, "Antilost onDestroy");
		super.onDestroy();
	}
	
	
	
	@Override
	public void onClick(View view)
	{
		// Each toggle sends the opposite of the state in the latest `status`. The byte passed to
		// `setSwitch` selects the switch.
		switch (view.getId())
		{
			case R.id.anti_lost_restatic:
				DeviceManager controller = lostController;
				// The reset queries the device, zeroes both displays and synchronously stores 0
				// under "oldaH", so the next `refreshStatus` keeps showing 0.
				controller.queryInputStatus();
				mahText.setText("0");
				mwhText.setText("0");
				SharedPreferences prefs = mahPrefs;
				SharedPreferences.Editor editor = prefs.edit();
				long l = 0L;
				editor.putLong("oldaH", l);
				editor.commit();
				break;
			case R.id.circleAlarm:
				controller = lostController;
				boolean on = false;
				boolean off;
				// `off` is true when either the buzzer or the strobe is on. With the buzzer on and
				// the strobe off, `setSwitch` gets false.
				if (status.isBuzzer()) off = true;
				else off = status.isStrobe();
				if (!off) on = true;
				controller.setSwitch((byte)7, on);
				break;
			case R.id.circleLight:
				controller = lostController;
				if (status.isFlashlight()) on = false;
				else on = true;
				controller.setSwitch((byte)5, on);
				break;
			case R.id.circleLost:
				controller = lostController;
				on = (status.isAntiLost()) ? false : true;
				controller.setSwitch((byte)2, on);
				int i = on ? 1 : 0;
				// Also records the new anti-lost state as 1 or 0 in the device store for the
				// current address.
				MainActivity.deviceStore.updateAntiLost(i, MainActivity.currentDevice.getDevAddr());
				break;
			case R.id.circlePow:
				controller = lostController;
				on = (status.isDischarge()) ? false : true;
				controller.setSwitch((byte)1, on);
				break;
			// The two text taps only swap the mAh and mWh displays and send no switch command.
			case R.id.tx_mAh:
				mahText.setVisibility(View.GONE);
				mahLabel.setVisibility(View.GONE);
				mahView.setVisibility(View.GONE);
				mwhText.setVisibility(View.VISIBLE);
				mwhLabel.setVisibility(View.VISIBLE);
				mwhView.setVisibility(View.VISIBLE);
				break;
			case R.id.tx_mwh:
				mahText.setVisibility(View.VISIBLE);
				mahLabel.setVisibility(View.VISIBLE);
				mahView.setVisibility(View.VISIBLE);
				mwhText.setVisibility(View.GONE);
				mwhLabel.setVisibility(View.GONE);
				mwhView.setVisibility(View.GONE);
				break;
		}
		// Runs after every click, including the display-only taps.
		lostController.setOutputLimit(10.0D);
	}
}
