/*
 * Splits a Date into calendar parts as the phone's default time zone and locale see it.
 */
package com.telrevio.moldel;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar day of a date in the phone's time zone; months count from 1.
 */
public class DateUtil {
    /**
     * Set once in the constructor; each getter reads the same date.
     */
    private final Calendar calendar = Calendar.getInstance();

    public DateUtil(Date date) {
        calendar.setTime(date);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        // Calendar.MONTH starts at 0, so adding 1 gives January as 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
