/*
 * Request data set field by field and turned into JSON by toJson, with each field written under
 * its own name.
 */
package com.telrevio.moldel;

import com.google.gson.Gson;

/**
 * The question put to the firmware server: is there newer firmware for this model and platform.
 */
public class Fwupdaterequest {
    private long uid;
    private String password;
    private String devicemodel;
    private int needFW;
    private String platform;
    private int deviceversion;

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDevicemodel(String devicemodel) {
        this.devicemodel = devicemodel;
    }

    public void setNeedFW(int needFW) {
        this.needFW = needFW;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceversion(int deviceversion) {
        this.deviceversion = deviceversion;
    }

    /**
     * Gson writes every field, the password included; fields left null are left out, while numeric
     * fields never set are written as 0.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
