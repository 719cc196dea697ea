/*
 * Shows the about screen with the app name and version, plus rows that dial the hotline, open the
 * instructions or check for an update. A tap on the update row fetches the server version on a
 * worker thread and posts the result to AboutMessageHandler. That handler runs on the main thread
 * and calls showUpdateDialog, which compares the server version with the installed one and either
 * offers a download or shows a toast. A network failure shows a toast instead. The status bar tint
 * is applied in onCreate and again on every layout change of the decor view.
 */
package com.evdenex.anti_lost.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.services.AntiServices;
import com.evdenex.anti_lost.update.UpdateDownloader;
import com.evdenex.anti_lost.view.MaterialRippleLayout;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener
{
    private View statusBar;

    private RelativeLayout hotlineLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout instructionsLayout;
    private MaterialRippleLayout instructionsButton;
    private TextView backButton;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there even
     * though VersionCheckTask posts from its own worker thread; the dialog and the toasts depend
     * on this.
     */
    private AboutMessageHandler messageHandler = new AboutMessageHandler();

    private void dial(String number)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showUpdateDialog(String versionNumber)
    {
        // Only a server version that hasNewVersion reports as newer opens the dialog; an equal or
        // older one falls through to the toast.
        boolean isNewer = AntiServices.hasNewVersion(AntiServices.getVersionName(this), versionNumber);
        if(isNewer)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_software_haveNewVer) + "(" + versionNumber + ")");
            builder.setMessage(R.string.str_down_newVersion);
            builder.setPositiveButton(R.string.str_download, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The download starts only from the positive button; the negative button just
                    // closes the dialog and nothing is stored.
                    UpdateDownloader downLoader = new UpdateDownloader(AboutActivity.this);
                    downLoader.startDownload();
                }
            });
            builder.setNegativeButton(R.string.str_later_update, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        else
            Toast.makeText(this, getString(R.string.str_equalssoftware), Toast.LENGTH_SHORT).show();
    }

    private void applyStatusBarColor()
    {
        // The system bar's background view is found by its resource name in the android package
        // and cached once found. Until then every call searches again, and if it is never found
        // nothing is tinted.
        if (statusBar == null)
        {
            int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
            statusBar = getWindow().findViewById(statusBarId);
        }
        if (statusBar != null)
            statusBar.setBackgroundResource(R.drawable.bar_back);
    }

    private void initViews()
    {
        backButton = findViewById(R.id.about_back);
        backButton.setOnClickListener(this);

        hotlineLayout = findViewById(R.id.layout_hotline);
        hotlineLayout.setOnClickListener(this);

        updateLayout = findViewById(R.id.layout_update);
        updateLayout.setOnClickListener(this);

        instructionsLayout = findViewById(R.id.layout_instructions);
        instructionsLayout.setOnClickListener(this);
        instructionsButton = findViewById(R.id.about_instructions);

        TextView version = findViewById(R.id.tx_version);
        version.setText(String.format("%s V%s", getString(R.string.app_name), AntiServices.getVersionName(this)));

        // Must follow the assignment of instructionsButton above, because it sets that view's
        // visibility.
        updateInstructionsVisibility();
    }

    private void updateInstructionsVisibility()
    {
        // A deviceType of 100 hides the instructions button and any other value shows it. The
        // instructions row keeps its click listener either way.
        if(MainActivity.deviceType == 100)
            instructionsButton.setVisibility(View.GONE);
        else
            instructionsButton.setVisibility(View.VISIBLE);
    }

    private void checkUpdate()
    {
        // Each tap starts a new thread for the network fetch; its result reaches the UI only
        // through messageHandler.
        new Thread(new VersionCheckTask()).start();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.about_back:
                finish();
                break;

            case R.id.layout_hotline:
                dial("4000000000");
                break;

            case R.id.layout_instructions:
                startActivity(new Intent(AboutActivity.this, InstructionsActivity.class));
                break;

            case R.id.layout_update:
                checkUpdate();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_about);

        applyStatusBarColor();
        // If the bar view is not found during onCreate, a later layout change retries the lookup;
        // every change also applies the tint again.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                applyStatusBarColor();
            }
        });

        // Runs after setContentView, since initViews finds its views by id in that layout.
        initViews();
    }

    /**
     * Posts 200 with the fetched text in obj, or 404 when getServerVersion returns null. These
     * codes are only this handler's own what values.
     */
    private class VersionCheckTask implements Runnable
    {
        @Override
        public void run()
        {
            String versionRemoteTxt = AntiServices.getServerVersion();
            if (versionRemoteTxt != null)
            {
                Message message = new Message();
                message.what = 200;
                message.obj = versionRemoteTxt;
                messageHandler.sendMessage(message);
            }
            else
            {
                Message message = new Message();
                message.what = 404;
                messageHandler.sendMessage(message);
            }
        }
    }

    private class AboutMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // These codes are the ones VersionCheckTask sends; any other what value goes to the
            // base Handler.
            switch (msg.what)
            {
                case 200:
                {
                    String versionName = (String) msg.obj;
                    showUpdateDialog(versionName);
                    break;
                }
                case 404:
                    Toast.makeText(AboutActivity.this, getString(R.string.str_network_fail), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
