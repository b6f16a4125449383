// Stand-in for the chat SDK (not served): a message from the service itself, with no sender.
package com.sendbird.android;

import java.util.Objects;

public class AdminMessage extends BaseMessage {
    final String mMessage;

    /** For tests only: the in-process server never creates admin messages itself. */
    public AdminMessage(long messageId, String channelUrl, long createdAt, String message) {
        super(messageId, channelUrl, createdAt, 0, "", null);
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(mMessage, ((AdminMessage) o).mMessage);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
