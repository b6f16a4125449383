// Stand-in for the chat SDK (not served): pages through the current user's group channels on the
// in-process ChatServer, filtered and sorted as set. A null filter is unset.
package com.sendbird.android;

import java.util.HashSet;
import java.util.List;

/**
 * The query keeps the settings that next() hands, as the whole object, to the in-process
 * ChatServer; the page it answers reaches the handler. Any null filter is skipped. matches() drops
 * a channel in which userId has no membership before it checks any other filter. A nickname filter
 * passes when at least one member's nickname contains the text. compare() has three orders.
 * LATEST_LAST_MESSAGE puts the newest last message first, using the creation time for a channel
 * with no messages. CHANNEL_NAME_ALPHABETICAL sorts by case-sensitive String order. Every other
 * order puts the newest creation time first.
 */
public class GroupChannelListQuery {

    public enum Order {
        CHRONOLOGICAL,
        LATEST_LAST_MESSAGE,
        CHANNEL_NAME_ALPHABETICAL
    }

    public enum SuperChannelFilter {
        ALL,
        SUPER_CHANNEL_ONLY,
        NONSUPER_CHANNEL_ONLY
    }

    public enum PublicChannelFilter {
        ALL,
        PUBLIC,
        PRIVATE
    }

    public enum MemberStateFilter {
        ALL,
        JOINED,
        INVITED
    }

    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> list, SendBirdException e);
    }

    private int mLimit = 20;
    private Order mOrder = Order.LATEST_LAST_MESSAGE;
    private boolean mIncludeEmpty = true;
    private SuperChannelFilter mSuperChannelFilter = SuperChannelFilter.ALL;
    private PublicChannelFilter mPublicChannelFilter = PublicChannelFilter.ALL;
    private MemberStateFilter mMemberStateFilter = MemberStateFilter.ALL;
    private List<String> mChannelUrlsFilter;
    private String mCustomTypeStartsWithFilter;
    private List<String> mCustomTypesFilter;
    private List<String> mUserIdsExactFilter;
    private List<String> mUserIdsIncludeFilter;
    private String mNicknameContainsFilter;
    private String mChannelNameContainsFilter;

    /** How many channels earlier pages returned; guarded by the server. */
    int mOffset;
    boolean mHasNext = true;

    GroupChannelListQuery() {
    }

    /**
     * The next page of up to getLimit() channels, in getOrder(); empty after the last one.
     * Paging is by position, so channels created meanwhile can shift pages.
     */
    public void next(GroupChannelListQueryResultHandler handler) {
        ChatServer.INSTANCE.nextGroupChannels(SendBird.device(), this, handler);
    }

    public boolean hasNext() {
        return mHasNext;
    }

    /** Whether the channel passes every filter set here, for the member userId. */
    boolean matches(GroupChannel channel, String userId) {
        Member.MemberState state = channel.memberState(userId);
        if (state == Member.MemberState.NONE) return false;
        if (mMemberStateFilter == MemberStateFilter.JOINED && state != Member.MemberState.JOINED) return false;
        if (mMemberStateFilter == MemberStateFilter.INVITED && state != Member.MemberState.INVITED) return false;
        if (!mIncludeEmpty && channel.getLastMessage() == null) return false;
        if (mSuperChannelFilter == SuperChannelFilter.SUPER_CHANNEL_ONLY && !channel.isSuper()) return false;
        if (mSuperChannelFilter == SuperChannelFilter.NONSUPER_CHANNEL_ONLY && channel.isSuper()) return false;
        if (mPublicChannelFilter == PublicChannelFilter.PUBLIC && !channel.isPublic()) return false;
        if (mPublicChannelFilter == PublicChannelFilter.PRIVATE && channel.isPublic()) return false;
        if (mChannelUrlsFilter != null && !mChannelUrlsFilter.contains(channel.getUrl())) return false;
        if (mCustomTypeStartsWithFilter != null && !channel.getCustomType().startsWith(mCustomTypeStartsWithFilter)) return false;
        if (mCustomTypesFilter != null && !mCustomTypesFilter.contains(channel.getCustomType())) return false;
        HashSet<String> memberIds = new HashSet<>();
        boolean nicknameFound = false;
        for (Member member : channel.getMembers()) {
            memberIds.add(member.getUserId());
            nicknameFound |= mNicknameContainsFilter != null && member.getNickname().contains(mNicknameContainsFilter);
        }
        if (mUserIdsExactFilter != null && !memberIds.equals(new HashSet<>(mUserIdsExactFilter))) return false;
        if (mUserIdsIncludeFilter != null && !memberIds.containsAll(mUserIdsIncludeFilter)) return false;
        if (mNicknameContainsFilter != null && !nicknameFound) return false;
        return mChannelNameContainsFilter == null || channel.getName().contains(mChannelNameContainsFilter);
    }

    /** Negative when a comes first in getOrder(); ties go to the newer channel. */
    int compare(GroupChannel a, GroupChannel b) {
        int byCreation = Long.compare(b.getCreatedAt(), a.getCreatedAt());
        if (mOrder == Order.LATEST_LAST_MESSAGE) {
            int byLast = Long.compare(lastActivity(b), lastActivity(a));
            return byLast != 0 ? byLast : byCreation;
        }
        if (mOrder == Order.CHANNEL_NAME_ALPHABETICAL) {
            int byName = a.getName().compareTo(b.getName());
            return byName != 0 ? byName : byCreation;
        }
        return byCreation;
    }

    private static long lastActivity(GroupChannel channel) {
        BaseMessage last = channel.getLastMessage();
        return last != null ? last.getCreatedAt() : channel.getCreatedAt();
    }

    public int getLimit() { return mLimit; }

    public void setLimit(int limit) { mLimit = limit; }

    public Order getOrder() { return mOrder; }

    public void setOrder(Order order) { mOrder = order; }

    public boolean isIncludeEmpty() { return mIncludeEmpty; }

    public void setIncludeEmpty(boolean includeEmpty) { mIncludeEmpty = includeEmpty; }

    public SuperChannelFilter getSuperChannelFilter() { return mSuperChannelFilter; }

    public void setSuperChannelFilter(SuperChannelFilter filter) { mSuperChannelFilter = filter; }

    public PublicChannelFilter getPublicChannelFilter() { return mPublicChannelFilter; }

    public void setPublicChannelFilter(PublicChannelFilter filter) { mPublicChannelFilter = filter; }

    public MemberStateFilter getMemberStateFilter() { return mMemberStateFilter; }

    public void setMemberStateFilter(MemberStateFilter filter) { mMemberStateFilter = filter; }

    public List<String> getChannelUrlsFilter() { return mChannelUrlsFilter; }

    /** Exact URLs. */
    public void setChannelUrlsFilter(List<String> channelUrls) { mChannelUrlsFilter = channelUrls; }

    public String getCustomTypeStartsWithFilter() { return mCustomTypeStartsWithFilter; }

    public void setCustomTypeStartsWithFilter(String prefix) { mCustomTypeStartsWithFilter = prefix; }

    public List<String> getCustomTypesFilter() { return mCustomTypesFilter; }

    public void setCustomTypesFilter(List<String> customTypes) { mCustomTypesFilter = customTypes; }

    public List<String> getUserIdsExactFilter() { return mUserIdsExactFilter; }

    /** The members must be exactly these users. */
    public void setUserIdsExactFilter(List<String> userIds) { mUserIdsExactFilter = userIds; }

    public List<String> getUserIdsIncludeFilter() { return mUserIdsIncludeFilter; }

    /** The members must include all these users. */
    public void setUserIdsIncludeFilter(List<String> userIds) { mUserIdsIncludeFilter = userIds; }

    public String getNicknameContainsFilter() { return mNicknameContainsFilter; }

    /** Some member's nickname must contain this. */
    public void setNicknameContainsFilter(String text) { mNicknameContainsFilter = text; }

    public String getChannelNameContainsFilter() { return mChannelNameContainsFilter; }

    public void setChannelNameContainsFilter(String text) { mChannelNameContainsFilter = text; }
}
