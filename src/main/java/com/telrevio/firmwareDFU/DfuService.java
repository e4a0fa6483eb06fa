/*
 * Nordic DFU service tailored for the app: points its notification at the firmware screen and lets
 * a given file path win over a file URI.
 */
package com.telrevio.firmwareDFU;

import android.app.Activity;
import android.content.Intent;

import com.telrevio.activity.HardwareUpdateActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service; its notification opens the firmware screen.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Tapping the update notification opens HardwareUpdateActivity.
        return HardwareUpdateActivity.class;
    }

    /**
     * Nordic's service reads a given URI through a content provider, which a file URI has none of;
     * with the file's path given too, the path is read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_FILE_PATH)) {
            intent.removeExtra(EXTRA_FILE_URI);
        }
        // Without a path extra, or with a null intent, the intent reaches the base service
        // unchanged.
        super.onHandleIntent(intent);
    }
}
