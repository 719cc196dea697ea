/*
 * Checks the charge-time dialog that a charging status from the tag opens. The tag starts with
 * setting 0x10 at 120, so a write by the dialog shows up as a change. The test picks the first
 * hour point by a touch, confirms, and checks the value the app sends against the current clock.
 * It then reopens the same dialog through the More tab's charge options.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;

import host.FakeTag;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ChargeTimeDialogTest {

    @Test
    public void chargingOnFirstLaunchOrTheLastChargeOptionOffersTheFullChargeHour() throws Exception {
        FakeTag tag = Tags.connected();
        MainActivity main = Tags.open();
        // Capacity 40 with charging on, sent as one status, is what brings up the dialog with
        // R.id.setview.
        tag.settings.put(0x10, 120);
        tag.capacity = 40;
        tag.charging = true;
        tag.sendStatus();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.setview) != null, 5));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirm before an hour is picked sends nothing and keeps the dialog open
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(120, (int) tag.settings.get(0x10));
        assertTrue(dialog.isShowing());
        Calendar now = Calendar.getInstance();
        View hours = dialog.findViewById(R.id.setview);
        // One twenty-second of the view's width is the x the test uses to hit the first hour
        // point.
        float first = hours.getWidth() / 22f;
        // A DOWN and an UP at the same point make a tap. Both use y 10, so the view must be at
        // least that tall.
        hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first, 10, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, first, 10, 0));
        // 60 % to charge takes 3 h, so the first point is the hour 4 h ahead
        assertTrue(((TextView) dialog.findViewById(R.id.toastTv)).getText().toString()
                .startsWith(String.format("%02d:00", (now.get(Calendar.HOUR_OF_DAY) + 4) % 24)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The target is on the hour, four hours ahead, so the minutes already past in this hour
        // are taken off. At 10:15 this gives (240 − 15) / 60 = 3.75 h, and 6000 / (3.75 × 10) =
        // 160 is the value expected in 0x10.
        float chargeHours = (240 - now.get(Calendar.MINUTE)) / 60f;
        assertEquals((int) (6000 / (chargeHours * 10)), (int) tag.settings.get(0x10));
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.tab_layout_more).performClick();
        main.findViewById(R.id.layout_charge).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the last option in the list and confirming reopens the hour dialog.
        shadowOf(options.getListView()).performItemClick(options.getListView().getCount() - 1);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.setview));
    }
}
