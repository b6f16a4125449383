// Stand-in for the chat SDK (not served): the in-process "server". One object holds the service's
// state (users, open and group channels, messages per channel, push tokens, change logs) and the
// connected parties. State is guarded by this object's lock; callbacks and event deliveries run
// after the lock is released, on the caller's thread.
package com.sendbird.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ChatServer {
    /** Error codes of the stand-in. */
    static final int CODE_NOT_INITIALIZED = 1;
    static final int CODE_NOT_CONNECTED = 2;
    static final int CODE_NOT_FOUND = 3;
    static final int CODE_INVALID = 4;

    static final ChatServer INSTANCE = new ChatServer();

    private static final int CHANGE_LOG_PAGE_SIZE = 100;

    /** One edit or deletion of a message, in the order they happened. */
    private static final class Change {
        final long mTimestamp;
        final long mMessageId;
        final boolean mDeleted;

        Change(long timestamp, long messageId, boolean deleted) {
            mTimestamp = timestamp;
            mMessageId = messageId;
            mDeleted = deleted;
        }
    }

    private String mAppId;
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, Set<String>> mPushTokens = new HashMap<>();
    /** Open and group channels by URL, in creation order. */
    private final Map<String, BaseChannel> mChannels = new LinkedHashMap<>();
    /** Per channel URL, ascending by createdAt. */
    private final Map<String, List<BaseMessage>> mMessages = new HashMap<>();
    private final Map<String, List<Change>> mChangeLogs = new HashMap<>();
    private final List<SendBird.Connection> mConnections = new ArrayList<>();
    private long mLastTimestamp;
    private long mLastMessageId;

    private ChatServer() {
    }

    /* Users and connections */

    synchronized void init(String appId) {
        mAppId = appId;
    }

    /**
     * The handler runs before this returns, whereas the SDK's connect returns at once and calls
     * its handler later, once the server has answered.
     */
    void connect(SendBird.Connection connection, String userId, SendBird.ConnectHandler handler) {
        User user;
        try {
            synchronized (this) {
                if (mAppId == null) {
                    throw new SendBirdException("SendBird.init must be called before connect.", CODE_NOT_INITIALIZED);
                }
                if (userId == null || userId.isEmpty()) throw invalid("The user id is empty.");
                user = userRecord(userId);
                connection.mUser = user;
                if (!mConnections.contains(connection)) mConnections.add(connection);
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onConnected(null, e);
            return;
        }
        if (handler != null) handler.onConnected(user, null);
    }

    synchronized void disconnect(SendBird.Connection connection) {
        connection.mUser = null;
        mConnections.remove(connection);
    }

    synchronized User currentUser(SendBird.Connection connection) {
        return connection.mUser;
    }

    synchronized void putHandler(SendBird.Connection connection, String identifier, SendBird.ChannelHandler handler) {
        connection.mHandlers.put(identifier, handler);
    }

    synchronized void removeHandler(SendBird.Connection connection, String identifier) {
        connection.mHandlers.remove(identifier);
    }

    void updateUserInfo(SendBird.Connection connection, String nickname, String profileUrl,
                        SendBird.UserInfoUpdateHandler handler) {
        SendBirdException error = null;
        try {
            synchronized (this) {
                User me = me(connection);
                if (nickname != null) me.mNickname = nickname;
                if (profileUrl != null) me.mProfileUrl = profileUrl;
            }
        } catch (SendBirdException e) {
            error = e;
        }
        if (handler != null) handler.onUpdated(error);
    }

    void registerPushToken(SendBird.Connection connection, String token, SendBird.RegisterPushTokenHandler handler) {
        SendBirdException error = null;
        try {
            synchronized (this) {
                User me = me(connection);
                if (token == null || token.isEmpty()) throw invalid("The push token is empty.");
                Set<String> tokens = mPushTokens.get(me.getUserId());
                if (tokens == null) {
                    tokens = new LinkedHashSet<>();
                    mPushTokens.put(me.getUserId(), tokens);
                }
                tokens.add(token);
            }
        } catch (SendBirdException e) {
            error = e;
        }
        if (handler != null) handler.onRegistered(error);
    }

    synchronized List<String> pushTokens(SendBird.Connection connection) {
        Set<String> tokens = connection.mUser == null ? null : mPushTokens.get(connection.mUser.getUserId());
        return tokens == null ? new ArrayList<String>() : new ArrayList<>(tokens);
    }

    /* Channels */

    void createOpenChannel(SendBird.Connection connection, String name, OpenChannel.OpenChannelCreateHandler handler) {
        OpenChannel channel;
        try {
            synchronized (this) {
                me(connection);
                channel = new OpenChannel("open_" + UUID.randomUUID(), name == null ? "" : name, now());
                addChannel(channel);
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(null, e);
            return;
        }
        if (handler != null) handler.onResult(channel, null);
    }

    void nextOpenChannels(SendBird.Connection connection, OpenChannelListQuery query,
                          OpenChannelListQuery.OpenChannelListQueryResultHandler handler) {
        List<OpenChannel> page = new ArrayList<>();
        try {
            synchronized (this) {
                me(connection);
                int index = 0;
                for (BaseChannel channel : mChannels.values()) {
                    if (!(channel instanceof OpenChannel)) continue;
                    if (index++ >= query.mOffset && page.size() < query.mLimit) page.add((OpenChannel) channel);
                }
                query.mOffset += page.size();
                query.mHasNext = index > query.mOffset;
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(null, e);
            return;
        }
        if (handler != null) handler.onResult(page, null);
    }

    void enter(SendBird.Connection connection, OpenChannel channel, OpenChannel.OpenChannelEnterHandler handler) {
        SendBirdException error = null;
        try {
            synchronized (this) {
                User me = me(connection);
                BaseChannel target = channel(channel.getUrl());
                if (!(target instanceof OpenChannel)) throw invalid("Only an open channel can be entered.");
                ((OpenChannel) target).mParticipantIds.add(me.getUserId());
            }
        } catch (SendBirdException e) {
            error = e;
        }
        if (handler != null) handler.onResult(error);
    }

    synchronized int participantCount(OpenChannel channel) {
        BaseChannel target = mChannels.get(channel.getUrl());
        return target instanceof OpenChannel ? ((OpenChannel) target).mParticipantIds.size() : 0;
    }

    void createGroupChannel(SendBird.Connection connection, List<String> userIds, String name, String customType,
                            GroupChannel.GroupChannelCreateHandler handler) {
        GroupChannel channel;
        try {
            synchronized (this) {
                Set<String> ids = new LinkedHashSet<>();
                ids.add(me(connection).getUserId());
                ids.addAll(userIds);
                ArrayList<Member> members = new ArrayList<>();
                for (String id : ids) {
                    if (id == null || id.isEmpty()) throw invalid("A member's user id is empty.");
                    members.add(new Member(userRecord(id), Member.MemberState.JOINED));
                }
                channel = new GroupChannel("group_" + UUID.randomUUID(), name == null ? "" : name, now(),
                        customType == null ? "" : customType, members);
                addChannel(channel);
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(null, e);
            return;
        }
        if (handler != null) handler.onResult(channel, null);
    }

    void nextGroupChannels(SendBird.Connection connection, final GroupChannelListQuery query,
                           GroupChannelListQuery.GroupChannelListQueryResultHandler handler) {
        List<GroupChannel> page;
        try {
            synchronized (this) {
                String myId = me(connection).getUserId();
                List<GroupChannel> matching = new ArrayList<>();
                for (BaseChannel channel : mChannels.values()) {
                    if (channel instanceof GroupChannel && query.matches((GroupChannel) channel, myId)) {
                        matching.add((GroupChannel) channel);
                    }
                }
                Collections.sort(matching, query::compare);
                int from = Math.min(query.mOffset, matching.size());
                int to = Math.min(from + query.getLimit(), matching.size());
                page = new ArrayList<>(matching.subList(from, to));
                query.mOffset = to;
                query.mHasNext = to < matching.size();
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(null, e);
            return;
        }
        if (handler != null) handler.onResult(page, null);
    }

    /* Messages */

    /**
     * Up to prevLimit matching messages nearest before ts, then up to nextLimit nearest after it,
     * ascending by createdAt. The inclusive flags admit a message at exactly ts on that side.
     */
    synchronized List<BaseMessage> messages(SendBird.Connection connection, String channelUrl, long ts,
                                            int prevLimit, boolean prevInclusive, int nextLimit, boolean nextInclusive,
                                            BaseChannel.MessageTypeFilter messageType, String customType,
                                            List<String> senderUserIds) throws SendBirdException {
        me(connection);
        List<BaseMessage> all = messagesOf(channelUrl);
        List<BaseMessage> result = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && result.size() < prevLimit; i--) {
            BaseMessage m = all.get(i);
            boolean before = m.getCreatedAt() < ts || prevInclusive && m.getCreatedAt() == ts;
            if (before && matches(m, messageType, customType, senderUserIds)) result.add(0, m);
        }
        int prevCount = result.size();
        for (BaseMessage m : all) {
            if (result.size() - prevCount >= nextLimit) break;
            boolean after = m.getCreatedAt() > ts || nextInclusive && m.getCreatedAt() == ts;
            if (after && matches(m, messageType, customType, senderUserIds)) result.add(m);
        }
        return result;
    }

    void sendUserMessage(SendBird.Connection connection, BaseChannel channel, String text,
                         BaseChannel.SendUserMessageHandler handler) {
        UserMessage message;
        BaseChannel target;
        List<SendBird.ChannelHandler> others;
        try {
            synchronized (this) {
                User me = me(connection);
                target = channel(channel.getUrl());
                if (text == null) throw invalid("The message is null.");
                message = new UserMessage(++mLastMessageId, target.getUrl(), now(), 0, me.copy(),
                        UUID.randomUUID().toString(), text);
                mMessages.get(target.getUrl()).add(message);
                updateLastMessage(target);
                others = handlersOfOthers(connection);
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onSent(null, e);
            return;
        }
        if (handler != null) handler.onSent(message, null);
        for (SendBird.ChannelHandler other : others) {
            other.onMessageReceived(target, message);
        }
    }

    void updateUserMessage(SendBird.Connection connection, BaseChannel channel, long messageId, String text,
                           BaseChannel.UpdateUserMessageHandler handler) {
        UserMessage message;
        BaseChannel target;
        List<SendBird.ChannelHandler> others;
        try {
            synchronized (this) {
                me(connection);
                target = channel(channel.getUrl());
                List<BaseMessage> list = mMessages.get(target.getUrl());
                int index = indexOf(list, messageId);
                if (!(list.get(index) instanceof UserMessage)) throw invalid("Only a user message can be updated.");
                if (text == null) throw invalid("The message is null.");
                UserMessage old = (UserMessage) list.get(index);
                long now = now();
                message = new UserMessage(old.getMessageId(), old.getChannelUrl(), old.getCreatedAt(), now,
                        old.getSender(), old.getRequestId(), text);
                list.set(index, message);
                updateLastMessage(target);
                mChangeLogs.get(target.getUrl()).add(new Change(now, messageId, false));
                others = handlersOfOthers(connection);
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onUpdated(null, e);
            return;
        }
        if (handler != null) handler.onUpdated(message, null);
        for (SendBird.ChannelHandler other : others) {
            other.onMessageUpdated(target, message);
        }
    }

    void deleteMessage(SendBird.Connection connection, BaseChannel channel, BaseMessage message,
                       BaseChannel.DeleteMessageHandler handler) {
        BaseChannel target;
        List<SendBird.ChannelHandler> others;
        try {
            synchronized (this) {
                me(connection);
                target = channel(channel.getUrl());
                List<BaseMessage> list = mMessages.get(target.getUrl());
                list.remove(indexOf(list, message.getMessageId()));
                updateLastMessage(target);
                mChangeLogs.get(target.getUrl()).add(new Change(now(), message.getMessageId(), true));
                others = handlersOfOthers(connection);
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(e);
            return;
        }
        if (handler != null) handler.onResult(null);
        for (SendBird.ChannelHandler other : others) {
            other.onMessageDeleted(target, message.getMessageId());
        }
    }

    /**
     * One page (up to 100 changes) of the channel's change log: from the position a token names,
     * or, with a null token, from the first change at or after ts. A message edited several times
     * appears once, as it is now; one deleted later in the page is listed as deleted only. The
     * returned token names the end of the page, so the next call goes on from there.
     */
    void changeLogs(SendBird.Connection connection, String channelUrl, String token, long ts,
                    BaseChannel.GetMessageChangeLogsByTokenHandler handler) {
        List<BaseMessage> updated = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        boolean hasMore;
        String nextToken;
        try {
            synchronized (this) {
                me(connection);
                List<BaseMessage> messages = messagesOf(channelUrl);
                List<Change> log = mChangeLogs.get(channelUrl);
                int start = 0;
                if (token != null) {
                    try {
                        start = Integer.parseInt(token);
                    } catch (NumberFormatException e) {
                        start = -1;
                    }
                    if (start < 0 || start > log.size()) throw invalid("The change log token is invalid.");
                } else {
                    while (start < log.size() && log.get(start).mTimestamp < ts) start++;
                }
                int end = Math.min(start + CHANGE_LOG_PAGE_SIZE, log.size());
                Set<Long> updatedIds = new LinkedHashSet<>();
                Set<Long> deletedIds = new LinkedHashSet<>();
                for (Change change : log.subList(start, end)) {
                    if (change.mDeleted) {
                        updatedIds.remove(change.mMessageId);
                        deletedIds.add(change.mMessageId);
                    } else {
                        updatedIds.add(change.mMessageId);
                    }
                }
                for (long id : updatedIds) {
                    for (BaseMessage m : messages) {
                        if (m.getMessageId() == id) updated.add(m);
                    }
                }
                deleted.addAll(deletedIds);
                hasMore = end < log.size();
                nextToken = String.valueOf(end);
            }
        } catch (SendBirdException e) {
            if (handler != null) handler.onResult(null, null, false, null, e);
            return;
        }
        if (handler != null) handler.onResult(updated, deleted, hasMore, nextToken, null);
    }

    /* Serialization, shared by messages and group channels */

    static byte[] toBytes(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Null for null or unreadable bytes. */
    static Object fromBytes(byte[] data) {
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /* Helpers; all run under the lock */

    private User me(SendBird.Connection connection) throws SendBirdException {
        if (connection.mUser == null) throw new SendBirdException("Not connected.", CODE_NOT_CONNECTED);
        return connection.mUser;
    }

    private User userRecord(String userId) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User(userId, "", "");
            mUsers.put(userId, user);
        }
        return user;
    }

    /** Strictly increasing server time, so no two messages or channels share a createdAt. */
    private long now() {
        mLastTimestamp = Math.max(System.currentTimeMillis(), mLastTimestamp + 1);
        return mLastTimestamp;
    }

    private void addChannel(BaseChannel channel) {
        mChannels.put(channel.getUrl(), channel);
        mMessages.put(channel.getUrl(), new ArrayList<BaseMessage>());
        mChangeLogs.put(channel.getUrl(), new ArrayList<Change>());
    }

    private BaseChannel channel(String url) throws SendBirdException {
        BaseChannel channel = mChannels.get(url);
        if (channel == null) throw new SendBirdException("Channel not found: " + url, CODE_NOT_FOUND);
        return channel;
    }

    private List<BaseMessage> messagesOf(String channelUrl) throws SendBirdException {
        return mMessages.get(channel(channelUrl).getUrl());
    }

    private static int indexOf(List<BaseMessage> list, long messageId) throws SendBirdException {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMessageId() == messageId) return i;
        }
        throw new SendBirdException("Message not found: " + messageId, CODE_NOT_FOUND);
    }

    private void updateLastMessage(BaseChannel channel) {
        if (channel instanceof GroupChannel) {
            List<BaseMessage> list = mMessages.get(channel.getUrl());
            ((GroupChannel) channel).mLastMessage = list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    private List<SendBird.ChannelHandler> handlersOfOthers(SendBird.Connection connection) {
        List<SendBird.ChannelHandler> handlers = new ArrayList<>();
        for (SendBird.Connection other : mConnections) {
            if (other != connection) handlers.addAll(other.mHandlers.values());
        }
        return handlers;
    }

    private static boolean matches(BaseMessage m, BaseChannel.MessageTypeFilter type, String customType,
                                   List<String> senderUserIds) {
        if (type == BaseChannel.MessageTypeFilter.USER && !(m instanceof UserMessage)) return false;
        if (type == BaseChannel.MessageTypeFilter.FILE && !(m instanceof FileMessage)) return false;
        if (type == BaseChannel.MessageTypeFilter.ADMIN && !(m instanceof AdminMessage)) return false;
        if (customType != null && !customType.equals(m.getCustomType())) return false;
        return senderUserIds == null || m.getSender() != null && senderUserIds.contains(m.getSender().getUserId());
    }

    private static SendBirdException invalid(String message) {
        return new SendBirdException(message, CODE_INVALID);
    }
}
