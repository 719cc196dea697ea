/*
 * Fills alarmFiles and the adapter from the same loop, so one list position indexes both and also
 * matches the SoundPool sound IDs. onCreate preselects the row whose name equals the alarm stored
 * for MainActivity.currentMac, then loads every file into the pool on a worker thread. A tap plays
 * that row and marks it. The back arrow and the back key both end through saveSelectionAndFinish,
 * and onDestroy releases the pool.
 */
package com.evdenex.anti_lost.activity;

import app.bluetooth.DeviceManager;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.adapter.AlarmAdapter;
import com.evdenex.anti_lost.ble.DeviceDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files in the app's EvdenexAlarm directory, previews one on tap, stores the choice for
 * MainActivity.currentMac and returns its name to the caller.
 */
public class AlarmListActivity extends AppCompatActivity implements View.OnClickListener
{
    public static String extraKey;
    /**
     * Index into alarmFiles; it stays 0 when no file matches the stored alarm, so the first file
     * is the default choice.
     */
    private int selectedIndex = 0;

    private List<String> alarmFiles;
    private View statusBar;

    private DeviceDao database;
    private AlarmAdapter adapter;
    private SoundPool soundPool;
    private DeviceManager deviceManager;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) 
        {
            // Using position + 1 as the sound ID relies on the IDs following the order in which
            // the onCreate thread loads alarmFiles. A loop value of -1 repeats the preview until
            // another play replaces it or the pool is released.
            AlarmListActivity.this.soundPool.play(position + 1, 1, 1, 0, -1, 1);
            selectedIndex = position;
            adapter.setSelectedPosition(selectedIndex);
        }
    };

    private void applyStatusBarColor()
    {
        if (statusBar == null)
        {
            int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
            statusBar = getWindow().findViewById(statusBarId);
        }
        if (statusBar != null)
            statusBar.setBackgroundResource(R.drawable.bar_back);
    }

    private void saveSelectionAndFinish()
    {
        // With no alarm file there is nothing to choose, so the screen closes with no result.
        if (alarmFiles.isEmpty())
        {
            finish();
            return;
        }
        String alarmName = alarmFiles.get(selectedIndex);
        String address = MainActivity.currentMac;
        // Only an existing device record is updated; none is created here, yet the chosen name is
        // still returned to the caller.
        boolean exists = database.isDeviceExists(address);
        if (exists)
            database.updateAlarmPath(alarmName, address);

        Intent intent = new Intent();
        // The result is stored under whatever key extraKey holds when this runs.
        intent.putExtra(extraKey, alarmName);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        saveSelectionAndFinish();
        super.onBackPressed();
    }

    @Override 
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.alarm_back:
                saveSelectionAndFinish();
                break;

            default:
                break;
        }
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);
        applyStatusBarColor();
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                applyStatusBarColor();
            }
        });

        if (deviceManager == null)
            deviceManager = DeviceManager.getInstance();

        this.database = new DeviceDao(this);
        this.alarmFiles = new ArrayList<String>();

        findViewById(R.id.alarm_back).setOnClickListener(this);
        this.adapter = new AlarmAdapter(this);
        ListView list = findViewById(R.id.alarm_list);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this.itemClickListener);

        // The folder is inside the app's private files directory. listFiles returns null when the
        // folder is missing, and then the list stays empty.
        String alarmdir = getFilesDir() + "/EvdenexAlarm";
        File[] files = new File(alarmdir).listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                alarmFiles.add(file.getName());
                adapter.addAlarm(file.getName());
                Log.i("AlarmListActivity", file.getName());
            }
        }

        // For example, with files a, b, c and b stored, selectedIndex becomes 1. If the stored
        // name matches no file, the first row stays selected.
        String alarmName = database.getDevice(MainActivity.currentMac).getAlarmPath();
        for (int i = 0; i < alarmFiles.size(); i++)
        {
            if (alarmName.equals(alarmFiles.get(i)))
                selectedIndex = i;
        }
        adapter.setSelectedPosition(selectedIndex);
        // Only one stream plays at a time, so starting a new preview stops the one that was
        // playing.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Loads run in list order off the main thread, which gives the ID order that the
                // item listener relies on.
                for (int i = 0; i < AlarmListActivity.this.alarmFiles.size(); i++)
                {
                    String filepath = alarmdir + "/" + AlarmListActivity.this.alarmFiles.get(i);
                    AlarmListActivity.this.soundPool.load(filepath, 1);
                }
            }
        }
        ).start();
    }

    @Override 
    protected void onDestroy()
    {
        // Releasing the pool also stops a preview that is still looping.
        soundPool.release();
        super.onDestroy();
    }
}
