/*
 * A Parcelable value type for one track, passed between screens and AudioService. Its TrackType
 * decides how the track is played, cached and shared.
 */
package com.evvotia.md;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a row of the screen's track arrays, or an episode of a feed row.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track. The tokens of the {@code <Screen>_track_types} arrays are these constants' names.
     */
    public enum TrackType {
        /** A file in the APK assets, under the playlist's folder. */
        ASSET,
        /** A remote file (or podcast episode) that can be downloaded into the cache. */
        URL,
        /** A live stream. */
        STREAM,
        /** An RSS 2.0 podcast feed; expansion replaces it by its episodes. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == FEED;
        }

        /**
         * Trims surrounding whitespace, then matches names exactly. For example, " URL" gives URL,
         * but "url" makes valueOf throw IllegalArgumentException, and a null code throws
         * NullPointerException.
         */
        public static TrackType fromCode(String code) {
            return valueOf(code.trim());
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /**
     * Only URL tracks have cache entries, so AudioService only stores or restores playback
     * progress for them.
     */
    public boolean isCacheable() {
        return trackType == TrackType.URL;
    }

    public boolean isLocalAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isShareable() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    /**
     * Identity is by uri alone. An item with a null uri is never the same track as anything, not
     * even itself.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * This version also accepts a null first argument and returns false for it.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /**
     * The null uri means this placeholder never matches a real track through isSameTrack.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", null, TrackType.URL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order that createFromParcel must read back in the same order.
     * trackType must be non-null here, because its name is written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads match the constructor's title, description, uri parameters.
            // trackType is filled in after the optional fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
