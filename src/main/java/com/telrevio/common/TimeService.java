/*
 * Runs a self-rescheduling check on the main thread; it rereads the flag, the saved address and
 * the link state each time, so changes to them take effect at the next check.
 */
package com.telrevio.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.moldel.UserConfig;

/**
 * Keeps the band connected: while {@link ZeronerApplication#flag} is true and a band address is
 * saved, it checks every few seconds and reconnects the band when the link is down.
 */
public class TimeService extends Service {
    /**
     * Ten seconds between checks.
     */
    private static final long CHECK_INTERVAL = 10000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable keepConnected = new Runnable() {
        @Override
        public void run() {
            String address = UserConfig.getInstance(TimeService.this).getDerviceAddress();
            WristBandDevice band = WristBandDevice.getInstance(TimeService.this);
            if (ZeronerApplication.flag && !TextUtils.isEmpty(address) && !band.isConnected()) {
                // connect ignores the call while a scan or link is already under way, so repeated
                // checks do not pile up attempts.
                band.connect(address);
            }
            // Reposted every time, even when nothing was done, so the loop runs until onDestroy
            // removes it.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps a single loop running when the service is started again.
        handler.removeCallbacks(keepConnected);
        handler.post(keepConnected);
        // START_STICKY has the system recreate the service after killing it, which restarts the
        // loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(keepConnected);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
