/*
 * Holds a list's tracks, its settings and the current index. next and previous take the
 * neighbouring index from the order getOrder builds. That order is the identity for SEQUENTIAL and
 * a cached shuffle under SHUFFLE; the shuffle is dropped whenever an order is taken under
 * SEQUENTIAL. Builder copies its fields into a new playlist and leaves title and audioFolder null.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;

import java.util.List;
import java.util.Random;

/**
 * The tracks of one list and the position in them. The current index is -1 until a track is
 * chosen. next and previous follow playOrder and repeatMode; under SHUFFLE they walk a shuffled
 * order that starts at the track that was current when it was made.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlayOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        MANUAL
    }

    /**
     * MANUAL is a skip asked for by the user; COMPLETED follows the end of a track, and is the one
     * that repeats a track under ONE_TRACK.
     */
    public enum Trigger {
        MANUAL,
        COMPLETED
    }

    public static class Builder {
        public enum State {
            LOADING,
            LOADED,
            CANCELLED
        }

        public String id;
        public State state = State.LOADING;
        public List<AudioItem> tracks;
        public long timestamp;
        public PlaylistType playlistType = PlaylistType.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.tracks = tracks;
            playlist.timestamp = timestamp;
            playlist.playlistType = playlistType;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.listState = state;
            playlist.activityClassName = activityClassName;
            playlist.classNameFragment = getClassNameFragment(activityClassName);
            return playlist;
        }
    }

    /**
     * One Random shared by all playlists, created lazily by ensureInitialized.
     */
    private static Random random;

    public String id;
    public String title;
    public List<AudioItem> tracks;
    public String audioFolder;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistType playlistType = PlaylistType.MANUAL;
    public Builder.State listState;
    public long timestamp;
    public AudioService.PlayerState playState = AudioService.PlayerState.Stopped;
    public String activityClassName;
    /**
     * The simple name of activityClassName up to its first '_', e.g. "Podcast15119" for
     * "com.example.Podcast15119_Episode": the screens of one podcast all contain it.
     */
    public String classNameFragment = "";

    private int currentIndex = -1;
    private int[] shuffleOrder;

    static String getClassNameFragment(String className) {
        if (className == null) {
            return "";
        }
        // With no '.', the whole string is the simple name. A name with no '_', or with '_' as its
        // first character, is returned whole.
        String name = className.substring(className.lastIndexOf('.') + 1);
        int end = name.indexOf('_');
        return end > 0 ? name.substring(0, end) : name;
    }

    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the shipped list holds a feed that has to be expanded into its episodes.
     */
    public static boolean isExpandable(Context context) {
        // The array checked is fixed, so the answer is the same for every caller.
        for (String type : context.getResources().getStringArray(R.array.Podcast15119_track_types)) {
            if (AudioItem.AudioType.PODCAST_FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks != null ? tracks.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(String url) {
        for (int i = 0, count = size(); i < count; i++) {
            // The first track with an equal URL wins; -1 when none matches.
            if (tracks.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the tracks clears the selection to -1 instead of being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two different objects match only by equal non-null ids; null ids never match.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * Moves to the next track and returns its index, or returns -1 at the end of the list, where
     * the current index stays. Only ALL_TRACKS goes round from the last track to the first.
     */
    public int next(Trigger trigger) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Only a valid current index is repeated. With no track chosen, ONE_TRACK falls through to
        // the first track of the order.
        if (trigger == Trigger.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] order = getOrder(count);
        // With no current track, positionOf gives -1, so the walk starts at order[0]. Example:
        // SEQUENTIAL with 3 tracks and current 2 gives position 3. That returns -1 under OFF and
        // ONE_TRACK and moves to 0 under ALL_TRACKS.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index. Before the first track it goes round to
     * the last under ALL_TRACKS, and stays on the first otherwise.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int[] order = getOrder(count);
        // Example: 3 tracks with current 0 give position -1, so ALL_TRACKS moves to order[2] and
        // the other modes stay on order[0]. With no current track the position is -2 and the
        // outcome is the same.
        int position = positionOf(order, currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the identity order first. SEQUENTIAL returns it as is, and SHUFFLE uses it as the
     * start of a new shuffle.
     */
    private int[] getOrder(int count) {
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        if (playOrder != PlayOrder.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        // The cached shuffle is reused while the count stays the same, so repeated next calls walk
        // one fixed order.
        if (shuffleOrder == null || shuffleOrder.length != count) {
            ensureInitialized();
            // From the last slot down, each slot swaps with a random slot at or before it, which
            // makes every order equally likely.
            for (int i = count - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            // The current track leads, so every other track comes before any repeats.
            int position = positionOf(order, currentIndex);
            // Example: current 2 and shuffle [1, 2, 0] give [2, 1, 0]. With no current track,
            // positionOf gives -1 and the shuffle is kept as it is.
            if (position > 0) {
                order[position] = order[0];
                order[0] = currentIndex;
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }
}
