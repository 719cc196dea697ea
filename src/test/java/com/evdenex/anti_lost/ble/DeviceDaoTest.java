/*
 * Checks the device database schema. A new database and one upgraded from version 1000 must both
 * end at version 1004, with exactly the listed columns in that order, and the upgrade must keep
 * existing rows. The version-1000 file is written with SQLite before the DAO first opens it, so
 * the DAO's upgrade path runs.
 */
package com.evdenex.anti_lost.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdenex.anti_lost.device.Device;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Order matters: the check compares the column names of a full-row query, so a column added
     * anywhere but at the end changes this list.
     */
    private static final List<String> COLUMNS_1004 = Arrays.asList("_id", "devName", "devAddr", "devType",
            "allowBeel", "allowShock", "sensiLevel", "latitude", "longitude", "address", "locTime", "alarmPath",
            "ignore", "lIgnoreTime", "allowAntiLost", "allowBeepAlarm", "allowFlashAlarm", "connectedTime",
            "disconnectTime", "connectState");

    private static File file() {
        // The same file name the DAO opens; the upgrade test depends on writing this file first.
        return Host.app().getDatabasePath("newmineantilost.db");
    }

    private static void assertVersion1004() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("device", null, null, null, null, null, null)) {
            assertEquals(1004, db.getVersion());
            assertEquals(COLUMNS_1004, Arrays.asList(cursor.getColumnNames()));
        }
    }

    @Test
    public void aNewDatabaseHasEveryColumnOfVersion1004() {
        // Any DAO write opens the database and so creates it at the current version.
        new DeviceDao(Host.app()).insertDevice("Keys", ADDRESS, 1);
        assertVersion1004();
    }

    @Test
    public void aVersion1000DatabaseUpgradesAndKeepsItsRows() {
        // The databases folder may not exist before any database has been opened, and the file
        // cannot be created without it.
        file().getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file(), null)) {
            // Only the first twelve columns of version 1004; ignore, lIgnoreTime and the
            // connection columns are missing.
            db.execSQL("CREATE TABLE IF NOT EXISTS device(_id VARCHAR PRIMARY KEY, devName TEXT, devAddr TEXT, devType INT,"
                    + " allowBeel INT, allowShock INT, sensiLevel INT, latitude DOUBLE, longitude DOUBLE, address TEXT,"
                    + " locTime TEXT, alarmPath TEXT )");
            db.execSQL("insert into device (devName, devAddr, devType, sensiLevel, alarmPath) values (?, ?, ?, ?, ?)",
                    new Object[] {"Keys", ADDRESS, 2, 4, "Dione.ogg"});
            // try-with-resources closes the database before the DAO opens it, so the DAO sees
            // version 1000 and upgrades.
            db.setVersion(1000);
        }
        DeviceDao dao = new DeviceDao(Host.app());
        // Writes to ignore and lIgnoreTime, which exist only after the upgrade, so this update
        // succeeding shows they were added.
        dao.updateIgnoreState(1, 42, ADDRESS);

        Device device = dao.getDevice(ADDRESS);
        assertEquals("Keys", device.getDevName());
        // The old devType 2 and sensiLevel 4 come back through getMode and getLevel.
        assertEquals(2, device.getMode());
        assertEquals(4, device.getLevel());
        assertEquals("Dione.ogg", device.getAlarmPath());
        assertTrue(device.isIgnore());
        assertEquals(42, device.getIgnoreTime());
        assertVersion1004();
    }
}
