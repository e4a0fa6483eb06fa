/*
 * Holds one service UUID, parsed from its text form once when the class loads.
 */
package com.telrevio.util;

import java.util.UUID;

public class Constants {
    /** Service that a band in DFU mode (its bootloader) advertises. */
    public static final UUID UPDATE_SERVICE_MAIN_ = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
}
