/*
 * Gives the firmware server's base address, which a system property can override, and builds the
 * form fields of a request to it; each call returns a new HashMap, so callers may add to it.
 */
package com.telrevio.util;

import java.util.HashMap;

public class Utils {
    /**
     * Address of the firmware server; the system property "firmware.server" sets it.
     */
    public static String getServerUrl() {
        return System.getProperty("firmware.server", "http://localhost:8089/");
    }

    /**
     * Form fields of a request to the firmware server: the method and its Base64 parameters.
     */
    public static HashMap<String, Object> getRequestMap(String method, String params) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("method", method);
        map.put("params", params);
        return map;
    }
}
