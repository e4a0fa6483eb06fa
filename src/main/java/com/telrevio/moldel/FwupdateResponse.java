/*
 * Read-only holder whose field names are the JSON keys it is filled from; there are no setters.
 */
package com.telrevio.moldel;

/**
 * The firmware server's answer: whether to update, the newest version and where to download it.
 */
public class FwupdateResponse {
    /**
     * Holds the update answer as an integer, not a boolean.
     */
    private int needupdate;
    private int deviceversion;
    private String fw;

    public int getNeedupdate() {
        return needupdate;
    }

    public int getDeviceversion() {
        return deviceversion;
    }

    public String getFw() {
        return fw;
    }
}
