package com.E.L.I.lab.dev3939.andapps101;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. Only Playlist.PlaylistExpander and Playlist.PlaylistLoader create
 * items; screens read the fields.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The name in lower case is the token in the R.array.PodcastNNNNN_track_types
     * arrays and in the saved playlist files.
     */
    public enum TrackType {
        /** A file under assets/, joined with the playlist's folder when it has one. */
        ASSET,
        /** A file on the device: an absolute path or a file:// URI. */
        FILE,
        /** An audio file on a web server, which can be streamed, cached or downloaded. */
        URL,
        /** An endless live stream (Shoutcast/Icecast): streamed only. */
        STREAM,
        /** A podcast's RSS feed, which PlaylistExpander.expand replaces with its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == PODCAST;
        }

        String token() {
            return name().toLowerCase(Locale.US);
        }

        static TrackType fromToken(String token) {
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    /** The http URL, the asset name (relative to the playlist's folder) or the local path. */
    public String uri;
    public String title;
    public String description;
    /** The publication date as the feed gives it; DateParser reads it. */
    public String date;
    /** In seconds; 0 when unknown. */
    public int duration;
    public String artist;
    /** The show's title. */
    public String album;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder with no uri, the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /** Can be cached or downloaded. */
    public boolean isDownloadable() {
        return isRemote() && !isLiveStream();
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Bundled in the app (an asset), so it plays without the cache. */
    public boolean isResource() {
        return isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.date = in.readString();
            item.duration = in.readInt();
            item.artist = in.readString();
            item.album = in.readString();
            String type = in.readString();
            item.type = (type == null ? null : TrackType.valueOf(type));
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
