/*
 * Holds one status snapshot of a stream server, built by parse from the text of its status page.
 * parse either fills every number or hands back the shared empty instance, so a half-parsed status
 * never reaches callers, and the song title is never null.
 */
package com.mivorio.dev476632.app507918;

/**
 * A stream server's status as its 7.html page reports it: current listeners, stream status,
 * peak listeners, maximum listeners, unique listeners, bitrate and song title. empty() stands
 * for "no status" and is compared by reference.
 */
public class ShoutcastStatus {
    /**
     * Shared by every caller of empty(), so its public fields must not be written to.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * Parses the comma separated line of a 7.html page, markup already removed. The song title
     * is the rest of the line and may hold commas. Returns empty() for text of another form.
     */
    public static ShoutcastStatus parse(String line) {
        // The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,Artist, Song" gives
        // six numbers and the title "Artist, Song".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            // Field positions follow the page's order, not the order the fields are declared in.
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.online = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        status.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return status;
    }

    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        // null becomes "", which keeps getSongTitle non-null.
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
