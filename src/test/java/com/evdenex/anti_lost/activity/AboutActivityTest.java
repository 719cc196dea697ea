/*
 * Drives the About and Instructions screens. The update check runs against an UpdateServer
 * reporting a newer version, the same version, or no server at all, and each server lives in
 * try-with-resources so it is closed before the next test. Results are checked only through the
 * dialog title, toasts and the intents the screens start. The Instructions test walks the
 * WebView's history by hand, because the shadow WebView only keeps the entries the test pushes.
 */
package com.evdenex.anti_lost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsAndInstallsIt() throws Exception {
        // Only this update test starts the service; the other update tests end at a toast.
        Host.startService();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // "9.9.9" is newer than the app's version, so the check offers an update. The bytes "apk"
        // are what the download returns.
        try (UpdateServer server = new UpdateServer("9.9.9", "apk".getBytes())) {
            about.findViewById(R.id.layout_update).performClick();
            // The check runs off the main thread, so the test polls until a dialog appears instead
            // of asserting right after the click.
            assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(R.id.alertTitle);
            // The title is str_software_haveNewVer followed by the server's version in
            // parentheses, e.g. "…(9.9.9)".
            assertEquals(about.getString(R.string.str_software_haveNewVer) + "(9.9.9)", title.getText().toString());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The idle before completeDownloads lets the download be enqueued, and the idle after
            // lets the app react to its completion.
            Host.idle();
            Host.completeDownloads();
            Host.idle();
        }
        // The install intent was started on the application context, not on AboutActivity, so it
        // is read from the app's shadow.
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is exposed through the app's FileProvider authority under the download path,
        // with the APK MIME type, as a package installer expects.
        assertEquals("content://com.evdenex.anti_lost.fileprovider/download/" + AntiServices.apkFileName,
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void updateCheckSaysLatestForTheSameVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The server reports exactly the app's own version name, so nothing is newer and no
        // download follows; the payload is empty.
        try (UpdateServer server = new UpdateServer(AntiServices.getVersionName(about), new byte[0])) {
            about.findViewById(R.id.layout_update).performClick();
            assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10));
        }
        // The toast was recorded before the server closed, so reading its text after the block is
        // still valid.
        assertEquals(about.getString(R.string.str_equalssoftware), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionDialsTheHotlineAndOpensTheInstructions() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tx_version)).getText().toString().contains("1.0.0"));

        about.findViewById(R.id.layout_hotline).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the scheme is checked, not the dialled number.
        assertEquals("tel", dial.getData().getScheme());

        about.findViewById(R.id.layout_instructions).performClick();
        Intent open = shadowOf(about).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void instructionsLoadTheIndexPageAndBackWalksTheirHistory() {
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        WebView page = instructions.findViewById(R.id.myWebView);
        ShadowWebView engine = shadowOf(page);
        // The screen loads the bundled asset index.html on create.
        assertEquals("file:///android_asset/index.html", engine.getLastLoadedUrl());
        // Each loaded URL is pushed onto the shadow history, so a later back has a previous entry
        // to return to.
        engine.pushEntryToHistory(engine.getLastLoadedUrl());

        // Returning true means the client loaded more.html into the WebView itself rather than
        // leaving the navigation to the WebView.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/more.html"));
        assertEquals("file:///android_asset/more.html", engine.getLastLoadedUrl());
        engine.pushEntryToHistory(engine.getLastLoadedUrl());

        View back = instructions.findViewById(R.id.use_back);
        // With two history entries, the first back returns to index.html and keeps the screen
        // open. The second, with nothing left to go back to, finishes it.
        back.performClick();
        assertEquals("file:///android_asset/index.html", page.getUrl());
        assertFalse(instructions.isFinishing());
        back.performClick();
        assertTrue(instructions.isFinishing());
    }

    @Test
    public void updateCheckWithoutTheServerShowsTheNetworkToast() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // No UpdateServer is open in this test, so the request fails and the check ends in the
        // str_network_fail toast.
        about.findViewById(R.id.layout_update).performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10));
        assertEquals(about.getString(R.string.str_network_fail), ShadowToast.getTextOfLatestToast());
    }
}
