/*
 * Runs LOAD, SAVE and EXPAND requests one at a time on the IntentService worker thread. Each
 * request sets the shared status to its in-progress value and then to an outcome, and announces
 * the outcome with a local broadcast; errors go out as ERROR with the status name in EXTRA_STATUS.
 * SAVE writes the static playlist and EXPAND takes its settings from it, so callers set it with
 * setPlaylist before starting those; LOAD and EXPAND replace it on success. Saved playlists
 * round-trip through toJson and readPlaylist.
 */
package com.mivorio.dev476632.app507918;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, saves and expands the podcast's playlist on a worker thread. The playlist travels
 * through the static setPlaylist/getPlaylist; results are answered with local broadcasts.
 * LOAD reads the saved playlist (a JSON file in private files), SAVE writes it, and EXPAND builds
 * it from the shipped resource arrays, turning each PODCAST_FEED entry into the episodes of its
 * RSS 2.0 feed.
 */
public class Podcast15119_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app507918.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app507918.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app507918.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app507918.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app507918.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app507918.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app507918.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev476632.app507918.PlaylistManager.extra.STATUS";

    public static final String PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Namespace URI of the iTunes podcast tags; only duration is read from it.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final int TIMEOUT_MILLISECS = 15000;

    /**
     * Written by callers on any thread and by the worker; volatile makes each write visible to the
     * other threads.
     */
    private static volatile Playlist playlist;
    /**
     * Read by the static query methods from other threads while the worker updates it.
     */
    private static volatile PlaylistManagerStatus status = PlaylistManagerStatus.NONE;

    public Podcast15119_PlaylistManager() {
        super("Podcast15119_PlaylistManager");
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The prefix of this manager's actions and broadcasts.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A LOAD request with no age limit.
     */
    public static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    public static PlaylistManagerStatus getStatus(Context context) {
        // The context is not used; the status is shared across the whole process.
        return status;
    }

    public static boolean isBusy(Context context) {
        PlaylistManagerStatus current = status;
        // Reads the volatile once, so all three checks see the same value.
        return current == PlaylistManagerStatus.LOADING || current == PlaylistManagerStatus.SAVING
                || current == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistManagerStatus.SAVING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null when the service is restarted after its process was killed.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // filename may be null. load then reports NOT_LOADED and save reports ERROR_SAVING.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (ACTION_LOAD.equals(action)) {
            load(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static playlist holds when the request is handled, not when it
            // was sent.
            save(filename, playlist);
        } else if (ACTION_EXPAND.equals(action)) {
            expand(intent, filename);
        }
    }

    /**
     * A maximum age of 0 accepts a saved playlist of any age.
     */
    private void load(String filename, long maxAge) {
        // LOADING is never broadcast; receivers learn only the outcome.
        status = PlaylistManagerStatus.LOADING;
        Playlist loaded;
        try {
            loaded = readPlaylist(filename);
        } catch (FileNotFoundException e) {
            // A missing file, or a null filename, is an ordinary miss that answers NOT_LOADED
            // rather than an error.
            loaded = null;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf when a type, order or mode name matches
            // no constant.
            sendError(PlaylistManagerStatus.ERROR_LOADING);
            return;
        }
        // Example: a playlist aged 600000 ms against a maxAge of 300000 is too old, so NOT_LOADED
        // is sent and the static playlist is kept.
        if (loaded == null || (maxAge > 0 && System.currentTimeMillis() - loaded.timestamp > maxAge)) {
            status = PlaylistManagerStatus.NOT_LOADED;
            send(PLAYLIST_NOT_LOADED);
            return;
        }
        playlist = loaded;
        status = PlaylistManagerStatus.LOADED;
        send(PLAYLIST_LOADED);
    }

    private void save(String filename, Playlist toSave) {
        status = PlaylistManagerStatus.SAVING;
        if (filename == null || toSave == null) {
            sendError(PlaylistManagerStatus.ERROR_SAVING);
            return;
        }
        try {
            // MODE_PRIVATE replaces any earlier file with that name.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(toJson(toSave).toString().getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the file handle even when the write throws.
                out.close();
            }
        } catch (IOException | JSONException e) {
            sendError(PlaylistManagerStatus.ERROR_SAVING);
            return;
        }
        status = PlaylistManagerStatus.SAVED;
        send(PLAYLIST_SAVED);
    }

    /**
     * The playlist set before the request gives the id, order, repeat mode and episode screen;
     * the four resource arrays give the entries. A feed that cannot be read fails the request.
     */
    private void expand(Intent intent, String filename) {
        status = PlaylistManagerStatus.EXPANDING;
        Resources resources = getResources();
        List<AudioItem> tracks = new ArrayList<>();
        try {
            // The four arrays are read in parallel by index, so they must hold entries in the same
            // order. The types, titles and descriptions arrays must each be at least as long as
            // files.
            String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
            String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
            String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
            String[] types = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
            for (int i = 0; i < files.length; i++) {
                // Each entry of the types array must be the name of an AudioType constant.
                AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);
                if (type == AudioItem.AudioType.PODCAST_FEED) {
                    // A feed's episodes take the feed's place in the list, in feed order; the
                    // feed's own title and description entries are not used.
                    tracks.addAll(fetchFeed(files[i]));
                } else {
                    tracks.add(buildTrack(files[i], titles[i], descriptions[i], type, null, 0));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // One unreadable feed discards every track gathered so far and leaves the static
            // playlist unchanged.
            sendError(PlaylistManagerStatus.ERROR_EXPANDING);
            return;
        }

        // The template is read once, so a setPlaylist on another thread cannot mix the settings of
        // two playlists.
        Playlist template = playlist;
        Playlist.Builder builder = new Playlist.Builder(this);
        // With no playlist set, the builder keeps its defaults: no id, SEQUENTIAL, OFF and no
        // activity class.
        if (template != null) {
            builder.id = template.id;
            builder.playlistType = template.playlistType;
            builder.playOrder = template.playOrder;
            builder.repeatMode = template.repeatMode;
            builder.activityClassName = template.activityClassName;
        }
        builder.tracks = tracks;
        // A fresh timestamp restarts the age that load's maximum-age check measures.
        builder.timestamp = System.currentTimeMillis();
        builder.state = Playlist.Builder.State.LOADED;
        Playlist expanded = builder.build();
        playlist = expanded;
        status = PlaylistManagerStatus.EXPANDED;
        send(PLAYLIST_EXPANDED);

        // Saving follows the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED or ERROR. The status ends as SAVED or ERROR_SAVING.
        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            save(filename, expanded);
        }
    }

    /**
     * Each item with an enclosure becomes a FILE track: title, description, pubDate, the
     * enclosure URL and itunes:duration in seconds.
     */
    private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
        List<AudioItem> tracks = new ArrayList<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any reply other than 200 fails the whole expansion through expand's IOException
                // catch.
                throw new IOException("HTTP " + responseCode + " for " + feedUrl);
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName drops the prefix and getNamespace gives the
            // tag's namespace URI. The plain checks therefore skip tags of the same name from
            // other vocabularies.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);
            boolean inItem = false;
            String title = null, description = null, pubDate = null, url = null, duration = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean plain = parser.getNamespace().isEmpty();
                    if (plain && "item".equals(name)) {
                        inItem = true;
                        // The fields are cleared at each item, so nothing carries over from the
                        // previous episode.
                        title = description = pubDate = url = duration = null;
                    } else if (!inItem) {
                        // Tags outside an item, such as the channel's own title, are skipped.
                        continue;
                    } else if (plain && "enclosure".equals(name)) {
                        // The enclosure is an empty tag; its url attribute holds the episode's
                        // audio URL.
                        url = parser.getAttributeValue(null, "url");
                    } else if (plain && "title".equals(name)) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        title = parser.nextText().trim();
                    } else if (plain && "description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if (plain && "pubDate".equals(name)) {
                        pubDate = parser.nextText().trim();
                    } else if (ITUNES_NAMESPACE.equals(parser.getNamespace()) && "duration".equals(name)) {
                        duration = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && inItem && "item".equals(parser.getName())) {
                    inItem = false;
                    // An item with no enclosure URL is dropped.
                    if (url != null && !url.isEmpty()) {
                        tracks.add(buildTrack(url, title, description, AudioItem.AudioType.FILE,
                                pubDate, parseDuration(duration)));
                    }
                }
            }
        } finally {
            // Disconnects in finally, so a parse failure still releases the connection.
            connection.disconnect();
        }
        return tracks;
    }

    /**
     * "h:mm:ss", "m:ss" or plain seconds; anything else is 0.
     */
    static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        // Each part multiplies the running total by 60. For example, "1:02:03" gives (1 × 60 + 2)
        // × 60 + 3 = 3723, "5:30" gives 330, and "1.5" throws and gives 0.
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    private static AudioItem buildTrack(String url, String title, String description, AudioItem.AudioType type,
                                        String pubDate, int duration) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = url;
        builder.title = title;
        builder.description = description;
        builder.type = type;
        builder.pubDate = pubDate;
        builder.duration = duration;
        return builder.build();
    }

    /**
     * Reads back what toJson wrote. id, playlistType, playOrder, repeatMode and timestamp are
     * required; a missing one throws JSONException, which load reports as ERROR_LOADING.
     */
    private Playlist readPlaylist(String filename) throws IOException, JSONException {
        if (filename == null) {
            // Thrown as not-found, so load treats a missing name like a missing file.
            throw new FileNotFoundException();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file does not exist.
        FileInputStream in = openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));

        JSONArray items = json.getJSONArray("tracks");
        List<AudioItem> tracks = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // url and type are required for each track. A missing title, description or pubDate
            // reads back as null, and a missing duration as 0.
            tracks.add(buildTrack(item.getString("url"), item.optString("title", null),
                    item.optString("description", null), AudioItem.AudioType.valueOf(item.getString("type")),
                    item.optString("pubDate", null), item.optInt("duration")));
        }

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = json.getString("id");
        builder.playlistType = Playlist.PlaylistType.valueOf(json.getString("playlistType"));
        builder.playOrder = Playlist.PlayOrder.valueOf(json.getString("playOrder"));
        builder.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        builder.activityClassName = json.optString("activityClassName", null);
        builder.tracks = tracks;
        builder.timestamp = json.getLong("timestamp");
        builder.state = Playlist.Builder.State.LOADED;
        return builder.build();
    }

    private static JSONObject toJson(Playlist list) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            AudioItem track = list.getItem(i);
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // readPlaylist's optString defaults read them back as null.
            items.put(new JSONObject()
                    .put("url", track.url)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type.name())
                    .put("pubDate", track.pubDate)
                    .put("duration", track.duration));
        }
        // A null activityClassName is left out in the same way, which matches its optional read.
        return new JSONObject()
                .put("id", list.id)
                .put("playlistType", list.playlistType.name())
                .put("playOrder", list.playOrder.name())
                .put("repeatMode", list.repeatMode.name())
                .put("activityClassName", list.activityClassName)
                .put("timestamp", list.timestamp)
                .put("tracks", items);
    }

    private void send(String action) {
        // Local broadcasts reach only receivers in this app that are registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void sendError(PlaylistManagerStatus error) {
        // The status is set before the broadcast, so a receiver that calls getStatus already sees
        // the error.
        status = error;
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_STATUS, error.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
