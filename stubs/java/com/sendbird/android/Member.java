// Stand-in for the chat SDK (not served): a user's membership in a group channel, with its state.
package com.sendbird.android;

public class Member extends User {

    public enum MemberState {
        NONE,
        INVITED,
        JOINED
    }

    final MemberState mState;

    Member(User user, MemberState state) {
        super(user.getUserId(), user.getNickname(), user.getProfileUrl());
        mState = state;
    }
}
