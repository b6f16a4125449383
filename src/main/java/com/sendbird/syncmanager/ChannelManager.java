/*
 * Keeps a single shared manager that listens for SendBird channel events and turns each one into a
 * cache update. A channel handler is registered under a random key when the instance is created.
 * Events that change a group channel push it into the ChannelContainer, and events that end the
 * current user's place in a channel remove it by URL. After the container reports success, the
 * changed channels or removed URLs are passed on to every registered ChannelCollection. init must
 * run before getInstance, and deinit unregisters the handler and drops the instance.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ChannelManager {
    private static final String TAG = ChannelManager.class.getSimpleName();

    /**
     * Null until init runs and again after deinit; while it is null, getInstance throws instead of
     * creating an instance.
     */
    private static ChannelManager sInstance;

    private ChannelContainer mContainer;

    private List<ChannelCollection> mCollections;

    /**
     * The random UUID is the key for both addChannelHandler and removeChannelHandler, so an
     * instance created after deinit registers under a new key.
     */
    private String mIdentifier;

    private ChannelManager() {
        mIdentifier = UUID.randomUUID().toString();
        mCollections = new ArrayList<>();
        mContainer = new ChannelContainer();

        // Registration happens in the constructor, so events can start arriving as soon as init
        // runs, whether or not setup has been called.
        SendBird.addChannelHandler(mIdentifier, mChannelHandler);
    }

    /**
     * Delegates to the container; the handler is told when the container's setup completes.
     */
    void setup(CompletionHandler handler) {
        mContainer.setup(handler);
    }

    static void deinit() {
        if (sInstance != null) {
            // The handler is removed before the instance is nulled because its callbacks call
            // getInstance, which would throw once sInstance is null.
            SendBird.removeChannelHandler(sInstance.mIdentifier);
        }
        sInstance = null;
    }

    static ChannelManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("ChannelManager hans't been initialized. Try ChannelManager.init first");
        }
        return sInstance;
    }


    /**
     * A second call keeps the existing instance and its registered handler instead of creating a
     * new one.
     */
    static void init() {
        if (sInstance == null) {
            sInstance = new ChannelManager();
        }
    }

    /**
     * The list is an ArrayList, so adding the same collection twice makes it receive each update
     * twice; remove drops only the first match.
     */
    void addChannelCollection(ChannelCollection collection) {
        ChannelManager.getInstance().mCollections.add(collection);
    }

    void removeChannelCollection(ChannelCollection collection) {
        ChannelManager.getInstance().mCollections.remove(collection);
    }

    /**
     * Iterates over a snapshot from getCollections, so a collection may add or remove itself from
     * inside resume or pause.
     */
    void resumeSync() {
        for (ChannelCollection collection : getCollections()) {
            collection.resume();
        }
    }

    void pauseSync() {
        for (ChannelCollection collection : getCollections()) {
            collection.pause();
        }
    }

    public ChannelContainer getContainer() {
        return mContainer;
    }

    /**
     * Wraps the channel in a one-element list because the container and the collections work on
     * lists.
     */
    public void upsertChannel(final GroupChannel channel) {
        List<GroupChannel> list = new ArrayList<>();
        list.add(channel);

        upsertChannels(list);
    }

    /**
     * Collections are told only about the channels the container reports as updated; an error is
     * printed and stops the fan-out, and a null or empty result also skips it.
     */
    public void upsertChannels(List<GroupChannel> list) {
        ChannelManager.getInstance().getContainer().upsertChannels(list, new ChannelContainer.UpdateChannelHandler() {
            @Override
            public void onResult(final List<GroupChannel> updatedChannels, SendBirdException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                if (updatedChannels == null || updatedChannels.size() == 0) {
                    return;
                }

                for (final ChannelCollection collection : getCollections()) {
                    // The snapshot can hold null if null was added, so such entries are skipped.
                    if (collection == null) {
                        continue;
                    }
                    collection.upsertChannels(updatedChannels);
                }
            }
        });
    }

    /**
     * The container removes the channel first, and collections get the one-element URL list only
     * when that removal succeeds without an error.
     */
    public void removeChannelUrl(final String channelUrl) {
        final List<String> channelUrls = new ArrayList<>();
        channelUrls.add(channelUrl);

        ChannelManager.getInstance().getContainer().removeChannelUrl(channelUrl, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                for (final ChannelCollection collection : getCollections()) {
                    collection.removeChannelUrls(channelUrls);
                }
            }
        });
    }

    /**
     * Most events upsert the channel when it is a group channel; the isGroupChannel check guards
     * the cast. Declined invitations, leaving and bans remove the channel when the user concerned
     * is the current user.
     */
    private SendBird.ChannelHandler mChannelHandler = new SendBird.ChannelHandler() {
        @Override
        public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
            // Messages are only logged here; they do not trigger a channel upsert.
            Logger.d(TAG, "onMessageReceived, channel url = " + baseChannel.getUrl() + ", messageId = " + baseMessage.getMessageId());
        }

        @Override
        public void onReadReceiptUpdated(GroupChannel groupChannel) {
            Logger.d(TAG, "onReadReceiptUpdated, channel url = " + groupChannel.getUrl());
            ChannelManager.getInstance().upsertChannel(groupChannel);
        }

        @Override
        public void onUserReceivedInvitation(GroupChannel groupChannel, User inviter, List<User> invitees) {
            Logger.d(TAG, "onUserReceivedInvitation, channel = " + groupChannel.getUrl() + ", inviter = " + inviter.getUserId() + ", I am = " + SendBird.getCurrentUser().getUserId());
            ChannelManager.getInstance().upsertChannel(groupChannel);
        }

        @Override
        public void onUserDeclinedInvitation(GroupChannel groupChannel, User inviter, User invitee) {
            Logger.d(TAG, "onUserDeclinedInvitation, channel = " + groupChannel.getUrl() + ", inviter = " + inviter.getUserId() + ", invitee = " + invitee.getUserId() );
            // Example: if the current user's id is "u1" and the invitee is "u1", the channel is
            // dropped from the cache; any other invitee leaves the channel in place with its
            // updated state.
            if (invitee.getUserId().equals(SendBird.getCurrentUser().getUserId())) {
                ChannelManager.getInstance().removeChannelUrl(groupChannel.getUrl());
            } else {
                ChannelManager.getInstance().upsertChannel(groupChannel);
            }
        }

        @Override
        public void onUserJoined(GroupChannel groupChannel, User user) {
            Logger.d(TAG, "onUserJoined, channel = " + groupChannel.getUrl() + ", user = " + user.getUserId() );
            ChannelManager.getInstance().upsertChannel(groupChannel);
        }

        @Override
        public void onUserLeft(GroupChannel groupChannel, User user) {
            Logger.d(TAG, "onUserLeft, channel = " + groupChannel.getUrl() + ", user = " + user.getUserId() );
            // Same rule as for a declined invitation: the current user leaving removes the
            // channel, and another member leaving upserts it.
            if (user.getUserId().equals(SendBird.getCurrentUser().getUserId())) {
                ChannelManager.getInstance().removeChannelUrl(groupChannel.getUrl());
            } else {
                ChannelManager.getInstance().upsertChannel(groupChannel);
            }
        }

        @Override
        public void onUserMuted(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserMuted, channel = " + channel.getUrl() + ", user = " + user.getUserId() );
            if (channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)channel);
            }
        }

        @Override
        public void onUserUnmuted(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserUnmuted, channel = " + channel.getUrl() + ", user = " + user.getUserId() );
            if (channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)channel);
            }
        }

        @Override
        public void onUserBanned(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserBanned, channel = " + channel.getUrl() + ", user = " + user.getUserId() );
            // Bans in channels that are not group channels are ignored before the user check, so
            // removal also applies only to group channels.
            if (!channel.isGroupChannel()) {
                return;
            }
            if (user.getUserId().equals(SendBird.getCurrentUser().getUserId())) {
                ChannelManager.getInstance().removeChannelUrl(channel.getUrl());
            } else {
                ChannelManager.getInstance().upsertChannel((GroupChannel)channel);
            }
        }

        @Override
        public void onUserUnbanned(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserUnbanned, channel = " + channel.getUrl() + ", user = " + user.getUserId() );
            if (channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)channel);
            }
        }

        @Override
        public void onChannelFrozen(BaseChannel channel) {
            Logger.d(TAG, "onChannelFrozen, channel = " + channel.getUrl());
            if (channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)channel);
            }
        }

        @Override
        public void onChannelUnfrozen(BaseChannel channel) {
            Logger.d(TAG, "onChannelUnfrozen, channel = " + channel.getUrl());
            if (channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)channel);
            }
        }

        @Override
        public void onChannelChanged(BaseChannel baseChannel) {
            Logger.d(TAG, "onChannelChanged, channel = " + baseChannel.getUrl());
            if (baseChannel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)baseChannel);
            }
        }

        @Override
        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
            Logger.d(TAG, "onChannelDeleted, channelUrl = " + channelUrl + ", channelType = " + channelType);
            // Only the URL is delivered, so removal happens for every channel type, with no
            // isGroupChannel check.
            ChannelManager.getInstance().removeChannelUrl(channelUrl);
        }

        @Override
        public void onMetaDataCreated(BaseChannel baseChannel, Map<String, String> map) {
            Logger.d(TAG, "onMetaDataCreated, channelUrl = " + baseChannel.getUrl());
            if (baseChannel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)baseChannel);
            }
        }

        @Override
        public void onMetaDataUpdated(BaseChannel baseChannel, Map<String, String> map) {
            Logger.d(TAG, "onMetaDataUpdated, channelUrl = " + baseChannel.getUrl());
            if (baseChannel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)baseChannel);
            }
        }

        @Override
        public void onMetaDataDeleted(BaseChannel baseChannel, List<String> list) {
            Logger.d(TAG, "onMetaDataUpdated, channelUrl = " + baseChannel.getUrl());
            if (baseChannel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)baseChannel);
            }
        }

        @Override
        public void onMetaCountersCreated(BaseChannel baseChannel, Map<String, Integer> map) {
            Logger.d(TAG, "onMetaCountersCreated, channelUrl = " + baseChannel.getUrl());
            if (baseChannel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)baseChannel);
            }
        }

        @Override
        public void onMetaCountersUpdated(BaseChannel baseChannel, Map<String, Integer> map) {
            Logger.d(TAG, "onMetaCountersUpdated, channelUrl = " + baseChannel.getUrl());
            if (baseChannel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)baseChannel);
            }
        }

        @Override
        public void onMetaCountersDeleted(BaseChannel baseChannel, List<String> list) {
            Logger.d(TAG, "onMetaCountersDeleted, channelUrl = " + baseChannel.getUrl());
            if (baseChannel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel)baseChannel);
            }
        }

        @Override
        public void onChannelHidden(GroupChannel groupChannel) {
            Logger.d(TAG, "onChannelHidden, channelUrl = " + groupChannel.getUrl());
            ChannelManager.getInstance().upsertChannel(groupChannel);
        }

        @Override
        public void onTypingStatusUpdated(GroupChannel groupChannel) {
            Logger.d(TAG, "onTypingStatusUpdated, channelUrl = " + groupChannel.getUrl());
            ChannelManager.getInstance().upsertChannel(groupChannel);
        }
    };

    /**
     * Returning a copy lets listeners add or remove collections during the for-each loops without
     * a ConcurrentModificationException.
     */
    protected List<ChannelCollection> getCollections() {
        return new ArrayList<>(mCollections);
    }

    /**
     * Empties the container and forgets every collection; the collections are not paused or
     * notified.
     */
    void clearCache() {
        mContainer.clear();
        mCollections.clear();
    }

    /**
     * Clears only the given channel from the container, with its change-log token, but still
     * detaches all collections.
     */
    void clearCache(String channelUrl) {
        // A null completion handler means no result is reported and collections are not told about
        // this removal.
        mContainer.removeChannelUrl(channelUrl, null);
        // Also discards the stored message change-log token for this URL, so the next message sync
        // for the channel starts without it.
        SharedPreferencesManager.getInstance().removeMessageChangeLogToken(channelUrl);
        mCollections.clear();
    }
}
