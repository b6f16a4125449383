/*
 * Holds the SQLite table and column names and the CREATE TABLE statements for three tables:
 * message chunks, messages and group channels. Each table's primary key pairs its own id with
 * user_id, so rows for different users can live in one database. The statements use IF NOT EXISTS,
 * so running them again leaves existing tables and their rows untouched.
 */
package com.sendbird.syncmanager;

import android.provider.BaseColumns;

/**
 * Final with a private constructor, so it is used only as a holder of constants and is never
 * instantiated.
 */
final class DatabaseContract {

    private DatabaseContract() {}

    /**
     * Implementing BaseColumns adds the standard _ID and _COUNT names; the statements below key
     * their tables on composite columns instead.
     */
    static class MessageChunkEntry implements BaseColumns {
        static final String TABLE_NAME = "message_chunk";
        static final String COLUMN_NAME_CHUNK_ID = "chunk_id";
        static final String COLUMN_NAME_USER_ID = "user_id";
        static final String COLUMN_NAME_CHANNEL_URL = "channel_url";
        static final String COLUMN_NAME_START_AT = "start_at";
        static final String COLUMN_NAME_END_AT = "end_at";
        static final String COLUMN_NAME_FILTER = "filter";
        /**
         * Both sync flags are INTEGER columns that default to 0 when an insert leaves them out.
         */
        static final String COLUMN_NAME_START_SYNCED = "start_synced";
        static final String COLUMN_NAME_END_SYNCED = "end_synced";
    }

    static class MessageEntry implements BaseColumns {
        static final String TABLE_NAME = "message";
        static final String COLUMN_NAME_MESSAGE_ID = "message_id";
        static final String COLUMN_NAME_USER_ID = "user_id";
        static final String COLUMN_NAME_CREATED_AT = "created_at";
        static final String COLUMN_NAME_CHANNEL_URL = "channel_url";
        static final String COLUMN_NAME_SERIALIZED_DATA = "serialized_data";
        /**
         * Booleans are stored as INTEGER flags, because SQLite has no boolean column type.
         */
        static final String COLUMN_NAME_IS_DELETED = "is_deleted";
        static final String COLUMN_NAME_IS_VISIBLE = "is_visible";
    }

    static class GroupChannelEntry implements  BaseColumns {
        static final String TABLE_NAME = "group_channel";
        static final String COLUMN_NAME_CHANNEL_URL = "channel_url";
        static final String COLUMN_NAME_USER_ID = "user_id";
        static final String COLUMN_NAME_SERIALIZED_DATA = "serialized_data";
    }

    /**
     * The key is (channel_url, user_id): the same channel may be stored once for each user, and a
     * second row for the same pair violates the key.
     */
    static final String CREATE_CHANNEL_TABLE =
            "CREATE TABLE IF NOT EXISTS " + GroupChannelEntry.TABLE_NAME + " (" +
                    GroupChannelEntry.COLUMN_NAME_CHANNEL_URL + " TEXT, " +
                    GroupChannelEntry.COLUMN_NAME_USER_ID + " TEXT, " +
                    GroupChannelEntry.COLUMN_NAME_SERIALIZED_DATA + " BLOB, " +
                    "PRIMARY KEY (" + GroupChannelEntry.COLUMN_NAME_CHANNEL_URL + ", " + GroupChannelEntry.COLUMN_NAME_USER_ID + "))";

    /**
     * Keyed by (message_id, user_id), with created_at as an INTEGER column, and the message itself
     * kept as a BLOB in serialized_data.
     */
    static final String CREATE_MESSAGE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + MessageEntry.TABLE_NAME + " (" +
                    MessageEntry.COLUMN_NAME_MESSAGE_ID + " INTEGER, " +
                    MessageEntry.COLUMN_NAME_USER_ID + " TEXT, " +
                    MessageEntry.COLUMN_NAME_CREATED_AT + " INTEGER, " +
                    MessageEntry.COLUMN_NAME_CHANNEL_URL + " TEXT, " +
                    MessageEntry.COLUMN_NAME_SERIALIZED_DATA + " BLOB, " +
                    MessageEntry.COLUMN_NAME_IS_DELETED + " INTEGER, " +
                    MessageEntry.COLUMN_NAME_IS_VISIBLE + " INTEGER," +
                    "PRIMARY KEY (" + MessageEntry.COLUMN_NAME_MESSAGE_ID + ", " + MessageEntry.COLUMN_NAME_USER_ID + "))";

    /**
     * chunk_id is TEXT and shares the key with user_id; start_at and end_at are INTEGER columns,
     * and filter is TEXT.
     */
    static final String CREATE_CHUNK_TABLE =
            "CREATE TABLE IF NOT EXISTS " + MessageChunkEntry.TABLE_NAME + " (" +
                    MessageChunkEntry.COLUMN_NAME_CHUNK_ID + " TEXT, " +
                    MessageChunkEntry.COLUMN_NAME_USER_ID + " TEXT, " +
                    MessageChunkEntry.COLUMN_NAME_CHANNEL_URL + " TEXT, " +
                    MessageChunkEntry.COLUMN_NAME_START_AT + " INTEGER, " +
                    MessageChunkEntry.COLUMN_NAME_END_AT + " INTEGER, " +
                    MessageChunkEntry.COLUMN_NAME_FILTER + " TEXT, " +
                    MessageChunkEntry.COLUMN_NAME_START_SYNCED + " INTEGER DEFAULT 0, " +
                    MessageChunkEntry.COLUMN_NAME_END_SYNCED + " INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (" + MessageChunkEntry.COLUMN_NAME_CHUNK_ID + ", " + MessageChunkEntry.COLUMN_NAME_USER_ID + "))";
}
