/*
 * Small replacement for com.hjq.permissions (XXPermissions, not served by any registry here): the
 * permission names the app asks for, written from its callers (Permission.Group.STORAGE).
 */
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Permission() {
    }

    public static final class Group {
        /** Reading and writing the shared storage. */
        public static final String[] STORAGE = new String[]{
                Permission.READ_EXTERNAL_STORAGE,
                Permission.WRITE_EXTERNAL_STORAGE};

        private Group() {
        }
    }
}
