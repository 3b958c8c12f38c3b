package com.quaravik.camera.util;

import android.Manifest;

/**
 * Storage permissions are dangerous permissions. On newer Android releases they must be granted at
 * run time, not only declared.
 */
public class PermissionConstants {
    /**
     * Read and write access to shared storage, asked for before files are picked, saved or cleared.
     */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
