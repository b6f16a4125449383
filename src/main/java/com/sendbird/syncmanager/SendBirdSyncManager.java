/*
 * Wires up the sync layer for one user. setup stores the user id, initializes preferences, the
 * database and the channel and message managers, then runs channel setup followed by message setup
 * before reporting to the caller. getInstance requires both a completed setup and a non-null user
 * id. Pause, resume and cache clearing are passed on to the managers.
 */
package com.sendbird.syncmanager;

import android.content.Context;

import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

public class SendBirdSyncManager {
    private static final String TAG = "SendBirdSyncManager";
    private static final String VERSION = "1.0.0";


    /*
        Singleton {
     */

    private static SendBirdSyncManager sInstance = null;

    private SendBirdSyncManager() {
    }

    /**
     * The instance is created once, but the user id is replaced on every call. The init calls must
     * come before the setup chain because the managers' getInstance throws otherwise. handler gets
     * the error from message setup and may be null.
     */
    public static void setup(final Context context, final String userId, final CompletionHandler handler) {
        if (sInstance == null) {
            sInstance = new SendBirdSyncManager();
        }
        mCurrentUserId = userId;

        SharedPreferencesManager.init(context);
        DatabaseController.init(context);
        ChannelManager.init();
        MessageManager.init();

        ChannelManager.getInstance().setup(new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                MessageManager.getInstance().setup(new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        if (handler != null) {
                            handler.onCompleted(e);
                        }
                    }
                });
            }
        });

    }

    public static SendBirdSyncManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("SendBirdSyncManager instance hasn't been initialized.");
        }
        // After reset the id is "" rather than null, so this check still passes.
        if (mCurrentUserId == null) {
            throw new RuntimeException("SendBirdSyncManager instance hasn't been set up or user id is null");
        }
        return sInstance;
    }

    /*
        }
     */

    enum BuildConfig {
        DEBUG,
        CI,
        RELEASE
    }

    /**
     * Fixed to CI in code.
     */
    static final BuildConfig BUILD_CONFIG = BuildConfig.CI;

    /**
     * Static so the static setup can assign it; read through getUserId and used as the prefix of
     * preference keys.
     */
    private static String mCurrentUserId;

    boolean mIsPaused = false;

    public void resumeSync() {
        Logger.d(TAG, "resumeSync");
        mIsPaused = false;
        // Message collections resume before channels, and pauseSync uses the same order.
        MessageManager.getInstance().resumeSync();
        ChannelManager.getInstance().resumeSync();
    }

    public void pauseSync() {
        Logger.d(TAG, "pauseSync");
        mIsPaused = true;
        MessageManager.getInstance().pauseSync();
        ChannelManager.getInstance().pauseSync();
    }

    public void clearCache() {
        Logger.d(TAG, "clearCache");
        // Clears the in-memory managers first, then the database and all stored preferences,
        // including change log tokens for every user.
        ChannelManager.getInstance().clearCache();
        MessageManager.getInstance().clearCache();
        DatabaseController.getInstance().clearCache();
        SharedPreferencesManager.getInstance().clearCache();
    }

    public void clearCache(String channelUrl) {
        Logger.d(TAG, "clearCache. userId = " + channelUrl);
        ChannelManager.getInstance().clearCache(channelUrl);
        // MessageManager.clearCache takes no URL, so every message collection is removed, not just
        // this channel's.
        MessageManager.getInstance().clearCache();
        DatabaseController.getInstance().clearCache(channelUrl);
    }

    String getUserId() {
        return mCurrentUserId;
    }

    boolean isPaused() {
        return mIsPaused;
    }

    void reset() {
        mCurrentUserId = "";
        mIsPaused = false;
    }

    // Logger settings
    public static final int LOGGER_NONE = 0;
    public static final int LOGGER_INFO = 1;

    /**
     * Stores the level globally in Logger; LOGGER_NONE (0) and LOGGER_INFO (1) are the two named
     * values.
     */
    public static void setLoggerLevel(int level) {
        Logger.sLevel = level;
    }

    public static String getSDKVersion() {
        return VERSION;
    }
}
