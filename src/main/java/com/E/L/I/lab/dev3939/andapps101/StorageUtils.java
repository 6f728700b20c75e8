package com.E.L.I.lab.dev3939.andapps101;

import android.os.Environment;

public class StorageUtils {

    /**
     * True when external storage is mounted read-write, so a download may be written.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when external storage can at least be read, so cached files can be checked.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
