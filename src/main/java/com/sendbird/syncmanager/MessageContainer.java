package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.List;

/**
 * The current user's cached messages. Every call works on the caller's thread and calls back on
 * it before returning; MessageCollection relies on that to keep its lists in order.
 */
class MessageContainer {
    interface UpsertMessageHandler {
        void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e);
    }

    interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    /**
     * Opens the cache, so a database that cannot be used shows in the setup result.
     */
    void setup(CompletionHandler handler) {
        DatabaseController.getInstance().open(handler);
    }

    /**
     * shouldUpsert false only updates messages already cached and leaves unknown ones out.
     */
    void upsertMessages(List<BaseMessage> messages, boolean shouldUpsert, UpsertMessageHandler handler) {
        DatabaseController.getInstance().upsertMessages(getUserId(), messages, shouldUpsert, handler);
    }

    void removeMessages(List<Long> messageIds, CompletionHandler handler) {
        DatabaseController.getInstance().removeMessages(getUserId(), messageIds, handler);
    }

    /**
     * The limit filtered messages of the channel nearest to timestamp, after it when isNext and
     * before it otherwise, oldest first.
     */
    void getMessagesByTimestamp(String channelUrl, long timestamp, MessageFilter filter, int limit, boolean isNext, boolean isInclusive,
                                GetMessagesHandler handler) {
        DatabaseController.getInstance().getMessages(getUserId(), channelUrl, filter, timestamp, isNext, isInclusive,
                Long.MIN_VALUE, Long.MAX_VALUE, limit, handler);
    }

    /**
     * The same, taken only from the chunk's channel, filter and time range.
     */
    void getMessagesInChunk(MessageChunk chunk, long timestamp, boolean isNext, int limit, boolean isInclusive, GetMessagesHandler handler) {
        DatabaseController.getInstance().getMessages(getUserId(), chunk.getChannelUrl(), chunk.getFilter(), timestamp, isNext, isInclusive,
                chunk.getStartAt(), chunk.getEndAt(), limit, handler);
    }

    private String getUserId() {
        return SendBirdSyncManager.getInstance().getUserId();
    }
}
