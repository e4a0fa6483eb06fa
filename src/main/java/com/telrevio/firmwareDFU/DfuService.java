package com.telrevio.firmwareDFU;

import android.app.Activity;

import com.telrevio.activity.HardwareUpdateActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service; its notification opens the firmware screen.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return HardwareUpdateActivity.class;
    }
}
