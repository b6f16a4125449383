/*
 * Runs a message sync for one channel and filter around a viewpoint timestamp, in both directions.
 * start() looks for a stored chunk covering the viewpoint on a new thread. If none exists, it
 * queries messages on both sides, stores them, records their time span as a new chunk and merges
 * it with intersecting chunks. It then launches one BackgroundSyncThread per direction to keep
 * extending that chunk, and a shared listener counts their exits so the state becomes FINISHED
 * after both report. Subscribers registered per direction are called at most once and then
 * cleared, and stop() halts both threads.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.List;

/**
 * Fetches messages from server in the background
 * and stores them at MessageContainer and MessageChunkContainer.
 */
class BackgroundSync {
    private static final String TAG = BackgroundSync.class.getSimpleName();
    /**
     * Used as both the previous and the next limit of the first query, which runs only when no
     * stored chunk covers the viewpoint.
     */
    private static final int MESSAGE_QUERY_INITIAL_RESULT_SIZE = 30;

    /**
     * There are two threads - to get next messages, to get prev messages.
     * When both threads are finished, BackgroundSync is finished.
     */
    private int mBackgroundSyncFinishedCounter = 0;

    private BaseChannel mChannel;
    private MessageFilter mFilter;
    private long mViewpointTimestamp;
    private BackgroundSyncThread mNextThread;
    private BackgroundSyncThread mPrevThread;

    /**
     * Set once a first query succeeds or a stored chunk is found, and stays true even if storing
     * that first page later fails.
     */
    private boolean mIsSyncedOnce = false;

    /**
     * INIT until start(), RUNNING from start() on, STOPPED after stop() unless already FINISHED,
     * and FINISHED only when both direction threads have reported.
     */
    enum State {
        INIT,
        RUNNING,
        STOPPED,
        FINISHED
    }

    private State mState = State.INIT;

    /**
     * Builds the sync without side effects; nothing is queried until start() is called.
     */
    BackgroundSync(BaseChannel channel, MessageFilter filter, long viewpointTimestamp) {
        mChannel = channel;
        mFilter = filter;
        mViewpointTimestamp = viewpointTimestamp;
    }

    State getState() {
        return mState;
    }

    /**
     * Determine whether the message synchronization is finished.
     */
    boolean isSyncFinished(boolean isNext) {
        // Reports false while the thread for that direction does not exist yet, which covers the
        // time before start()'s lookup completes and the time after stop() clears it.
        if (isNext) {
            if (mNextThread == null) return false;
            return mNextThread.isFinished();
        } else {
            if (mPrevThread == null) return false;
            return mPrevThread.isFinished();
        }
    }

    /**
     * The chunk lookup and the first query run off the caller's thread. RUNNING is set just before
     * that thread is launched, not when its work completes.
     */
    void start() {
        Logger.i(TAG, "start()");

        mState = State.RUNNING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Resets the count for this run; both direction threads call this one listener, so
                // the count reaches 2 only after each has left its loop.
                mBackgroundSyncFinishedCounter = 0;
                BackgroundSyncFinishedListener listener = new BackgroundSyncFinishedListener() {
                    @Override
                    public void onFinished() {
                        mBackgroundSyncFinishedCounter++;
                        if (mBackgroundSyncFinishedCounter == 2) {
                            mState = State.FINISHED;
                        }
                    }
                };

                // A null result means nothing is stored for this viewpoint, so the server is asked
                // for the first page before any thread starts.
                MessageChunk chunk = MessageManager.getInstance().getMessageChunkContainer().getChunkByTimestamp(
                        mChannel.getUrl(),
                        mFilter,
                        mViewpointTimestamp,
                        false);

                if (chunk == null) {
                    mChannel.getPreviousAndNextMessagesByTimestamp(
                            mViewpointTimestamp,
                            MESSAGE_QUERY_INITIAL_RESULT_SIZE,
                            MESSAGE_QUERY_INITIAL_RESULT_SIZE,
                            false,
                            mFilter.getMessageTypeFilter(),
                            mFilter.getCustomType(),
                            mFilter.getSenderUserIds(), new BaseChannel.GetMessagesHandler() {
                                @Override
                                public void onResult(List<BaseMessage> list, SendBirdException e) {
                                    Logger.d(TAG, "getPreviousAndNextMessagesByTimestamp. list size = " + (list == null ? "null" : list.size()) + ", e = " + e);
                                    // On a failed query no thread starts and no subscriber is
                                    // called, so the state stays RUNNING and never becomes
                                    // FINISHED for this run.
                                    if (e != null) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // Set before storing, so it is already true if the upsert
                                    // below fails.
                                    mIsSyncedOnce = true;

                                    if (list.size() == 0) {
                                        // If no message exists in the first query, notify listeners without starting threads.
                                        onSynced(true, e);
                                        // With no threads started, nothing calls the finished
                                        // listener, so the state stays RUNNING after an empty
                                        // first page.
                                        onSynced(false, e);
                                    } else {
                                        // Upsert messages to the local cache
                                        MessageManager.getInstance().getMessageContainer().upsertMessages(
                                                list,
                                                true,
                                                new MessageContainer.UpsertMessageHandler() {
                                                    @Override
                                                    public void onResult(List<BaseMessage> insertedMessageList, List<BaseMessage> updatedMessageList, SendBirdException e) {
                                                        Logger.d(TAG, "upsertMessages. insertedMessage list size = " + insertedMessageList.size() + " updatedMessage list size = " + updatedMessageList.size() + ", e = " + e);

                                                        // A page that could not be stored gets no chunk,
                                                        // as when the query fails.
                                                        if (e != null) {
                                                            return;
                                                        }

                                                        // The first and last entries give the chunk's
                                                        // bounds; for example messages created at 100, 150
                                                        // and 220 give a chunk from 100 to 220.
                                                        long startAt = list.get(0).getCreatedAt();
                                                        long endAt = list.get(list.size() - 1).getCreatedAt();
                                                        final MessageChunk newChunk = new MessageChunk(mChannel.getUrl(), startAt, endAt, mFilter);

                                                        MessageManager.getInstance().getMessageChunkContainer().mergeIntersectedChunks(newChunk, new CompletionHandler() {
                                                            @Override
                                                            public void onCompleted(SendBirdException e) {
                                                                Logger.d(TAG, "mergeIntersectedChunks. e = " + e);

                                                                // Fetch next messages and prev messages separately
                                                                onSynced(true, e);
                                                                // Subscribers hear the merge result, error or null,
                                                                // before any thread starts, and the threads below
                                                                // start even when the merge failed.
                                                                onSynced(false, e);
                                                                // Either start is skipped if stop() ran while the
                                                                // first query and storage were pending.
                                                                startPrev(newChunk, listener);
                                                                startNext(newChunk, listener);
                                                            }
                                                        });
                                                    }
                                                }
                                        );
                                    }
                                }
                            });
                } else {
                    // chunk != null (synced before)
                    mIsSyncedOnce = true;
                    // Fetch next messages and prev messages separately
                    startPrev(chunk, listener);
                    // On this path no subscriber is called here; each one hears only when its
                    // direction's thread finishes a page.
                    startNext(chunk, listener);
                }
            }
        }).start();
    }

    /**
     * Threads are only flagged, so each finishes its current page before leaving its loop;
     * clearing the references lets startNext and startPrev create new threads once start() runs
     * again.
     */
    void stop() {
        if (mNextThread != null) {
            mNextThread.stopSync();
            mNextThread = null;
        }
        if (mPrevThread != null) {
            mPrevThread.stopSync();
            mPrevThread = null;
        }

        // A sync that already completed keeps FINISHED rather than being reported as stopped.
        if (mState != State.FINISHED) {
            mState = State.STOPPED;
        }
    }

    /**
     * Allows at most one thread per direction. A call while a thread is held does nothing until
     * stop() clears it, and a call after stop() does nothing until start() runs again.
     */
    private void startNext(MessageChunk chunk, BackgroundSyncFinishedListener listener) {
        if (mNextThread == null && mState != State.STOPPED) {
            // The shared listener is passed in so this thread's exit counts toward the two reports
            // needed for FINISHED.
            mNextThread = new BackgroundSyncThread(mChannel, chunk, true, listener);
            mNextThread.setEventListener(new BackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    // Because onSynced clears the subscriber, only the first page finished after
                    // subscribe() reaches it.
                    BackgroundSync.this.onSynced(true, e);
                }
            });
            mNextThread.start();
        }
    }

    private void startPrev(MessageChunk chunk, BackgroundSyncFinishedListener listener) {
        if (mPrevThread == null && mState != State.STOPPED) {
            mPrevThread = new BackgroundSyncThread(mChannel, chunk, false, listener);
            mPrevThread.setEventListener(new BackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    BackgroundSync.this.onSynced(false, e);
                }
            });
            mPrevThread.start();
        }
    }

    /**
     * One subscriber per direction, each dropped after its first notification.
     */
    private BackgroundSyncEventListener mNextEventListener;
    private BackgroundSyncEventListener mPrevEventListener;

    /**
     * Set an event listener to this class.
     */
    void subscribe(boolean isNext, BackgroundSyncEventListener eventListener) {
        // Replaces any earlier subscriber for that direction that was not yet notified.
        if (isNext) {
            mNextEventListener = eventListener;
        } else {
            mPrevEventListener = eventListener;
        }
    }

    boolean isSyncedOnce() {
        return mIsSyncedOnce;
    }

    /**
     * Calls the direction's subscriber with the error or null and then clears it, so one
     * subscribe() yields at most one callback and later notifications are dropped until the next
     * subscribe().
     */
    private void onSynced(boolean isNext, SendBirdException e) {
        if (isNext) {
            if (mNextEventListener != null) {
                mNextEventListener.onSynced(e);
                mNextEventListener = null;
            }
        } else {
            if (mPrevEventListener != null) {
                mPrevEventListener.onSynced(e);
                mPrevEventListener = null;
            }
        }
    }

    /**
     * Called by each BackgroundSyncThread once its loop exits, whether it completed, failed or was
     * stopped.
     */
    interface BackgroundSyncFinishedListener {
        void onFinished();
    }

    /**
     * Receives one result per finished page or final chunk save, with the error or null.
     */
    interface BackgroundSyncEventListener {
        void onSynced(SendBirdException e);
    }
}
