package com.sendbird.syncmanager;

import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The current user's message chunks, kept in memory over the message_chunk table. Chunks of one
 * channel and filter never overlap: a stored or merged chunk absorbs every chunk it touches. The
 * chunk objects handed out with snapshot false are the stored ones, which the sync threads grow in
 * place.
 */
class MessageChunkContainer {
    private final Object mChunksLock = new Object();
    /**
     * Null until read from the database, and again after clear().
     */
    private List<MessageChunk> mChunks;

    /**
     * Reads the current user's chunks.
     */
    void setup(CompletionHandler handler) {
        SendBirdException error = null;
        synchronized (mChunksLock) {
            mChunks = null;
            try {
                getChunks();
            } catch (RuntimeException e) {
                error = new SendBirdException(e.toString());
            }
        }
        handler.onCompleted(error);
    }

    /**
     * The chunk of the channel and filter that holds timestamp, or null. With snapshot set it is a
     * copy, so a reader gets one consistent range while the sync threads grow the stored chunk.
     */
    MessageChunk getChunkByTimestamp(String channelUrl, MessageFilter filter, long timestamp, boolean snapshot) {
        synchronized (mChunksLock) {
            for (MessageChunk chunk : getChunks()) {
                if (isOf(chunk, channelUrl, filter) && chunk.contains(timestamp)) {
                    return snapshot ? chunk.copy() : chunk;
                }
            }
        }
        return null;
    }

    /**
     * A copy of the chunk of the channel and filter nearest to timestamp, or null if there is none.
     */
    MessageChunk getNearestChunk(String channelUrl, MessageFilter filter, long timestamp) {
        MessageChunk nearest = null;
        synchronized (mChunksLock) {
            for (MessageChunk chunk : getChunks()) {
                if (isOf(chunk, channelUrl, filter) && (nearest == null || chunk.distanceTo(timestamp) < nearest.distanceTo(timestamp))) {
                    nearest = chunk;
                }
            }
        }
        return nearest == null ? null : nearest.copy();
    }

    /**
     * The chunk absorbs the stored chunks of its channel and filter that overlap or touch it, and
     * is stored in their place.
     */
    void mergeIntersectedChunks(MessageChunk chunk, CompletionHandler handler) {
        store(chunk, handler);
    }

    /**
     * Stores the chunk with its synced flags. It is merged like in mergeIntersectedChunks, so
     * chunks still never overlap.
     */
    void upsertChunk(MessageChunk chunk, CompletionHandler handler) {
        store(chunk, handler);
    }

    /**
     * Drops the chunks held in memory; they are read again from the database when next needed.
     */
    void clear() {
        synchronized (mChunksLock) {
            mChunks = null;
        }
    }

    private void store(MessageChunk chunk, CompletionHandler handler) {
        SendBirdException error = null;
        synchronized (mChunksLock) {
            try {
                List<MessageChunk> chunks = getChunks();
                List<String> absorbedChunkIds = new ArrayList<>();
                Iterator<MessageChunk> iterator = chunks.iterator();
                while (iterator.hasNext()) {
                    MessageChunk stored = iterator.next();
                    if (stored != chunk && isOf(stored, chunk.getChannelUrl(), chunk.getFilter())
                            && stored.getStartAt() <= chunk.getEndAt() && chunk.getStartAt() <= stored.getEndAt()) {
                        chunk.merge(stored);
                        iterator.remove();
                        // A stored copy of the same chunk shares its row, which the save replaces.
                        if (!stored.getId().equals(chunk.getId())) {
                            absorbedChunkIds.add(stored.getId());
                        }
                    }
                }
                if (!chunks.contains(chunk)) {
                    chunks.add(chunk);
                }
                DatabaseController.getInstance().saveChunk(SendBirdSyncManager.getInstance().getUserId(), chunk, absorbedChunkIds);
            } catch (RuntimeException e) {
                error = new SendBirdException(e.toString());
            }
        }
        handler.onCompleted(error);
    }

    /**
     * Callers hold mChunksLock.
     */
    private List<MessageChunk> getChunks() {
        if (mChunks == null) {
            mChunks = DatabaseController.getInstance().getChunks(SendBirdSyncManager.getInstance().getUserId());
        }
        return mChunks;
    }

    private static boolean isOf(MessageChunk chunk, String channelUrl, MessageFilter filter) {
        return chunk.getChannelUrl().equals(channelUrl) && chunk.getFilter().equals(filter);
    }
}
