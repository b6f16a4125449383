// Stand-in for the chat SDK (not served): a chat user as the in-process server knows it.
package com.sendbird.android;

import java.io.Serializable;

public class User implements Serializable {
    final String mUserId;
    String mNickname;
    String mProfileUrl;

    User(String userId, String nickname, String profileUrl) {
        mUserId = userId;
        mNickname = nickname;
        mProfileUrl = profileUrl;
    }

    public String getUserId() {
        return mUserId;
    }

    /** "" until the user sets one. */
    public String getNickname() {
        return mNickname;
    }

    /** "" until the user sets one. */
    public String getProfileUrl() {
        return mProfileUrl;
    }

    /** A snapshot, so later profile changes do not alter messages already sent. */
    User copy() {
        return new User(mUserId, mNickname, mProfileUrl);
    }
}
