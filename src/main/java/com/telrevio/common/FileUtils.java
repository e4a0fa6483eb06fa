/*
 * Resolves names against the external storage root: creatSDDir creates the directory with its
 * parents and returns it, and deleteFile reports whether the delete succeeded.
 */
package com.telrevio.common;

import android.os.Environment;

import java.io.File;

/**
 * Files of the app, named by their path under external storage.
 */
public class FileUtils {
    public static File creatSDDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        dir.mkdirs();
        return dir;
    }

    public static boolean deleteFile(String path) {
        return new File(Environment.getExternalStorageDirectory(), path).delete();
    }
}
