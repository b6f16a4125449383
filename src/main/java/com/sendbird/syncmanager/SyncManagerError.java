/*
 * Holds fixed error message texts that sync operations can report.
 */
package com.sendbird.syncmanager;

class SyncManagerError {
    public static final String ERR_MESSAGE_USER_ID_DOES_NOT_EXIST_ERROR = "User ID does not exist.";
    public static final String ERR_MESSAGE_FETCH_IS_IN_PROGRESS = "Fetch is in progress.";
    public static final String ERR_MESSAGE_GROUP_CHANNEL_NOT_EXISTS = "Group channel does not exist";
}
