// Stand-in for the chat SDK (not served): a channel anyone may enter, held by the in-process
// ChatServer.
package com.sendbird.android;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OpenChannel extends BaseChannel {

    public interface OpenChannelCreateHandler {
        void onResult(OpenChannel channel, SendBirdException e);
    }

    public interface OpenChannelEnterHandler {
        void onResult(SendBirdException e);
    }

    /** Ids of the users who entered; guarded by the server. */
    final Set<String> mParticipantIds = new HashSet<>();

    OpenChannel(String url, String name, long createdAt) {
        super(url, name, createdAt);
    }

    /** Pages through all open channels, oldest first. */
    public static OpenChannelListQuery createOpenChannelListQuery() {
        return new OpenChannelListQuery();
    }

    /**
     * Creates a channel named name ("" if null). The cover URL, data and operator ids are accepted
     * but not kept: nothing reads them.
     */
    public static void createChannelWithOperatorUserIds(String name, String coverUrl, String data,
                                                        List<String> operatorUserIds, OpenChannelCreateHandler handler) {
        ChatServer.INSTANCE.createOpenChannel(SendBird.device(), name, handler);
    }

    /** Adds the current user to the participants (once). */
    public void enter(OpenChannelEnterHandler handler) {
        ChatServer.INSTANCE.enter(SendBird.device(), this, handler);
    }

    public int getParticipantCount() {
        return ChatServer.INSTANCE.participantCount(this);
    }
}
