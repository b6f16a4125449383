/*
 * Tests the sync manager's public jobs (setup, channel and message collections, pause and resume,
 * cache clearing) against the in-process chat server. Before each test, setUp clears the
 * singletons by reflection, connects "me" and a second connection, and builds two channels of
 * three messages each. Most tests then call setup() and block on latches until callbacks arrive.
 * Result turns a completion callback into a returned error, and Recorder collects message events
 * by action so a test can wait for given ids. Helpers fetch channels, open message collections,
 * and rename the cache's message table to make storage fail.
 */
package com.sendbird.syncmanager;

import android.database.sqlite.SQLiteDatabase;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.UserMessage;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The public jobs of the sync manager, against the chat SDK stand-in's in-process server. The
 * device's user ("me") owns two group channels of three messages each; "other" is a second party.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * Every collection in these tests uses this filter: all message types, with the other two
     * arguments null.
     */
    private static final MessageFilter ALL = new MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null);

    /**
     * A second connection beside the SDK's own. The chat SDK's comments say the other connected
     * parties get events for what a party sends, so messages from here reach "me" as events.
     */
    private final SendBird.Connection mOther = new SendBird.Connection();
    /**
     * ChatServer.INSTANCE is a static singleton that outlives each test, so a random user id keeps
     * this user's channel list to the two channels made below.
     */
    private final String mMe = "me-" + UUID.randomUUID();
    private final List<GroupChannel> mChannels = new ArrayList<>();
    /**
     * Indexed like mChannels: mMessages.get(i) holds the three messages sent into channel i, in
     * sending order.
     */
    private final List<List<BaseMessage>> mMessages = new ArrayList<>();
    /**
     * Every message collection a test opens, so tearDown can remove them all.
     */
    private final List<MessageCollection> mCollections = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, while the singletons live on.
        for (Class<?> singleton : Arrays.asList(SendBirdSyncManager.class, SharedPreferencesManager.class, DatabaseController.class)) {
            // Nulling sInstance makes the next setup build fresh instances on this test's
            // application, instead of reusing ones bound to an earlier test's context and
            // database.
            Field field = singleton.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The channel and message managers are reset as well, because they can still hold state
        // and handlers from the previous test.
        ChannelManager.deinit();
        MessageManager.deinit();
        SendBirdSyncManager.setLoggerLevel(SendBirdSyncManager.LOGGER_INFO);

        SendBird.init("test-app", RuntimeEnvironment.getApplication());
        SendBird.connect(mMe, null);
        String other = "other-" + UUID.randomUUID();
        mOther.connect(other, null);
        for (int i = 0; i < 2; i++) {
            // The next line reads mChannels.get(i) at once, so this relies on the callback having
            // run before createChannelWithUserIds returns.
            GroupChannel.createChannelWithUserIds(Collections.singletonList(other), "channel " + i, null, (channel, e) -> mChannels.add(channel));
            List<BaseMessage> sent = new ArrayList<>();
            for (int j = 0; j < 3; j++) {
                // The callbacks fill sent in the order j = 0, 1, 2, so later tests can take
                // mMessages.get(0).get(1) as the middle message.
                mChannels.get(i).sendUserMessage("message " + j, (message, e) -> sent.add(message));
            }
            mMessages.add(sent);
        }
    }

    @After
    public void tearDown() {
        for (MessageCollection collection : mCollections) {
            // Removing each collection stops its handlers and sync from acting in the next test.
            collection.remove();
        }
        mOther.disconnect();
    }

    @Test
    public void setupCompletes() throws Exception {
        assertNull(setup());
    }

    @Test
    public void channelsAreFetchedAndServedFromTheCacheAfterARestart() throws Exception {
        assertNull(setup());
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        // This first fetch reaches the server and also fills the cache.
        assertEquals(urls(mChannels), fetchChannels(query));

        // Deinit followed by a new setup acts as an app restart that keeps the cache's database.
        ChannelManager.deinit();
        MessageManager.deinit();
        assertNull(setup());
        // The query has no further page, so only the cache can give the channels.
        assertEquals(urls(mChannels), fetchChannels(query));
    }

    @Test
    public void eventsAfterDeinitReachNoManager() throws Exception {
        assertNull(setup());
        ChannelManager.deinit();
        MessageManager.deinit();
        // Would throw here if a manager's channel handler were still registered.
        mOther.sendUserMessage(mChannels.get(0), "Proofs attached", null);
    }

    @Test
    public void updatedChannelsArriveAsTheyNowAre() throws Exception {
        assertNull(setup());
        fetchChannels(GroupChannel.createMyGroupChannelListQuery());
        // Changes channel 0's last message on the server while the cache still holds the older
        // channel.
        mOther.sendUserMessage(mChannels.get(0), "Cards printed, ready to collect", null);

        // After a restart the cached channel is inserted first, then replaced by the server's as
        // UPDATE or MOVE.
        ChannelManager.deinit();
        MessageManager.deinit();
        assertNull(setup());
        // Only UPDATE and MOVE events are collected, so a channel appears in changed only if it
        // was replaced after being inserted from the cache.
        List<GroupChannel> changed = fetchChannels(GroupChannel.createMyGroupChannelListQuery(),
                EnumSet.of(ChannelEventAction.UPDATE, ChannelEventAction.MOVE));
        assertEquals(urls(mChannels), urls(changed));
        for (GroupChannel channel : changed) {
            if (channel.getUrl().equals(mChannels.get(0).getUrl())) {
                // The channel's last message must be the one sent after the cache was filled, not
                // the cached one.
                assertEquals("Cards printed, ready to collect", ((UserMessage) channel.getLastMessage()).getMessage());
            }
        }
    }

    @Test
    public void aResumedQueryKeepsTheChannelsOfEarlierPages() throws Exception {
        assertNull(setup());
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        // A limit of 1 makes the first fetch return one of the two channels, leaving the other for
        // a later page.
        query.setLimit(1);
        ChannelCollection collection = new ChannelCollection(query);
        List<GroupChannel> removed = Collections.synchronizedList(new ArrayList<GroupChannel>());
        // Records REMOVE events only. The test passes when none arrive and both channels stay in
        // the container.
        collection.setCollectionHandler((c, channels, action) -> {
            if (action == ChannelEventAction.REMOVE) removed.addAll(channels);
        });
        Result result = new Result();
        collection.fetch(result);
        assertNull(result.await());

        // The query goes on with its second page, which lacks the first page's channel.
        SendBirdSyncManager.getInstance().resumeSync();
        collection.remove();
        assertEquals(new ArrayList<GroupChannel>(), removed);
        assertEquals(urls(mChannels), urls(ChannelManager.getInstance().getContainer().getChannels()));
    }

    @Test
    public void messageCollectionFetchesPreviousMessages() throws Exception {
        assertNull(setup());
        Recorder recorder = openFetchedCollection();
        // Exact set equality: the first PREVIOUS fetch inserts the three messages of channel 0 and
        // no others.
        assertEquals(ids(mMessages.get(0)), recorder.ids(MessageEventAction.INSERT));
    }

    @Test
    public void sentAndDeletedMessagesArriveAsEvents() throws Exception {
        assertNull(setup());
        Recorder recorder = openFetchedCollection();
        AtomicReference<UserMessage> sent = new AtomicReference<>();
        // The next statements read sent.get(), so the send callback must have run by the time
        // sendUserMessage returns.
        mOther.sendUserMessage(mChannels.get(0), "hello", (message, e) -> sent.set(message));
        // Shown at once if the collection is at its newest end, else by the next NEXT fetch.
        assertNull(fetch(mCollections.get(0), MessageCollection.Direction.NEXT));
        recorder.await(MessageEventAction.INSERT, sent.get().getMessageId());

        // The middle message of channel 0, which the collection already shows.
        BaseMessage deleted = mMessages.get(0).get(1);
        mOther.deleteMessage(mChannels.get(0), deleted, null);
        recorder.await(MessageEventAction.REMOVE, deleted.getMessageId());
    }

    @Test
    public void cachedMessagesOutsideTheSyncedChunkAreCleared() throws Exception {
        assertNull(setup());
        AtomicReference<UserMessage> old = new AtomicReference<>();
        mOther.sendUserMessage(mChannels.get(0), "Old quote", (message, e) -> old.set(message));
        // More than the first sync and one page of a sync thread take, and not cached.
        for (int i = 0; i < 130; i++) mChannels.get(0).sendUserMessage("new " + i, null);
        // A viewpoint of Long.MAX_VALUE puts the collection at the newest end of the channel.
        Recorder recorder = fetchThenResume(Long.MAX_VALUE, MessageCollection.Direction.PREVIOUS);
        // The old message has to be inserted first and cleared afterwards. The two awaits check
        // both events, not their order.
        recorder.await(MessageEventAction.INSERT, old.get().getMessageId());
        recorder.await(MessageEventAction.CLEAR, old.get().getMessageId());
    }

    @Test
    public void resumeCatchesUpThroughTheChangeLog() throws Exception {
        assertNull(setup());
        Recorder recorder = openFetchedCollection();
        // Pausing means the edit and deletion below can reach the collection only through the
        // change log that resumeSync reads.
        SendBirdSyncManager.getInstance().pauseSync();
        // Changes made through the SDK itself send no event to this device.
        BaseMessage edited = mMessages.get(0).get(0);
        BaseMessage deleted = mMessages.get(0).get(2);
        mChannels.get(0).updateUserMessage(edited.getMessageId(), "edited", null);
        mChannels.get(0).deleteMessage(deleted, null);

        SendBirdSyncManager.getInstance().resumeSync();
        recorder.await(MessageEventAction.UPDATE, edited.getMessageId());
        recorder.await(MessageEventAction.REMOVE, deleted.getMessageId());
    }

    @Test
    public void fetchWorksAgainAfterTheCacheFailedIt() throws Exception {
        assertNull(setup());
        openFetchedCollection();
        // With the table renamed, the PREVIOUS fetch must report an error. The following fetch
        // then shows the collection still accepts fetches once the table is back.
        messageTableAway(true);
        assertNotNull(fetch(mCollections.get(0), MessageCollection.Direction.PREVIOUS));
        messageTableAway(false);
        assertNull(fetch(mCollections.get(0), MessageCollection.Direction.PREVIOUS));
    }

    @Test
    public void messagesThatCouldNotBeStoredAreSyncedLater() throws Exception {
        assertNull(setup());
        // A viewpoint at the second message's time. A NEXT fetch from here expects messages 1 and
        // 2 of channel 0, which the await on the next lines checks.
        long inChunk = mMessages.get(0).get(1).getCreatedAt();
        // The first sync of the channel cannot store its messages.
        syncWithoutMessageTable(Long.MAX_VALUE);
        fetchThenResume(inChunk, MessageCollection.Direction.NEXT).await(MessageEventAction.INSERT, ids(mMessages.get(0).subList(1, 3)).toArray(new Long[0]));
        // A fixed sleep, not a latch, gives the background sync time to finish before the
        // collection goes away.
        Thread.sleep(300);
        // That sync has stored the three messages as one chunk; a sync thread then cannot store
        // two later ones.
        mCollections.get(1).remove();
        // Filled by the send callbacks below, which must run before ids(later) is read.
        List<BaseMessage> later = new ArrayList<>();
        for (int i = 0; i < 2; i++) mChannels.get(0).sendUserMessage("later " + i, (message, e) -> later.add(message));
        // A new collection at inChunk syncs with the table away, so the two later messages fail to
        // be stored.
        syncWithoutMessageTable(inChunk);
        // After resumeSync, the two later messages must still arrive as INSERT events.
        fetchThenResume(inChunk, MessageCollection.Direction.NEXT).await(MessageEventAction.INSERT, ids(later).toArray(new Long[0]));
    }

    @Test
    public void clearCacheEmptiesTheCache() throws Exception {
        assertNull(setup());
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        fetchChannels(query);
        openFetchedCollection();

        // Clearing first and then pausing means nothing can refill the cache before the checks
        // below.
        SendBirdSyncManager.getInstance().clearCache();
        SendBirdSyncManager.getInstance().pauseSync();

        AtomicReference<SendBirdException> error = new AtomicReference<>();
        // With the cache empty, the channel cannot be found by URL. The next line reads error at
        // once, so the callback must have run by then.
        MessageCollection.create(mChannels.get(0).getUrl(), ALL, Long.MAX_VALUE, (collection, e) -> error.set(e));
        assertEquals("Group channel does not exist", error.get().getMessage());
        // The channel fetch uses the paused, empty cache and must insert nothing.
        assertEquals(new HashSet<String>(), fetchChannels(query));
        // Paused, so nothing is synced: the collection can show only cached messages.
        MessageCollection collection = new MessageCollection(mChannels.get(0), ALL, Long.MAX_VALUE);
        mCollections.add(collection);
        Recorder recorder = new Recorder();
        collection.setCollectionHandler(recorder);
        assertNull(fetch(collection, MessageCollection.Direction.PREVIOUS));
        // A fixed wait for late events before asserting that no INSERT arrived.
        Thread.sleep(300);
        assertEquals(new HashSet<Long>(), recorder.ids(MessageEventAction.INSERT));
    }

    @Test
    public void clearCacheOfOneChannelKeepsTheOthers() throws Exception {
        assertNull(setup());
        openFetchedCollection();
        String kept = mChannels.get(0).getUrl();
        // Clears channel 1 only. Channel 0 must stay in the container and keep its change-log
        // token.
        SendBirdSyncManager.getInstance().clearCache(mChannels.get(1).getUrl());
        assertEquals(Collections.singleton(kept), urls(ChannelManager.getInstance().getContainer().getChannels()));
        assertNotNull(SharedPreferencesManager.getInstance().getMessageChangeLogToken(kept));
    }

    /**
     * Returns the error that setup reports, or null when it succeeds. Every test starts by
     * asserting null.
     */
    private SendBirdException setup() throws InterruptedException {
        Result result = new Result();
        SendBirdSyncManager.setup(RuntimeEnvironment.getApplication(), mMe, result);
        return result.await();
    }

    /** The URLs of the channels the fetch inserted. */
    private Set<String> fetchChannels(GroupChannelListQuery query) throws InterruptedException {
        return urls(fetchChannels(query, EnumSet.of(ChannelEventAction.INSERT)));
    }

    /** The channels of the fetch's events of the given actions. */
    private List<GroupChannel> fetchChannels(GroupChannelListQuery query, Set<ChannelEventAction> actions) throws InterruptedException {
        // Synchronized, because the handler may add from another thread while the test thread
        // waits.
        List<GroupChannel> events = Collections.synchronizedList(new ArrayList<GroupChannel>());
        ChannelCollection collection = new ChannelCollection(query);
        collection.setCollectionHandler((c, channels, action) -> {
            if (actions.contains(action)) events.addAll(channels);
        });
        Result result = new Result();
        collection.fetch(result);
        // The fetch's error is ignored here. Callers check only which channels the events carried.
        result.await();
        // Removed after the fetch so this collection's handler gets no events from later steps.
        collection.remove();
        return events;
    }

    /** A collection on the first channel, at its newest end, after its first PREVIOUS fetch. */
    private Recorder openFetchedCollection() throws InterruptedException {
        // A latch and reference carry the created collection out of the create callback, with a 10
        // s limit.
        AtomicReference<MessageCollection> created = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        // Fills the channel cache first, so create can find channel 0 by URL.
        fetchChannels(GroupChannel.createMyGroupChannelListQuery());
        MessageCollection.create(mChannels.get(0).getUrl(), ALL, Long.MAX_VALUE, (collection, e) -> {
            created.set(collection);
            latch.countDown();
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        mCollections.add(created.get());
        Recorder recorder = new Recorder();
        created.get().setCollectionHandler(recorder);
        // The handler is set before the fetch so that no INSERT event is missed. The await below
        // blocks until all three message ids are seen.
        assertNull(fetch(created.get(), MessageCollection.Direction.PREVIOUS));
        Long[] ids = ids(mMessages.get(0)).toArray(new Long[0]);
        recorder.await(MessageEventAction.INSERT, ids);
        return recorder;
    }

    /** A collection on the first channel at the viewpoint syncs while the message table is away. */
    private void syncWithoutMessageTable(long viewpoint) throws InterruptedException {
        // The collection is built while the table is gone. The 300 ms sleep gives its sync time to
        // run and fail, and the table comes back before removal.
        messageTableAway(true);
        MessageCollection collection = new MessageCollection(mChannels.get(0), ALL, viewpoint);
        mCollections.add(collection);
        Thread.sleep(300);
        messageTableAway(false);
        collection.remove();
    }

    /** A collection on the first channel at the viewpoint fetches while paused; then sync resumes. */
    private Recorder fetchThenResume(long viewpoint, MessageCollection.Direction direction) throws InterruptedException {
        // Pausing before the fetch means the fetch is answered without a sync. resumeSync runs
        // only after the recorder is attached, so the sync's events are captured.
        SendBirdSyncManager.getInstance().pauseSync();
        MessageCollection collection = new MessageCollection(mChannels.get(0), ALL, viewpoint);
        mCollections.add(collection);
        Recorder recorder = new Recorder();
        collection.setCollectionHandler(recorder);
        assertNull(fetch(collection, direction));
        SendBirdSyncManager.getInstance().resumeSync();
        return recorder;
    }

    private static SendBirdException fetch(MessageCollection collection, MessageCollection.Direction direction) throws InterruptedException {
        Result result = new Result();
        collection.fetch(direction, result);
        return result.await();
    }

    /** Takes the cache's message table away, so its reads and writes fail, or puts it back. */
    private static void messageTableAway(boolean away) {
        // Opens the same database file the cache uses. Renaming the table makes SQL against
        // "message" fail until it is renamed back.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("syncmanager.db", 0, null);
        db.execSQL(away ? "ALTER TABLE message RENAME TO message_away" : "ALTER TABLE message_away RENAME TO message");
        db.close();
    }

    /**
     * A set, so comparisons ignore order and collapse duplicate URLs.
     */
    private static Set<String> urls(List<GroupChannel> channels) {
        Set<String> urls = new HashSet<>();
        for (GroupChannel channel : channels) urls.add(channel.getUrl());
        return urls;
    }

    /**
     * A set of ids, so an assertion holds whatever order or batching the events came in.
     */
    private static Set<Long> ids(List<BaseMessage> messages) {
        Set<Long> ids = new HashSet<>();
        for (BaseMessage message : messages) ids.add(message.getMessageId());
        return ids;
    }

    /**
     * Bridges a CompletionHandler callback to the test thread. It counts down once and keeps the
     * error, which is null on success.
     */
    private static class Result implements CompletionHandler {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        /**
         * Written on the callback's thread and read by the test thread after the latch opens.
         */
        private volatile SendBirdException mError;

        @Override
        public void onCompleted(SendBirdException e) {
            mError = e;
            mLatch.countDown();
        }

        SendBirdException await() throws InterruptedException {
            // Fails the test with "no callback" if nothing arrives within 10 s. Otherwise it
            // returns the stored error.
            assertTrue("no callback", mLatch.await(10, TimeUnit.SECONDS));
            return mError;
        }
    }

    /** Collects the message ids of each event; events come on threads of their own. */
    private static class Recorder implements MessageCollectionHandler {
        /**
         * Each entry is {action, message id}. All access is synchronized on the recorder.
         */
        private final List<Object[]> mEvents = new ArrayList<>();

        @Override
        public synchronized void onMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
            // One entry per message, so one event carrying three messages adds three entries.
            for (BaseMessage message : messages) mEvents.add(new Object[]{action, message.getMessageId()});
            // Wakes any await blocked in wait, so it can check the ids again.
            notifyAll();
        }

        synchronized Set<Long> ids(MessageEventAction action) {
            Set<Long> ids = new HashSet<>();
            // The == comparison works because enum constants are singletons.
            for (Object[] event : mEvents) if (event[0] == action) ids.add((Long) event[1]);
            return ids;
        }

        /**
         * Passes once every expected id has appeared under the action, in any order and across any
         * number of events. For example, await(INSERT, 5L, 7L) succeeds after events {5} and later
         * {7, 9}.
         */
        synchronized void await(MessageEventAction action, Long... expected) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10_000;
            while (!ids(action).containsAll(Arrays.asList(expected)) && System.currentTimeMillis() < deadline) {
                // Waiting releases the monitor so onMessageEvent can add entries. The 100 ms cap
                // re-checks the 10 s deadline even when no event arrives.
                wait(100);
            }
            // The final check runs after the deadline too, and its message gives the number of
            // entries recorded.
            assertTrue(action + " " + Arrays.toString(expected) + " not in " + mEvents.size() + " events",
                    ids(action).containsAll(Arrays.asList(expected)));
        }
    }
}
