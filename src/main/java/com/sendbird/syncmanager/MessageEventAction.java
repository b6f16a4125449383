package com.sendbird.syncmanager;

/**
 * What a MessageCollection event did to the messages it carries.
 */
public enum MessageEventAction {
    INSERT,
    UPDATE,
    REMOVE,
    CLEAR
}
