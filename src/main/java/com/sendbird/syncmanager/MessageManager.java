/*
 * Keeps the local message cache in step with live chat events and passes each change on to the
 * open message collections. When the singleton is built, it registers a SendBird channel handler
 * under a random identifier. That handler turns received, updated and deleted messages into
 * upserts or removals on the message container, and each completion callback notifies only the
 * collections whose channel URL matches. init must run before getInstance, setup must run before
 * the containers are used, and deinit unregisters the handler. Pause, resume and cache clearing
 * are forwarded to every registered collection.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class MessageManager {
    private static final String TAG = "MessageManager";

    /**
     * Registered collections; code that loops over them should use getMessageCollections, which
     * hands out a copy.
     */
    public List<MessageCollection> mMessageCollections = new ArrayList<>();

    /**
     * Received messages go through appendMessage with the preview flag false, updates go through
     * updateMessage, and deletions go through deleteMessage with the channel's URL.
     */
    private SendBird.ChannelHandler mChannelHandler = new SendBird.ChannelHandler() {
        @Override
        public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
            Logger.d(TAG, "onMessageReceived, channelUrl = " + baseChannel.getUrl() + ", messageId = " + baseMessage.getMessageId());
            appendMessage(baseMessage, false);
        }

        @Override
        public void onMessageDeleted(BaseChannel baseChannel, long messageId) {
            Logger.d(TAG, "onMessageDeleted, channelUrl = " + baseChannel.getUrl() + ", messageId = " + messageId);
            deleteMessage(baseChannel.getUrl(), messageId);
        }

        @Override
        public void onMessageUpdated(BaseChannel baseChannel, BaseMessage baseMessage) {
            Logger.d(TAG, "onMessageUpdated, channelUrl = " + baseChannel.getUrl() + ", messageId = " + baseMessage.getMessageId());
            updateMessage(baseMessage);
        }
    };

    /*
        Singleton {
     */

    private static MessageManager sInstance;

    /**
     * Field initializers run before this body, so mIdentifier and mChannelHandler are already set
     * when the handler is registered.
     */
    private MessageManager() { SendBird.addChannelHandler(mIdentifier, mChannelHandler); }

    /**
     * Throws instead of creating the instance lazily, so init must have run first, and any call
     * after deinit fails.
     */
    public static MessageManager getInstance() {
        if(sInstance == null) {
            throw new RuntimeException("MessageManager hans't been initialized. Try MessageManager.init first");
        }
        return sInstance;
    }

    /**
     * Repeated calls keep the first instance, so the channel handler is registered once per
     * instance.
     */
    static void init() {
        if(sInstance == null) {
            sInstance = new MessageManager();
        }
    }

    /**
     * Unregisters by the same identifier used at construction, then drops the instance whether or
     * not one existed.
     */
    static void deinit() {
        if(sInstance != null) {
            SendBird.removeChannelHandler(sInstance.mIdentifier);
        }
        sInstance = null;
    }

    /*
        }
     */

    private String mIdentifier = UUID.randomUUID().toString();

    private MessageContainer mMessageContainer = new MessageContainer();
    private MessageChunkContainer mMessageChunkContainer = new MessageChunkContainer();

    /**
     * Sets up the message container first and starts the chunk container only from its callback;
     * handler receives the exception reported by the chunk container step and may be null.
     */
    void setup(final CompletionHandler handler) {
        mMessageContainer.setup(new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                mMessageChunkContainer.setup(new CompletionHandler() {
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

    /*
    --------------------
    Message collection
    --------------------
    */

    void addMessageCollection(MessageCollection messageCollection) {
        // Goes through getInstance(), so this throws after deinit even when called on a live
        // reference.
        getInstance().mMessageCollections.add(messageCollection);
    }

    void removeMessageCollection(MessageCollection messageCollection) {
        getInstance().mMessageCollections.remove(messageCollection);
    }

    /*
    --------------------
    Message sync handling
    --------------------
    */

    public void appendMessage(final BaseMessage message, final boolean isPreviewMessageRemoved) {
        // shouldUpsert is true, so the container reports the message as either inserted or
        // updated: a new message id comes back in insertedMessages and reaches matching
        // collections with isPreviewMessageRemoved, while an already stored one comes back in
        // updatedMessages.
        getInstance().getMessageContainer().upsertMessages(
            Arrays.asList(message),
            true,
            new MessageContainer.UpsertMessageHandler() {
                @Override
                public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                    // The channel match uses the message's own URL, so collections for other
                    // channels are skipped.
                    if(insertedMessages.size() > 0) {
                        for(MessageCollection collection : getInstance().getMessageCollections()) {
                            if(!message.getChannelUrl().equals(collection.getChannelUrl())) { continue; }
                            collection.onInsertedMessagesReceived(insertedMessages, isPreviewMessageRemoved);
                        }
                    }
                    if(updatedMessages.size() > 0) {
                        for(MessageCollection collection : getInstance().getMessageCollections()) {
                            if(!message.getChannelUrl().equals(collection.getChannelUrl())) { continue; }
                            collection.onUpdatedMessagesReceived(updatedMessages);
                        }
                    }
                }
            }
        );
    }

    public void updateMessage(final BaseMessage message) {
        // Wraps the single message in a one-element list and upserts it, so an update for a
        // message not yet stored is inserted instead.
        updateMessages(message.getChannelUrl(), true, Arrays.asList(message));
    }

    /**
     * Same routing as appendMessage, but channel filtering uses the channelUrl argument, and
     * inserted messages are always reported with the preview flag false.
     */
    void updateMessages(final String channelUrl, boolean shouldUpsert, List<BaseMessage> messages) {
        getInstance().getMessageContainer().upsertMessages(messages, shouldUpsert, new MessageContainer.UpsertMessageHandler() {
            @Override
            public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                if(insertedMessages.size() > 0) {
                    for(MessageCollection collection : getInstance().getMessageCollections()) {
                        if(!channelUrl.equals(collection.getChannelUrl())) { continue; }
                        collection.onInsertedMessagesReceived(insertedMessages, false);
                    }
                }
                if(updatedMessages.size() > 0) {
                    for(MessageCollection collection : getInstance().getMessageCollections()) {
                        if(!channelUrl.equals(collection.getChannelUrl())) { continue; }
                        collection.onUpdatedMessagesReceived(updatedMessages);
                    }
                }
            }
        });
    }

    void deleteMessage(final String channelUrl, long messageId) {
        // For example, deleteMessage(url, 42) removes the list [42] and notifies the collections
        // on url.
        deleteMessages(channelUrl, Arrays.asList(messageId));
    }

    void deleteMessages(final String channelUrl, final List<Long> messageIds) {
        // Collections are notified in the removal callback whatever e holds.
        getInstance().getMessageContainer().removeMessages(messageIds, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                for(MessageCollection collection : getInstance().getMessageCollections()) {
                    if(!channelUrl.equals(collection.getChannelUrl())) { continue; }
                    collection.onRemovedMessageReceived(messageIds);
                }
            }
        });
    }


    /*
    --------------------
    Pause / Resume
    --------------------
    */

    void resumeSync() {
        // Loops over a copy, so a collection that adds or removes collections during resumeSync
        // does not disturb this loop.
        for(MessageCollection messageCollection : getMessageCollections()) {
            messageCollection.resumeSync();
        }
    }

    void pauseSync() {
        for(MessageCollection messageCollection : getMessageCollections()) {
            messageCollection.pauseSync();
        }
    }


    /*
    --------------------
    Getters / Setters
    --------------------
    */

    MessageContainer getMessageContainer() {
        return mMessageContainer;
    }

    MessageChunkContainer getMessageChunkContainer() { return mMessageChunkContainer; }

    /**
     * Returns a fresh list on each call; changes to it do not affect the registered collections.
     */
    List<MessageCollection> getMessageCollections() {
        return new ArrayList<>(mMessageCollections);
    }

    /*
    --------------------
    Clear / Reset
    --------------------
    */

    public void clearCache() {
        // Each collection is taken out through the iterator before its remove() runs, so the list
        // can shrink while being walked without a ConcurrentModificationException and ends empty.
        Iterator<MessageCollection> iterator = mMessageCollections.iterator();
        while (iterator.hasNext()) {
            MessageCollection collection = iterator.next();
            iterator.remove();
            collection.remove();
        }

        // Only the chunk container is cleared here; the message container is left as is.
        mMessageChunkContainer.clear();
    }
}
