/*
 * Plain data holder matching one soft_push row; SoftPushDAO.insert stores its five fields as the
 * row's columns.
 */
package com.telrevio.moldel;

/**
 * A text forwarded to the band on a day, kept so that it is not forwarded twice.
 */
public class PushSoft {
    private String uid;
    private int year;
    /**
     * Month counts from 1 when stored this way, matching the date arithmetic in deleteDatabyDate.
     */
    private int month;
    private int day;
    private String message;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
