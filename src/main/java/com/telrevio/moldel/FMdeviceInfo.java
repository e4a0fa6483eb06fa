/*
 * Data object that WristBandDevice fills from the band's version reply and stores as JSON in
 * UserConfig.
 */
package com.telrevio.moldel;

/**
 * What the band reports of itself: model, firmware version, BLE address and update platform
 * (oadmode 2 is Nordic, 0 and 1 are TI).
 */
public class FMdeviceInfo {
    private String model;
    private String swversion;
    private String bleAddr;
    private int oadmode;

    /**
     * Lets Gson create an instance when reading that stored JSON back.
     */
    public FMdeviceInfo() {
    }

    public FMdeviceInfo(String model, String swversion, String bleAddr, int oadmode) {
        this.model = model;
        this.swversion = swversion;
        this.bleAddr = bleAddr;
        this.oadmode = oadmode;
    }

    public String getModel() {
        return model;
    }

    public String getSwversion() {
        return swversion;
    }

    /** The version as one number, its digits read in order: "2.1.5" is 215. */
    public int getIntSwversion() {
        // Every non-digit character is removed before parsing, so "2.10.1" gives 2101; a version
        // with no digits throws NumberFormatException.
        return Integer.parseInt(swversion.replaceAll("\\D", ""));
    }

    public String getBleAddr() {
        return bleAddr;
    }

    public int getOadmode() {
        return oadmode;
    }
}
