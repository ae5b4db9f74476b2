package com.fenvivex.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by the splash screen on the app's first launch only. The server offers no update
 * check, so it has nothing to fetch: it logs the start and stops itself at once.
 */
public class UpdaterServiceManager extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("UpdaterServiceManager", "First launch, nothing to update");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
