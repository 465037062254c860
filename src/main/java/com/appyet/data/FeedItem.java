/*
 * Holds one article of a feed with its user states (read, starred, deleted, flag), its media
 * enclosure and playback position, plus public fields for how its row is shown. compare and
 * applyChange work as a pair over the same four stored states: compare tells whether another copy
 * differs in them, and applyChange copies them over, leaving title, links and enclosure as they
 * were.
 */
package com.appyet.data;

import android.content.Context;
import android.net.Uri;

import java.util.Date;
import java.util.Objects;

public class FeedItem {
    public enum FlagEnum {None, Marked}

    private Long FeedItemId;
    /**
     * Back-reference to the owning feed; attachFeedItem sets it while adding the item to the
     * feed's list, so the two point at each other.
     */
    private Feed Feed;
    private String Title;
    private String Link;
    private String Description;
    private Date PubDate;
    private String ImageLink;
    private String EnclosureLink;
    private String EnclosureType;
    private Integer EnclosureDuration;
    /**
     * Null is allowed here; attachFeedItem replaces null with 0 when it attaches the item.
     */
    private Integer EnclosureCurrentPosition;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;
    /**
     * Starts as None rather than null.
     */
    private FlagEnum Flag = FlagEnum.None;

    // Shown state of the row: download state (-1 none), download percentage and playback.
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long feedItemId) { FeedItemId = feedItemId; }
    public Feed getFeed() { return Feed; }
    public void setFeed(Feed feed) { Feed = feed; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getDescription() { return Description; }
    public void setDescription(String description) { Description = description; }
    public Date getPubDate() { return PubDate; }
    public void setPubDate(Date pubDate) { PubDate = pubDate; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String enclosureLink) { EnclosureLink = enclosureLink; }
    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String enclosureType) { EnclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { EnclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public void setFlag(FlagEnum flag) { Flag = flag; }

    public Uri getMediaUrl() {
        // Checks for null first, since Uri.parse does not take null.
        return EnclosureLink == null ? null : Uri.parse(EnclosureLink);
    }

    /**
     * True when the stored states (read, star, deleted, play position) match.
     */
    public boolean compare(FeedItem other, Context context) {
        // The booleans are compared with ==, the boxed position with Objects.equals: two null
        // positions match, while null against 0 does not.
        return IsRead == other.IsRead && IsStar == other.IsStar && IsDeleted == other.IsDeleted
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition);
    }

    /**
     * Copies exactly the states compare checks, so after a.applyChange(b), a.compare(b, ctx) is
     * true.
     */
    public void applyChange(FeedItem other) {
        IsRead = other.IsRead;
        IsStar = other.IsStar;
        IsDeleted = other.IsDeleted;
        EnclosureCurrentPosition = other.EnclosureCurrentPosition;
    }
}
