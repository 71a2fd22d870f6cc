/*
 * Describes a track by url, display texts, type, publication date and duration, and passes between
 * components as a Parcelable. The Builder fills an empty url and the FILE type when they are
 * unset, and always leaves album, artist and year null. The is* methods classify the url by its
 * prefix so callers can choose how to open it.
 */
package com.mivorio.dev476632.app507918;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. areSame takes two items with equal urls for the same track; equals
 * stays identity, as the playlist comparisons expect.
 */
public class AudioItem implements Parcelable {

    /**
     * The names match the entries of R.array.Podcast15119_track_types.
     */
    public enum AudioType {
        FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String url;
        public String title;
        public String description;
        public AudioType type;
        public String pubDate;
        public int duration;

        public AudioItem build() {
            return new AudioItem(url != null ? url : "", title, description, type != null ? type : AudioType.FILE,
                    null, null, null, pubDate, duration);
        }
    }

    /**
     * Shared by every empty() call. Its url is "" and its type is FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String url;
    public final String title;
    public final String description;
    public final AudioType type;
    public final String album;
    public final String artist;
    public final String year;
    public final String pubDate;
    /**
     * In seconds.
     */
    public final int duration;

    private AudioItem(String url, String title, String description, AudioType type, String album,
                      String artist, String year, String pubDate, int duration) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.pubDate = pubDate;
        this.duration = duration;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two empty items, or two items built from the same url, count as the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.url.equals(b.url);
    }

    public boolean isRemote() {
        // Only the lowercase http and https prefixes count.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * A relative path under the assets folder, like "sounds/clip.mp3".
     */
    public boolean isAsset() {
        return url.length() > 0 && !url.contains(":") && !url.startsWith("/");
    }

    public boolean isResource() {
        return url.startsWith("android.resource://");
    }

    public boolean isLocalFile() {
        return url.startsWith("/") || url.startsWith("file://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the constructor call in CREATOR, which reads the fields
        // back in the same order.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // The type travels by name and comes back through AudioType.valueOf.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(pubDate);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), AudioType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
