/*
 * Application setup: installs MultiDex, keeps the instance in the static ins, plants a Timber tree
 * that echoes each message to Logcat and keeps a bounded copy, and sends uncaught exceptions to
 * CrashHandler.
 */
package com.syverex.shop;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import java.util.ArrayList;

import me.goldze.mvvmhabit.base.BaseApplication;

import timber.log.Timber;

public class WebApplication extends BaseApplication {

    public static WebApplication ins;

    /**
     * In-memory copy of Timber messages, filled by MyDebugTree while it holds this list's lock.
     */
    public static ArrayList<String> logList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Keeps the most recent 1000 messages in logList, dropping the oldest first. Threads log one at
     * a time, holding the list's lock.
     */
    private static class MyDebugTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            Log.i("dddd", message);

            synchronized (logList) {
                logList.add(message);

                if (logList.size() > 1000) {
                    logList.remove(0);
                }
            }
        }

        @Override
        protected boolean isLoggable(String tag, int priority) {
            // Accepts every tag and priority, so each Timber call reaches log.
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);
        // 初始化对象
        ins = this;
        Timber.plant(new MyDebugTree());

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }
}
