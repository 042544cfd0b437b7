/*
 * Stand-in for the Baidu app-update SDK's update description (see BDAutoUpdateSDK); the app reads
 * none of its members.
 */
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
}
