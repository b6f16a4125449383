/*
 * Caches group channels in memory, keyed by URL, and backs them with DatabaseController for the
 * current user. Each database call first reads the user id from SendBirdSyncManager and fails with
 * the user-id error when it is absent. Writes go to the database first, and the map is changed
 * only in the callback once no error is reported. The map is guarded by mChannelMapLock, and
 * readers get a copied list. setup empties the map and reloads it from the database.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ChannelContainer {
    interface GetChannelsHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    interface GetChannelHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    interface UpdateChannelHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    private final Object mChannelMapLock = new Object();
    /**
     * LinkedHashMap keeps first-insertion order, so getChannels() lists channels in that order,
     * and putting an existing URL again keeps its position.
     */
    private Map<String, GroupChannel> mChannelMap = new LinkedHashMap<>();

    void setup(final CompletionHandler handler) {
        // The map is emptied at once and refilled when getAllChannels returns. On error it stays
        // empty, and the error is printed and passed to the handler.
        mChannelMap.clear();

        getChannels(new GetChannelsHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                if (e != null) {
                    e.printStackTrace();
                }

                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    List<GroupChannel> getChannels() {
        return convertChannelMapToList();
    }

    void getChannel(final String channelUrl, final GetChannelHandler handler) {
        final String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, new SendBirdException(SyncManagerError.ERR_MESSAGE_USER_ID_DOES_NOT_EXIST_ERROR));
            }
            return;
        }

        DatabaseController.getInstance().getChannel(userId, channelUrl, new GetChannelHandler() {
            @Override
            public void onResult(GroupChannel channel, SendBirdException e) {
                synchronized (mChannelMapLock) {
                    // An entry already cached is kept, never overwritten by this lookup. A channel
                    // that was not found is not cached.
                    if (channel != null && !mChannelMap.containsKey(channelUrl)) {
                        mChannelMap.put(channelUrl, channel);
                    }
                }

                if (handler != null) {
                    handler.onResult(channel, e);
                }
            }
        });
    }

    void getChannels(final GetChannelsHandler handler) {
        final String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, new SendBirdException(SyncManagerError.ERR_MESSAGE_USER_ID_DOES_NOT_EXIST_ERROR));
            }
            return;
        }

        DatabaseController.getInstance().getAllChannels(userId, new GetChannelsHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onResult(null, e);
                    }
                    return;
                }

                synchronized (mChannelMapLock) {
                    // A full replace: any cached channel missing from the database result is
                    // dropped.
                    mChannelMap.clear();
                    for (GroupChannel channel : channels) {
                        mChannelMap.put(channel.getUrl(), channel);
                    }
                }

                if (handler != null) {
                    handler.onResult(channels, e);
                }
            }
        });
    }

    void upsertChannels(final List<GroupChannel> channels, final UpdateChannelHandler handler) {
        final String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, new SendBirdException(SyncManagerError.ERR_MESSAGE_USER_ID_DOES_NOT_EXIST_ERROR));
            }
            return;
        }

        DatabaseController.getInstance().upsertChannels(userId, channels, new UpdateChannelHandler() {
            @Override
            public void onResult(List<GroupChannel> upsertedChannels, SendBirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onResult(null, e);
                    }
                    return;
                }

                synchronized (mChannelMapLock) {
                    // The map stores the caller's channel objects, while the handler receives the
                    // list returned by the database.
                    for (GroupChannel channel : channels) {
                        mChannelMap.put(channel.getUrl(), channel);
                    }
                }

                if (handler != null) {
                    handler.onResult(upsertedChannels, e);
                }
            }
        });
    }

    void removeChannelUrl(final String channelUrl, final CompletionHandler handler) {
        final String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(new SendBirdException(SyncManagerError.ERR_MESSAGE_USER_ID_DOES_NOT_EXIST_ERROR));
            }
            return;
        }

        DatabaseController.getInstance().deleteChannel(userId, channelUrl, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                // The cache entry is removed only when the database delete succeeded; on error
                // both are left as they were.
                if (e == null) {
                    synchronized (mChannelMapLock) {
                        mChannelMap.remove(channelUrl);
                    }
                }

                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    void removeChannelUrls(final List<String> channelUrls, final CompletionHandler handler) {
        final String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(new SendBirdException(SyncManagerError.ERR_MESSAGE_USER_ID_DOES_NOT_EXIST_ERROR));
            }
            return;
        }

        DatabaseController.getInstance().deleteChannels(userId, channelUrls, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                // As with the single delete, the map is changed only after the whole batch
                // succeeds in the database.
                if (e == null) {
                    synchronized (mChannelMapLock) {
                        for (String channelUrl : channelUrls) {
                            mChannelMap.remove(channelUrl);
                        }
                    }
                }

                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    /**
     * Returns a new list built under the lock, so ChannelCollection can filter it and remove from
     * it without affecting the map.
     */
    private List<GroupChannel> convertChannelMapToList() {
        List<GroupChannel> channels = new ArrayList<>();
        synchronized (mChannelMapLock) {
            if (mChannelMap != null) {
                channels.addAll(mChannelMap.values());
            }
            return channels;
        }
    }

    void clear() {
        synchronized (mChannelMapLock) {
            mChannelMap.clear();
        }
    }
}
