package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;

import java.util.UUID;

/**
 * A time range [startAt, endAt] of one channel's messages, under one filter, that has been fetched
 * from the server without gaps. startSynced / endSynced mean no older / no newer message was found
 * on the server past that edge. The previous and the next sync thread change one instance at the
 * same time, so every mutable field is read and written under its monitor.
 */
class MessageChunk {
    private final String mId;
    private final String mChannelUrl;
    private final MessageFilter mFilter;
    private long mStartAt;
    private long mEndAt;
    private boolean mStartSynced;
    private boolean mEndSynced;

    MessageChunk(String channelUrl, long startAt, long endAt, MessageFilter filter) {
        this(UUID.randomUUID().toString(), channelUrl, startAt, endAt, filter, false, false);
    }

    /**
     * Rebuilds a stored chunk.
     */
    MessageChunk(String id, String channelUrl, long startAt, long endAt, MessageFilter filter, boolean startSynced, boolean endSynced) {
        mId = id;
        mChannelUrl = channelUrl;
        mStartAt = startAt;
        mEndAt = endAt;
        mFilter = filter;
        mStartSynced = startSynced;
        mEndSynced = endSynced;
    }

    String getId() {
        return mId;
    }

    String getChannelUrl() {
        return mChannelUrl;
    }

    MessageFilter getFilter() {
        return mFilter;
    }

    synchronized long getStartAt() {
        return mStartAt;
    }

    synchronized long getEndAt() {
        return mEndAt;
    }

    synchronized boolean isStartSynced() {
        return mStartSynced;
    }

    synchronized boolean isEndSynced() {
        return mEndSynced;
    }

    synchronized void setStartSynced(boolean startSynced) {
        mStartSynced = startSynced;
    }

    synchronized void setEndSynced(boolean endSynced) {
        mEndSynced = endSynced;
    }

    /**
     * Widens this chunk to cover other as well. Each edge keeps the synced flag of the chunk that
     * reaches further on that side; on a tie either flag counts.
     */
    void merge(MessageChunk other) {
        long startAt, endAt;
        boolean startSynced, endSynced;
        // Read other first and apart, so two chunks never hold each other's monitor.
        synchronized (other) {
            startAt = other.mStartAt;
            endAt = other.mEndAt;
            startSynced = other.mStartSynced;
            endSynced = other.mEndSynced;
        }

        synchronized (this) {
            if (startAt < mStartAt) {
                mStartAt = startAt;
                mStartSynced = startSynced;
            } else if (startAt == mStartAt) {
                mStartSynced = mStartSynced || startSynced;
            }

            if (endAt > mEndAt) {
                mEndAt = endAt;
                mEndSynced = endSynced;
            } else if (endAt == mEndAt) {
                mEndSynced = mEndSynced || endSynced;
            }
        }
    }

    /**
     * Both edges are inside: a message created exactly at endAt belongs to the chunk.
     */
    boolean isMessageInChunk(BaseMessage message) {
        return contains(message.getCreatedAt());
    }

    synchronized boolean contains(long timestamp) {
        return mStartAt <= timestamp && timestamp <= mEndAt;
    }

    /**
     * 0 inside the chunk, otherwise how far the timestamp lies from the nearer edge.
     */
    synchronized long distanceTo(long timestamp) {
        if (timestamp < mStartAt) {
            return mStartAt - timestamp;
        }
        return timestamp > mEndAt ? timestamp - mEndAt : 0;
    }

    synchronized MessageChunk copy() {
        return new MessageChunk(mId, mChannelUrl, mStartAt, mEndAt, mFilter, mStartSynced, mEndSynced);
    }
}
