// Stand-in for the chat SDK (not served): pages through the open channels of the in-process
// ChatServer for this device's connection.
package com.sendbird.android;

import java.util.List;

public class OpenChannelListQuery {

    public interface OpenChannelListQueryResultHandler {
        void onResult(List<OpenChannel> list, SendBirdException e);
    }

    final int mLimit = 20;
    /** How many channels earlier pages returned. */
    int mOffset;
    boolean mHasNext = true;

    OpenChannelListQuery() {
    }

    /** The next page of up to 20 channels, oldest first; empty after the last one. */
    public void next(OpenChannelListQueryResultHandler handler) {
        ChatServer.INSTANCE.nextOpenChannels(SendBird.device(), this, handler);
    }

    /** False once a page has reached the last channel. */
    public boolean hasNext() {
        return mHasNext;
    }
}
