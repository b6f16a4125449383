// Stand-in for the chat SDK (not served). The static methods act for this device's connection to
// the in-process ChatServer; SendBird.Connection is a further party in the same process (tests
// use it to chat with the device). Callbacks run synchronously on the caller's thread.
package com.sendbird.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SendBird {

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    public interface RegisterPushTokenHandler {
        void onRegistered(SendBirdException e);
    }

    /** Receives the events other parties cause. Override what you need. */
    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onMessageDeleted(BaseChannel channel, long messageId) {}

        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {}

        public void onReadReceiptUpdated(GroupChannel channel) {}

        public void onTypingStatusUpdated(GroupChannel channel) {}

        public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {}

        public void onUserDeclinedInvitation(GroupChannel channel, User inviter, User invitee) {}

        public void onUserJoined(GroupChannel channel, User user) {}

        public void onUserLeft(GroupChannel channel, User user) {}

        public void onUserMuted(BaseChannel channel, User user) {}

        public void onUserUnmuted(BaseChannel channel, User user) {}

        public void onUserBanned(BaseChannel channel, User user) {}

        public void onUserUnbanned(BaseChannel channel, User user) {}

        public void onChannelFrozen(BaseChannel channel) {}

        public void onChannelUnfrozen(BaseChannel channel) {}

        public void onChannelChanged(BaseChannel channel) {}

        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {}

        public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {}

        public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {}

        public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {}

        public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {}

        public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {}

        public void onMetaCountersDeleted(BaseChannel channel, List<String> keys) {}

        public void onChannelHidden(GroupChannel channel) {}
    }

    /**
     * One party connected to the in-process server. The device's own connection sits behind the
     * static methods; tests create more to act as other users. Its handlers receive what OTHER
     * connected parties send, update and delete.
     */
    public static class Connection {
        User mUser;
        final Map<String, ChannelHandler> mHandlers = new LinkedHashMap<>();

        public void connect(String userId, ConnectHandler handler) {
            ChatServer.INSTANCE.connect(this, userId, handler);
        }

        /** Stops event delivery to this party; its handlers stay registered. */
        public void disconnect() {
            ChatServer.INSTANCE.disconnect(this);
        }

        public void addChannelHandler(String identifier, ChannelHandler handler) {
            ChatServer.INSTANCE.putHandler(this, identifier, handler);
        }

        public void sendUserMessage(BaseChannel channel, String message, BaseChannel.SendUserMessageHandler handler) {
            ChatServer.INSTANCE.sendUserMessage(this, channel, message, handler);
        }

        public void updateUserMessage(BaseChannel channel, long messageId, String message, BaseChannel.UpdateUserMessageHandler handler) {
            ChatServer.INSTANCE.updateUserMessage(this, channel, messageId, message, handler);
        }

        public void deleteMessage(BaseChannel channel, BaseMessage message, BaseChannel.DeleteMessageHandler handler) {
            ChatServer.INSTANCE.deleteMessage(this, channel, message, handler);
        }
    }

    private static final Connection sDevice = new Connection();

    static Connection device() {
        return sDevice;
    }

    /** Must run before connect. The context is not needed by the in-process server. */
    public static void init(String appId, Context context) {
        ChatServer.INSTANCE.init(appId);
    }

    /** On success getCurrentUser() returns that user; an unknown id is registered first. */
    public static void connect(String userId, ConnectHandler handler) {
        sDevice.connect(userId, handler);
    }

    /** Null while not connected. */
    public static User getCurrentUser() {
        return ChatServer.INSTANCE.currentUser(sDevice);
    }

    /** A null argument leaves that value unchanged. */
    public static void updateCurrentUserInfo(String nickname, String profileUrl, UserInfoUpdateHandler handler) {
        ChatServer.INSTANCE.updateUserInfo(sDevice, nickname, profileUrl, handler);
    }

    public static void registerPushTokenForCurrentUser(String token, RegisterPushTokenHandler handler) {
        ChatServer.INSTANCE.registerPushToken(sDevice, token, handler);
    }

    /** For tests only: the push tokens stored for the current user (empty when not connected). */
    public static List<String> getPushTokensForCurrentUser() {
        return ChatServer.INSTANCE.pushTokens(sDevice);
    }

    /** Replaces a handler registered under the same identifier. */
    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        sDevice.addChannelHandler(identifier, handler);
    }

    public static void removeChannelHandler(String identifier) {
        ChatServer.INSTANCE.removeHandler(sDevice, identifier);
    }
}
