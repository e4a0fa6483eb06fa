/*
 * Single settings object for the whole app, cached per application context and stored as one JSON
 * string in shared preferences. getInstance reads it on first use and save writes the whole object
 * back; setters change only the cached object until save is called.
 */
package com.telrevio.moldel;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The user's settings and what the app last learned from the band and the firmware server.
 * One instance per application; {@link #save(Context)} persists it, and a new instance of the
 * application reads it back.
 */
public class UserConfig {
    private static final String PREFS = "user_config";
    /**
     * Weak keys let the cached config go when its application context does.
     */
    private static final Map<Context, UserConfig> instances = new WeakHashMap<Context, UserConfig>();

    private long newUID;
    private String password = "";
    /**
     * The band address TimeService reconnects to; null until set.
     */
    private String derviceAddress;
    /**
     * JSON of FMdeviceInfo written by WristBandDevice when the band reports its version.
     */
    private String devicesInfo = "";
    /**
     * Battery percent as a decimal string, empty until the band has answered.
     */
    private String power = "";
    /**
     * Font library number taken from the band's version reply.
     */
    private int font_lib;
    /**
     * Text of the firmware server's data object, stored by QueryNetworkDataAsyncTask on retCode 0.
     */
    private String fmVersionInfo = "";
    /**
     * Taken from the phone's locale when the object is built; later locale changes are not picked
     * up.
     */
    private String sysFont = Locale.getDefault().getLanguage();
    /**
     * Default package names for the messaging apps; they have getters but no setters.
     */
    private String apkPackage = "com.android.mms";
    private String messageFacebook = "com.facebook.katana";
    private String messageSkype = "com.skype.raider";
    private String messageTwitter = "com.twitter.android";
    private String messageWhatsapp = "com.whatsapp";
    private String infoFacebook = "";
    private String infoSkype = "";
    private String infoTwitter = "";
    private String infoWhatsapp = "";

    public static synchronized UserConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        UserConfig config = instances.get(app);
        if (config == null) {
            // The whole object is a single string stored under the key PREFS in the preferences
            // file of the same name; null means it was never saved.
            String json = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS, null);
            // Gson builds the object with its default constructor first, so fields missing from
            // older JSON keep the defaults above.
            config = json == null ? new UserConfig() : new Gson().fromJson(json, UserConfig.class);
            instances.put(app, config);
        }
        return config;
    }

    /**
     * Synchronized, so two saves of the same object do not interleave; commit writes synchronously
     * and blocks the caller until the file is written.
     */
    public synchronized void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREFS, new Gson().toJson(this)).commit();
    }

    public long getNewUID() {
        return newUID;
    }

    public void setNewUID(long newUID) {
        this.newUID = newUID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDerviceAddress() {
        return derviceAddress;
    }

    public void setDerviceAddress(String derviceAddress) {
        this.derviceAddress = derviceAddress;
    }

    public String getDevicesInfo() {
        return devicesInfo;
    }

    public void setDevicesInfo(String devicesInfo) {
        this.devicesInfo = devicesInfo;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public int getFont_lib() {
        return font_lib;
    }

    public void setFont_lib(int font_lib) {
        this.font_lib = font_lib;
    }

    public String getFmVersionInfo() {
        return fmVersionInfo;
    }

    public void setFmVersionInfo(String fmVersionInfo) {
        this.fmVersionInfo = fmVersionInfo;
    }

    public String getSysFont() {
        return sysFont;
    }

    public String getApkPackage() {
        return apkPackage;
    }

    public String getMessageFacebook() {
        return messageFacebook;
    }

    public String getMessageSkype() {
        return messageSkype;
    }

    public String getMessageTwitter() {
        return messageTwitter;
    }

    public String getMessageWhatsapp() {
        return messageWhatsapp;
    }

    public String getInfoFacebook() {
        return infoFacebook;
    }

    public void setInfoFacebook(String infoFacebook) {
        this.infoFacebook = infoFacebook;
    }

    public String getInfoSkype() {
        return infoSkype;
    }

    public void setInfoSkype(String infoSkype) {
        this.infoSkype = infoSkype;
    }

    public String getInfoTwitter() {
        return infoTwitter;
    }

    public void setInfoTwitter(String infoTwitter) {
        this.infoTwitter = infoTwitter;
    }

    public String getInfoWhatsapp() {
        return infoWhatsapp;
    }

    public void setInfoWhatsapp(String infoWhatsapp) {
        this.infoWhatsapp = infoWhatsapp;
    }
}
