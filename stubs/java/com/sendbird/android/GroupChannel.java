// Stand-in for the chat SDK (not served): a channel of a fixed set of members, held by the
// in-process ChatServer. serialize() / buildFromSerializedData() round-trip every field.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class GroupChannel extends BaseChannel {

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    final String mCustomType;
    final ArrayList<Member> mMembers;
    /** The newest message, null while the channel has none; set by the server. */
    volatile BaseMessage mLastMessage;

    GroupChannel(String url, String name, long createdAt, String customType, ArrayList<Member> members) {
        super(url, name, createdAt);
        mCustomType = customType;
        mMembers = members;
    }

    /**
     * For tests only: creates a channel whose members are the current user and userIds, all
     * joined. Null name or custom type become "".
     */
    public static void createChannelWithUserIds(List<String> userIds, String name, String customType,
                                                GroupChannelCreateHandler handler) {
        ChatServer.INSTANCE.createGroupChannel(SendBird.device(), userIds, name, customType, handler);
    }

    /** For tests only: a query over the channels the current user is a member of. */
    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    public BaseMessage getLastMessage() {
        return mLastMessage;
    }

    /** The stand-in creates no super channels. */
    public boolean isSuper() {
        return false;
    }

    /** The stand-in creates no public channels. */
    public boolean isPublic() {
        return false;
    }

    /** "" when unset. */
    public String getCustomType() {
        return mCustomType;
    }

    public List<Member> getMembers() {
        return mMembers;
    }

    /** The current user's state in this channel; NONE if not a member or not connected. */
    public Member.MemberState getMyMemberState() {
        User me = SendBird.getCurrentUser();
        return me == null ? Member.MemberState.NONE : memberState(me.getUserId());
    }

    Member.MemberState memberState(String userId) {
        for (Member member : mMembers) {
            if (member.getUserId().equals(userId)) return member.mState;
        }
        return Member.MemberState.NONE;
    }

    public byte[] serialize() {
        return ChatServer.toBytes(this);
    }

    /** Null when the bytes do not hold a group channel. */
    public static GroupChannel buildFromSerializedData(byte[] data) {
        Object o = ChatServer.fromBytes(data);
        return o instanceof GroupChannel ? (GroupChannel) o : null;
    }
}
