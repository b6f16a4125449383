package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.MessageCollection;

/**
 * Result of MessageCollection.create: the collection, or null and the error.
 */
public interface MessageCollectionCreateHandler {
    void onResult(MessageCollection collection, SendBirdException e);
}
