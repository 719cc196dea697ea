/*
 * Keeps a static reference to the application, set in onCreate, so getInstance returns null until
 * then. It also holds two flags, foreground (starting false) and firstLaunch (starting true),
 * which other code sets and reads; this class attaches no logic to them.
 */
package com.evdenex.anti_lost.activity;

import android.app.Application;
import android.util.Log;

public class AntiLostApplication extends Application
{
    private static AntiLostApplication instance;
    private boolean foreground = false;
    private boolean firstLaunch = true;

    public static AntiLostApplication getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        Log.w("AntiLostApplication", "启动Application");
    }

    public void setFirstLaunch(boolean firstLaunch)
    {
        this.firstLaunch = firstLaunch;
    }

    public void setForeground(boolean isForeground)
    {
        foreground = isForeground;
    }

    public boolean getFirstLaunch()
    {
        return firstLaunch;
    }

    public boolean getForeground()
    {
        return foreground;
    }
}
