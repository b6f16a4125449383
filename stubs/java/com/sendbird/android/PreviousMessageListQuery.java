// Stand-in for the chat SDK (not served): pages backwards through a channel's messages, from the
// newest, for this device's connection.
package com.sendbird.android;

import java.util.Collections;
import java.util.List;

public class PreviousMessageListQuery {

    public interface MessageListQueryResult {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    private final String mChannelUrl;
    /** Each page holds messages created before this; it moves to the oldest one returned. */
    private long mBefore = Long.MAX_VALUE;

    PreviousMessageListQuery(String channelUrl) {
        mChannelUrl = channelUrl;
    }

    /** The next limit older messages: newest first if reverse, else ascending. Empty at the end. */
    public synchronized void load(int limit, boolean reverse, MessageListQueryResult handler) {
        List<BaseMessage> page;
        try {
            page = ChatServer.INSTANCE.messages(SendBird.device(), mChannelUrl, mBefore, limit, false, 0, false,
                    null, null, null);
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(null, e);
            return;
        }
        if (!page.isEmpty()) mBefore = page.get(0).getCreatedAt();
        if (reverse) Collections.reverse(page);
        if (handler != null) handler.onResult(page, null);
    }
}
