// Stand-in for the chat SDK (not served): what open and group channels share. Every call acts for
// this device's connection and goes to the in-process ChatServer, which looks the channel up by
// URL, so a copy read back from a local cache works like the original.
package com.sendbird.android;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public abstract class BaseChannel implements Serializable {

    public enum MessageTypeFilter {
        ALL,
        USER,
        FILE,
        ADMIN
    }

    public enum ChannelType {
        OPEN,
        GROUP
    }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> list, SendBirdException e);
    }

    public interface GetMessageChangeLogsByTokenHandler {
        void onResult(List<BaseMessage> updatedMessages, List<Long> deletedMessageIds, boolean hasMore, String token, SendBirdException e);
    }

    public interface SendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface UpdateUserMessageHandler {
        void onUpdated(UserMessage message, SendBirdException e);
    }

    public interface DeleteMessageHandler {
        void onResult(SendBirdException e);
    }

    final String mUrl;
    final String mName;
    final long mCreatedAt;

    BaseChannel(String url, String name, long createdAt) {
        mUrl = url;
        mName = name;
        mCreatedAt = createdAt;
    }

    public String getUrl() {
        return mUrl;
    }

    /** Never null ("" when created without a name). */
    public String getName() {
        return mName;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public boolean isGroupChannel() {
        return this instanceof GroupChannel;
    }

    /**
     * Up to prevLimit messages at or before ts and up to nextLimit after it, ascending by
     * createdAt (descending if reverse). A null filter value means "any".
     */
    public void getPreviousAndNextMessagesByTimestamp(long ts, int prevLimit, int nextLimit, boolean reverse,
                                                      MessageTypeFilter messageType, String customType,
                                                      List<String> senderUserIds, GetMessagesHandler handler) {
        getMessages(ts, prevLimit, true, nextLimit, false, reverse, messageType, customType, senderUserIds, handler);
    }

    /** The limit messages nearest after ts (at ts too if inclusive), ascending unless reverse. */
    public void getNextMessagesByTimestamp(long ts, boolean isInclusive, int limit, boolean reverse,
                                           MessageTypeFilter messageType, String customType,
                                           List<String> senderUserIds, GetMessagesHandler handler) {
        getMessages(ts, 0, false, limit, isInclusive, reverse, messageType, customType, senderUserIds, handler);
    }

    /** The limit messages nearest before ts (at ts too if inclusive), ascending unless reverse. */
    public void getPreviousMessagesByTimestamp(long ts, boolean isInclusive, int limit, boolean reverse,
                                               MessageTypeFilter messageType, String customType,
                                               List<String> senderUserIds, GetMessagesHandler handler) {
        getMessages(ts, limit, isInclusive, 0, false, reverse, messageType, customType, senderUserIds, handler);
    }

    private void getMessages(long ts, int prevLimit, boolean prevInclusive, int nextLimit, boolean nextInclusive,
                             boolean reverse, MessageTypeFilter messageType, String customType,
                             List<String> senderUserIds, GetMessagesHandler handler) {
        List<BaseMessage> list;
        try {
            list = ChatServer.INSTANCE.messages(SendBird.device(), mUrl, ts, prevLimit, prevInclusive, nextLimit,
                    nextInclusive, messageType, customType, senderUserIds);
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(null, e);
            return;
        }
        if (reverse) Collections.reverse(list);
        if (handler != null) handler.onResult(list, null);
    }

    /**
     * The next page of edits and deletions after the point the token marks (a null token means
     * from the start). The returned token marks the end of this page.
     */
    public void getMessageChangeLogsByToken(String token, GetMessageChangeLogsByTokenHandler handler) {
        ChatServer.INSTANCE.changeLogs(SendBird.device(), mUrl, token, 0, handler);
    }

    /** The first page of edits and deletions made at or after ts. */
    public void getMessageChangeLogsByTimestamp(long ts, GetMessageChangeLogsByTokenHandler handler) {
        ChatServer.INSTANCE.changeLogs(SendBird.device(), mUrl, null, ts, handler);
    }

    /** Sent as the current user; the other connected parties get onMessageReceived. */
    public void sendUserMessage(String message, SendUserMessageHandler handler) {
        ChatServer.INSTANCE.sendUserMessage(SendBird.device(), this, message, handler);
    }

    /** For tests only: edits a user message; the other parties get onMessageUpdated. */
    public void updateUserMessage(long messageId, String message, UpdateUserMessageHandler handler) {
        ChatServer.INSTANCE.updateUserMessage(SendBird.device(), this, messageId, message, handler);
    }

    /** For tests only: deletes a message by its id; the other parties get onMessageDeleted. */
    public void deleteMessage(BaseMessage message, DeleteMessageHandler handler) {
        ChatServer.INSTANCE.deleteMessage(SendBird.device(), this, message, handler);
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(mUrl);
    }
}
