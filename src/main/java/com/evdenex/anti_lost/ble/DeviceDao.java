/*
 * Stores paired anti-loss tags in a local SQLite table keyed by Bluetooth address and maps its
 * rows to Device objects. The nested DbHelper creates the table and then adds columns version by
 * version. The readers depend on that column order, because they read columns by position. Each
 * update method first calls isDeviceExists and then runs one parameterised statement. Every write
 * prints and swallows SQL errors, so callers get no success signal.
 */
package com.evdenex.anti_lost.ble;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evdenex.anti_lost.device.Device;

import java.util.ArrayList;

public class DeviceDao {
	private Context context;
	private DbHelper helper;

	public DeviceDao(Context context) {
		super();
		this.context = context;
		helper = new DbHelper(this.context);
	}

	/**
	 * Returns every row, highest _id first. Columns are read by index, following the create order
	 * and then the upgrade order: 1 devName, 2 devAddr, 3 devType, 4 allowBeel, 5 allowShock, 6
	 * sensiLevel, 7 and 8 latitude and longitude, 10 locTime, 11 alarmPath, 12 to 17 from the
	 * upgrades, and 19 connectState. Column 9 (address) and column 18 (disconnectTime) are
	 * skipped. Reordering any ALTER TABLE shifts these indices.
	 */
	public ArrayList<Device> getAllDevices() {
		ArrayList<Device> devList = new ArrayList<Device>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("device", null, null, null, null, null, "_id DESC");
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Device dev = new Device();
				dev.setDevName(cursor.getString(1));
				dev.setDevAddr(cursor.getString(2));
				dev.setMode(cursor.getInt(3));
				// Flag columns are stored as INT, and only the value 1 maps to true, so 0 or any
				// other number reads as false.
				dev.setAllowBeel(cursor.getInt(4) == 1 ? true : false);
				dev.setAllowShock(cursor.getInt(5) == 1 ? true : false);
				dev.setLevel(cursor.getInt(6));
				dev.setLatitude(cursor.getDouble(7));
				dev.setLongitude(cursor.getDouble(8));
				dev.setLocTime(cursor.getLong(10));
				// Unlike getDevice, this passes an empty alarmPath through without replacing it
				// with a default tone name.
				dev.setAlarmPath(cursor.getString(11));
				dev.setIgnore(cursor.getInt(12) == 1 ? true : false);
				dev.setIgnoreTime(cursor.getLong(13));
				dev.setAllowAntiLost(cursor.getInt(14) == 1 ? true : false);
				dev.setAllowBeepAlarm(cursor.getInt(15) == 1 ? true : false);
				dev.setAllowFlashAlarm(cursor.getInt(16) == 1 ? true : false);
				dev.setConnectedTime(cursor.getLong(17));
				dev.setConnectState(cursor.getString(19));
				devList.add(dev);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return devList;
	}

	public void updateAlarmFlags(int allowBeepAlarm, int allowFlashAlarm,
			String devAddr) {
		// isDeviceExists answers true when its own query fails, so a failed lookup still lets the
		// update run.
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL(
						"update device set allowBeepAlarm=?,allowFlashAlarm=? where devAddr=? ",
						new Object[] { allowBeepAlarm, allowFlashAlarm, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateIgnoreState(int ignore, long ignoreTime, String devAddr) {
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				// Writes the ignore flag and its timestamp together; the timestamp goes to
				// lIgnoreTime, which readers take from column 13.
				db.execSQL("update device set ignore=?, lIgnoreTime=? where devAddr=? ",
						new Object[] { ignore, ignoreTime, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateAntiLost(int allowAntiLost, String devAddr) {
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("update device set allowAntiLost=? where devAddr=? ",
						new Object[] { allowAntiLost, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateConnectedTime(long connectedTime, String devAddr) {
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("update device set connectedTime=? where devAddr=? ",
						new Object[] { connectedTime, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs without an existence check. An address with no row deletes nothing, and every row
	 * sharing the address is removed.
	 */
	public void deleteDevice(String devAddr) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.execSQL("delete from device WHERE devAddr =?",
					new Object[] { devAddr });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateAlarmPath(String alarmPath, String devAddr) {
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("update device set alarmPath=? where devAddr=? ", new Object[] {
						alarmPath, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null address is skipped silently. A new row gets allowBeel 1, sensiLevel 3 and both alarm
	 * flags 1, while _id, allowShock, ignore, allowAntiLost and the location columns are left
	 * unset. Unlike the update methods, no existence check is made.
	 */
	public void insertDevice(String devName, String devAddr, int devType) {
		if (devAddr != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL(
						"insert into device (devName,devAddr,devType,allowBeel,sensiLevel,allowBeepAlarm,allowFlashAlarm) values(?,?,?,1,3,1,1)",
						new Object[] { devName, devAddr, devType });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateBeelShock(int allowBeel, int allowShock, String devAddr) {
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL(
						"update device set allowBeel=?, allowShock=? where devAddr=? ",
						new Object[] { allowBeel, allowShock, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateSensiLevel(int sensiLevel, String devAddr) {
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("update device set sensiLevel=? where devAddr=? ", new Object[] {
						sensiLevel, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateDevName(String devName, String devAddr) {
		if (isDeviceExists(devAddr)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("update device set devName=? where devAddr=? ", new Object[] {
						devName, devAddr });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 查询失败时也视为已存在
	 */
	public boolean isDeviceExists(String devAddr) {
		SQLiteDatabase db = helper.getReadableDatabase();
		boolean isexists = true;
		try {
			Cursor cursor = db.rawQuery("select * from device where devAddr = ?",
					new String[] { String.valueOf(devAddr) });
			// Only an empty result flips the answer to false; any positive count, including
			// duplicate rows, means the device exists.
			if (cursor != null && cursor.getCount() == 0) {
				isexists = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isexists;
	}

	/**
	 * Returns 4 when no row matches, which differs from the 3 that insertDevice stores. If several
	 * rows share the address, the last one read wins.
	 */
	public int getSensiLevel(String devAddr) {
		int level = 4;
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(
					"select sensiLevel from device where devAddr = ?",
					new String[] { String.valueOf(devAddr) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					level = cursor.getInt(cursor.getColumnIndex("sensiLevel"));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return level;
	}

	/**
	 * Does not return null. With no matching row it returns a Device holding the constructor
	 * defaults, so the result alone does not show whether the address is stored. With duplicate
	 * rows, each later row overwrites the fields set from earlier ones.
	 */
	public Device getDevice(String devAddr) {
		Device dev = new Device();
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			// String.valueOf turns a null address into the text "null", which is then matched
			// literally.
			Cursor cursor = db.rawQuery("select * from device where devAddr = ?",
					new String[] { String.valueOf(devAddr) });
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					dev.setDevName(cursor.getString(1));
					dev.setDevAddr(cursor.getString(2));
					dev.setMode(cursor.getInt(3));
					dev.setAllowBeel(cursor.getInt(4) == 1 ? true : false);
					dev.setAllowShock(cursor.getInt(5) == 1 ? true : false);
					dev.setLevel(cursor.getInt(6));
					dev.setLatitude(cursor.getDouble(7));
					dev.setLongitude(cursor.getDouble(8));
					dev.setLocTime(cursor.getLong(10));
					String path = cursor.getString(11);
					// A null or empty stored path falls back to the tone name "Ariel.ogg".
					if (TextUtils.isEmpty(path)) {
						path = "Ariel.ogg";
					}
					dev.setAlarmPath(path);
					dev.setIgnore(cursor.getInt(12) == 1 ? true : false);
					dev.setIgnoreTime(cursor.getLong(13));
					dev.setAllowAntiLost(cursor.getInt(14) == 1 ? true : false);
					dev.setAllowBeepAlarm(cursor.getInt(15) == 1 ? true : false);
					dev.setAllowFlashAlarm(cursor.getInt(16) == 1 ? true : false);
					dev.setConnectedTime(cursor.getLong(17));
					dev.setConnectState(cursor.getString(19));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dev;
	}

	/**
	 * Opens newmineantilost.db at schema version 1004. A new file goes through onCreate; an older
	 * file goes through onUpgrade from its stored version.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		private DbHelper instance = null;

		DbHelper(Context context) {
			super(context, "newmineantilost.db", null, 1004);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			 // Creates only the original twelve columns, indices 0 to 11; the later columns come
			 // from the onUpgrade call below.
			 db.execSQL("CREATE TABLE IF NOT EXISTS device(_id VARCHAR PRIMARY KEY, devName TEXT, devAddr TEXT, devType INT, allowBeel INT, allowShock INT, sensiLevel INT, latitude DOUBLE, longitude DOUBLE, address TEXT, locTime TEXT, alarmPath TEXT )");
			 // Replaying the upgrade steps from 1000 gives a new database the same columns, in the
			 // same order, as one upgraded step by step, and the positional reads rely on that
			 // order.
			 onUpgrade(db, 1000, 1004);
		}

		/**
		 * 按版本逐步添加新列
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each loop pass applies the step that moves version i to i+1. For example, oldVersion
			// 1002 and newVersion 1004 run case 1002 (connectedTime, disconnectTime) and then case
			// 1003 (connectState). Versions without a case add nothing, so a new schema step needs
			// both a new case here and a higher version number in the constructor.
			int i = oldVersion;
			while (i < newVersion) {
				switch (i) {
				case 1000:
					db.execSQL("alter table device add ignore INT");
					db.execSQL("alter table device add lIgnoreTime TEXT");
					break;
				case 1001:
					db.execSQL("alter table device add allowAntiLost INT");
					db.execSQL("alter table device add allowBeepAlarm INT");
					db.execSQL("alter table device add allowFlashAlarm INT");
					break;
				case 1002:
					db.execSQL("alter table device add connectedTime INT");
					db.execSQL("alter table device add disconnectTime INT");
					break;
				case 1003:
					db.execSQL("alter table device add connectState TEXT");
					break;
				}
				i++;
			}
		}
	}
}
