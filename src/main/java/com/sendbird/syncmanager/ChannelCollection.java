/*
 * Keeps an ordered, filtered list of group channels for one list query, and reports each change to
 * a registered handler as an insert, update, move or remove event. fetch first fills the list from
 * the shared channel cache held by ChannelManager. It then pulls the query's next page, writes
 * that page to the container, deletes stale channels there, and only after that applies the same
 * changes in memory through upsertChannels and removeChannelUrls. Changes pushed from elsewhere
 * also go through those two methods, so filterChannels and the query-order comparator apply to
 * every path. pause clears the synced flag so that the next fetch re-reads the cache and checks
 * for removals again; resume does the same and then fetches.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.Member;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.ChannelCollectionHandler;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChannelCollection {
    private static final String TAG = "ChannelCollection";

    private GroupChannelListQuery mQuery;
    private ChannelCollectionHandler mCollectionHandler;

    /**
     * The in-memory list shown to the handler. It is re-sorted by mChannelComparator after each
     * upsert, and channels are matched by URL rather than by object identity.
     */
    private List<GroupChannel> mChannels = new ArrayList<>();
    /**
     * Set before any work in fetch and cleared on each completion path of the page request, so a
     * second fetch made while one is pending fails at once with the in-progress error.
     */
    private boolean mIsLoading = false;
    /**
     * False until the first page after construction or pause has been checked against memory.
     * While it is false, fetch re-reads the cache and the next page result marks missing channels
     * for removal.
     */
    private boolean mIsSynced = false;
    /**
     * True only until the first page result is handled. On that page every missing channel is
     * marked for removal, whatever its sort position.
     */
    private boolean mIsFirstPage = true;

    public ChannelCollection(GroupChannelListQuery query) {
        mQuery = query;

        // The collection stays registered with ChannelManager until remove() is called.
        ChannelManager.getInstance().addChannelCollection(this);
    }

    public void setCollectionHandler(ChannelCollectionHandler collectionHandler) {
        this.mCollectionHandler = collectionHandler;
    }

    public GroupChannelListQuery getQuery() {
        return mQuery;
    }

    public void remove() {
        Logger.d(TAG, "remove()");

        ChannelManager.getInstance().removeChannelCollection(this);
    }

    /**
     * The lock covers only the synchronous part of the method. The query and container callbacks
     * run later, outside it, and finish through the synchronized upsertChannels and
     * removeChannelUrls.
     */
    public synchronized void fetch(final CompletionHandler handler) {
        Logger.d(TAG, "fetch()");

        if (mIsLoading) {
            Logger.d(TAG, "Loading is already in progress. Finish fetch");
            if (handler != null) {
                handler.onCompleted(new SendBirdException(SyncManagerError.ERR_MESSAGE_FETCH_IS_IN_PROGRESS));
            }
            return;
        }

        mIsLoading = true;

        // Example: the cache holds A, B, C and D, memory already holds B, and the limit is 2. That
        // leaves A, C and D; after sorting, the first two are added and announced in one INSERT
        // event.
        if (mChannels.size() == 0 || !mIsSynced) {
            // Get list of channels.
            List<GroupChannel> channels = filterChannels(ChannelManager.getInstance().getContainer().getChannels());

            // Remove channels while iterating the channels on memory.
            for (GroupChannel channelOnMemory : mChannels) {
                // Removal goes through the iterator so that the list can be modified during the
                // walk. The list is a fresh copy from filterChannels, so the container's own map
                // is left alone.
                Iterator<GroupChannel> iterator = channels.iterator();
                while (iterator.hasNext()) {
                    GroupChannel channel = iterator.next();
                    if (channelOnMemory.getUrl().equals(channel.getUrl())) {
                        iterator.remove();
                    }
                }
            }

            // Sort channels by query order.
            Collections.sort(channels, mChannelComparator);

            // Get channels
            List<GroupChannel> channelsToInsert = channels.subList(0, Math.min(mQuery.getLimit(), channels.size()));

            // Update and notify.
            mChannels.addAll(channelsToInsert);

            onChannelEvent(channelsToInsert, ChannelEventAction.INSERT);
        }

        if (mQuery == null) {
            return;
        }

        // With no pages left, the handler gets success (null) and no request is made.
        if (!mQuery.hasNext()) {
            mIsLoading = false;

            if (handler != null) {
                handler.onCompleted(null);
            }
            return;
        }

        mQuery.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(final List<GroupChannel> newChannels, SendBirdException e) {
                // An empty page counts as the end of the data. The handler gets e, which is null
                // when the page is only empty, and both sync flags are left unchanged.
                if (e != null || newChannels.size() == 0) {
                    mIsLoading = false;
                    if (handler != null) {
                        handler.onCompleted(e);
                    }
                    return;
                }

                final List<String> removedChannelUrls = new ArrayList<>();
                // On the first page after a (re)sync, channels in memory whose URL is not on this
                // page are marked for removal: all of them on the query's first page, and on a
                // later page only those that sort at or after its first channel, since earlier
                // pages hold the rest. Setting mIsSynced means later pages only add or update
                // channels.
                if (!mIsSynced) {
                    for (GroupChannel channelOnMemory : mChannels) {
                        boolean found = false;
                        for (GroupChannel newChannel : newChannels) {
                            if (newChannel.getUrl().equals(channelOnMemory.getUrl())) {
                                found = true;
                                break;
                            }
                        }

                        // Example with latest-last-message order: a later page starts at timestamp
                        // 30. A memory channel at 50 compares as -1 and is kept, because an
                        // earlier page covers it. One at 10 compares as 1 and is removed if it is
                        // not on the page.
                        if (!found && (mIsFirstPage || mChannelComparator.compare(channelOnMemory, newChannels.get(0)) >= 0)) {
                            removedChannelUrls.add(channelOnMemory.getUrl());
                        }
                    }
                    mIsSynced = true;
                }
                mIsFirstPage = false;

                final List<GroupChannel> upsertedChannels = new ArrayList<>(newChannels);

                // Order matters here: the upsert is persisted first, then the deletions, then
                // memory is changed. Handler events therefore follow the container writes, and a
                // failed upsert stops the fetch before anything is removed.
                ChannelManager.getInstance().getContainer().upsertChannels(upsertedChannels, new ChannelContainer.UpdateChannelHandler() {
                    @Override
                    public void onResult(List<GroupChannel> channels, SendBirdException e) {
                        if (e != null) {
                            mIsLoading = false;
                            if (handler != null) {
                                handler.onCompleted(e);
                            }
                            return;
                        }

                        ChannelManager.getInstance().getContainer().removeChannelUrls(removedChannelUrls, new CompletionHandler() {
                            @Override
                            public void onCompleted(SendBirdException e) {
                                // Memory is updated even when the deletion reported an error, and
                                // that error is then passed to the handler.
                                mIsLoading = false;

                                upsertChannels(upsertedChannels);
                                removeChannelUrls(removedChannelUrls);

                                if (handler != null) {
                                    handler.onCompleted(e);
                                }
                            }
                        });

                    }
                });


            }
        });
    }

    /**
     * Only the flag is cleared. mIsFirstPage is not reset, so a later check for removals uses the
     * comparator rule rather than removing every missing channel.
     */
    void pause() {
        mIsSynced = false;
    }

    /**
     * mIsSynced is always false by the time fetch(null) runs, so the cache is re-read and no
     * completion handler is called.
     */
    void resume() {
        if (mIsSynced) {
            pause();
        }
        fetch(null);
    }

    /**
     * Splits the filtered input by URL into channels already in memory and new ones. Existing
     * entries are replaced by the incoming objects and the list is re-sorted. Each replaced
     * channel is reported as UPDATE if its index did not change, or MOVE if it did, and new
     * channels get INSERT. Input rejected by the filters is ignored, not removed.
     */
    synchronized void upsertChannels(List<GroupChannel> channels) {
        Logger.d(TAG, "upsertChannel. size = " + channels.size());

        channels = filterChannels(channels);
        if (channels.size() == 0) {
            return;
        }

        List<GroupChannel> newChannels = new ArrayList<>();
        List<GroupChannel> updatedChannels = new ArrayList<>();
        List<GroupChannel> postponedUpdatedChannels = new ArrayList<>();

        for (GroupChannel channel : channels) {
            boolean isNew = true;
            for (GroupChannel updatedChannel : mChannels) {
                if (channel.getUrl().equals(updatedChannel.getUrl())) {
                    updatedChannels.add(updatedChannel);
                    postponedUpdatedChannels.add(channel);
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                newChannels.add(channel);
            }
        }

        if (updatedChannels.size() > 0) {
            // Indexes are recorded before the replacement and compared with those after the
            // re-sort. Example: memory is [A, B, C] and B gets a newer last message, so it sorts
            // first. Its old index is 1 and its new one is 0, so it is reported as MOVE.
            Map<String, Integer> indexOfUpdatedChannels = new HashMap<>();
            for (GroupChannel updatedChannel : updatedChannels) {
                int index = getIndexOfChannel(updatedChannel);
                if (index != -1) {
                    indexOfUpdatedChannels.put(updatedChannel.getUrl(), index);
                }
            }

            mChannels.removeAll(updatedChannels);
            mChannels.addAll(postponedUpdatedChannels);

            Collections.sort(mChannels, mChannelComparator);

            List<GroupChannel> movedChannels = new ArrayList<>();
            List<GroupChannel> updatedChannelsWoIndexChange = new ArrayList<>();

            for (GroupChannel updatedChannel : postponedUpdatedChannels) {
                // A replaced channel with no recorded old index is reported as inserted instead.
                if (!indexOfUpdatedChannels.containsKey(updatedChannel.getUrl()) ||
                        indexOfUpdatedChannels.get(updatedChannel.getUrl()) == null) {
                    newChannels.add(updatedChannel);
                } else {
                    // The Integer is unboxed for the comparison with the int, so the two indexes
                    // are compared as numbers.
                    if (indexOfUpdatedChannels.get(updatedChannel.getUrl()) != getIndexOfChannel(updatedChannel)) {
                        movedChannels.add(updatedChannel);
                    } else {
                        updatedChannelsWoIndexChange.add(updatedChannel);
                    }
                }
            }

            if (updatedChannelsWoIndexChange.size() > 0) {
                onChannelEvent(updatedChannelsWoIndexChange, ChannelEventAction.UPDATE);
            }

            if (movedChannels.size() > 0) {
                onChannelEvent(movedChannels, ChannelEventAction.MOVE);
            }
        }

        // The UPDATE and MOVE decisions were made before new channels are merged in. Adding new
        // channels can shift positions again without further events.
        mChannels.addAll(newChannels);
        Collections.sort(mChannels, mChannelComparator);

        onChannelEvent(newChannels, ChannelEventAction.INSERT);
    }

    /**
     * Removes each in-memory channel whose URL is in the list and reports them together in one
     * REMOVE event. URLs that are not in memory are ignored.
     */
    synchronized void removeChannelUrls(List<String> channelUrls) {
        Logger.d(TAG, "removechannelUrls. size = " + channelUrls.size());

        List<GroupChannel> deletedChannels = new ArrayList<>();

        for (Iterator<GroupChannel> iter = mChannels.iterator(); iter.hasNext(); ) {
            GroupChannel channel = iter.next();
            for (String url : channelUrls) {
                if (channel.getUrl().equals(url)) {
                    deletedChannels.add(channel);
                    iter.remove();
                    break;
                }
            }
        }
        onChannelEvent(deletedChannels, ChannelEventAction.REMOVE);
    }

    /**
     * Orders channels by the query's order. Chronological and latest-last-message put newer first,
     * and latest-last-message falls back to creation time when a channel has no last message.
     * Alphabetical uses ascending String order of names. A null query or any other order returns
     * 0, and since Collections.sort is stable, those channels keep their relative order.
     */
    private Comparator<GroupChannel> mChannelComparator = new Comparator<GroupChannel>() {
        @Override
        public int compare(GroupChannel channel1, GroupChannel channel2) {
            if (mQuery == null) {
                return 0;
            }

            switch (mQuery.getOrder()) {
                case CHRONOLOGICAL:
                    if (channel1.getCreatedAt() > channel2.getCreatedAt()) {
                        return -1;
                    } else if (channel1.getCreatedAt() < channel2.getCreatedAt()) {
                        return 1;
                    } else {
                        return 0;
                    }
                case LATEST_LAST_MESSAGE:
                    if (channel1 instanceof GroupChannel && channel2 instanceof GroupChannel) {
                        BaseMessage lastMessage1 = channel1.getLastMessage();
                        BaseMessage lastMessage2 = channel2.getLastMessage();

                        long ts1 = lastMessage1 != null ? lastMessage1.getCreatedAt() : channel1.getCreatedAt();
                        long ts2 = lastMessage2 != null ? lastMessage2.getCreatedAt() : channel2.getCreatedAt();

                        if (ts1 > ts2) {
                            return -1;
                        } else if (ts1 < ts2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                case CHANNEL_NAME_ALPHABETICAL:
                    return channel1.getName().compareTo(channel2.getName());
                default:
                    return 0;
            }
        }
    };

    /**
     * A linear search by URL that returns -1 when the list is empty or has no match.
     */
    private int getIndexOfChannel(GroupChannel groupChannel) {
        if (mChannels == null || mChannels.size() == 0) {
            return -1;
        }

        for (int i = 0; i < mChannels.size(); i++) {
            if (mChannels.get(i).getUrl().equals(groupChannel.getUrl())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A null or empty list, or a missing handler, produces no callback.
     */
    private void onChannelEvent(List<GroupChannel> channels, ChannelEventAction action) {
        if (channels == null || channels.size() == 0) {
            return;
        }

        if (mCollectionHandler != null) {
            mCollectionHandler.onChannelEvent(this, channels, action);
        }
    }

    /**
     * Returns a new list of the channels that pass every query filter, in input order. A null
     * filter value skips that check. mQuery must be non-null here.
     */
    private List<GroupChannel> filterChannels(List<GroupChannel> channels) {
        List<GroupChannel> filtered = new ArrayList<>();
        for (GroupChannel channel : channels) {
            // When the query excludes empty channels, a channel with no last message is dropped.
            if (!mQuery.isIncludeEmpty() && channel.getLastMessage() == null) {
                continue;
            }

            if (mQuery.getSuperChannelFilter() == GroupChannelListQuery.SuperChannelFilter.SUPER_CHANNEL_ONLY && !channel.isSuper()) {
                continue;
            }

            if (mQuery.getSuperChannelFilter() == GroupChannelListQuery.SuperChannelFilter.NONSUPER_CHANNEL_ONLY && channel.isSuper()) {
                continue;
            }

            if (mQuery.getPublicChannelFilter() == GroupChannelListQuery.PublicChannelFilter.PUBLIC && !channel.isPublic()) {
                continue;
            }

            if (mQuery.getPublicChannelFilter() == GroupChannelListQuery.PublicChannelFilter.PRIVATE && channel.isPublic()) {
                continue;
            }

            // A channel passes if its URL is one of the listed URLs.
            List<String> channelUrls = mQuery.getChannelUrlsFilter();
            if (channelUrls != null) {
                boolean contains = false;
                for (String channelUrl : channelUrls) {
                    if (channel.getUrl().equals(channelUrl)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    continue;
                }
            }

            String customTypeStartsWith = mQuery.getCustomTypeStartsWithFilter();
            if (customTypeStartsWith != null && !channel.getCustomType().startsWith(customTypeStartsWith)) {
                continue;
            }

            List<String> customTypes = mQuery.getCustomTypesFilter();
            if (customTypes != null) {
                boolean contains = false;
                for (String customType : customTypes) {
                    if (channel.getCustomType().equals(customType)) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    continue;
                }
            }

            List<String> userIdsExactly = mQuery.getUserIdsExactFilter();
            if (userIdsExactly != null) {
                // Passes only if the member count equals the list size and every member's user id
                // is in the list. Example: with filter [u1, u2], members u1 and u2 pass, while u1
                // and u3 fail on u3.
                if (channel.getMembers().size() != userIdsExactly.size()) {
                    continue;
                }

                boolean contains = true;
                for (Member member : channel.getMembers()) {
                    boolean found = false;
                    for (String userId : userIdsExactly) {
                        if (userId.equals(member.getUserId())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        contains = false;
                        break;
                    }
                }

                if (!contains) {
                    continue;
                }
            }

            List<String> userIdsIncludeFilter = mQuery.getUserIdsIncludeFilter();
            // Every listed user id must belong to some member; other members are allowed.
            if (userIdsIncludeFilter != null) {
                boolean contains = true;
                for (String userId : userIdsIncludeFilter) {
                    boolean found = false;
                    for (Member member : channel.getMembers()) {
                        if (member.getUserId().equals(userId)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        contains = false;
                        break;
                    }
                }

                if (!contains) {
                    continue;
                }
            }

            String nickName = mQuery.getNicknameContainsFilter();
            if (nickName != null) {
                // Passes if any member's nickname contains the given text; the match is
                // case-sensitive.
                boolean contains = false;
                for (Member member : channel.getMembers()) {
                    if (member.getNickname().contains(nickName)) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    continue;
                }
            }

            if (mQuery.getChannelNameContainsFilter() != null && !channel.getName().contains(mQuery.getChannelNameContainsFilter())) {
                continue;
            }

            // JOINED requires the current user's state to be joined. Any other state except ALL
            // requires invited.
            if (mQuery.getMemberStateFilter() != GroupChannelListQuery.MemberStateFilter.ALL) {
                if (mQuery.getMemberStateFilter() == GroupChannelListQuery.MemberStateFilter.JOINED) {
                    if (!channel.getMyMemberState().equals(Member.MemberState.JOINED)) {
                        continue;
                    }
                } else if (channel.getMyMemberState() != Member.MemberState.INVITED) {
                    continue;
                }
            }

            filtered.add(channel);
        }

        return filtered;
    }
}
