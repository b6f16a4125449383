/*
 * A process-wide singleton, made by init and fetched by getInstance, that stores group channels,
 * messages and message chunks as serialized blobs keyed by the owning user id. Channel and message
 * calls open the writable database, run their statements (batches inside one transaction) and
 * report through the container handler types, turning any RuntimeException into a
 * SendBirdException. Messages removed by removeMessages are flagged rather than deleted, and reads
 * skip flagged or invisible rows. The chunk methods and both clearCache methods take no handler
 * and let database errors reach their caller.
 */
package com.sendbird.syncmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.DatabaseContract.GroupChannelEntry;
import com.sendbird.syncmanager.DatabaseContract.MessageChunkEntry;
import com.sendbird.syncmanager.DatabaseContract.MessageEntry;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local SQLite cache of the tables in DatabaseContract. Every row belongs to one user. Each
 * call works on the caller's thread and calls its handler once, on that thread, after the
 * database work is done; a database failure reaches the handler as the error.
 */
class DatabaseController {
    private static final String DATABASE_NAME = "syncmanager.db";
    /**
     * At version 1, onUpgrade runs only once this number is raised.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Placeholder order is channel url first, user id second; every argument array used with this
     * key lists them in that order.
     */
    private static final String CHANNEL_KEY = GroupChannelEntry.COLUMN_NAME_CHANNEL_URL + " = ? AND " + GroupChannelEntry.COLUMN_NAME_USER_ID + " = ?";
    /**
     * The message id is bound as a string, first, then the user id.
     */
    private static final String MESSAGE_KEY = MessageEntry.COLUMN_NAME_MESSAGE_ID + " = ? AND " + MessageEntry.COLUMN_NAME_USER_ID + " = ?";

    /**
     * Set once by init and never cleared.
     */
    private static DatabaseController sInstance;

    private final SQLiteOpenHelper mHelper;

    private DatabaseController(Context context) {
        // The helper does not touch the file until the first getWritableDatabase call in db().
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                createTables(db);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                // createTables also runs on every open, so the CREATE statements in
                // DatabaseContract have to succeed when the tables already exist.
                createTables(db);
            }
        };
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL(DatabaseContract.CREATE_CHANNEL_TABLE);
        db.execSQL(DatabaseContract.CREATE_MESSAGE_TABLE);
        db.execSQL(DatabaseContract.CREATE_CHUNK_TABLE);
    }

    /**
     * Only the first context is kept. Later calls are ignored, as setup may run many times.
     */
    static synchronized void init(Context context) {
        // A later call with another context keeps the first instance and its context.
        if (sInstance == null) {
            sInstance = new DatabaseController(context);
        }
    }

    static DatabaseController getInstance() {
        if (sInstance == null) {
            // Any use before init fails here rather than with a null pointer later.
            throw new RuntimeException("DatabaseController hasn't been initialized. Try DatabaseController.init first");
        }
        return sInstance;
    }

    private SQLiteDatabase db() {
        // The helper keeps the opened database; the first call creates or opens the file and may
        // throw SQLiteException, a RuntimeException that the callers catch.
        return mHelper.getWritableDatabase();
    }

    private static SendBirdException toError(RuntimeException e) {
        // The message is e.toString(), which holds the exception's class name followed by its
        // message.
        return new SendBirdException(e.toString());
    }

    /**
     * Opens the database, which creates its tables, and reports whether that worked.
     */
    void open(CompletionHandler handler) {
        SendBirdException error = null;
        try {
            // Called only for the side effect of opening; the returned database is not kept here.
            db();
        } catch (RuntimeException e) {
            error = toError(e);
        }
        handler.onCompleted(error);
    }

    /*
        Channels
     */

    /**
     * Gives (null, null) when the channel is not cached.
     */
    void getChannel(String userId, String channelUrl, ChannelContainer.GetChannelHandler handler) {
        GroupChannel channel = null;
        // try-with-resources closes the cursor on success and on failure alike.
        try (Cursor cursor = db().query(GroupChannelEntry.TABLE_NAME, new String[]{GroupChannelEntry.COLUMN_NAME_SERIALIZED_DATA},
                CHANNEL_KEY, new String[]{channelUrl, userId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read.
                channel = GroupChannel.buildFromSerializedData(cursor.getBlob(0));
            }
        } catch (RuntimeException e) {
            handler.onResult(null, toError(e));
            return;
        }
        // Called outside the try, so an exception thrown by the handler is not caught and reported
        // as a second, failing result.
        handler.onResult(channel, null);
    }

    void getAllChannels(String userId, ChannelContainer.GetChannelsHandler handler) {
        List<GroupChannel> channels = new ArrayList<>();
        try (Cursor cursor = db().query(GroupChannelEntry.TABLE_NAME, new String[]{GroupChannelEntry.COLUMN_NAME_SERIALIZED_DATA},
                GroupChannelEntry.COLUMN_NAME_USER_ID + " = ?", new String[]{userId}, null, null, null)) {
            while (cursor.moveToNext()) {
                channels.add(GroupChannel.buildFromSerializedData(cursor.getBlob(0)));
            }
        } catch (RuntimeException e) {
            // On failure the handler gets an empty list rather than null.
            handler.onResult(new ArrayList<GroupChannel>(), toError(e));
            return;
        }
        handler.onResult(channels, null);
    }

    /**
     * Writes every channel in one transaction and hands back all of them as written.
     */
    void upsertChannels(String userId, List<GroupChannel> channels, ChannelContainer.UpdateChannelHandler handler) {
        try {
            SQLiteDatabase db = db();
            // All channels share one transaction; if any write throws, endTransaction runs without
            // setTransactionSuccessful and every write of the batch is rolled back.
            db.beginTransaction();
            try {
                for (GroupChannel channel : channels) {
                    ContentValues values = new ContentValues();
                    values.put(GroupChannelEntry.COLUMN_NAME_CHANNEL_URL, channel.getUrl());
                    values.put(GroupChannelEntry.COLUMN_NAME_USER_ID, userId);
                    values.put(GroupChannelEntry.COLUMN_NAME_SERIALIZED_DATA, channel.serialize());
                    // CONFLICT_REPLACE deletes a row that clashes on a unique constraint and
                    // inserts the new one; which columns are unique is set by DatabaseContract.
                    db.insertWithOnConflict(GroupChannelEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            handler.onResult(new ArrayList<GroupChannel>(), toError(e));
            return;
        }
        // The handler gets a new list, so changing it leaves the caller's list alone.
        handler.onResult(new ArrayList<>(channels), null);
    }

    /**
     * Succeeds when no row matched as well.
     */
    void deleteChannel(String userId, String channelUrl, CompletionHandler handler) {
        deleteChannels(userId, Collections.singletonList(channelUrl), handler);
    }

    void deleteChannels(String userId, List<String> channelUrls, CompletionHandler handler) {
        try {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (String channelUrl : channelUrls) {
                    // An empty list commits an empty transaction and still reports success.
                    db.delete(GroupChannelEntry.TABLE_NAME, CHANNEL_KEY, new String[]{channelUrl, userId});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            handler.onCompleted(toError(e));
            return;
        }
        handler.onCompleted(null);
    }

    /**
     * Empties all three tables, for every user.
     */
    void clearCache() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // No user filter here, unlike every other delete in this class.
            db.delete(GroupChannelEntry.TABLE_NAME, null, null);
            db.delete(MessageEntry.TABLE_NAME, null, null);
            db.delete(MessageChunkEntry.TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the current user's channel row, messages and chunks of that channel.
     */
    void clearCache(String channelUrl) {
        // The user id comes from SendBirdSyncManager, not a parameter; channel url then user id
        // matches all three where clauses below.
        String[] args = {channelUrl, SendBirdSyncManager.getInstance().getUserId()};
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete(GroupChannelEntry.TABLE_NAME, CHANNEL_KEY, args);
            db.delete(MessageEntry.TABLE_NAME, MessageEntry.COLUMN_NAME_CHANNEL_URL + " = ? AND " + MessageEntry.COLUMN_NAME_USER_ID + " = ?", args);
            db.delete(MessageChunkEntry.TABLE_NAME, MessageChunkEntry.COLUMN_NAME_CHANNEL_URL + " = ? AND " + MessageChunkEntry.COLUMN_NAME_USER_ID + " = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /*
        Messages
     */

    /**
     * A message with a row is overwritten and listed as updated; one without is inserted and
     * listed as inserted, but only when shouldUpsert is set. A deleted message stays deleted, so a
     * page fetched before the delete cannot bring it back.
     */
    void upsertMessages(String userId, List<BaseMessage> messages, boolean shouldUpsert, MessageContainer.UpsertMessageHandler handler) {
        // Filled as rows are written; on failure they are dropped and the handler gets fresh empty
        // lists, matching the rolled-back transaction.
        List<BaseMessage> inserted = new ArrayList<>();
        List<BaseMessage> updated = new ArrayList<>();
        try {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (BaseMessage message : messages) {
                    String[] key = {String.valueOf(message.getMessageId()), userId};
                    // Null means the message has no row; otherwise it holds that row's deleted
                    // flag.
                    Integer isDeleted = null;
                    try (Cursor cursor = db.query(MessageEntry.TABLE_NAME, new String[]{MessageEntry.COLUMN_NAME_IS_DELETED},
                            MESSAGE_KEY, key, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            isDeleted = cursor.getInt(0);
                        }
                    }
                    // Cases: no row and shouldUpsert false is skipped; a row flagged 1 is skipped
                    // whatever shouldUpsert is; no row and shouldUpsert true is inserted; a row
                    // flagged 0 is updated.
                    if ((isDeleted == null && !shouldUpsert) || (isDeleted != null && isDeleted == 1)) {
                        continue;
                    }

                    // Only these three columns change on update, so the key and both flags of an
                    // existing row stay as they were.
                    ContentValues values = new ContentValues();
                    values.put(MessageEntry.COLUMN_NAME_CREATED_AT, message.getCreatedAt());
                    values.put(MessageEntry.COLUMN_NAME_CHANNEL_URL, message.getChannelUrl());
                    values.put(MessageEntry.COLUMN_NAME_SERIALIZED_DATA, message.serialize());
                    if (isDeleted == null) {
                        values.put(MessageEntry.COLUMN_NAME_MESSAGE_ID, message.getMessageId());
                        values.put(MessageEntry.COLUMN_NAME_USER_ID, userId);
                        values.put(MessageEntry.COLUMN_NAME_IS_DELETED, 0);
                        values.put(MessageEntry.COLUMN_NAME_IS_VISIBLE, 1);
                        // insertOrThrow throws on a constraint failure, which rolls back the whole
                        // batch and reports the error.
                        db.insertOrThrow(MessageEntry.TABLE_NAME, null, values);
                        inserted.add(message);
                    } else {
                        db.update(MessageEntry.TABLE_NAME, values, MESSAGE_KEY, key);
                        updated.add(message);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            handler.onResult(new ArrayList<BaseMessage>(), new ArrayList<BaseMessage>(), toError(e));
            return;
        }
        handler.onResult(inserted, updated, null);
    }

    /**
     * Marks the messages deleted. An id with no row yet gets a deleted row, which keeps a later
     * upsert of that message out.
     */
    void removeMessages(String userId, List<Long> messageIds, CompletionHandler handler) {
        try {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // One set of values serves every update in the loop.
                ContentValues deleted = new ContentValues();
                deleted.put(MessageEntry.COLUMN_NAME_IS_DELETED, 1);
                for (Long messageId : messageIds) {
                    // update returns the number of rows changed; zero means the message has no row
                    // yet.
                    if (db.update(MessageEntry.TABLE_NAME, deleted, MESSAGE_KEY, new String[]{String.valueOf(messageId), userId}) == 0) {
                        // Copies the deleted flag and adds the key; other columns take the table's
                        // defaults, and getMessages never reads rows flagged deleted.
                        ContentValues row = new ContentValues(deleted);
                        row.put(MessageEntry.COLUMN_NAME_MESSAGE_ID, messageId);
                        row.put(MessageEntry.COLUMN_NAME_USER_ID, userId);
                        db.insertOrThrow(MessageEntry.TABLE_NAME, null, row);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            handler.onCompleted(toError(e));
            return;
        }
        handler.onCompleted(null);
    }

    /**
     * The up to limit messages of the channel nearest to timestamp in one direction (after it for
     * next, before it for previous; inclusive takes messages at timestamp too), among those
     * created in [from, to] that pass the filter. Handed back oldest first.
     */
    void getMessages(String userId, String channelUrl, MessageFilter filter, long timestamp, boolean isNext, boolean isInclusive,
                     long from, long to, int limit, MessageContainer.GetMessagesHandler handler) {
        // Example: isNext false and isInclusive true give the comparison <= and descending order.
        String comparison = (isNext ? ">" : "<") + (isInclusive ? "=" : "");
        String order = isNext ? " ASC" : " DESC";
        // The deleted and visible tests exclude the tombstone rows made by removeMessages.
        String selection = MessageEntry.COLUMN_NAME_USER_ID + " = ? AND "
                + MessageEntry.COLUMN_NAME_CHANNEL_URL + " = ? AND "
                + MessageEntry.COLUMN_NAME_IS_DELETED + " = 0 AND "
                + MessageEntry.COLUMN_NAME_IS_VISIBLE + " = 1 AND "
                + MessageEntry.COLUMN_NAME_CREATED_AT + " " + comparison + " ? AND "
                + MessageEntry.COLUMN_NAME_CREATED_AT + " BETWEEN ? AND ?";
        // Argument order follows the placeholders: user, channel, timestamp, then the from and to
        // bounds, which BETWEEN includes.
        String[] args = {userId, channelUrl, String.valueOf(timestamp), String.valueOf(from), String.valueOf(to)};

        List<BaseMessage> messages = new ArrayList<>();
        // Ties on creation time are broken by message id in the same direction, so equal
        // timestamps come back in a fixed order.
        try (Cursor cursor = db().query(MessageEntry.TABLE_NAME, new String[]{MessageEntry.COLUMN_NAME_SERIALIZED_DATA}, selection, args,
                null, null, MessageEntry.COLUMN_NAME_CREATED_AT + order + ", " + MessageEntry.COLUMN_NAME_MESSAGE_ID + order)) {
            // The filter needs the message itself, so rows are read until enough of them pass.
            while (messages.size() < limit && cursor.moveToNext()) {
                BaseMessage message = BaseMessage.buildFromSerializedData(cursor.getBlob(0));
                // limit counts only messages that pass the filter; a limit of zero or less reads
                // no rows and returns an empty list.
                if (filter.match(message)) {
                    messages.add(message);
                }
            }
        } catch (RuntimeException e) {
            handler.onResult(new ArrayList<BaseMessage>(), toError(e));
            return;
        }

        // Example: messages at 80, 90, 100 and 110, timestamp 100, previous, not inclusive, limit
        // 2: rows are read as 90 then 80, and reversing gives 80, 90. Next with inclusive gives
        // 100, 110 as read.
        if (!isNext) {
            Collections.reverse(messages);
        }
        handler.onResult(messages, null);
    }

    /*
        Message chunks
     */

    /**
     * Throws if the database fails.
     */
    List<MessageChunk> getChunks(String userId) {
        List<MessageChunk> chunks = new ArrayList<>();
        // The column order here fixes the cursor indexes 0 to 6 read below.
        try (Cursor cursor = db().query(MessageChunkEntry.TABLE_NAME,
                new String[]{MessageChunkEntry.COLUMN_NAME_CHUNK_ID, MessageChunkEntry.COLUMN_NAME_CHANNEL_URL,
                        MessageChunkEntry.COLUMN_NAME_START_AT, MessageChunkEntry.COLUMN_NAME_END_AT, MessageChunkEntry.COLUMN_NAME_FILTER,
                        MessageChunkEntry.COLUMN_NAME_START_SYNCED, MessageChunkEntry.COLUMN_NAME_END_SYNCED},
                MessageChunkEntry.COLUMN_NAME_USER_ID + " = ?", new String[]{userId}, null, null, null)) {
            while (cursor.moveToNext()) {
                // The synced flags are stored as 1 or 0, and any other value reads as false; the
                // filter is rebuilt from the text that saveChunk wrote with serialize.
                chunks.add(new MessageChunk(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                        MessageFilter.fromString(cursor.getString(4)), cursor.getInt(5) == 1, cursor.getInt(6) == 1));
            }
        }
        return chunks;
    }

    /**
     * Writes the chunk and deletes the rows of the chunks it absorbed, in one transaction. Throws
     * if the database fails.
     */
    void saveChunk(String userId, MessageChunk chunk, List<String> absorbedChunkIds) {
        // Every column value is read from this copy rather than from the live chunk.
        MessageChunk snapshot = chunk.copy();
        ContentValues values = new ContentValues();
        values.put(MessageChunkEntry.COLUMN_NAME_CHUNK_ID, snapshot.getId());
        values.put(MessageChunkEntry.COLUMN_NAME_USER_ID, userId);
        values.put(MessageChunkEntry.COLUMN_NAME_CHANNEL_URL, snapshot.getChannelUrl());
        values.put(MessageChunkEntry.COLUMN_NAME_START_AT, snapshot.getStartAt());
        values.put(MessageChunkEntry.COLUMN_NAME_END_AT, snapshot.getEndAt());
        values.put(MessageChunkEntry.COLUMN_NAME_FILTER, snapshot.getFilter().serialize());
        values.put(MessageChunkEntry.COLUMN_NAME_START_SYNCED, snapshot.isStartSynced() ? 1 : 0);
        values.put(MessageChunkEntry.COLUMN_NAME_END_SYNCED, snapshot.isEndSynced() ? 1 : 0);

        // No catch here: on failure endTransaction rolls back and the exception reaches the
        // caller.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Deletes come before the insert so that, if the chunk's own id is among
            // absorbedChunkIds, the new row survives; the reverse order would delete it.
            for (String chunkId : absorbedChunkIds) {
                db.delete(MessageChunkEntry.TABLE_NAME, MessageChunkEntry.COLUMN_NAME_CHUNK_ID + " = ? AND " + MessageChunkEntry.COLUMN_NAME_USER_ID + " = ?",
                        new String[]{chunkId, userId});
            }
            // A row with the same chunk id is replaced by this one.
            db.insertWithOnConflict(MessageChunkEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
