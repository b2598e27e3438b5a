/*
 * Small replacement for com.hjq.permissions (XXPermissions, not served by any registry here): the
 * answer to a permission request, written from its caller (BaseActivity.requestPermission).
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    /**
     * Some or all of the requested permissions are granted; isAll is true when every one is.
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * Some requested permissions were refused. quick is true when at least one of them was
     * refused for good ("don't ask again"), so only the app's settings page can grant it.
     */
    void noPermission(List<String> denied, boolean quick);
}
