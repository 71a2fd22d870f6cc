/*
 * Owns one MediaPlayerWrapper, the current playlist and track, and the audio focus, and moves
 * between the Stopped, Preparing, Playing and Paused states. Requests arrive as onStartCommand
 * actions and go to the handle methods. play sets the current track, prepare picks a source and
 * prepares it asynchronously, and onPrepared, onCompletion and onError continue from there. Every
 * state change is broadcast locally and mirrored into the playlist. Positions and statuses go to
 * AudioCacheService while the cache is on and bound.
 */
package com.mivorio.dev476632.app507918;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist. The screens bind it for its state and start it with the
 * action strings below; it answers with local broadcasts. With the cache enabled, as it is for a
 * podcast screen's binding, it plays a track's cached file when AudioCacheService has one, streams
 * the URL otherwise, and reports the play status and position to the cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError.
     */
    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev476632.app507918.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev476632.app507918.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app507918.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev476632.app507918.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev476632.app507918.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev476632.app507918.extra.SEEK_TO";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.mivorio.dev476632.app507918.extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String BROADCAST = "com.mivorio.dev476632.app507918.broadcast.";
    private static final String EXTRA = "com.mivorio.dev476632.app507918.extra.";
    private static final String ACTION = "com.mivorio.dev476632.app507918.audio.action.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * This player type marks the podcast screens. It enables the cache on bind and makes the
     * notification open Podcast15119.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Kept from the last PLAY that named a player type, and 0 until then.
     */
    int playerType;
    /**
     * Index of the current track in the playlist; -1 when none was played, or when the track
     * came from a URL outside the playlist.
     */
    int currentIndex = -1;
    PlayerState playerState = PlayerState.Stopped;
    MediaPlayerWrapper player;
    AudioFocusHelper audioFocusHelper;
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * prepare sets both flags: streaming is true for a remote url played without a cached copy,
     * and cached is true when the cached file is the source.
     */
    private boolean streaming;
    private boolean cached;
    private boolean cacheEnabled;
    private boolean keepAlive;
    /**
     * Position to seek to once the player is prepared; -1 for none.
     */
    private int pendingSeek = -1;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until the cache binding connects, so a track started earlier streams and its progress
     * is not recorded.
     */
    private AudioCacheService cacheService;
    /**
     * Whether a bindService call is outstanding. It stops a second bind, and tells onDestroy to
     * unbind.
     */
    private boolean cacheBinding;
    /**
     * The PLAY request waiting for a playlist load. Only the latest one is kept.
     */
    private Intent pendingPlayIntent;
    private BroadcastReceiver playlistReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the cache service itself, which the player then
            // calls directly.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            // Clearing the flag lets a later setCacheEnabled(true) bind again.
            cacheBinding = false;
        }
    };

    /**
     * Waits for the playlist manager's answer to a PLAYLIST_LOAD_INTENT, then plays the request
     * that needed the playlist.
     */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters before anything else, so each load answer is handled once.
            localBroadcastManager.unregisterReceiver(this);
            playlistReceiver = null;
            Intent playIntent = pendingPlayIntent;
            pendingPlayIntent = null;
            Playlist loaded = Podcast15119_PlaylistManager.getPlaylist();
            // Only a PLAYLIST_LOADED answer whose playlist id matches the waiting request plays
            // it. NOT_LOADED, ERROR or a different playlist give an error broadcast instead.
            if (playIntent != null && intent.getAction().endsWith(".PLAYLIST_LOADED") && loaded != null
                    && loaded.id != null && loaded.id.equals(playIntent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                setPlaylist(loaded);
                handlePlay(playIntent);
            } else {
                sendError(getString(R.string.audio_error_playback));
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes the current state at once, and later changes reach it through
            // setPlayerState.
            playlist.playState = playerState;
        }
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        // Binding is asynchronous, so cacheService stays null until onServiceConnected runs.
        if (enabled && !cacheBinding) {
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Without keep-alive the service stops itself when playback stops; bound clients keep it
     * until they unbind.
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Never null: AudioItem.empty() when no track is loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public int getPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    /**
     * Seeks when the player allows it, or once it is prepared while it is preparing.
     */
    public void seekTo(int position) {
        // canPerform comes from the wrapper. When it refuses and the player is not preparing, the
        // seek is dropped. Example: seekTo(30000) while preparing stores 30000, and startPlayback
        // seeks there before starting.
        if (player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(position);
            if (currentItem != null) {
                // A successful seek is recorded at once, so the cache's resume point follows the
                // user's seeks.
                onTrackProgress(currentItem.url, position);
            }
        } else if (playerState == PlayerState.Preparing) {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isCached() {
        return cached;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean hasNowPlaying() {
        return nowPlayingText != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    AudioAttributes getAudioAttributes() {
        // Built once and reused by every focus request.
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return audioAttributes;
    }

    int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * The widest focus loss that pauses playback: 1 a permanent loss, 2 also a transient one,
     * 3 also one that lets the player duck.
     */
    int getFocusLossType() {
        // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK is -3, so this gives 3 and every kind of loss pauses
        // playback.
        return -AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
    }

    AudioFocusRequest buildAudioFocusRequest() {
        // Kept, since abandoning focus must pass the request that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusGainType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Skipped when focus is already held. A refused request leaves NoFocus, and the caller
        // continues either way.
        if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocusState = AudioFocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        // Only focus that is held is given up. The O form passes the same request object that was
        // granted.
        if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            if (abandoned) {
                audioFocusState = AudioFocusState.NoFocus;
            }
        }
    }

    /**
     * Every state change is broadcast, and kept in the playlist for the screens.
     */
    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playState = state;
        }
        // Receivers get the state name, the player type and the current item, which is
        // AudioItem.empty() rather than null when no track is set.
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);
    }

    String getTrackTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    /**
     * Shows the text in the foreground notification.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Only podcast playback makes the notification open Podcast15119 with fromNotification
        // set. Other player types get a notification with no tap action.
        if (playerType == PLAYER_TYPE_PODCAST) {
            Intent intent = new Intent(this, Podcast15119.class).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        Notification notification = builder
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Each call replaces the notification under the same id and keeps the service in the
        // foreground.
        startForeground(R.id.audio_playback_notification, notification);
    }

    /**
     * Starts the prepared player, seeking first to a position asked for while it prepared.
     */
    void startPlayback() {
        requestAudioFocus();
        // A pending seek of 0 is skipped, since a fresh start is already at 0. Clearing it
        // afterwards keeps a later resume from jumping back.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        player.start();
        // The cache sees STREAMING for a remote url played without a cached copy, and PLAYING
        // otherwise.
        reportCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Plays track TRACK_INDEX of the playlist (the current track without one), from SEEK_TO when
     * given. The current track resumes when paused, and keeps playing when playing. A PLAYLIST_ID
     * that is not the service's playlist is loaded first through PLAYLIST_LOAD_INTENT.
     */
    void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // loadPlaylist returns false when the request lacks a load intent or prefix, or when
        // sending fails. Playback then goes on with the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))
                && loadPlaylist(intent)) {
            return;
        }
        // Without TRACK_INDEX the current index is used, so a bare PLAY resumes or restarts the
        // current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex);
        int seekPosition = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // A track played from a url has index -1, which the playlist does not hold, so the current
        // item is used instead.
        if (item == null && index == currentIndex) {
            item = currentItem;
        }
        if (item == null) {
            sendError(getString(R.string.no_track));
            return;
        }
        // Example: when paused on index 3, a PLAY without TRACK_INDEX finds the same track and
        // resumes it. While playing or preparing, the same request only seeks, and only when
        // SEEK_TO is given.
        if (index == currentIndex && AudioItem.areSame(item, currentItem) && playerState != PlayerState.Stopped) {
            if (seekPosition >= 0) {
                seekTo(seekPosition);
            }
            if (playerState == PlayerState.Paused) {
                resume(seekPosition);
            }
            return;
        }
        play(index, item, seekPosition);
    }

    /**
     * Pauses playback, or a track that is preparing. A stopped player with a track becomes paused,
     * so that PLAY_IF_PAUSED plays it, unless ignoreIfStopped.
     */
    void handlePause(boolean ignoreIfStopped) {
        if (playerState == PlayerState.Paused || currentItem == null
                || (playerState == PlayerState.Stopped && ignoreIfStopped)) {
            return;
        }
        // A stopped player with a current track also reaches this point when ignoreIfStopped is
        // false, and then turns Paused.
        player.pause();
        setPlayerState(PlayerState.Paused);
        // The position is saved as the resume point and the cache status turns PAUSED.
        reportPosition(CacheItem.CacheStatus.PAUSED);
        // Removes the notification and the foreground state while playback is paused.
        stopForeground(true);
        onPlaybackPaused();
    }

    void handlePauseIfPlaying() {
        // Called on focus loss. Paused and stopped players are left alone.
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            handlePause(true);
        }
    }

    void handlePlayIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            // Goes through handlePlay, so a paused same track resumes and the request's other
            // extras still apply.
            handlePlay(intent);
        }
    }

    /**
     * Stops playback, keeps the position in the cache and gives up audio focus.
     */
    void handleStop() {
        if (playerState != PlayerState.Stopped) {
            // The position is read while the player still holds the track, before stopPlayer stops
            // it.
            reportPosition(CacheItem.CacheStatus.STOPPED);
        }
        stopPlayer();
    }

    /**
     * Moves to the next track of the playlist; it plays unless the player is stopped.
     */
    void handleSkip() {
        if (playlist != null) {
            // A MANUAL trigger lets the playlist choose the next track by its own rules.
            // onPlaybackSkipped runs even when nothing moved.
            moveTo(playlist.next(Playlist.Trigger.MANUAL));
            onPlaybackSkipped();
        }
    }

    void handlePrevious() {
        if (playlist != null) {
            moveTo(playlist.previous());
        }
    }

    /**
     * Goes back to the start of the current track.
     */
    void handleRewind() {
        seekTo(0);
        onPlaybackRewound();
    }

    /**
     * Plays the URL in the intent's data: its track when the playlist holds it, else the URL alone.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            return;
        }
        // Example: a url at index 5 of the playlist plays as track 5, while an unknown url gets a
        // bare item and index -1.
        int index = playlist != null ? playlist.indexOf(url) : -1;
        play(index, index != -1 ? playlist.getItem(index) : itemFor(url), -1);
    }

    private static AudioItem itemFor(String url) {
        AudioItem.Builder builder = new AudioItem.Builder();
        // Only the url is set, so the title stays null and getTrackTitle shows the no_track text.
        builder.url = url;
        return builder.build();
    }

    protected void onTrackChanged(String track) {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        // The index is sent first, and then nowPlayingText is taken from currentItem, so
        // currentItem must already point at the new track.
        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        localBroadcastManager.sendBroadcast(intent);
        nowPlayingText = getTrackTitle();
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * Broadcasts the position and keeps it in the cache as the track's resume point.
     */
    protected void onTrackProgress(String track, long progress) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", track);
        // The long position is cast to int for both the broadcast and the cache.
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) progress);
        localBroadcastManager.sendBroadcast(intent);
        if (cacheEnabled && cacheService != null) {
            cacheService.setProgress(track, (int) progress);
        }
    }

    /**
     * Empty hooks, called after a pause, stop, skip or rewind has been handled.
     */
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
    }

    /**
     * Makes the track at index current; a playlist at its end gives -1, which changes nothing.
     */
    private void moveTo(int index) {
        AudioItem item = playlist.getItem(index);
        // Moving to the track that is already current does nothing.
        if (item == null || (index == currentIndex && AudioItem.areSame(item, currentItem))) {
            return;
        }
        // A stopped player only changes the current track and announces it. Playback starts with
        // the next PLAY.
        if (playerState == PlayerState.Stopped) {
            currentIndex = index;
            currentItem = item;
            onTrackChanged(item.url);
        } else {
            play(index, item, -1);
        }
    }

    private void resume(int seekPosition) {
        // When the wrapper reports no prepared source, the current item is prepared again with the
        // seek, and onPrepared starts it.
        if (player.isPrepared()) {
            startPlaying();
        } else {
            prepare(currentItem, seekPosition);
        }
    }

    private void startPlaying() {
        // The state is set first, so its broadcast goes out before the notification and the player
        // start.
        setPlayerState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    private void stopPlayer() {
        player.stop();
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
        // Clearing the text makes hasNowPlaying false until the next track change.
        nowPlayingText = null;
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        if (!keepAlive) {
            stopSelf();
        }
    }

    private void play(int index, AudioItem item, int seekPosition) {
        // The old track's position and STOPPED status are reported before currentItem changes.
        // Otherwise they would be written under the new track's url.
        if (playerState != PlayerState.Stopped && currentItem != null) {
            reportPosition(CacheItem.CacheStatus.STOPPED);
        }
        // A url track with index -1 leaves the playlist's own current index unchanged.
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        currentIndex = index;
        currentItem = item;
        onTrackChanged(item.url);
        prepare(item, seekPosition);
    }

    /**
     * Sets the source (the cached file when the cache has one) and prepares it asynchronously;
     * onPrepared starts it.
     */
    private void prepare(AudioItem item, int seekPosition) {
        AudioItem source = item;
        cached = false;
        // The cache must report a pinned file and that file must still exist on disk. Otherwise
        // the url itself is played.
        if (cacheEnabled && cacheService != null && cacheService.hasCachedFile(item.url)) {
            String filePath = cacheService.getFilePath(item.url);
            if (filePath != null && new File(filePath).exists()) {
                source = itemFor(filePath);
                cached = true;
            }
        }
        // A local or asset track is neither streaming nor cached.
        streaming = !cached && item.isRemote();
        // Stored before prepareAsync so startPlayback finds it, and seekTo may replace it while
        // the player prepares.
        pendingSeek = seekPosition;
        try {
            player.setDataSource(this, source);
        } catch (Exception e) {
            fail();
            return;
        }
        // Preparing is set before prepareAsync, so onPrepared sees it unless a pause came in
        // between.
        setPlayerState(PlayerState.Preparing);
        requestAudioFocus();
        player.prepareAsync();
    }

    private void fail() {
        // Stops without calling stopSelf, so the service stays alive for the next request.
        player.reset();
        reportCacheStatus(CacheItem.CacheStatus.ERROR);
        setPlayerState(PlayerState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        sendError(getString(R.string.audio_error_playback));
    }

    private boolean loadPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || prefix == null) {
            return false;
        }
        // A newer load request replaces the one still waiting, and the earlier PLAY is dropped.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
        }
        pendingPlayIntent = intent;
        playlistReceiver = new PlaylistLoadReceiver();
        // The manager's broadcasts share the given prefix, and any of the three outcomes ends the
        // wait.
        IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + ".broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + ".broadcast.ERROR");
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            pendingPlayIntent = null;
            return false;
        }
        return true;
    }

    private void reportCacheStatus(CacheItem.CacheStatus status) {
        // Nothing is recorded without the cache or without a current track.
        if (cacheEnabled && cacheService != null && currentItem != null) {
            cacheService.setStatus(currentItem.url, status);
        }
    }

    private void reportPosition(CacheItem.CacheStatus status) {
        int position = getPosition();
        // getPosition gives -1 without a player, and then only the status is reported.
        if (position >= 0) {
            onTrackProgress(currentItem.url, position);
        }
        reportCacheStatus(status);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A pause that came while preparing keeps the prepared track paused.
        if (playerState == PlayerState.Preparing) {
            startPlaying();
        }
    }

    /**
     * The playlist names the track that follows a finished one: the same track under ONE_TRACK,
     * none at the end. Playback stops when there is none.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished track's resume point goes back to 0, so it starts over when played again.
        onTrackProgress(currentItem.url, 0);
        // A track from a url has index -1, so it has no next track and playback stops.
        int index = playlist != null && currentIndex != -1 ? playlist.next(Playlist.Trigger.COMPLETED) : -1;
        // Under ONE_TRACK the playlist returns the same index, and the prepared source replays
        // from 0 without being prepared again.
        if (index != -1 && index == currentIndex) {
            player.seekTo(0);
            startPlayback();
            return;
        }
        // Reset, so the finished track keeps position 0 when the next one starts.
        player.reset();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Example: finishing the last of three tracks with no repeat gives -1 and no item, so
        // playback stops and the cache records STOPPED.
        if (item != null) {
            play(index, item, 0);
        } else {
            reportCacheStatus(CacheItem.CacheStatus.STOPPED);
            stopPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * The podcast screens bind with their player type: from then on the cache serves and follows
     * playback, whenever their playlist arrives.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Any other player type, or none, leaves the cache setting as it was.
        if (intent != null && intent.getIntExtra(EXTRA_PLAYER_TYPE, 0) == PLAYER_TYPE_PODCAST) {
            setCacheEnabled(true);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        player = new MediaPlayerWrapper(this);
        // On O and later the channel must exist before updateNotification posts to it. Low
        // importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (playerState != PlayerState.Stopped) {
            // The position is read before release frees the player.
            reportPosition(CacheItem.CacheStatus.STOPPED);
        }
        player.release();
        abandonAudioFocus();
        stopForeground(true);
        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBinding = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            handlePause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
        } else if (getStopAction().equals(action)) {
            handleStop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            handleSkip();
        } else if (getPreviousAction().equals(action)) {
            handlePrevious();
        } else if (getRewindAction().equals(action)) {
            handleRewind();
        } else if ((ACTION + "URL").equals(action)) {
            handleUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            handlePauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            handlePlayIfPaused(intent);
        }
        // After the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }
}
