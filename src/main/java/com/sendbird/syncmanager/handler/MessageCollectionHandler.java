package com.sendbird.syncmanager.handler;

import com.sendbird.android.BaseMessage;
import com.sendbird.syncmanager.MessageCollection;
import com.sendbird.syncmanager.MessageEventAction;

import java.util.List;

/**
 * Receives the changes of a MessageCollection. CLEAR comes with an empty list on the caller's
 * thread; every other event comes on a thread of its own.
 */
public interface MessageCollectionHandler {
    void onMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action);
}
