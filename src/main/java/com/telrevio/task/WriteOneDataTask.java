/*
 * Queue task holding one packet that asks the band to write it, blocking the queue thread for up
 * to the write timeout, so the next packet waits.
 */
package com.telrevio.task;

import android.content.Context;

import com.telrevio.bluebooth.WristBandDevice;
import com.telrevio.util.LogUtil;

/**
 * Writes one packet to the band and waits until the band took it.
 */
public class WriteOneDataTask implements Runnable {
    private final Context context;
    private final byte[] data;

    public WriteOneDataTask(Context context, byte[] data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public void run() {
        // A failed write is logged and the packet is dropped; it is not retried.
        if (!WristBandDevice.getInstance(context).writeData(data)) {
            LogUtil.e("packet not written to the band");
        }
    }
}
