package com.sendbird.syncmanager;

import android.util.Log;

/**
 * Log output of the sync manager. Nothing is printed below SendBirdSyncManager.LOGGER_INFO; the
 * level is set through SendBirdSyncManager.setLoggerLevel.
 */
class Logger {
    static int sLevel = SendBirdSyncManager.LOGGER_NONE;

    static void d(String tag, String msg) {
        if (sLevel >= SendBirdSyncManager.LOGGER_INFO) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    static void i(String tag, String msg) {
        if (sLevel >= SendBirdSyncManager.LOGGER_INFO) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
