package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.services.AntiServices;

import host.Host;
import host.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsAndInstallsIt() throws Exception {
        Host.startService();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        try (UpdateServer server = new UpdateServer("9.9.9", "apk".getBytes())) {
            about.findViewById(R.id.layout_update).performClick();
            assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(R.id.alertTitle);
            assertEquals(about.getString(R.string.str_software_haveNewVer) + "(9.9.9)", title.getText().toString());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            Host.completeDownloads();
            Host.idle();
        }
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.evdenex.anti_lost.fileprovider/download/" + AntiServices.apkFileName,
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void updateCheckSaysLatestForTheSameVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        try (UpdateServer server = new UpdateServer(AntiServices.getVersionName(about), new byte[0])) {
            about.findViewById(R.id.layout_update).performClick();
            assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10));
        }
        assertEquals(about.getString(R.string.str_equalssoftware), ShadowToast.getTextOfLatestToast());
    }
}
