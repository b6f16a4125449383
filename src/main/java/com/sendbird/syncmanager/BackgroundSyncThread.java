/*
 * Extends one chunk in one direction on its own thread, asking the server for up to 100 messages
 * after the chunk's end or before its start. Each page of two or more messages is stored, merged
 * into the chunk and saved with intersecting chunks. A page of at most one message marks that side
 * as synced and saves the chunk. Server calls answer through callbacks, so each loop pass blocks
 * on a latch until they finish, keeping pages strictly in order. When the loop ends, for any
 * reason, the finished listener is called once.
 */
package com.sendbird.syncmanager;

import android.support.annotation.NonNull;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Extends one chunk in one direction, page by page. It stops when the server returns at most one
 * message, when a request fails or a page cannot be stored, or when stopSync() is called.
 */
class BackgroundSyncThread extends Thread {
    private static final String TAG = BackgroundSyncThread.class.getSimpleName();
    private BaseChannel mChannel;
    private MessageChunk mChunk;
    private boolean mIsNext;
    /**
     * Written by stopSync from another thread and checked only at the top of the loop, so a page
     * already requested is still stored.
     */
    private boolean mIsStopped = false;
    /**
     * Set from server and storage callbacks; the latch wait in run() orders these writes before
     * the loop re-checks it.
     */
    private boolean mIsFinished;
    private static final int MESSAGE_QUERY_RESULT_SIZE = 100;

    private BackgroundSync.BackgroundSyncFinishedListener mFinishedListener;
    private BackgroundSync.BackgroundSyncEventListener mEventListener;

    /**
     * Does not start the thread; the caller sets the event listener first and then calls start().
     */
    BackgroundSyncThread(@NonNull BaseChannel channel,
                         MessageChunk chunk,
                         boolean isNext, BackgroundSync.BackgroundSyncFinishedListener finishedListener) {
        mChannel = channel;
        mChunk = chunk;
        mIsNext = isNext;
        mIsFinished = false;
        mFinishedListener = finishedListener;
    }

    void setEventListener(BackgroundSync.BackgroundSyncEventListener listener) {
        mEventListener = listener;
    }

    void stopSync() {
        mIsStopped = true;
    }

    boolean isFinished() {
        return mIsFinished;
    }

    public void run() {
        Logger.d(TAG, "run(). channelUrl = " + mChannel.getUrl() + ", isNext = " + mIsNext);

        while (!mIsFinished && !mIsStopped) {
            // A new latch per page; waiting on it ensures the next request reads chunk bounds
            // already updated by this page's merge.
            final CountDownLatch loopLatch = new CountDownLatch(1);

            // For example a chunk from 100 to 220 asks after 220 when going next, and before 100
            // when going previous.
            long timestamp = mIsNext ? mChunk.getEndAt() : mChunk.getStartAt();
            getMessagesByTimestamp(timestamp, new BaseChannel.GetMessagesHandler() {
                @Override
                public void onResult(List<BaseMessage> list, SendBirdException e) {
                    Logger.d(TAG, "getMessagesByTimestamp. list size = " + (list == null ? "null" : list.size()) + ", e = " + e);
                    // A failed request ends the loop without marking the chunk synced and without
                    // calling the event listener.
                    if (e != null) {
                        mIsFinished = true;
                        loopLatch.countDown();
                        return;
                    }

                    // An empty or single-message page is treated as reaching the end in this
                    // direction.
                    if (list.size() <= 1) {
                        // Sync is finished.

                        mIsFinished = true;

                        if (mIsNext) {
                            mChunk.setEndSynced(true);
                        } else {
                            mChunk.setStartSynced(true);
                        }

                        // The loop is released only after the chunk, with its new synced flag, has
                        // been saved, and the event listener gets that save's result.
                        MessageManager.getInstance().getMessageChunkContainer().upsertChunk(mChunk, new CompletionHandler() {
                            @Override
                            public void onCompleted(SendBirdException e) {
                                onSynced(e);
                                loopLatch.countDown();
                            }
                        });
                    } else {
                        // Sync is not finished yet.
                        MessageManager.getInstance().getMessageContainer().upsertMessages(list, true, new MessageContainer.UpsertMessageHandler() {
                            @Override
                            public void onResult(List<BaseMessage> insertedMessageList, List<BaseMessage> updatedMessageList, SendBirdException e) {
                                // A page that could not be stored ends the loop like a failed
                                // request, so the chunk never covers messages missing from the cache.
                                if (e != null) {
                                    mIsFinished = true;
                                    loopLatch.countDown();
                                    return;
                                }

                                // The page's own first and last times give its span, built with
                                // the chunk's filter so the merge stays within one filter.
                                long startAt = list.get(0).getCreatedAt();
                                long endAt = list.get(list.size() - 1).getCreatedAt();

                                MessageChunk newChunk = new MessageChunk(mChannel.getUrl(), startAt, endAt, mChunk.getFilter());

                                // This merge moves the boundary read at the top of the loop;
                                // without it every pass would request the same page.
                                mChunk.merge(newChunk);

                                MessageManager.getInstance().getMessageChunkContainer().mergeIntersectedChunks(mChunk, new CompletionHandler() {
                                    @Override
                                    public void onCompleted(SendBirdException e) {
                                        onSynced(e);
                                        loopLatch.countDown();
                                    }
                                });
                            }
                        });
                    }
                }
            });

            try {
                // On interrupt the wait ends early and the loop re-checks its flags, which can
                // send a new request while this page's callbacks are still pending.
                loopLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs on every exit, including stop and errors, so the count in BackgroundSync tracks
        // exits, not completed syncs.
        if (mFinishedListener != null) {
            mFinishedListener.onFinished();
        }
        Logger.d(TAG, "sync finished. channel url = " + mChannel.getUrl() + ", isNext = " + mIsNext);
    }

    private void onSynced(SendBirdException e) {
        if (mEventListener != null) {
            mEventListener.onSynced(e);
        }
    }

    /**
     * Both directions use the same page size and the chunk's filter fields, so each page matches
     * the chunk it extends.
     */
    private void getMessagesByTimestamp(long timestamp, BaseChannel.GetMessagesHandler handler) {
        if (mIsNext) {
            mChannel.getNextMessagesByTimestamp(
                    timestamp,
                    true,
                    MESSAGE_QUERY_RESULT_SIZE,
                    false,
                    mChunk.getFilter().getMessageTypeFilter(),
                    mChunk.getFilter().getCustomType(),
                    mChunk.getFilter().getSenderUserIds(),
                    handler);
        } else {
            mChannel.getPreviousMessagesByTimestamp(
                    timestamp,
                    true,
                    MESSAGE_QUERY_RESULT_SIZE,
                    false,
                    mChunk.getFilter().getMessageTypeFilter(),
                    mChunk.getFilter().getCustomType(),
                    mChunk.getFilter().getSenderUserIds(),
                    handler);
        }
    }
}
