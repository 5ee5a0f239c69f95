/*
 * Feeds device status to the wallpaper through setProperty: a self-reposting runnable polls the
 * Wi-Fi signal level and whether the call log holds a new missed call, while a broadcast receiver
 * reports the battery percentage. Each start posts the runnable at once, and only the first start
 * registers the receiver. Each stop cancels the runnable, and the receiver is unregistered when
 * the start count falls back to zero.
 */
package com.ralrelio.livewallpaper.dandelion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.CallLog;

import com.ralrelio.cascadeswallpaper.android.CascadesWallpaperService;

public class Dandelion extends CascadesWallpaperService {
    /**
     * Shared by all engines of this service instance, so its battery receiver is registered on the
     * first start and unregistered when the count returns to zero.
     */
    private int mRefCount = 0;
    boolean isRunning = true;
    final Handler workerHandler = new Handler();
    final Runnable runnable = new Runnable() {
        public void run() {
            updateWifiLevel();
            updateMissedCall();
            // re-queue the runnable
            workerHandler.removeCallbacks(runnable);
            // Reposting with a 10000 ms delay keeps polling until stop removes it, and the removal
            // first leaves at most one queued copy.
            workerHandler.postDelayed(runnable, 10000);
        }
    };

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer division truncates, so level 45 and scale 50 give 90, and a missing
                // scale extra defaults to 100.
                int batteryPercentage = (level * 100) / scale;
                setProperty("attr0.b", batteryPercentage);
            }
        }
    };

    public void updateMissedCall()
    {
        int isNew;
        int type;
        int hasNewMissedCall=0;
        // A null projection returns every column, and the scan below reads only the type and
        // new-flag columns.
        Cursor callsCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        
        if (callsCursor != null) {
            int typeColumn = callsCursor.getColumnIndex(CallLog.Calls.TYPE);
            int isNewColumn = callsCursor.getColumnIndex(CallLog.Calls.NEW);
            callsCursor.moveToFirst();
            // On an empty cursor isFirst is false, so the loop is skipped and hasNewMissedCall
            // stays 0.
            if (callsCursor.isFirst()) {
                do {
                    type = callsCursor.getInt(typeColumn);
                    isNew = callsCursor.getInt(isNewColumn);
                    // a new missed call
                    if (type == CallLog.Calls.MISSED_TYPE && isNew == 1) {
                        hasNewMissedCall=1;
                        // The first new missed call settles the result, so the rest of the log is
                        // not read.
                        break;
                    }
                } while (callsCursor.moveToNext());
            }
            callsCursor.close();
        }
        setProperty("attr1.a", hasNewMissedCall);
    }

    public void updateWifiLevel() {

        WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);

        // Disabled Wi-Fi reports 0, the same value as the weakest signal level.
        if(!wifiManager.isWifiEnabled())
        {
            setProperty("attr0.a", 0);
        }
        else {
            // With 5 levels, calculateSignalLevel maps the RSSI to a value from 0 to 4.
            int wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
            setProperty("attr0.a", wifiLevel);
        }
    }

    @Override
    public void init(Config config) {
        config.renderType = GL2;
        config.minDelay = 25;
        config.logFramerate = false;
    }

    @Override
    public void start() {
        mRefCount++;
        // begin data updates
        if (workerHandler != null) {
            // Removing before posting stops a second engine's start from running two polling
            // chains at once.
            workerHandler.removeCallbacks(runnable);
            workerHandler.post(runnable);
        }
        if (mRefCount == 1) {
          // add battery level receiver
          registerReceiver(mBatteryInfoReceiver , new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    @Override
    public void stop() {
        mRefCount--;
        if (mRefCount == 0) {
          // remove battery level receiver
          unregisterReceiver(mBatteryInfoReceiver);
        }
        // This runs on every stop, so polling halts even while other starts are still counted,
        // until the next start posts it again.
        workerHandler.removeCallbacks(runnable);
    }
}
