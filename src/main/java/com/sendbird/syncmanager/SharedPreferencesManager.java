/*
 * Stores per-user, per-channel message change log tokens and the previous user id in a private
 * SharedPreferences file. Token keys depend on the user id held by SendBirdSyncManager, so its
 * setup must have run first.
 */
package com.sendbird.syncmanager;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesManager {
    private static final String SYNC_MANAGER_SHARED_PREFERENCE_NAME = "sendbird_syncmanager";
    private static final String KEY_PREVIOUS_USER_ID = "previous_user_id";
    private SharedPreferences mSharedPreferences;

    private SharedPreferencesManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(SYNC_MANAGER_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /*
        Singleton
     */

    private static SharedPreferencesManager sInstance;

    /**
     * Only the first context is kept; later calls are ignored.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferencesManager(context);
        }
    }

    static SharedPreferencesManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("SharedPreferencesManager hans't been initialized. Try SharedPreferencesManager.init first");
        }
        return sInstance;
    }


    /*
        }
     */

    void setMessageChangeLogToken(String channelUrl, String token) {
        // The key is the user id, "_delimiter_", then the channel URL, so user u1 and channel c9
        // give "u1_delimiter_c9"; apply() updates memory at once and writes to disk in the
        // background.
        mSharedPreferences.edit().putString(SendBirdSyncManager.getInstance().getUserId() + "_delimiter_" + channelUrl, token).apply();
    }

    String getMessageChangeLogToken(String channelUrl) {
        // Returns null when no token was stored for this user and channel.
        return mSharedPreferences.getString(SendBirdSyncManager.getInstance().getUserId() + "_delimiter_" + channelUrl, null);
    }

    void removeMessageChangeLogToken(String channelUrl) {
        mSharedPreferences.edit().remove(SendBirdSyncManager.getInstance().getUserId() + "_delimiter_" + channelUrl).apply();
    }

    void setPreviousUserId(String userId) {
        mSharedPreferences.edit().putString(KEY_PREVIOUS_USER_ID, userId).apply();
    }

    String getPreviousUserId() {
        return mSharedPreferences.getString(KEY_PREVIOUS_USER_ID, null);
    }

    void clearCache() {
        // Removes every key in the file, including the previous user id.
        mSharedPreferences.edit().clear().apply();
    }
}
