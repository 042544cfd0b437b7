/*
 * Stand-in for the Baidu app-update SDK's downloaded-package description (see BDAutoUpdateSDK).
 * The stand-in never downloads a package, so it never hands one out.
 */
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
    public String getInstallPath() {
        return null;
    }
}
