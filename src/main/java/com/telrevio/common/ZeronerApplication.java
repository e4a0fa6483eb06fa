/*
 * Application that starts TimeService at launch and holds flags that other screens and services
 * read and change while the app runs.
 */
package com.telrevio.common;

import android.app.Application;
import android.content.Intent;

public class ZeronerApplication extends Application {
    /** While true, TimeService keeps the band connected; the firmware screen clears it. */
    public static boolean flag = true;
    /** SMS notifications are forwarded to the band. */
    public static boolean smsAlert = true;
    /** The band speaks the newer protocol (texts and font library). */
    public static boolean newAPI = true;
    /** 1 holds SMS texts back from the band; showSms sets 2 once it forwards one. */
    public static int smsFlag;

    @Override
    public void onCreate() {
        super.onCreate();
        // Started here, so the keep-alive loop runs whenever the process starts, before any screen
        // opens.
        startService(new Intent(this, TimeService.class));
    }
}
