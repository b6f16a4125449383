// Stand-in for the chat SDK (not served): the common part of chat messages. Messages are values:
// the in-process server never changes one after handing it out (an edit stores a new object), they
// compare by content, and serialize() / buildFromSerializedData() round-trip the exact subclass
// with every field.
package com.sendbird.android;

import java.io.Serializable;
import java.util.Objects;

public abstract class BaseMessage implements Serializable {
    final long mMessageId;
    final String mChannelUrl;
    final long mCreatedAt;
    final long mUpdatedAt;
    final String mCustomType;
    final User mSender;

    BaseMessage(long messageId, String channelUrl, long createdAt, long updatedAt, String customType, User sender) {
        mMessageId = messageId;
        mChannelUrl = channelUrl;
        mCreatedAt = createdAt;
        mUpdatedAt = updatedAt;
        mCustomType = customType;
        mSender = sender;
    }

    /** 0 for a message the server has not stored. */
    public long getMessageId() {
        return mMessageId;
    }

    public String getChannelUrl() {
        return mChannelUrl;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    /** 0 until the message is edited. */
    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    /** "" when unset. */
    public String getCustomType() {
        return mCustomType;
    }

    /** The sender at sending time; null for an admin message. */
    public User getSender() {
        return mSender;
    }

    public byte[] serialize() {
        return ChatServer.toBytes(this);
    }

    /** Null when the bytes do not hold a message. */
    public static BaseMessage buildFromSerializedData(byte[] data) {
        Object o = ChatServer.fromBytes(data);
        return o instanceof BaseMessage ? (BaseMessage) o : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        BaseMessage m = (BaseMessage) o;
        return mMessageId == m.mMessageId && mCreatedAt == m.mCreatedAt && mUpdatedAt == m.mUpdatedAt
                && Objects.equals(mChannelUrl, m.mChannelUrl) && Objects.equals(mCustomType, m.mCustomType)
                && sameUser(mSender, m.mSender);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), mMessageId, mCreatedAt);
    }

    private static boolean sameUser(User a, User b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.mUserId, b.mUserId) && Objects.equals(a.mNickname, b.mNickname)
                && Objects.equals(a.mProfileUrl, b.mProfileUrl);
    }
}
