/*
 * Shows one podcast episode taken from a shared playlist and keeps its play controls, seek bar,
 * status text and menus in step with an audio playback service and an audio cache service. onStart
 * fetches the playlist, loads the track, binds both services and registers three local broadcast
 * receivers, and onStop undoes all of that. loadTrack fills the views for the chosen index and
 * then asks the cache and audio state to refresh status, seek position and menu visibility. Play
 * requests go through playWithMode, which either sends a PLAY intent to the audio service or asks
 * the cache service to download. The playlist, trackIndex, the two service references and their
 * binding flags are shared by every callback and receiver.
 */
package com.mivorio.dev476632.app507918;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity for one episode; the overridden hooks from MivorioActivity supply the layout, title, ad
 * rules and colours, while the private methods drive playback and the cache.
 */
public class Podcast15119_Episode extends MivorioActivity {
	/**
	 * Set by cacheConnection once bound and cleared on disconnect or in onStop. Every cache query
	 * checks it for null first, because the receivers and menus can run before the binding
	 * completes.
	 */
	private AudioCacheService cacheService;
	/**
	 * True from cacheConnection.onServiceConnected until onStop or onServiceDisconnected, even if
	 * the binder yielded no service reference.
	 */
	private boolean cacheBound;
    /**
     * Set just before bindService in onStart, so a second onStart before the connection arrives
     * does not bind twice. Only onStop clears it.
     */
    private boolean cacheBindingPending;
	/**
	 * Gives NONE while the cache service is unbound, so callers comparing against specific
	 * statuses treat an unbound cache like an unknown file.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri) {
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		}
		return CacheItem.CacheStatus.NONE;
	}
	/**
	 * Falls back both when the service is unbound and when it reports NONE. For example, with the
	 * cache unbound and a fallback of PLAYING, the result is PLAYING; a bound service reporting
	 * DOWNLOADED overrides the fallback.
	 */
	private CacheItem.CacheStatus cacheStatusOr(String uri, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		if (status == CacheItem.CacheStatus.NONE) {
			status = fallback;
		}
		return status;
	}
	/**
	 * Set by audioConnection when the binder yields a live service. It is the source of the
	 * playlist, current index, position and player state used throughout.
	 */
	private AudioService audioService;
	/**
	 * True only after audioConnection received a non-null service; onStop and
	 * onServiceDisconnected reset it.
	 */
	private boolean audioConnected;
    /**
     * Marks a bindService call that has not yet connected; onStart checks it together with
     * audioConnected to avoid binding again.
     */
    private boolean audioBindingPending;
	/**
	 * startService always delivers the command intent. A fresh binding is made only when not yet
	 * connected, because otherwise audioConnection.onServiceConnected would never fire again to
	 * call refreshSeekBar, so the seek bar is refreshed directly instead.
	 */
	private void launchAudioService(Intent intent) {
		startService(intent);
		if (!audioConnected) {
            audioBindingPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}
	/**
	 * Position of this podcast's class name in one of two string-array resources, computed once in
	 * onCreate. It stays -1 when no entry matches.
	 */
	int activityIndex = -1;
	/**
	 * Context menus are rebuilt on each long press; skipping ids already present keeps an entry
	 * from appearing twice when the base class or an earlier step already added it.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, textId);
		}
	}

    /**
     * Index into playlist of the displayed episode, or -1 before any track is loaded. loadTrack
     * changes it only when the index resolves to an item, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    private Playlist playlist;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;
    /**
     * Static, so it applies to every instance. It gates the download, cancel and delete options in
     * onPrepareOptionsMenu and the download entries of the context menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Read from preferences on each onStart. In playWithMode, STREAM plays an uncached remote
     * episode directly, while any other mode starts a download instead.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * These four are captured in onCreateOptionsMenu and stay null until the menu has been
     * created, so every update checks them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last non -1 background colour passed to updateProgress; it is applied to the controls bar
     * and the episode header.
     */
    private int highlightColor;

    private TextView statusText;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    /**
     * Created on the main thread with the activity, so delayed runnables posted here touch views
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Default text and icon tint until applyTintColor assigns a theme or caller colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * A value of -1 asks for the toolbar theme's text colour. If that theme attribute does not
     * resolve (0), tintColor keeps its previous value and that value is applied. Every lookup is
     * null-checked, so a layout without one of these ids is skipped.
     */
    private void applyTintColor(int newTintColor) {
        // -1 means: take the text color from the toolbar theme
        if (newTintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
                tintColor = newTintColor;
            }
        } else {
            tintColor = newTintColor;
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }
    /**
     * Base-class hook that receives a background and text colour. A newColor of -1 leaves both
     * backgrounds untouched, and newTextColor goes to applyTintColor, where -1 means the toolbar
     * theme colour.
     */
    @Override
    protected final void updateProgress(int newColor, int newTextColor) {
        if (newColor != -1) {
            highlightColor = newColor;

            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(highlightColor);
            }
            ll = findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(highlightColor);
            }
        }
        applyTintColor(newTextColor);
    }
    /**
     * The tick only toggles when the time view is known, because stopBlinking relies on the same
     * reference to restore visibility.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    }
    );
    /**
     * Polls the service once a second while it plays. The seek bar moves only when the service
     * holds this playlist at trackIndex, so playback of another episode does not disturb it. The
     * runnable reschedules itself only while isPlaying is true, so pausing or stopping ends the
     * loop until refreshSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (samePlaylist && audioService.currentIndex == trackIndex) {
                    int position = audioService.getPosition();
                    // A position of 0 or below shows "0:00" instead of a formatted value.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    }
    ;
    /**
     * Looks the view up lazily; onCreate and onStart can call this before any other code has
     * cached the reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }
    /**
     * STOPPED and READY clear the label so an idle episode shows nothing; every other status shows
     * its localized label, for example PAUSED or DOWNLOADED.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    /**
     * Used for free text such as buffering, deletion or formatted error and byte-count messages
     * that have no matching status.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Exactly one of play and pause is visible at a time, and the surrounding buttons area is
     * rewired so a click on it does the same as the visible button.
     */
    private void updatePlayControls(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One shared instance each, so updatePlayControls can swap the area's listener without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the preference-driven mode, unlike the context menu's stream entry, which
            // forces STREAM.
            playWithMode(playbackMode);
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * False while unbound. Otherwise true for every status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return !(status == CacheItem.CacheStatus.QUEUED ||
                 status == CacheItem.CacheStatus.DOWNLOADING ||
                 status == CacheItem.CacheStatus.DOWNLOADED ||
                 status == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Feeds the cancel entries of the options and context menus; false while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED file gives false here.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Rejecting null and empty strings keeps the empty fallback of getCurrentItemUrl from ever
     * matching an empty broadcast extra.
     */
    private boolean isCurrentItem(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl()));
    }

    /**
     * Returns an empty string, not null, when there is no playlist or trackIndex does not resolve,
     * so callers can pass it to the cache service and to equals without null checks.
     */
    private String getCurrentItemUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Does nothing, and leaves trackIndex unchanged, when the playlist is absent or the index does
     * not resolve to an item. After filling the header and description views it refreshes cache
     * status, seek bar range, saved position, menu items and playback state, in that order.
     */
    private void loadTrack(int trackNumber) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackNumber);
            if (track != null) {
                trackIndex = trackNumber;

                String title = track.title;
                String description = track.description;
                // A parseable date becomes a relative span with minute resolution and abbreviated
                // units; an unparseable one is shown as the raw feed string.
                String pubDate = "";
                if (track.pubDate != null && track.pubDate.length() > 0) {
                    Date date = DateParser.parse(track.pubDate);
                    final Date now = new Date();
                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = track.pubDate;
                    }
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The numbering is one-based: trackIndex 2 in a 10-item playlist gives the
                    // arguments 3 and 10.
                    String trackOfTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackOfTotal);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(pubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description falls back to a fixed string so the view never shows
                    // leftover text from the previous track.
                    textView.setText(description != null ? description: getString(R.string.no_description));
                }
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = findViewById(R.id.artist_text);
                // With album set to an empty string here, the else branch runs and hides the
                // artist heading, divider line and text.
                String album = "";
                if (album != null && album.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The status label comes from the cache, and any progress bar left from an earlier
                // download is hidden unless this file is downloading right now.
                refreshCacheStatus(track.url);
                CacheItem.CacheStatus status = getCacheStatus(track.url);
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds and the seek bar works in milliseconds, so 1800 seconds
                // becomes a maximum of 1,800,000. A duration of 0 leaves the previous maximum and
                // total text in place.
                if (track.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(track.duration));
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // After the new maximum, so the saved position is not clipped to the old one.
                restoreSavedProgress(track.url);

                // Menu visibility and play state depend on the new trackIndex, so these run after
                // it has been assigned.
                updateGotoTrackItem();
                updateMenuItems();
                updatePlaybackState();
            }
        }
    }

    /**
     * Only a positive saved position is applied; 0 leaves the seek bar at whatever it showed.
     */
    private void restoreSavedProgress(String uri) {
        if (cacheService != null) {
            int position = cacheService.getProgress(uri);
            if (position > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatPosition(position));
                }
            }
        }
    }

    /**
     * Gives 0 when the seek bar view cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Lazily finds the view; onStop clears the field so a recreated layout is looked up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True whenever the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index, not the service's, with the displayed track.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * The strictest check: the service must hold this playlist and sit on the displayed index.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex);
    }

    /**
     * Needs a playlist and a valid trackIndex; otherwise nothing happens. When bound, the service
     * first receives this playlist and player type 2 so later broadcasts match this screen. Local
     * files and resources always play; remote episodes play from cache or stream, or are
     * downloaded with the download call's boolean set to true; a remote live-stream item matches
     * neither branch, so nothing starts.
     */
    private void playWithMode(PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setKeepAlive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isResource()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app507918.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", 2);
                    // The current seek position travels in the intent and is saved in the cache,
                    // so playback and a later visit both resume at the spot the user chose.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, seekPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    launchAudioService(intent);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.hasCachedFile(item.url)) {
                            Intent intent = new Intent("com.mivorio.dev476632.app507918.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.url, seekPosition);
                            // STREAMING is shown only if the service is already on this url and
                            // streaming; otherwise the cached file is reported as PLAYING.
                            setStatusText((audioService != null && isCurrentItem(audioService.getCurrentItem().url) && audioService.isStreaming()) ?
                                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            launchAudioService(intent);
                        } else {
                            // No cached copy: STREAM mode plays from the network, any other mode
                            // queues a download instead.
                            if (playbackMode == PlaybackMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev476632.app507918.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev476632.app507918.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.url, seekPosition);
                                // The label is PLAYING only if the service is already on this url
                                // with a cached copy; otherwise it is STREAMING.
                                setStatusText((audioService != null && isCurrentItem(audioService.getCurrentItem().url) && audioService.isCached()) ?
                                        CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                launchAudioService(intent);
                            } else {
                                // A download is requested only when the cache allows a new one for
                                // this url, which skips queued, running or finished downloads.
                                if (canDownload(item.url)) {
                                    String fromUri = item.url;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        if (ConnectivityChecker.isConnected()) {
                                            // The position is stored before the download starts so
                                            // the file can later resume from the seek bar
                                            // position.
                                            cacheService.setProgress(item.url, getSeekPosition());
                                            if (!cacheService.startDownload(fromUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote episodes need the cache service for both the cached check and the
                        // download; while it is unbound the user sees a toast instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist on the displayed track. The cache status is
     * set to PAUSED before the PAUSE intent is sent, so the stored status already reads PAUSED
     * when the service's state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaylistActive = (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrackOnPlaylist = (isPlaylistActive && audioService.currentIndex == trackIndex);
            if (isCurrentTrackOnPlaylist) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev476632.app507918.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Used when the service stops or switches away from this track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call. When the service is prepared on this track, its
     * duration and position drive the bar, and progressUpdater is posted if it plays; otherwise
     * the bar shows the position saved in the cache for the displayed track. The change listener
     * is reinstalled and the play controls are updated every time.
     */
    private void refreshSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = (samePlaylist && audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentTrack) {
                // Here the maximum comes from the service rather than from the feed's duration, so
                // the bar matches the media actually loaded.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String positionStr;
                if (position > 0) {
                    seekBar.setProgress(position);
                    positionStr = TimeFormatter.formatPosition(position);
                } else {
                    seekBar.setProgress(0);
                    positionStr = "0:00";
                }
                setCurrentTimeText(positionStr);
                position = audioService.getDuration();
                positionStr = position > 0 ? TimeFormatter.formatPosition(position) : "0:00";
                setTotalTimeText(positionStr);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                String timeStr = "0:00";
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                if (cacheService != null && track != null) {
                    int progress = cacheService.getProgress(track.url);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeStr = TimeFormatter.formatPosition(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags reach the service: fromUser is false for the updater's own
            // setProgress calls, so they do not loop back into seekTo.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                   @Override
                                                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                       if (fromUser && audioService != null) {
                                                           boolean samePlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                                                           boolean isCurrentTrack = (samePlaylist && audioService.currentIndex == trackIndex);
                                                           // Dragging while another track plays only moves this
                                                           // screen's bar and saved position; the service is
                                                           // sought only when it is on this track.
                                                           if (isCurrentTrack) {
                                                               audioService.seekTo(progress);
                                                           }
                                                           setCurrentTimeText(TimeFormatter.formatPosition(progress));
                                                           if (cacheService != null) {
                                                               // The new position is saved even when nothing plays,
                                                               // so the next play of this episode starts there.
                                                               cacheService.setProgress(getCurrentItemUrl(), progress);
                                                           }
                                                       }
                                                   }

                                                   @Override
                                                   public void onStartTrackingTouch(SeekBar seekBar) {
                                                   }

                                                   @Override
                                                   public void onStopTrackingTouch(SeekBar seekBar) {
                                                   }
                                               }
            );
            updatePlayControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Reads the service state directly and mirrors the STATE_CHANGED handling of
     * AudioServiceReceiver. It returns early while unbound; when the service is on another track
     * it only stops blinking.
     */
    private void updatePlaybackState() {
        if (audioService == null) return;

        // The service's state belongs to this screen only while it holds this playlist and track.
        updatePlayControls(audioService.isPlaying() && isPlayingThisTrack());

        AudioService.PlayerState state = audioService.getPlayerState();
        if (!isPlayingThisTrack()) {
            stopBlinking();
        } else if (state == AudioService.PlayerState.Playing) {
            refreshSeekBar();
            stopBlinking();
            setStatusText(cacheStatusOr(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlayerState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusText(cacheStatusOr(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlayerState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    // A cached remote file loads without network delay, so the buffering message
                    // is shown only for uncached ones.
                    if (cacheService != null && cacheService.hasCachedFile(item.url)) {
                    } else {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    /**
     * Starts the blink on pause; the runnable is only reached through BlinkHandler.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }
    /**
     * A no-op until currentTimeText has been looked up. It forces the view visible so a blink
     * stopped mid-cycle does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeText != null) {
            blinkHandler.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The item shows when the service is bound, a track is displayed, the service holds this
     * playlist and the playlist's current index differs from the displayed one. The menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean wantVisible = (audioService != null &&
                    trackIndex != -1  &&
                    isPlaylistActive() && !isOnCurrentTrack());
            boolean isVisible = gotoTrackItem.isVisible();
            if (isVisible != wantVisible) {
                gotoTrackItem.setVisible(wantVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three cache items from live cache state; canDownload starts as true for
     * remote items that have no cached file. Each item's wanted visibility is compared with its
     * current one, and the menu is invalidated once, only if something changed.
     */
    private void updateMenuItems() {
        boolean updateMenu = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null && item.isRemote());

            if (canDownload && cacheService.hasCachedFile(uri)) {
                canDownload = false;
            }
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean wantVisible = canDownload && canDownload(uri);
                if (isVisible != wantVisible) {
                    updateMenu = true;
                    downloadItem.setVisible(wantVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean wantVisible = canDownload && isDownloading(uri);
                if (isVisible != wantVisible) {
                    updateMenu = true;
                    cancelDownloadItem.setVisible(wantVisible);
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean wantVisible = canDownload && cacheService.hasCachedFile(getCurrentItemUrl());
                if (isVisible != wantVisible) {
                    updateMenu = true;
                    deleteItem.setVisible(wantVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                updateMenu = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                updateMenu = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                updateMenu = true;
                deleteItem.setVisible(false);
            }
        }
        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }
    /**
     * Used once a download ends, fails or is cancelled, and when switching to a track that is not
     * downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so every instance of this screen shares one policy object.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    @Override
    protected final boolean isAdSuppressed() { return true; }

    /**
     * Registered in onStart and unregistered and nulled in onStop, so it receives nothing while
     * the activity is stopped.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles state, position, track and error broadcasts from the audio service. State changes
     * count only when they come from player type 2 and name the item this playlist treats as
     * current while that index is also the displayed one; any other state change resets this
     * screen to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507918.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app507918.extra.CURRENT_ITEM");
                boolean trackOnPlaylist = false;
                boolean isCurrentTrack = false;
                // Player type 2 is the value playWithMode and onStart give the service for this
                // screen, so broadcasts from other player types fall to the reset branch.
                if (playerType == 2 &&
                        playlist != null && item != null) {
                    trackOnPlaylist = (playlist.getCurrentIndex() == trackIndex);
                    AudioItem current = playlist.getCurrentItem();
                    isCurrentTrack = AudioItem.areSame(item, current);
                }
                if (trackOnPlaylist && isCurrentTrack) {
                    // newState must be the exact name of a PlayerState constant, since
                    // Enum.valueOf throws for anything else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(newState);
                    updatePlayControls(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        setStatusText(cacheStatusOr(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(cacheStatusOr(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote()) {
                                if (cacheService != null && cacheService.hasCachedFile(track.url)) {
                                } else {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        // Returning here skips updateGotoTrackItem, which runs only after Playing.
                        return;
                    }
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev476632.app507918.broadcast.POSITION_CHANGED".equals(action)) {
                // FILE carries the url of the playing item; positions for other urls are ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILE");

                if (isCurrentItem(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app507918.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatPosition(position));
                    }
                    if (cacheService != null) {
                        // Saving the broadcast position keeps the cache's resume point in step
                        // with actual playback.
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app507918.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which loadTrack then rejects when the playlist has no
                // such item.
                int newIndex = intent.getIntExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", -1);
                // The index belongs to the service's playlist; another playlist's moves are ignored.
                if (newIndex != trackIndex && audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    loadTrack(newIndex);
                }
            } else if ("com.mivorio.dev476632.app507918.broadcast.ERROR".equals(action)) {
                // Error broadcasts change the label only while bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * trackIndex is read from the bundle in onCreate, not here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Base-class hook that installs the layout; onCreate then inflates the controls into its stub.
     */
    @Override
    protected final void setMainLayout() {
        setContentView(R.layout.audio_episode_main);
    }
    /**
     * Loads the base ads and a content ad into this screen's own container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }
    /**
     * Asks the shared policy with a fixed key, independent of isAdSuppressed.
     */
    @Override
    protected final boolean isAdEnabled() {
        return adPolicy.isAllowed(this, "none");
    }
    /**
     * Fixed name handed to the base class.
     */
    @Override
    protected final String getBaseName() {
        return "Podcast Episode";
    }

    /**
     * Shared resource array of activity class names, the same one onCreate searches for
     * activityIndex.
     */
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast15119_activity_title);
    }

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Fetches the broadcast manager, inflates the playback controls into their stub, wires the
     * buttons and context menus, finds activityIndex, restores trackIndex and applies the theme
     * tint. Binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart uses it to register the receivers and onStop to
        // unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast15119_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long presses on play, pause and the buttons area open the episode context menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Determine our activity index
        if (activityIndex == -1) {
            int [] arraysToSearch = {R.array.activity_000_classes, R.array.hidden_activity_classes};
            find: {
                for (int arrayId : arraysToSearch) {
                    final String className = "com.mivorio.dev476632.app507918.Podcast15119";
                    final String packagePrefix = getPackageName() + ".";
                    int index = 0;
                    String [] classNames = getResources().getStringArray(arrayId);
                    for (String name : classNames) {
                        if (className.equals(packagePrefix + name)) {
                            activityIndex = index;
                            break find;
                        }
                        index++;
                    }
                }
                activityIndex = -1;
            }
        }

        // The saved index is kept so onStart can reload the same episode once it has the playlist.
        if (savedInstanceState != null) {
            // restore saved state
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // The track index from the launching intent is the fallback when no saved index was
        // restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15119_PlaylistManager.getPlaylist();
                loadTrack(track);
            }
        }

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme's text colour for icons and labels.
        applyTintColor(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls in onStart see the new extras. The playlist is
     * replaced only if the manager has one, and a track is loaded only when the extra is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist current = Podcast15119_PlaylistManager.getPlaylist();
            if (current != null) {
                playlist = current;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps references to the four stateful items so later updates can change their visibility
     * without a menu lookup. Share is pinned to the action bar with its icon, or removed when
     * disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        MenuItem shareItem;
        gotoTrackItem       = menu.findItem(R.id.goto_current_track);
        downloadItem        = menu.findItem(R.id.download);
        cancelDownloadItem  = menu.findItem(R.id.cancel_download);
        deleteItem          = menu.findItem(R.id.delete);
        if (shareEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.populateOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu is shown, so visibility reflects current service and cache state
     * even if no update invalidated it. Cancel uses isQueuedOrDownloading here, so a queued
     * download can be cancelled too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean wantVisible = false;
            // Go-to-current is offered only when the service holds this playlist and its current
            // index exists and differs from the displayed track.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int index = playlist.getCurrentIndex();
                wantVisible = (samePlaylist && index != -1 && index != trackIndex);
            }
            gotoTrackItem.setVisible(wantVisible);
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null && item.isRemote());

            if (canDownload && cacheService.hasCachedFile(uri)) {
                canDownload = false;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(canDownload && cacheService.hasCachedFile(getCurrentItemUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles navigation, transport, cache and share items. Each handled item returns true, and
     * unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            // Jumps to the playlist's current index. With no current track or no playlist a toast
            // shows the matching error; for example, a current index of 5 loads track 5.
            case R.id.goto_current_track:
                int error = 0;
                int index = -1;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    } else {
                        // no current track
                        error = R.string.no_current_track;
                    }
                } else {
                    // no playlist
                    error = R.string.error_no_playlist;
                }
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                // STOP is sent only while the service holds this playlist, so it never stops
                // another podcast's playback.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app507918.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the service to 0 and clears the saved position of the playlist's current item.
            // The seek bar is zeroed only when the service is on the displayed track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Uses the bound service directly when possible; otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts the cache service to do the same.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;

            // Same two routes as download: a direct call when bound, otherwise a DELETE intent
            // naming the current url.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;

            // Builds "title (artist, album, date) url", including only the parts that are present.
            // For example, title "Ep 5", artist "Ann", no album and a parseable date give "Ep 5
            // (Ann, <short date>) " followed by the url. Dates are formatted only when DateParser
            // can read them.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String artist = "";
                        String album = "";
                        String date;
                        title = track.title;
                        artist = track.artist;
                        album = track.album;
                        date = track.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    title = title + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        String link = track.url;
                        shareText = title + link;
                    }
                    // When the playlist exists this replaces the screen title with the built text,
                    // which is empty if the track lookup failed.
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in a localized sentence and offered to any app that accepts
                // plain text.
                String message = getString(R.string.listening_to, title);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                return true;

            // Opens the podcast preferences; a changed playback mode is read again in onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Assigned in onCreate and used for every receiver registration and removal.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Loads the playlist and the track (the saved index first, then the intent extra), reads the
     * playback mode, binds both services if needed, registers the receivers and finally refreshes
     * the seek bar. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast15119_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // The audio service is only bound here, not started; playWithMode starts it when there is
        // something to play.
        if (!audioConnected && !audioBindingPending) {
            audioBindingPending = true;
            Intent intent = new Intent("com.mivorio.dev476632.app507918.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindingPending) {
            cacheBindingPending = true;
            Intent intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started and then bound, and BIND_ADJUST_WITH_ACTIVITY ties its
            // importance to this activity's visibility.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast15119_cache.dat");
            }
        }
        // Each receiver is created and registered only when its field is null; onStop nulls them,
        // so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507918.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507918.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507918.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507918.broadcast.ERROR");
            // Local broadcasts must carry the default category to match these filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app507918.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app507918.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507918.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) broadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Runs last so the seek bar reflects the track just loaded and any service already
        // connected.
        refreshSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only trackIndex is saved; the playlist is fetched again from the playlist manager.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Saves the cache through the still-bound service before the reference is dropped, then
     * unbinds both services, unregisters all receivers and forgets the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, cacheService);
        // The pending flag is reset along with the reference; if audioBindingPending stayed true,
        // onStart would never bind again. A binding still pending is released as well.
        if (audioConnected || audioBindingPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindingPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindingPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks the views up again from the current layout.
        statusText = null;
        seekBar = null;
    }

    /**
     * Builds the long-press menu with numeric ids 11 to 19 that onContextItemSelected switches on.
     * Nothing is added unless the cache is bound and a playlist exists. Remote uncached episodes
     * get download, cancel, stream and transport entries, other episodes get play, pause and stop,
     * and rewind and delete are added by position and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null && item.isRemote());

            if (canDownload && !cacheService.hasCachedFile(getCurrentItemUrl())) {
                if (downloadsEnabled && canDownload(getCurrentItemUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);

                }
                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only when the file is not streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(getCurrentItemUrl());
                    canStream = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingThisTrack is false, so the condition short-circuits
                // before audioService.isPlaying() and play is added.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the seek bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasCachedFile(getCurrentItemUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The numeric ids come from onCreateContextMenu. Cases that break instead of returning reach
     * the final return true; unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentItemUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Download-and-play hands the cache a pending intent that plays this playlist at
            // trackIndex, tagged with a fresh id from IdGenerator. Without a bound service the
            // same pending intent goes in a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem newItem = playlist.getItem(trackIndex);
                    if (newItem != null) {
                        int uniqueId = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast15119.buildPlayPendingIntent(
                                this, playlist, trackIndex, newItem.title, uniqueId);
                        if (cacheService != null) {
                            cacheService.startDownloadWithIntent(getCurrentItemUrl(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case 14:
                // Forces streaming regardless of the preference mode.
                playWithMode(PlaybackMode.STREAM);
                break;
            case 15:
                playWithMode(playbackMode);
                break;
            case 16:
                // pausePlayback repeats this check; it is repeated here so the menu entry cannot
                // pause another track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev476632.app507918.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same rewind as the options menu: the service seeks to 0, the saved position of the
            // playlist's current item is cleared, and the bar is reset only if this track plays.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Handles cache service broadcasts. Apart from LOADED, every action is ignored unless its url
     * extra equals the displayed episode's url.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507918.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                // LOADED counts only for the two cache files this screen selects and merges in
                // onStart and cacheConnection.
                if (file != null &&
                        (file.equals("audio_cache.dat") ||
                                file.equals("Podcast15119_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app507918.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished and already-cached downloads are treated the same: the progress bar
                // goes, the menus update and the status becomes DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // When the audio service is bound, its current position is stored along
                        // with the DOWNLOADED status; otherwise only the status is changed.
                        if (cacheService != null && playlist != null) {
                            int seekPosition = -1;
                            if (audioService != null) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                cacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The deletion message stays for 4500 ms, after which the label shows the
                        // service state if playing or paused, otherwise the cache's status, and
                        // the menus update.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (audioService != null) {
                                                            if (audioService.isPlaying()) {
                                                                setStatusText(CacheItem.CacheStatus.PLAYING);
                                                            } else if (audioService.isPaused()) {
                                                                setStatusText(CacheItem.CacheStatus.PAUSED);
                                                            } else {
                                                                if (cacheService != null) {
                                                                    setStatusText(cacheService.getStatus(getCurrentItemUrl()));
                                                                }
                                                            }
                                                        } else {
                                                            if (cacheService != null) {
                                                                setStatusText(cacheService.getStatus(getCurrentItemUrl()));
                                                            }
                                                        }
                                                        updateMenuItems();
                                                    }
                                                }
                                    , 4500
                            );
                        }

                        Toast.makeText(Podcast15119_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries its url in FILE, not in FROM_URI like the other cache
                // actions.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentItemUrl())) {
                        String statusStr = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.STATUS");
                        if (statusStr != null) {
                            // statusStr must be the exact name of a CacheStatus constant, since
                            // Enum.valueOf throws for anything else.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Handles byte-level download progress, cancellation and errors from the file downloader, each
     * only for the displayed episode's url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507918.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app507918.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev476632.app507918.extra.TOTAL_BYTES", 0);
                        // A positive total gives an "x of y" message and a determinate bar; a
                        // total of 0 means the size is unknown, so only the byte count is shown
                        // and the bar is left as it was.
                        if (total > 0) {
                            setStatusMessage(
                                    TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same conversion before reaching the
                            // bar, so the ratio is preserved. The bar hides itself once progress
                            // reaches the total.
                            int progressUnits = TimeFormatter.toProgressUnits(progress);
                            int totalUnits = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(
                                    TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));

                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver fileDownloadReceiver;

    /**
     * On connection the shared cache file is selected, the podcast's cache file is merged in, the
     * status label is refreshed and the menus are updated. The saved position is restored only
     * when the audio service is not on this track, because then refreshSeekBar already shows the
     * live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast15119_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.url);
                        boolean isCurrentTrack = false;
                        if (audioService != null) {
                            Playlist audioPlaylist = audioService.getPlaylist();
                            isCurrentTrack =
                                    playlist.isSamePlaylist(audioPlaylist) && audioService.currentIndex == trackIndex;
                        }
                        if (!isCurrentTrack) {
                            restoreSavedProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    }
    ;
    /**
     * Does nothing while unbound, so the label keeps its previous text.
     */
    private void refreshCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            setStatusText(status);
        }
    }
    /**
     * Reconciles this screen's playlist with the service's. An empty service playlist receives
     * this one; the same playlist is adopted as the service's instance; a different playlist is
     * replaced only when it is not preparing, playing or paused. Without a local playlist, the
     * service's playlist is adopted when it has player type 2 and names this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            // binder.serviceReference.get() can yield null; then audioConnected stays false and nothing
            // else is touched.
            if (audioService == null) {
                return;
            }
            audioConnected = true;
            // Runs first so the seek bar and play controls reflect the service as soon as it
            // connects.
            refreshSeekBar();
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // The service's instance carries the live current index and play state, so
                        // the screen switches to it.
                        playlist = audioPlaylist;
                    } else {
                        // some other playlist is active; take over the service only while it is idle
                        if (audioPlaylist.playState == AudioService.PlayerState.Preparing ||
                                audioPlaylist.playState == AudioService.PlayerState.Playing ||
                                audioPlaylist.playState == AudioService.PlayerState.Paused) {
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Reconciliation can change which track the service treats as current, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Blink the time display when the selected item is the one paused in the service.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playerState == AudioService.PlayerState.Paused) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (AudioItem.areSame(playlistItem, serviceItem)) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() <= 0) {
                } else {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        // see whether the active playlist belongs to this podcast
                        String thisClassName = getClass().getName();
                        // The playlist counts as this podcast's if its stored activity class name
                        // equals this class or this class name contains its fragment; then the
                        // screen shows the service's current track.
                        if (thisClassName.equals(audioPlaylist.activityClassName) ||
                                thisClassName.contains(audioPlaylist.classNameFragment)) {
                            playlist = audioPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioConnected = false;
            audioService = null;
        }
    }
    ;
}
