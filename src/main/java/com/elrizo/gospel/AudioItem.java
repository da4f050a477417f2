package com.elrizo.gospel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The type comes from the screen's *_track_types strings.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        /** Parses "asset", "remote", "live" or "playlist" (any case). */
        public static TrackType parse(String s) {
            return valueOf(s.trim().toUpperCase(Locale.US));
        }

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        String t = in.readString();
        type = (t != null) ? TrackType.valueOf(t) : null;
    }

    /** A track with no uri, title or type. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    /** Null-safe: two nulls are the same track, one null is not. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a == b) || (a != null && a.matches(b));
    }

    /** Same track: same uri and type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
