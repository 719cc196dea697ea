/*
 * Settings screen for the connected device. bindViews wires every row and toggle to onClick and
 * hides rows according to MainActivity.deviceType. Taps either open an activity for a result,
 * whose returned text becomes a row label in onActivityResult, or open a dialog that checks the
 * input and sends it through DeviceManager. The label and the static DeviceManager field change
 * only when that send returns true. refreshSettings and refreshBoundToggle both go through one
 * Handler and read static state from DeviceManager and MainActivity. They depend on onCreateView
 * having run first, because the view fields stay null until bindViews fills them.
 */
package com.evdenex.anti_lost.fragment;

import app.bluetooth.DeviceManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.activity.AboutActivity;
import com.evdenex.anti_lost.activity.AlarmListActivity;
import com.evdenex.anti_lost.activity.LostSetActivity;
import com.evdenex.anti_lost.activity.MainActivity;
import com.evdenex.anti_lost.activity.SensitivityActivity;
import com.evdenex.anti_lost.services.AntiServices;
import com.evdenex.anti_lost.view.MaterialRippleLayout;

/**
 * A single onClick serves every row and both toggles, choosing the action from the clicked view's
 * id.
 */
public class MoreFragment extends AntiLostFragment implements View.OnClickListener {
	private String tag = MoreFragment.class.getSimpleName();
	private Context context;
	/**
	 * hiddenView, hiddenLayout and hiddenText are used only to hide one group of rows for device
	 * type 100.
	 */
	private View hiddenView;
	private LinearLayout hiddenLayout, chargeLayout, dischargeLayout,
			sleepLayout, sleepLayoutAlt;
	private ToggleButton bluetoothToggle, closeToggle;
	private TextView devNameView, alarmView, distanceView, ringView, sleepView,
			delayView, chargeView, dischargeAView, dischargeBView, hiddenText;
	private View openLostView, ignoreLine;
	private RelativeLayout openLostLayout;
	private MaterialRippleLayout delayRipple;
	private SharedPreferences prefs;
	/**
	 * Read from preferences in onCreateView and used only to set the close toggle's first checked
	 * state. Later toggles write the preference directly and leave this field as it was.
	 */
	private boolean closeBluetoothFlag = false;
	private String[] alarmNames = new String[5];
	/**
	 * Labels for the charge row, indexed by chargeOptionIndex. refreshSettings replaces them with
	 * the charging_current_options_l array for device type 3.
	 */
	private String[] chargeOptions;
	/**
	 * Charge currents in mA, one for each option index 0 to 3.
	 */
	private int[] chargeValues = new int[] { 500, 1000, 1500, 2000 };
	/**
	 * Index 2 is the default until refreshSettings maps the device's reported current.
	 */
	private int chargeOptionIndex = 2;
	/**
	 * Fetched from DeviceManager.getInstance in onCreateView. The null check keeps the first
	 * instance if the view is created again.
	 */
	private DeviceManager deviceManager;

	private LayoutInflater inflater;
	/**
	 * These are reassigned each time their dialog opens. Each positive-button listener reads the
	 * field, so it always refers to the layout of the dialog most recently opened.
	 */
	private TextInputLayout nameLayout, dischargeInputLayout, timeLayout,
			delayLayout;

	/**
	 * The Handler is built while the fragment is constructed, so it uses the Looper of the thread
	 * that creates the fragment. refreshBoundToggle and refreshSettings route their view updates
	 * through it.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Message 1 is the only one handled. It is what refreshBoundToggle sends.
			switch (msg.what) {
			case 1:
				// Any exception here is caught and ignored, for example when lastState or the
				// toggle is not yet set. The toggle then keeps its previous state.
				try {
					bluetoothToggle.setChecked(MainActivity.lastState.isBound());
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		// context is the host activity and is used by the preferences, the resource lookups and
		// every dialog below.
		context = getActivity();
		this.inflater = LayoutInflater.from(context);
		// Five labels, one per distance level, indexed by distanceLevel - 1 in refreshSettings.
		alarmNames[0] = getString(R.string.str_alarm_a);
		alarmNames[1] = getString(R.string.str_alarm_b);
		alarmNames[2] = getString(R.string.str_alarm_c);
		alarmNames[3] = getString(R.string.str_alarm_d);
		alarmNames[4] = getString(R.string.str_alarm_e);
		// This is the default label set. refreshSettings may swap it for device type 3.
		chargeOptions = context.getResources().getStringArray(
				R.array.charging_current_options);
		if (deviceManager == null) {
			deviceManager = DeviceManager.getInstance();
		}
		// The file name and the "closeBluetooth" key are shared
		// with the write in onClick.
		prefs = context.getSharedPreferences("evdenex_antilost", Context.MODE_PRIVATE);
		closeBluetoothFlag = prefs.getBoolean("closeBluetooth", false);
		// Runs after the preference read because bindViews uses closeBluetoothFlag to set the
		// close toggle.
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		ViewStub stub = view.findViewById(R.id.viewstub_more);
		// The stub is inflated before the lookups below, so views in its layout can be found with
		// findViewById.
		stub.inflate();
		// 连接
		bluetoothToggle = view.findViewById(R.id.mTogBtn_bound);
		bluetoothToggle.setOnClickListener(this);
		// 蓝牙
		closeToggle = view.findViewById(R.id.mTogBtn_close);
		closeToggle.setOnClickListener(this);
		// Shows the saved preference. onClick writes it back when the toggle is tapped.
		closeToggle.setChecked(closeBluetoothFlag);

		devNameView = view.findViewById(R.id.tx_devName);
		alarmView = view.findViewById(R.id.tx_alarm);
		distanceView = view.findViewById(R.id.tx_distance);
		ringView = view.findViewById(R.id.tx_ring);
		sleepView = view.findViewById(R.id.tx_sleep);
		delayView = view.findViewById(R.id.tx_delay);
		chargeView = view.findViewById(R.id.tx_charge);
		dischargeAView = view.findViewById(R.id.tx_dischargeA);
		dischargeBView = view.findViewById(R.id.tx_dischargeB);
		openLostView = view.findViewById(R.id.open_lost_view);
		openLostLayout = view
				.findViewById(R.id.Open_lost_layout);

		view.findViewById(R.id.layout_devName).setOnClickListener(this);
		view.findViewById(R.id.layout_alarm).setOnClickListener(this);
		view.findViewById(R.id.layout_distance).setOnClickListener(this);
		view.findViewById(R.id.layout_ring).setOnClickListener(this);
		// The layout_hotline row opens the sleep-time dialog.
		view.findViewById(R.id.layout_hotline).setOnClickListener(this);
		view.findViewById(R.id.layout_charge).setOnClickListener(this);
		view.findViewById(R.id.layout_dischargea).setOnClickListener(this);
		view.findViewById(R.id.layout_dischargeb).setOnClickListener(this);
		view.findViewById(R.id.layout_about).setOnClickListener(this);
		view.findViewById(R.id.layout_delay).setOnClickListener(this);

		ignoreLine = view.findViewById(R.id.ignore_line);
		delayRipple = view
				.findViewById(R.id.mrlayout_delay);
		dischargeLayout = view
				.findViewById(R.id.layout_discharge);
		chargeLayout = view.findViewById(R.id.ly_charge);
		sleepLayout = view.findViewById(R.id.layout_sleep);

		hiddenView = view.findViewById(R.id.mNeedUnVisible_View2);
		hiddenLayout = view
				.findViewById(R.id.mNeedUnVisible_layout3);
		hiddenText = view.findViewById(R.id.mNeedUnVisible_text);
		sleepLayoutAlt = view.findViewById(R.id.layout_sleep);

		// Hide the items the current device type does not support
		switch (MainActivity.deviceType) {
		// Types 1 to 13 each hide only the open-lost divider and row. Any type not listed, other
		// than 100, keeps every row visible.
		case 1:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 2:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 3:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 4:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 5:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 6:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 7:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 8:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 9:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 10:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 11:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 12:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		case 13:
			openLostView.setVisibility(View.GONE);
			openLostLayout.setVisibility(View.GONE);
			break;
		// Type 100 keeps the open-lost row but hides the delay, charge, discharge and sleep rows
		// and the hidden group. refreshSettings also leaves beep and flash out of the alarm text
		// for this type.
		case 100:
			ignoreLine.setVisibility(View.GONE);
			delayRipple.setVisibility(View.GONE);
			dischargeLayout.setVisibility(View.GONE);
			chargeLayout.setVisibility(View.GONE);
			sleepLayout.setVisibility(View.GONE);
			hiddenView.setVisibility(View.GONE);
			hiddenLayout.setVisibility(View.GONE);
			hiddenText.setVisibility(View.GONE);
			sleepLayoutAlt.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Request codes that tie each started activity to its case in onActivityResult.
	 */
	private final static int POWERCODE = 1;
	private final static int SENSITIVITY = 2;
	private final static int ALARMLIST = 3;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String alarmName;
		switch (requestCode) {
		case POWERCODE:
			if (resultCode == Activity.RESULT_OK) {
				// The summary text is taken as is from the activity's result extra and shown in
				// the alarm row.
				alarmName = data.getStringExtra(LostSetActivity.EXTRA_ALARM_SUMMARY);
				alarmView.setText(alarmName);
			}
			break;
		case SENSITIVITY:
			if (resultCode == Activity.RESULT_OK) {
				alarmName = data.getStringExtra(SensitivityActivity.resultKey);
				distanceView.setText(alarmName);
			}
			break;
		case ALARMLIST:
			if (resultCode == Activity.RESULT_OK) {
				alarmName = data.getStringExtra(AlarmListActivity.extraKey);
				// Same extension removal as in refreshSettings, so both paths show the same label.
				alarmName = alarmName.replace(".ogg", "");
				ringView.setText(alarmName);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTogBtn_bound:
			// Command 8 is sent with the inverse of the stored bound state, not the toggle's own
			// checked state. refreshBoundToggle later makes the toggle match what the device reports.
			deviceManager.setSwitch((byte) 8, !MainActivity.lastState.isBound());
			break;
		case R.id.mTogBtn_close:
			// Stores the toggle's checked state under the same key that onCreateView reads.
			// apply() writes to disk in the background.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("closeBluetooth", closeToggle.isChecked());
			editor.apply();
			break;
		case R.id.layout_devName:
			showModifyNameDialog();
			break;
		case R.id.layout_hotline:
			showSleepDialog();
			break;
		case R.id.layout_delay:
			showDelayDialog();
			break;
		case R.id.layout_alarm:
			openAlarmSettings();
			break;
		case R.id.layout_distance:
			openSensitivity();
			break;
		case R.id.layout_ring:
			openAlarmList();
			break;
		case R.id.layout_charge:
			showChargeDialog();
			break;
		case R.id.layout_dischargea:
			// 17 and 18 are passed unchanged to sendCommand. In showDischargeDialog, 17 selects
			// limit A and its label, and any other address selects B.
			showDischargeDialog(17);
			break;
		case R.id.layout_dischargeb:
			showDischargeDialog(18);
			break;
		case R.id.layout_about:
			openAbout();
			break;
		default:
			break;
		}
	}

	private void openAlarmSettings() {
		Intent intent = new Intent(getActivity(), LostSetActivity.class);
		startActivityForResult(intent, POWERCODE);
	}

	private void openSensitivity() {
		Intent intent = new Intent(getActivity(), SensitivityActivity.class);
		startActivityForResult(intent, SENSITIVITY);
	}

	private void openAlarmList() {
		Intent intent = new Intent(getActivity(), AlarmListActivity.class);
		startActivityForResult(intent, ALARMLIST);
	}

	private void openAbout() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * The positive button is given a null listener at build time and a real one after show(),
	 * since getButton returns the button only once the dialog is shown. A tap with empty text then
	 * leaves the dialog open. The other input dialogs follow the same pattern.
	 */
	private void showModifyNameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(R.string.str_modify_title);
		View view = inflater.inflate(R.layout.edt_modify_name, null);
		nameLayout = view.findViewById(R.id.layoutName);
		// The field is prefilled with the current name and selected, so typing replaces it.
		nameLayout.getEditText().setText(DeviceManager.deviceName);
		nameLayout.getEditText().selectAll();
		nameLayout.setVisibility(View.VISIBLE);
		builder.setView(view);
		// Not cancelable, so only the two buttons close the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_confirm, null);
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String str = nameLayout.getEditText().getText()
								.toString();
						if (!TextUtils.isEmpty(str)) {
							// Only when the device accepts the name are the stored record, the
							// label and DeviceManager.deviceName updated. A failure shows a toast
							// only, and the dialog closes in both cases.
							if (deviceManager.setDeviceName(str)) {
								// The stored name is keyed by the current device's address.
								MainActivity.deviceStore.updateDevName(str, MainActivity.currentDevice.getDevAddr());
								devNameView.setText(str);
								DeviceManager.deviceName = str;
								Toast.makeText(context,
										R.string.str_modify_successful,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context,
										R.string.str_modify_failed,
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}
					}
				});
	}

	private void showSleepDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(getString(R.string.dialog_sleep_title));
		View view = inflater.inflate(R.layout.edt_sleep_time, null);
		timeLayout = view.findViewById(R.id.layoutTime);
		// Prefilled with the last known idle time in minutes.
		timeLayout.getEditText().setText(
				String.format("%d", DeviceManager.idleMinutes));
		timeLayout.getEditText().selectAll();
		timeLayout.setVisibility(View.VISIBLE);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_confirm, null);
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String str = timeLayout.getEditText().getText()
								.toString();
						if (!TextUtils.isEmpty(str)) {
							// Values outside 0 to 59 show an error and keep the dialog open. For
							// example, 75 is rejected and 30 is sent.
							int time = Integer.parseInt(str);
							if (time < 0 | time > 59) {
								timeLayout
										.setError(getString(R.string.edt_discharge_error));
							} else {
								timeLayout.setErrorEnabled(false);

								// The label and the static values change only if setSleepMinutes
								// returns true. On failure the old values stay.
								if (deviceManager.setSleepMinutes(time)) {
									sleepView
											.setText(String.format(
													"%s "
															+ getString(R.string.str_setting_min),
													time));
									// Both static copies are updated, so the service and
									// refreshSettings see the new value.
									AntiServices.sleepTimeoutMinutes = time;
									DeviceManager.idleMinutes = time;
									Toast.makeText(
											context,
											getString(R.string.dialog_sleep_successful),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,
											getString(R.string.dialog_sleep_failed),
											Toast.LENGTH_SHORT).show();

								}
								dialog.dismiss();
							}
						}

					}
				});
	}

	private void showDelayDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(getString(R.string.dialog_delay_title));
		View view = inflater.inflate(R.layout.edt_delay_time, null);
		delayLayout = view.findViewById(R.id.layoutDelay);
		// Prefilled with the last known delay in minutes.
		delayLayout.getEditText().setText(
				String.format("%d", DeviceManager.delayMinutes));
		delayLayout.getEditText().selectAll();
		delayLayout.setVisibility(View.VISIBLE);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_confirm, null);
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String str = delayLayout.getEditText().getText()
								.toString();
						if (!TextUtils.isEmpty(str)) {
							int delay = Integer.parseInt(str);
							// Same 0 to 59 range as sleep time. DeviceManager.delayMinutes changes
							// only if the device accepts the value.
							if (delay < 0 | delay > 59) {
								delayLayout
										.setError(getString(R.string.edt_discharge_error));
							} else {
								delayLayout.setErrorEnabled(false);

								// A label written here uses the singular minute text, while
								// refreshSettings picks singular or plural from the value.
								if (deviceManager.setDelayMinutes(delay)) {
									delayView
											.setText(String.format(
													"%s "
															+ getString(R.string.str_setting_min),
													delay));

									DeviceManager.delayMinutes = delay;
									Toast.makeText(
											context,
											getString(R.string.dialog_delay_successful),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,
											getString(R.string.dialog_delay_failed),
											Toast.LENGTH_SHORT).show();

								}
								dialog.dismiss();
							}
						}

					}
				});
	}

	private void showChargeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(getString(R.string.dialog_charing_current));
		// Types 1 and 2 list the default options and type 3 lists the _l options, each preselected
		// at chargeOptionIndex. Other types get no list, so the index stays as refreshSettings
		// left it.
		if (MainActivity.deviceType == 1 || MainActivity.deviceType == 2) {
			builder.setSingleChoiceItems(R.array.charging_current_options, chargeOptionIndex, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the index is stored here. Nothing is sent until the positive button is
					// tapped.
					chargeOptionIndex = which;
				}
			});
		} else if (MainActivity.deviceType == 3) {
			builder.setSingleChoiceItems(R.array.charging_current_options_l, chargeOptionIndex, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chargeOptionIndex = which;
				}
			});
		}
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_confirm, null);
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type 1 with any choice, type 2 with an index above 3, and type 3 with
						// index 3 all go to MainActivity.showChargeDialog. These only set the
						// label and send nothing. For example, type 2 with index 1 takes the else
						// branch and sends 100.
						if (MainActivity.deviceType == 1
								|| (MainActivity.deviceType == 2 && chargeOptionIndex > 3)
								|| (MainActivity.deviceType == 3 && chargeOptionIndex == 3)) {
							((MainActivity) getActivity()).showChargeDialog();
							chargeView.setText(chargeOptions[chargeOptionIndex]);
						} else {
							// The device takes charge current in units of 10 mA, so option index 2
							// sends 1500 / 10 = 150. refreshSettings maps 50, 100, 150 and 200
							// back to indexes 0 to 3, so chargeValues, that mapping and the option
							// arrays must stay in the same order.
							int value = chargeValues[chargeOptionIndex] / 10;
							if (deviceManager.setChargeCurrentLimit(value)) {
								// The static limit is stored in the same units of 10 mA that
								// refreshSettings maps back to an index.
								DeviceManager.chargeCurrentLimit = value;
								chargeView.setText(chargeOptions[chargeOptionIndex]);
								Toast.makeText(context,
										getString(R.string.dialog_set_charing_successful),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context,
										getString(R.string.dialog_set_charing_failed),
										Toast.LENGTH_SHORT).show();
							}
						}

						// The dialog closes after every tap on the positive button, whether or not
						// the send succeeded.
						dialog.dismiss();
					}
				});
	}

	/**
	 * Edits one of two discharge limits, chosen by address, in units of 10 mA.
	 */
	private void showDischargeDialog(final int address) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(getString(R.string.dialog_discharing_current));
		View view = inflater.inflate(R.layout.edt_discharge_limit, null);
		dischargeInputLayout = view
				.findViewById(R.id.layoutDischarge);
		// Prefilled with the raw stored value, not the mA figure shown in the row.
		dischargeInputLayout.getEditText().setText(
				String.format("%d", address == 17 ? DeviceManager.dischargeLimitA
						: DeviceManager.dischargeLimitB));
		dischargeInputLayout.getEditText().selectAll();
		dischargeInputLayout.setVisibility(View.VISIBLE);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_confirm, null);
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String str = dischargeInputLayout.getEditText()
								.getText().toString();
						if (!TextUtils.isEmpty(str)) {
							int value = Integer.parseInt(str);
							// Accepts 1 to 255 and rejects anything else with an error while the
							// dialog stays open.
							if (value < 1 | value > 255) {
								dischargeInputLayout
										.setError(getString(R.string.edt_discharge_error));
							} else {
								dischargeInputLayout.setErrorEnabled(false);
								// On success the row shows value times 10 in mA, so 25 shows as
								// "250 mA". The static field keeps the raw 25.
								if (deviceManager.sendCommand(address, value)) {
									if (address == 17) {
										dischargeAView.setText(String.format(
												"%s mA",
												value * 10));
										DeviceManager.dischargeLimitA = value;
									} else {
										dischargeBView.setText(String.format(
												"%s mA", value * 10));
										DeviceManager.dischargeLimitB = value;

									}
									Toast.makeText(
											context,
											getString(R.string.dialog_set_discharing_successful),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,
											getString(R.string.dialog_set_discharing_failed),
											Toast.LENGTH_SHORT).show();

								}
								dialog.dismiss();
							}
						}
					}
				});
	}

	/**
	 * Posts message 1 so the handler sets the bound toggle from MainActivity.lastState on the
	 * handler's thread.
	 */
	public void refreshBoundToggle() {
		handler.sendEmptyMessage(1);
	}

	public void refreshSettings() {
		// Runs 300 ms later through handler, so the views are filled from the static device state
		// as it is at that moment.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				devNameView.setText(DeviceManager.deviceName);
				// A negative idle time blanks the row, 0 shows the sleep-off text, 1 uses the
				// singular minute text and larger values use the plural.
				if (DeviceManager.idleMinutes < 0) {
					sleepView.setText("");
				} else if (DeviceManager.idleMinutes == 0) {
					sleepView.setText(getString(R.string.str_sleep_close));
				} else if (DeviceManager.idleMinutes == 1) {
					sleepView
							.setText(String.format("%d "
									+ getString(R.string.str_setting_min),
									DeviceManager.idleMinutes));
				} else {
					sleepView
							.setText(String.format("%d "
									+ getString(R.string.str_setting_mins),
									DeviceManager.idleMinutes));
				}

				// Only exactly 1 takes the singular text. Every other value, including 0, uses the
				// plural.
				if (DeviceManager.delayMinutes == 1) {
					delayView.setText(String.format("%d "
							+ getString(R.string.str_setting_min), DeviceManager.delayMinutes));
				} else {
					delayView.setText(String.format("%d "
							+ getString(R.string.str_setting_mins), DeviceManager.delayMinutes));
				}
				// Maps the device's charge limit, in units of 10 mA, back to an option index. Any
				// value other than these four leaves the previous index, which is 2 by default.
				if (DeviceManager.chargeCurrentLimit == 50) {
					chargeOptionIndex = 0;
				} else if (DeviceManager.chargeCurrentLimit == 100) {
					chargeOptionIndex = 1;
				} else if (DeviceManager.chargeCurrentLimit == 150) {
					chargeOptionIndex = 2;
				} else if (DeviceManager.chargeCurrentLimit == 200) {
					chargeOptionIndex = 3;
				}
				// For type 3 the labels switch to the _l array and index 3 drops to 2. For
				// example, a reported 200 first maps to index 3 and is then shown with the label
				// at index 2.
				if (MainActivity.deviceType == 3) {
					chargeOptions = context.getResources().getStringArray(R.array.charging_current_options_l);
					if (chargeOptionIndex == 3) {
						chargeOptionIndex = 2;
					}
				}
				chargeView.setText(chargeOptions[chargeOptionIndex]);

				// The limits are stored in units of 10 mA, so a stored 12 shows as "120 mA".
				dischargeAView.setText(String.format("%d mA", DeviceManager.dischargeLimitA * 10));
				dischargeBView.setText(String.format("%d mA", DeviceManager.dischargeLimitB * 10));

				String alarmText = "";
				// Beep and flash come from the device's last reported state. Beel and shock come
				// from the current device's settings and are added for every type. Each part after
				// beep begins with a space, so the text starts with a space when beep is off.
				if (MainActivity.deviceType != 100) {
					alarmText = alarmText
							+ (MainActivity.lastState.isBeep() ? getString(R.string.str_setting_beep) : "");
					alarmText = alarmText
							+ (MainActivity.lastState.isFlash() ? " "
									+ getString(R.string.str_setting_flash) : "");
				}

				alarmText = alarmText
						+ (MainActivity.currentDevice.isAllowBeel() ? " "
								+ getString(R.string.str_setting_beel) : "");
				alarmText = alarmText
						+ (MainActivity.currentDevice.isAllowShock() ? " "
								+ getString(R.string.str_setting_shock) : "");

				alarmView.setText(alarmText);

				// 长短距离
				String distance = alarmNames[(MainActivity.alarmLevel - 1)];
				distanceView.setText(distance);
				// 声音情景
				String scene = MainActivity.currentDevice.getAlarmPath();
				scene = scene.replace(".ogg", "");
				ringView.setText(scene);
			}
		}, 300);

	}

}
