// Stand-in for the chat SDK (not served): a text message sent by a user through the in-process
// server.
package com.sendbird.android;

import java.util.Objects;

public class UserMessage extends BaseMessage {
    final String mRequestId;
    final String mMessage;

    UserMessage(long messageId, String channelUrl, long createdAt, long updatedAt, User sender, String requestId, String message) {
        super(messageId, channelUrl, createdAt, updatedAt, "", sender);
        mRequestId = requestId;
        mMessage = message;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(mRequestId, ((UserMessage) o).mRequestId)
                && Objects.equals(mMessage, ((UserMessage) o).mMessage);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
