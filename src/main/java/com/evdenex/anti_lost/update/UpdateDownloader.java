/*
 * Downloads an update APK through the system DownloadManager and opens the package installer once
 * it has arrived. startDownload removes any earlier copy, enqueues the request into the public
 * Downloads folder under AntiServices.apkFileName, registers a receiver for download-complete
 * broadcasts and saves the id in shared preferences. The receiver calls checkDownloadStatus, which
 * reads the status of that id and either launches installApk or shows a failure toast.
 * startDownload must run first, since it sets the manager and id that the status check uses.
 */
package com.evdenex.anti_lost.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.services.AntiServices;

import java.io.File;

public class UpdateDownloader {

    /**
     * Set only by startDownload; checkDownloadStatus queries with them.
     */
    private DownloadManager downloadManager;
    private long downloadId;
    private Context context;

    public UpdateDownloader(Context c) {
        context = c;
    }

    /**
     * Registered in startDownload and unregistered only after a successful download, in
     * installApk.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };

    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();

        // The completion broadcast is sent for any download, so the intent is ignored and only
        // this id's row is read.
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);

        final String TAG = "Download";

        // An empty cursor, e.g. when the download was removed, leaves nothing to do but close it.
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

            switch (c.getInt(columnIndex)) {

                case DownloadManager.STATUS_RUNNING:
                    /**
                     * Triggered if Download is in Running State.
                     */
                    startDownload();
                    Log.w(TAG, "正在下载");
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    installApk();
                    break;

                case DownloadManager.STATUS_FAILED:
                    /**
                     * Triggered if Download is in Failed State.
                     */
                    Toast.makeText(context, context.getString(R.string.update_down_fail), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
        c.close();
    }

    private void installApk() {

        // Must match the destination set in startDownload, so the installer opens the file just
        // written.
        File downloadedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AntiServices.apkFileName);

        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        // Needed because the context need not be an activity.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, the file is shared through a FileProvider content URI whose
            // authority is the package name plus ".fileprovider", and the read grant lets the
            // installer open it.
            Uri apkUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", downloadedFile);

            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            promptInstall.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
        }

        //Start Installation of Downloaded Application
        context.startActivity(promptInstall);

        // Unregistering here keeps later completion broadcasts from starting the installer again.
        context.unregisterReceiver(downloadReceiver);
    }

    private boolean deleteExistingFile() {
        boolean exist = false;
        File destinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AntiServices.apkFileName);
        if (destinationFile.exists()) {
            exist = true;
            destinationFile.delete();
            Log.w("Download", "已经存在，删除");
        }
        return exist;
    }

    /***** Method to start the downloading *******/
    public void startDownload() {

        // Clears the target name so the new download lands on the same path that installApk reads.
        deleteExistingFile();
        Uri resource = Uri.parse(AntiServices.apkDownloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(resource);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(context.getString(R.string.app_name));
        request.setDescription(context.getString(R.string.update_is_downing));
        request.setVisibleInDownloadsUi(true);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, AntiServices.apkFileName);

        // get download service and enqueue file
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        SharedPreferences preferences = context.getSharedPreferences("downloadcomplete", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("refernece", downloadId);
        editor.apply();

    }
}
