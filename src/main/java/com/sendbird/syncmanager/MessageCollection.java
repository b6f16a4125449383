/*
 * Keeps an in-memory, time-ordered window of one group channel's messages around a viewpoint
 * timestamp and reports its changes to a MessageCollectionHandler as INSERT, UPDATE, REMOVE and
 * CLEAR events. load reads pages from the local message cache and splits them into messages inside
 * the current synced chunk (mChunkMessages) and outside it (one temp list per direction). When a
 * page holds fewer chunk messages than the limit, load subscribes background sync in that
 * direction, and the listener's onSynced later reconciles that temp list into the chunk.
 * MessageManager and the change-log replay in resumeSync deliver outside changes through the
 * package-private on*Received methods. Most list work is queued on one single-thread executor so
 * it runs in order, while unsent messages with id 0 live in a separate lock-guarded preview list.
 * remove unregisters the collection and stops its sync and executor.
 */
package com.sendbird.syncmanager;

import android.support.annotation.NonNull;

import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.UserMessage;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageCollection {
    private final static String TAG = "MessageCollection";

    private GroupChannel mChannel;
    private MessageFilter mFilter;
    private long mViewpointTimestamp;
    /**
     * Page size for each cache read in load and in the reconcile step of onSynced; a page with
     * fewer in-chunk messages than this subscribes background sync, and setLimit affects later
     * reads only.
     */
    private int mLimit = 20;
    /**
     * Replaced, not restarted, when the viewpoint changes; resumeSync starts it after the
     * change-log replay ends, and pauseSync and remove stop it.
     */
    private BackgroundSync mBackgroundSync;

    /**
     * Loaded messages that fall inside the current synced chunk, kept sorted by createdAt
     * ascending so the first and last entries serve as paging offsets.
     */
    private List<BaseMessage> mChunkMessages;
    /**
     * Loaded messages outside the chunk, one list per direction, also sorted ascending; onSynced
     * moves them into mChunkMessages once background sync covers them.
     */
    private List<BaseMessage> mPrevTempMessages;
    private List<BaseMessage> mNextTempMessages;
    /**
     * Messages appended with id 0, matched later by request id; guarded by mPreviewMessagesLock
     * rather than by the executor.
     */
    private List<BaseMessage> mPreviewMessages;
    private final Object mPreviewMessagesLock = new Object();

    /**
     * Per-direction guards so fetch rejects a second load in the same direction until the first
     * one's cache read returns; the two directions can load at the same time.
     */
    private boolean mIsNextLoading = false;
    private boolean mIsPrevLoading = false;

    private MessageCollectionHandler mMessageCollectionHandler;
    /**
     * Single thread that orders work on the message lists; once remove shuts it down,
     * runOnSingleThreadPool drops new tasks.
     */
    private ExecutorService mExecutorService;

    public enum Direction {
        PREVIOUS,
        NEXT
    }

    /**
     * Looks the channel up asynchronously in the local channel container and hands back either a
     * new collection or ERR_MESSAGE_GROUP_CHANNEL_NOT_EXISTS. With a null handler the collection
     * is never constructed, so no registration or sync happens.
     */
    public static void create(final String channelUrl, @NonNull final MessageFilter filter, final long viewpointTimestamp, final MessageCollectionCreateHandler handler) {
        Logger.d(TAG, "create(). channelUrl = " + channelUrl + ", filter = " + filter + ", viewpointTimestamp = " + viewpointTimestamp);

        ChannelManager.getInstance().getContainer().getChannel(channelUrl, new ChannelContainer.GetChannelHandler() {
            @Override
            public void onResult(GroupChannel channel, SendBirdException e) {
                if (channel == null) {
                    Logger.d(TAG, "create(). failed to get local channel");
                    if (handler != null) {
                        handler.onResult(null, new SendBirdException(SyncManagerError.ERR_MESSAGE_GROUP_CHANNEL_NOT_EXISTS));
                    }
                    return;
                }

                if (handler != null) {
                    handler.onResult(new MessageCollection(channel, filter, viewpointTimestamp), null);
                }
            }
        });
    }

    /**
     * Registration with MessageManager and resumeSync both run here, so a new collection starts
     * its change-log replay and, after that, background sync without any further call.
     */
    public MessageCollection(@NonNull GroupChannel channel, @NonNull MessageFilter filter, long viewpointTimestamp) {
        mChannel = channel;
        mFilter = filter;
        mViewpointTimestamp = viewpointTimestamp;

        mChunkMessages = new ArrayList<>();
        mPrevTempMessages = new ArrayList<>();
        mNextTempMessages = new ArrayList<>();
        mPreviewMessages = new ArrayList<>();

        mBackgroundSync = new BackgroundSync(channel, filter, viewpointTimestamp);

        mExecutorService = Executors.newSingleThreadExecutor();

        MessageManager.getInstance().addMessageCollection(this);

        resumeSync();
    }

    /**
     * shutdownNow discards queued tasks and interrupts a running one, and later tasks are dropped
     * by runOnSingleThreadPool, so the collection cannot be used again after this.
     */
    public void remove() {
        Logger.d(TAG, "remove(), channel url = " + mChannel.getUrl());

        MessageManager.getInstance().removeMessageCollection(this);
        mBackgroundSync.stop();
        mExecutorService.shutdownNow();
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setCollectionHandler(MessageCollectionHandler collectionHandler) {
        mMessageCollectionHandler = collectionHandler;
    }

    /**
     * Load already cached messages from Local Cache
     */
    public void fetch(final Direction direction, final CompletionHandler completionHandler){
        Logger.d(TAG, "fetch(). direction = " + direction);

        // A null direction matches neither branch, so nothing loads and the completion handler is
        // never called.
        if (direction == Direction.PREVIOUS) {
            if (mIsPrevLoading) {
                if (completionHandler != null) {
                    completionHandler.onCompleted(new SendBirdException(SyncManagerError.ERR_MESSAGE_FETCH_IS_IN_PROGRESS));
                }
                return;
            }

            // Cleared in load's cache callback on both the error and the success path.
            mIsPrevLoading = true;
            // PREVIOUS maps to isNext false and NEXT to isNext true.
            load(false,  completionHandler);
        } else if (direction == Direction.NEXT) {
            if (mIsNextLoading) {
                if (completionHandler != null) {
                    completionHandler.onCompleted(new SendBirdException(SyncManagerError.ERR_MESSAGE_FETCH_IS_IN_PROGRESS));
                }
                return;
            }

            mIsNextLoading = true;
            load(true, completionHandler);
        }
    }

    public void resetViewpointTimestamp(long timestamp) {

        Logger.d(TAG, "resetViewpointTimestamp(). viewpointTimestamp = " + timestamp);

        // 새로운 timestamp에 대한 synchronize를 새로 수행해야 함
        mViewpointTimestamp = timestamp;

        // Unlike resumeSync, this starts the new sync at once without checking whether the sync
        // manager is paused, while the list clearing below is only queued.
        mBackgroundSync.stop();
        mBackgroundSync = new BackgroundSync(mChannel, mFilter, mViewpointTimestamp);
        mBackgroundSync.start();

        // 지금까지 메시지 clear
        // The lists are cleared on the executor thread, which owns them, after the work queued
        // before this call.
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                mPrevTempMessages.clear();
                mNextTempMessages.clear();
                mChunkMessages.clear();

                // This CLEAR event is sent directly on the executor thread, because onMessageEvent
                // would skip an empty list.
                if (mMessageCollectionHandler != null) {
                    mMessageCollectionHandler.onMessageEvent(MessageCollection.this, new ArrayList<BaseMessage>(), MessageEventAction.CLEAR);
                }
            }
        });
    }

    public void appendMessage(BaseMessage message) {
        if (message == null) {
            Logger.d(TAG, "appendMessage(). given message is null");
            return;
        }

        Logger.d(TAG, "appendMessage(). message id = " + message.getMessageId());

        // An id of 0 marks an unsent preview: it is kept only in the local preview list and
        // announced as INSERT, and MessageManager is not called.
        if (message.getMessageId() == 0) {
            synchronized (mPreviewMessagesLock) {
                mPreviewMessages.add(message);
            }
            onMessageEvent(Arrays.asList(message), MessageEventAction.INSERT);
            return;
        }

        BaseMessage previewMessage = null;

        // A message with a real id replaces the first preview that has the same request id, and
        // that preview is announced as REMOVE before the message is handed on.
        synchronized (mPreviewMessagesLock) {
            for (int i = 0; i < mPreviewMessages.size(); i++) {
                if (getRequestId(mPreviewMessages.get(i)).equals(getRequestId(message))) {
                    previewMessage = mPreviewMessages.remove(i);
                    break;
                }
            }
        }

        if (previewMessage != null) {
            onMessageEvent(Arrays.asList(previewMessage), MessageEventAction.REMOVE);
        }

        MessageManager.getInstance().appendMessage(message, false);
    }

    public void updateMessage(BaseMessage message) {
        if (message == null) {
            Logger.d(TAG, "updateMessage(). given message is null");
            return;
        }

        Logger.d(TAG, "updateMessage. message id = " + message.getMessageId());

        // Updates to previews are dropped silently; only messages with a real id are forwarded to
        // MessageManager.
        if (message.getMessageId() == 0) {
            return;
        }

        MessageManager.getInstance().updateMessage(message);
    }

    public void deleteMessage(BaseMessage message) {
        if (message == null) {
            Logger.d(TAG, "deleteMessage(). given message is null");
            return;
        }


        Logger.d(TAG, "deleteMessage. message id = " + message.getMessageId());

        // A preview is removed by request id from the local list only. A stored message is deleted
        // through MessageManager by channel URL and id, and this method itself sends no event in
        // that case.
        if (message.getMessageId() == 0) {
            BaseMessage previewMessage = null;

            synchronized (mPreviewMessagesLock) {
                for (int i = 0; i < mPreviewMessages.size(); i++) {
                    if (getRequestId(mPreviewMessages.get(i)).equals(getRequestId(message))) {
                        previewMessage = mPreviewMessages.remove(i);
                        break;
                    }
                }
            }


            if (previewMessage != null) {
                onMessageEvent(Arrays.asList(previewMessage), MessageEventAction.REMOVE);
            }

            return;
        }

        MessageManager.getInstance().deleteMessage(mChannel.getUrl(), message.getMessageId());
    }

    public GroupChannel getChannel() {
        return mChannel;
    }

    String getChannelUrl() {
        return mChannel.getUrl();
    }

    /**
     * Runs on the executor. Messages already in the chunk are skipped, and the rest are shown only
     * when the window is at the live end: either nothing is loaded yet (isCurrent), or
     * next-direction sync has finished and the last chunk message reaches the chunk's end.
     * Otherwise nothing is added to memory and no event fires.
     */
    void onInsertedMessagesReceived(final List<BaseMessage> messages, final boolean removePreview) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> addedMessages = new ArrayList<>();

                for (BaseMessage message : messages) {
                    if (!isMessageInLoadedChunkMessage(message.getMessageId())) {
                        addedMessages.add(message);
                    }
                }

                boolean isCurrent = mChunkMessages.isEmpty() && (mPrevTempMessages.isEmpty() && mNextTempMessages.isEmpty());

                MessageChunk messageChunk = getCurrentChunk(mBackgroundSync.isSyncedOnce());
                // With no chunk, endAt is Long.MAX_VALUE, which no real createdAt reaches, so
                // isFinished stays false.
                long endAt = messageChunk == null ? Long.MAX_VALUE : messageChunk.getEndAt();
                BaseMessage lastMessage = mChunkMessages.size() > 0 ? mChunkMessages.get(mChunkMessages.size() - 1) : null;
                // Example: chunk endAt 1000 with the last chunk message at 1000 gives isFinished
                // true once isSyncFinished(true) holds; a last message at 999 gives false.
                boolean isFinished = mBackgroundSync.isSyncFinished(true) && (lastMessage != null && (lastMessage.getCreatedAt() >= endAt));

                if (isCurrent || isFinished) {

                    // New messages always join the next temp list, and addToTempMessages also
                    // strips ids already in either temp list from addedMessages, so the event
                    // below lists only messages new to memory.
                    addToTempMessages(addedMessages, true);

                    if (removePreview) {
                        onMessageEvent(addedMessages, MessageEventAction.UPDATE);
                    } else {
                        onMessageEvent(addedMessages, MessageEventAction.INSERT);
                    }
                }
            }
        });
    }

    /**
     * Runs on the executor and replaces, by id, the first held copy it finds, searching the chunk
     * first, then the previous temp list, then the next temp list. Ids held nowhere are ignored,
     * and when nothing matches, onMessageEvent sends nothing because the list is empty.
     */
    void onUpdatedMessagesReceived(final List<BaseMessage> messages) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> toBeUpdatedMessages = new ArrayList<>();

                for (BaseMessage message : messages) {
                    boolean isUpdated = false;

                    for (int i = 0; i < mChunkMessages.size(); i++) {
                        if (mChunkMessages.get(i).getMessageId() == message.getMessageId()) {
                            isUpdated = true;

                            toBeUpdatedMessages.add(message);

                            mChunkMessages.set(i, message);
                            break;
                        }
                    }

                    if (!isUpdated) {
                        for (int i = 0; i < mPrevTempMessages.size(); i++) {
                            if (mPrevTempMessages.get(i).getMessageId() == message.getMessageId()) {
                                isUpdated = true;

                                toBeUpdatedMessages.add(message);

                                mPrevTempMessages.set(i, message);
                                break;
                            }
                        }
                    }

                    if (!isUpdated) {
                        for (int i = 0; i < mNextTempMessages.size(); i++) {
                            if (mNextTempMessages.get(i).getMessageId() == message.getMessageId()) {
                                toBeUpdatedMessages.add(message);

                                mNextTempMessages.set(i, message);
                                break;
                            }
                        }
                    }
                }

                onMessageEvent(toBeUpdatedMessages, MessageEventAction.UPDATE);
            }
        });
    }

    /**
     * Uses the same three-list search as updates and removes at most one entry per id. The REMOVE
     * event carries the instances that were in memory, and ids not held are skipped.
     */
    void onRemovedMessageReceived(final List<Long> messageIds) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> toBeRemovedMessages = new ArrayList<>();

                for (Long messageId : messageIds) {
                    boolean isRemoved = false;

                    Iterator<BaseMessage> iterator = mChunkMessages.iterator();
                    while (iterator.hasNext()) {
                        BaseMessage message = iterator.next();

                        // messageId is a Long, so it is unboxed for this comparison with the
                        // primitive id.
                        if (message.getMessageId() == messageId) {
                            isRemoved = true;

                            toBeRemovedMessages.add(message);
                            iterator.remove();
                            break;
                        }
                    }

                    if (!isRemoved) {
                        iterator = mPrevTempMessages.iterator();
                        while (iterator.hasNext()) {
                            BaseMessage message = iterator.next();
                            if (message.getMessageId() == messageId) {
                                isRemoved = true;

                                toBeRemovedMessages.add(message);
                                iterator.remove();
                                break;
                            }
                        }
                    }

                    if (!isRemoved) {
                        iterator = mNextTempMessages.iterator();
                        while (iterator.hasNext()) {
                            BaseMessage message = iterator.next();
                            if (message.getMessageId() == messageId) {
                                toBeRemovedMessages.add(message);
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }

                onMessageEvent(toBeRemovedMessages, MessageEventAction.REMOVE);
            }
        });
    }

    /**
     * Replays the server's message change log into MessageManager before background sync starts,
     * asking from timestamp 0 when no token is saved. While hasMore is true, the same handler
     * requests the next page, so paging runs as a chain of callbacks. Background sync starts only
     * after the last page, and only if the sync manager is not paused; an error ends the chain
     * without starting it.
     */
    void resumeSync() {
        Logger.d(TAG, "resumeSync()");

        if (mChannel == null) {
            return;
        }

        String token = SharedPreferencesManager.getInstance().getMessageChangeLogToken(mChannel.getUrl());

        BaseChannel.GetMessageChangeLogsByTokenHandler getMessageChangeLogsByTokenHandler = new BaseChannel.GetMessageChangeLogsByTokenHandler() {
            @Override
            public void onResult(final List<BaseMessage> updatedMessages, final List<Long> deletedMessageIds, final boolean hasMore, final String token, SendBirdException e) {
                Logger.d(TAG, "GetMessageChangeLogsByTokenHandler()");

                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                // The token is saved before the page is applied, so a page whose apply task is
                // dropped (for example after remove) is not requested again on the next resume.
                SharedPreferencesManager.getInstance().setMessageChangeLogToken(mChannel.getUrl(), token);

                // Captured so the Runnable below can pass this handler to the next request; inside
                // the Runnable, this would refer to the Runnable.
                final BaseChannel.GetMessageChangeLogsByTokenHandler self = this;
                runOnSingleThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        // Applied on the executor so these store changes are ordered with the
                        // collection's other queued work.
                        MessageManager.getInstance().updateMessages(mChannel.getUrl(), false, updatedMessages);

                        MessageManager.getInstance().deleteMessages(mChannel.getUrl(), deletedMessageIds);

                        if (hasMore) {
                            mChannel.getMessageChangeLogsByToken(token, self);
                        } else {
                            if (!SendBirdSyncManager.getInstance().isPaused()) {
                                mBackgroundSync.start();
                            }
                        }
                    }
                });
            }
        };

        if (token == null) {
            mChannel.getMessageChangeLogsByTimestamp(0, getMessageChangeLogsByTokenHandler);
        } else {
            mChannel.getMessageChangeLogsByToken(token, getMessageChangeLogsByTokenHandler);
        }
    }

    /**
     * Stops background sync only; the lists, executor and registration stay, and resumeSync starts
     * sync again after replaying change logs.
     */
    void pauseSync() {
        Logger.d(TAG, "pauseSync()");
        mBackgroundSync.stop();
    }

    /**
     * Reads one page of up to mLimit messages from the local cache, starting at the outermost
     * loaded message in the given direction, or at the viewpoint when nothing is loaded. The page
     * is split by the current chunk: messages inside go to mChunkMessages and the rest to that
     * direction's temp list, and all of them are announced as one INSERT sorted by createdAt.
     * synchronized covers only the queueing; the read itself runs on the executor.
     */
    private synchronized void load(final boolean isNext, final CompletionHandler handler) {
        Logger.d(TAG, "load(). channel url = " + mChannel.getUrl() + ", isNext = " + isNext);

        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                BaseMessage baseMessage = getOffset(isNext);
                long timestamp = baseMessage == null ? mViewpointTimestamp : baseMessage.getCreatedAt();
                // isInclusive is true only when nothing is loaded yet and the viewpoint itself is
                // the starting point.
                boolean isInclusive = (baseMessage == null);

                // Load from Local Cache
                MessageManager.getInstance().getMessageContainer().getMessagesByTimestamp(mChannel.getUrl(), timestamp, mFilter, mLimit, isNext, isInclusive, new MessageContainer.GetMessagesHandler() {
                    @Override
                    public void onResult(List<BaseMessage> messages, SendBirdException e) {
                        if (e != null) {
                            if (isNext) {
                                mIsNextLoading = false;
                            } else {
                                mIsPrevLoading = false;
                            }

                            if (handler != null) {
                                handler.onCompleted(e);
                            }
                            return;
                        }

                        // The chunk is read after the messages: one read before could miss messages
                        // that background sync stored meanwhile, leaving them in the temp list after
                        // the sync that would move them into the chunk has ended.
                        MessageChunk messageChunk = getCurrentChunk(mBackgroundSync.isSyncedOnce());
                        List<BaseMessage> inMessages = new ArrayList<>();
                        List<BaseMessage> outMessages = new ArrayList<>();

                        // With no chunk, every message counts as outside, so inMessages stays
                        // empty and background sync is subscribed for any positive limit.
                        if (messageChunk == null) {
                            outMessages.addAll(messages);
                        } else {
                            for (BaseMessage message : messages) {
                                if (messageChunk.isMessageInChunk(message)) {
                                    inMessages.add(message);
                                } else {
                                    outMessages.add(message);
                                }
                            }
                        }

                        // Example: with mLimit 20, a page of 20 messages of which 15 fall in the
                        // chunk gives 15 < 20, so sync is subscribed in this direction, and the
                        // other 5 wait in the temp list for onSynced.
                        if (inMessages.size() < mLimit) {
                            // Background sync starts for this channel.
                            mBackgroundSync.subscribe(isNext, new BackgroundSyncEventListenerImpl(isNext));
                        }

                        // Update temp message in memory
                        addToTempMessages(outMessages, isNext);

                        // Update loaded messages in memory
                        addToChunkMessages(inMessages);

                        // Notify loaded messages (for the view updating)
                        List<BaseMessage> showMessages = new ArrayList<>();
                        // By now addToTempMessages and addToChunkMessages have removed from these
                        // lists any id already in the temp lists or the chunk respectively, so
                        // such repeats are not announced again.
                        showMessages.addAll(outMessages);
                        showMessages.addAll(inMessages);
                        sortMessages(showMessages);

                        // On success the loading flag is cleared here, before the event and the
                        // completion callback.
                        if (isNext) {
                            mIsNextLoading = false;
                        } else {
                            mIsPrevLoading = false;
                        }

                        onMessageEvent(showMessages, MessageEventAction.INSERT);

                        if (handler != null) {
                            handler.onCompleted(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Prefers the chunk that contains the viewpoint timestamp and falls back to the nearest chunk
     * only after background sync has completed once, so before then a viewpoint outside every
     * chunk yields null.
     */
    private MessageChunk getCurrentChunk(boolean isSynced) {
        MessageChunk messageChunk = MessageManager.getInstance().getMessageChunkContainer()
                .getChunkByTimestamp(mChannel.getUrl(), mFilter, mViewpointTimestamp, true);

        if (messageChunk == null && isSynced) {
            messageChunk = MessageManager.getInstance().getMessageChunkContainer()
                    .getNearestChunk(mChannel.getUrl(), mFilter, mViewpointTimestamp);
        }

        return messageChunk;
    }

    /**
     * Returns whichever of the chunk edge and the temp edge reaches further in the direction, with
     * ties going to the temp message. Example for NEXT: a chunk ending at 500 and a next temp list
     * ending at 700 gives the temp message at 700. For PREVIOUS, a chunk starting at 300 and a
     * previous temp list starting at 100 gives the temp message at 100.
     */
    private BaseMessage getOffset(boolean isNext) {
        BaseMessage chunkOffsetMessage = getChunkMessageOffset(isNext);
        BaseMessage tempOffsetMessage = getTempMessageOffset(isNext);

        if (chunkOffsetMessage == null && tempOffsetMessage == null) {
            return null;
        } else if (chunkOffsetMessage != null && tempOffsetMessage == null) {
            return chunkOffsetMessage;
        } else if (chunkOffsetMessage == null && tempOffsetMessage != null) {
            return tempOffsetMessage;

        } else {
            if (isNext) {
                return (chunkOffsetMessage.getCreatedAt() <= tempOffsetMessage.getCreatedAt()) ? tempOffsetMessage : chunkOffsetMessage;
            } else {
                return (chunkOffsetMessage.getCreatedAt() >= tempOffsetMessage.getCreatedAt()) ? tempOffsetMessage : chunkOffsetMessage;
            }
        }
    }

    /**
     * Relies on mChunkMessages being sorted ascending: the last entry for NEXT and the first for
     * PREVIOUS.
     */
    private BaseMessage getChunkMessageOffset(boolean isNext) {
        if (mChunkMessages.size() == 0) {
            return null;
        } else {
            return isNext ? mChunkMessages.get(mChunkMessages.size() - 1) : mChunkMessages.get(0);
        }
    }

    private BaseMessage getTempMessageOffset(boolean isNext) {
        // Each direction reads only its own temp list, at that list's outer end.
        List<BaseMessage> list = isNext ? mNextTempMessages : mPrevTempMessages;

        if (list.size() == 0) {
            return null;
        } else {
            return isNext ? list.get(list.size() - 1)  : list.get(0);
        }
    }

    /**
     * Edits the argument list in place, removing every message whose id is already in the chunk,
     * so callers that announce the list afterwards see only the newly added entries. It then
     * appends the rest and re-sorts; the cost is the argument size times the chunk size.
     */
    private void addToChunkMessages(List<BaseMessage> messages) {
        Iterator<BaseMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            BaseMessage message = iterator.next();

            for (BaseMessage chunkMessage : mChunkMessages) {
                if (chunkMessage.getMessageId() == message.getMessageId()) {
                    iterator.remove();
                    break;
                }
            }
        }

        mChunkMessages.addAll(messages);
        sortMessages(mChunkMessages);
    }

    /**
     * Also edits the argument in place, dropping any id present in either temp list, so this
     * method never puts one id into both temp lists. Ids already in the chunk are not checked
     * here. The remaining messages join the chosen list, which is then re-sorted.
     */
    private void addToTempMessages(List<BaseMessage> messages, boolean isNext) {
        Iterator<BaseMessage> iterator = messages.iterator();

        while (iterator.hasNext()) {
            BaseMessage message = iterator.next();

            boolean removed = false;

            for (BaseMessage temp : mPrevTempMessages) {
                if (message.getMessageId() == temp.getMessageId()) {
                    removed = true;
                    iterator.remove();
                    break;
                }
            }

            if (!removed) {
                for (BaseMessage temp : mNextTempMessages) {
                    if (message.getMessageId() == temp.getMessageId()) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        if (isNext) {
            mNextTempMessages.addAll(messages);
            sortMessages(mNextTempMessages);
        } else {
            mPrevTempMessages.addAll(messages);
            sortMessages(mPrevTempMessages);
        }
    }

    /**
     * A missing handler or an empty list produces no event. Each event is delivered on its own new
     * thread, so the handler runs off the executor and back-to-back events can reach it in any
     * order. The list is read later on that thread, which is why callers that go on changing a
     * list pass a copy.
     */
    private void onMessageEvent(final List<BaseMessage> messages, final MessageEventAction action) {
        if (mMessageCollectionHandler != null && messages.size() != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mMessageCollectionHandler.onMessageEvent(MessageCollection.this, messages, action);
                }
            }).start();
        }
    }

    private void runOnSingleThreadPool(Runnable runnable) {
        // After remove, new work is dropped rather than queued, so callbacks that arrive late do
        // nothing.
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(runnable);
        }
    }

    /**
     * Linear scan by id over the chunk list only; the temp lists are not consulted.
     */
    private boolean isMessageInLoadedChunkMessage(long messageId) {
        for (int i = 0; i < mChunkMessages.size(); i++) {
            if (mChunkMessages.get(i).getMessageId() == messageId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts ascending by createdAt; Collections.sort is stable, so messages with equal createdAt
     * keep their current relative order.
     */
    private void sortMessages(List<BaseMessage> messages) {
        Collections.sort(messages, new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage o1, BaseMessage o2) {
                long createdAt1 = o1.getCreatedAt();
                long createdAt2 = o2.getCreatedAt();

                if (createdAt1 < createdAt2) {
                    return -1;
                } else if (createdAt1 == createdAt2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
    }

    /**
     * One listener per subscribed direction; its onSynced reconciles that direction's temp list
     * with what background sync has stored.
     */
    private class BackgroundSyncEventListenerImpl implements BackgroundSync.BackgroundSyncEventListener {
        boolean mIsNext;

        BackgroundSyncEventListenerImpl(boolean isNext) {
            mIsNext = isNext;
        }

        /**
         * An error from sync does nothing. On success, an empty temp list just triggers another
         * load in this direction. If the first or last temp message now lies in the current chunk,
         * the chunk is re-read and compared with the temp list. Otherwise the temp list is cleared
         * with a CLEAR event and loading restarts.
         */
        @Override
        public void onSynced(final SendBirdException e) {
            Logger.d(TAG, "onSynced(). channel url = " + mChannel.getUrl() + ", isNext = " + mIsNext);

            runOnSingleThreadPool(new Runnable() {
                @Override
                public void run() {
                    final List<BaseMessage> tempMessages = mIsNext ? mNextTempMessages : mPrevTempMessages;

                    if (e == null) {
                        if (tempMessages.size() == 0) {

                            // With nothing to reconcile, another page is read from the cache in
                            // this direction.
                            load(mIsNext, null);

                        } else {

                            MessageChunk messageChunk = getCurrentChunk(mBackgroundSync.isSyncedOnce());

                            // Only the two ends of the sorted temp list are tested against the
                            // chunk to choose between reconciling and clearing.
                            if (messageChunk.isMessageInChunk(tempMessages.get(0)) || messageChunk.isMessageInChunk(tempMessages.get(tempMessages.size() - 1))) {

                                // 보이는 메시지중에서 수정/삭제된 게 있는지 확인.
                                runOnSingleThreadPool(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The read starts at the chunk list's edge in this
                                        // direction, or at the viewpoint when the chunk list is
                                        // empty, and takes up to mLimit messages inside
                                        // messageChunk.
                                        BaseMessage baseMessage = getChunkMessageOffset(mIsNext);
                                        long timestamp = baseMessage == null ? mViewpointTimestamp : baseMessage.getCreatedAt();

                                        MessageManager.getInstance().getMessageContainer().getMessagesInChunk(messageChunk, timestamp, mIsNext, mLimit, true,
                                                new MessageContainer.GetMessagesHandler() {
                                                    @Override
                                                    public void onResult(List<BaseMessage> messages, SendBirdException e) {
                                                        if (e != null) {
                                                            e.printStackTrace();
                                                            return;
                                                        }

                                                        // A copy, so that matched entries can be removed;
                                                        // whatever remains afterwards is chunk content that
                                                        // was never in the temp list.
                                                        List<BaseMessage> chunkMessages = new ArrayList<>(messages);
                                                        List<BaseMessage> toBeRemovedMessages = new ArrayList<>();
                                                        List<BaseMessage> toBeUpdatedMessages = new ArrayList<>();
                                                        List<BaseMessage> toBeInsertedMessages = new ArrayList<>();

                                                        Iterator<BaseMessage> tempIterator = tempMessages.iterator();
                                                        while (tempIterator.hasNext()) {
                                                            BaseMessage tempMessage = tempIterator.next();
                                                            boolean contain = false;

                                                            Iterator<BaseMessage> chunkIterator = chunkMessages.iterator();
                                                            while (chunkIterator.hasNext()) {
                                                                BaseMessage loadedMessage = chunkIterator.next();
                                                                if (tempMessage.getMessageId() == loadedMessage.getMessageId()) {
                                                                    contain = true;

                                                                    // A temp message that differs from its stored copy
                                                                    // according to equals is announced as UPDATE with
                                                                    // the stored copy. An unchanged one moves into the
                                                                    // chunk with no event, since load already announced
                                                                    // it.
                                                                    if (!tempMessage.equals(loadedMessage)) {
                                                                        toBeUpdatedMessages.add(loadedMessage);
                                                                    } else {
                                                                        toBeInsertedMessages.add(loadedMessage);
                                                                    }

                                                                    tempIterator.remove();
                                                                    chunkIterator.remove();
                                                                    break;
                                                                }
                                                            }

                                                            // A temp message missing from this chunk read is
                                                            // dropped from memory and announced as REMOVE.
                                                            if (!contain) {
                                                                toBeRemovedMessages.add(tempMessage);

                                                                tempIterator.remove();
                                                            }
                                                        }

                                                        // Each call strips ids already in the chunk from its
                                                        // list, so the INSERT below holds only chunk
                                                        // messages that were neither in the temp list nor
                                                        // already loaded.
                                                        addToChunkMessages(chunkMessages);
                                                        addToChunkMessages(toBeUpdatedMessages);
                                                        addToChunkMessages(toBeInsertedMessages);


                                                        onMessageEvent(toBeRemovedMessages, MessageEventAction.REMOVE);
                                                        onMessageEvent(toBeUpdatedMessages, MessageEventAction.UPDATE);
                                                        onMessageEvent(chunkMessages, MessageEventAction.INSERT);

                                                        // After each reconcile, all remaining previews are
                                                        // withdrawn with one REMOVE event carrying a copy,
                                                        // since the list is cleared right after.
                                                        if (!mPreviewMessages.isEmpty()){
                                                            synchronized (mPreviewMessagesLock) {
                                                                onMessageEvent(new ArrayList<>(mPreviewMessages), MessageEventAction.REMOVE);
                                                                mPreviewMessages.clear();
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                });
                            } else {

                                // The CLEAR event gets a copy of the temp list, which is emptied
                                // right after.
                                onMessageEvent(new ArrayList<>(tempMessages), MessageEventAction.CLEAR);
                                // With the temp list empty, getOffset falls back to the chunk
                                // edge, or to the viewpoint if the chunk list is empty, so the
                                // load below continues from there.
                                tempMessages.clear();

                                load(mIsNext, null);

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * User and file messages return their own request id, which appendMessage and deleteMessage
     * use to pair a preview with a message; admin messages and any other type yield an empty
     * string.
     */
    private String getRequestId(BaseMessage message) {
        if (message instanceof AdminMessage) {
            return "";
        } else if (message instanceof UserMessage) {
            return ((UserMessage) message).getRequestId();
        } else if (message instanceof FileMessage) {
            return ((FileMessage) message).getRequestId();
        }

        return "";
    }
}
