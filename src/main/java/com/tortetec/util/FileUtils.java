package com.tortetec.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    /** Deletes file; a folder is deleted with everything in it. A missing file does nothing. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }
}
