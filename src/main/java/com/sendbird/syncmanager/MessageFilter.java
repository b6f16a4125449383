/*
 * Decides which messages a collection shows and gives that choice a fixed identity. match tests a
 * cached message against each part in turn, serialize and fromString carry the filter through a
 * JSON array of three slots, and equals and hashCode compare those same three parts. The
 * constructor copies the sender list into an unmodifiable list, so a filter cannot change after
 * chunks have been matched against it.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.UserMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Which messages a MessageCollection holds: a message type, a custom type and the senders' user
 * ids. A null part lets every message through. Two filters with the same parts are equal, so the
 * chunks synced under one are found again under the other.
 */
public class MessageFilter {
    private final BaseChannel.MessageTypeFilter mMessageTypeFilter;
    private final String mCustomType;
    private final List<String> mSenderUserIds;

    public MessageFilter(BaseChannel.MessageTypeFilter messageTypeFilter, String customType, List<String> senderUserIds) {
        mMessageTypeFilter = messageTypeFilter;
        mCustomType = customType;
        // Copying before wrapping keeps later changes to the caller's list out of the filter. An
        // empty list stays empty rather than becoming null, so it matches no message at all.
        mSenderUserIds = senderUserIds == null ? null : Collections.unmodifiableList(new ArrayList<>(senderUserIds));
    }

    public BaseChannel.MessageTypeFilter getMessageTypeFilter() {
        return mMessageTypeFilter;
    }

    public String getCustomType() {
        return mCustomType;
    }

    public List<String> getSenderUserIds() {
        return mSenderUserIds;
    }

    /**
     * Applies the filter to a cached message, as the server applies it to a query.
     */
    boolean match(BaseMessage message) {
        if (mMessageTypeFilter != null) {
            // Only USER, FILE and ADMIN narrow the type. Any other value of the enum falls to
            // default and lets every type through.
            switch (mMessageTypeFilter) {
                case USER:
                    if (!(message instanceof UserMessage)) return false;
                    break;
                case FILE:
                    if (!(message instanceof FileMessage)) return false;
                    break;
                case ADMIN:
                    if (!(message instanceof AdminMessage)) return false;
                    break;
                default:
                    break;
            }
        }

        // A message whose custom type is null fails whenever a custom type is set, because equals
        // on the filter's string returns false for null.
        if (mCustomType != null && !mCustomType.equals(message.getCustomType())) {
            return false;
        }

        // Once a sender list is given, even an empty one, a message without a sender is rejected.
        return mSenderUserIds == null
                || (message.getSender() != null && mSenderUserIds.contains(message.getSender().getUserId()));
    }

    /**
     * The form kept in the message_chunk table's filter column; fromString reads it back.
     */
    String serialize() {
        // Slot order must match fromString: 0 is the type, 1 the custom type, 2 the senders. For
        // example, a USER filter with no custom type and senders a and b gives
        // ["USER",null,["a","b"]].
        JSONArray array = new JSONArray();
        array.put(mMessageTypeFilter == null ? JSONObject.NULL : mMessageTypeFilter.name());
        array.put(mCustomType == null ? JSONObject.NULL : mCustomType);
        array.put(mSenderUserIds == null ? JSONObject.NULL : new JSONArray(mSenderUserIds));
        return array.toString();
    }

    static MessageFilter fromString(String serialized) {
        try {
            JSONArray array = new JSONArray(serialized);
            List<String> senderUserIds = null;
            // isNull is true both for an explicit null and for a slot past the end, so a shorter
            // array reads as a filter without senders.
            if (!array.isNull(2)) {
                JSONArray ids = array.getJSONArray(2);
                senderUserIds = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    senderUserIds.add(ids.getString(i));
                }
            }
            // A type name the enum does not know makes valueOf throw IllegalArgumentException
            // directly rather than through the catch below. Malformed JSON is wrapped in the same
            // exception type, with the input text.
            return new MessageFilter(
                    array.isNull(0) ? null : BaseChannel.MessageTypeFilter.valueOf(array.getString(0)),
                    array.isNull(1) ? null : array.getString(1),
                    senderUserIds);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a message filter: " + serialized, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageFilter)) return false;
        MessageFilter other = (MessageFilter) o;
        // Sender lists compare element by element in order, so the same ids in another order make
        // a different filter and match other chunks.
        return mMessageTypeFilter == other.mMessageTypeFilter
                && Objects.equals(mCustomType, other.mCustomType)
                && Objects.equals(mSenderUserIds, other.mSenderUserIds);
    }

    @Override
    public int hashCode() {
        // Built from the same three parts as equals, so equal filters hash alike.
        return Objects.hash(mMessageTypeFilter, mCustomType, mSenderUserIds);
    }

    @Override
    public String toString() {
        return "MessageFilter{messageTypeFilter=" + mMessageTypeFilter + ", customType=" + mCustomType
                + ", senderUserIds=" + mSenderUserIds + "}";
    }
}
