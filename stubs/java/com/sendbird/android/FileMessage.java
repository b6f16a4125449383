// Stand-in for the chat SDK (not served): a message that points at an uploaded file, with its
// thumbnails.
package com.sendbird.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class FileMessage extends BaseMessage {

    public static class Thumbnail implements Serializable {
        final String mUrl;

        Thumbnail(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    final String mRequestId;
    final String mUrl;
    final String mName;
    final int mSize;
    final String mType;
    final ArrayList<Thumbnail> mThumbnails = new ArrayList<>();

    /**
     * For tests only: the in-process server has no file upload. Gets a fresh request id; type is
     * a MIME type.
     */
    public FileMessage(long messageId, String channelUrl, long createdAt, User sender, String url, String name,
                       int size, String type, List<String> thumbnailUrls) {
        super(messageId, channelUrl, createdAt, 0, "", sender);
        mRequestId = UUID.randomUUID().toString();
        mUrl = url;
        mName = name;
        mSize = size;
        mType = type;
        for (String thumbnailUrl : thumbnailUrls) {
            mThumbnails.add(new Thumbnail(thumbnailUrl));
        }
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    /** In bytes. */
    public int getSize() {
        return mSize;
    }

    public String getType() {
        return mType;
    }

    /** Always a java.util.ArrayList (the app casts it). */
    public List<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        FileMessage m = (FileMessage) o;
        if (mThumbnails.size() != m.mThumbnails.size()) return false;
        for (int i = 0; i < mThumbnails.size(); i++) {
            if (!Objects.equals(mThumbnails.get(i).mUrl, m.mThumbnails.get(i).mUrl)) return false;
        }
        return mSize == m.mSize && Objects.equals(mRequestId, m.mRequestId) && Objects.equals(mUrl, m.mUrl)
                && Objects.equals(mName, m.mName) && Objects.equals(mType, m.mType);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
