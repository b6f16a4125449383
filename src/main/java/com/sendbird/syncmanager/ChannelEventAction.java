package com.sendbird.syncmanager;

/**
 * What a ChannelCollection event did to the channels it carries.
 */
public enum ChannelEventAction {
    INSERT,
    UPDATE,
    MOVE,
    REMOVE
}
