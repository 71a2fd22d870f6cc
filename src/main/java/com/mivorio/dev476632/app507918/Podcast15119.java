/*
 * Shows a podcast episode list and drives its playback through a bound AudioService and its
 * downloads through a bound AudioCacheService. The list is built from string-array resources or
 * loaded through Podcast15119_PlaylistManager. onStart binds both services and registers local
 * broadcast receivers. The service connections hand the activity's Playlist to AudioService, give
 * the PlaylistAdapter cache access and launch CacheSyncTask, while onStop saves the playlist,
 * unbinds and unregisters everything. Playlist loads and expansions arrive as manager broadcasts
 * that replace the playlist field, resync it with the service and redraw the rows. Buttons,
 * options and row context menus send action intents to AudioService, queue downloads, set
 * ringtones after permission checks, or open a track info dialog fed by background tasks.
 */
package com.mivorio.dev476632.app507918;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the adapter's listener interfaces so list rows call back here for clicks, context
 * menus and opening episodes. Nearly all state lives in instance fields shared by lifecycle
 * callbacks, service connections, receivers and background tasks.
 */
public class Podcast15119 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.PlaylistItemListener {
    /* Constants */
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on the same values.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes for the three ringtone targets. setRingtoneWithPermission passes the stored code as
     * the runtime permission request code, so onRequestPermissionsResult can switch on these same
     * values.
     */
    private static final int RC_RINGTONE = 1;
    private static final int RC_NOTIFICATION = 2;
    private static final int RC_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone job when that screen returns.
     */
    private static final int RC_SETTINGS = 50;
    
    /**
     * Context menu group ids. populateContextMenu puts the action in the group id and the list
     * position in the item id, and onContextItemSelected reads them back the same way.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM_ONLY = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_FILE = 19;

    /**
     * Player type sent in intents to AudioService and set on its playerType field whenever this
     * activity hands it the playlist.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, status text and refresh state survive recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_TRACK_INFO = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Intent extra holding a track index to start once both the playlist and AudioService are
     * ready; absent means -1, which means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    
    /**
     * Playlist file name and id shared by every load, save and expand request, and by
     * buildPlayIntent so AudioService can reload the same list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast15119_playlist.json";
    private static final String PLAYLIST_ID = "Podcast15119/podcast_playlist_1";
    private static final String EPISODE_ACTIVITY_CLASS = "com.mivorio.dev476632.app507918.Podcast15119_Episode";
    /**
     * AUDIO_CACHE_FILENAME becomes the cache service's current file and CACHE_FILENAME is merged
     * into it; a LOADED broadcast naming either file triggers a cache resync.
     */
    private static final String CACHE_FILENAME = "Podcast15119_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Maximum playlist age sent with load requests on a normal create and on restart after a save.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /* Members */
    private static boolean ringtoneSupported = true;
    /**
     * Ad policy shared by every instance of this activity; isAdEnabled queries it.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Last text shown in the track title view; it is saved in the instance state and redisplayed
     * by onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound and binding flags together keep onStart from binding twice and let onStop also release
     * a connection that is still being set up; the same pattern applies to the audio service flags
     * below.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest task started by startCacheSync, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, applied by a posted scrollTo after the dialog is
     * filled.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents set by setTrackInfo or restored from the bundle; a null or empty
     * value hides the matching dialog row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
	/**
	 * Item whose info is being fetched. It is set by the context menu choice and cleared by
	 * showTrackInfo or a cancel. It is saved across recreation so onCreate treats the fetch as
	 * pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL checked by isNewBadHtml: a live stream whose URL equals it is shown with an empty status
	 * and no network query. It is saved in the instance state.
	 */
	volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable. It decides whether onCreate loads through the manager or
     * builds the list in place, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests the first track to start once the service and playlist are ready. onCreate clears
     * it, and a non-negative autoPlayIndex takes precedence over it.
     */
    private boolean startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while refreshNeeded keeps it in the menu; while it is null,
     * animation requests are deferred through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * The refresh animation was requested before the menu item existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be showing; its OK and cancel handlers clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last buffer percentage reported through updateProgress.
     */
    private int playbackProgress;
    /**
     * Resource id of the app title, looked up once in onCreate and used for fallback share text.
     */
    int appTitleId = -1;
    /**
     * Ringtone job waiting on a permission grant or on the settings screen: an RC_* code plus a
     * playlist position, with both set to -1 when no job waits.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
    private boolean indicatorVisible = false;
    
    /**
     * Handler created with the activity; task callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from EXTRA_AUTO_PLAY_TRACK. It is played once by whichever of the audio service
	 * connection or refreshPlaylistView finds both the playlist and the service, then reset to -1.
	 */
	private int autoPlayIndex = -1;

    @Override
    protected final void updateProgress(int bufferPercent, int bufferSize) {
        // A bufferPercent of -1 leaves the stored value unchanged; bufferSize is not used.
        if(bufferPercent != -1) {
            playbackProgress = bufferPercent;
        }
    }

    /**
     * Runs when AudioService binds. A service with no tracks takes this playlist. If the service
     * already plays the same playlist, the activity adopts the service's instance so both share
     * play state and the current index. A different non-empty playlist in the service is left
     * untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                         IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
			
			// Nothing is synced or played until both the playlist and the service exist, since the
			// playlist may still be loading.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setCacheEnabled(true);
				}
				else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setCacheEnabled(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Resyncs cache statuses now that the service's playing item is known.
				startCacheSync();
				// An explicit auto-play index wins over startPlaybackPending; both are consumed so
				// playback starts only once.
				if(autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;

					// If autoPlayIndex was specified, ignore startPlaybackPending
					startPlaybackPending = false;
				}
				else if(startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

            /* Reset the option menu so new menu items get displayed */
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Points the cache service at this activity's cache file and merges the second file into it.
     * It enables caching in AudioService if the service plays this playlist, gives the adapter
     * cache access and starts a resync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, 
        		IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
            if(audioService != null && playlist != null) {
                if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                /* Attach the AudioCacheService to the list adapter */
                adapter.setCacheControl(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Removes the adapter's cache access so rows stop querying a disconnected service.
            cacheServiceBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and hidden, so a repeating BlinkHandler makes
     * it blink.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label. It reposts itself one second
     * later only while the service is playing, so it stops on pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatPosition(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
	 * Saves the current playlist through the PlaylistManager
	 */
	private void savePlaylist() {
		// The playlist reaches the manager through a static setter rather than the intent, and it
		// is set before the service is started.
		Intent intent = new Intent("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.action.SAVE", null,
				this, Podcast15119_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast15119_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

    /**
     * Returns a PendingIntent that starts the AudioService to play a track from a Playlist
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int trackIndex,
                                                String trackTitle,
                                                int requestCode) {
        // Callers pass distinct request codes so separate tracks get separate PendingIntents
        // rather than one reused through PendingIntent matching.
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Creates an Intent that can be used to start the AudioService to play a track from a Playlist
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // Carries the track index, player type, playlist id and manager prefix so AudioService can
        // find the playlist; the title is added only when non-empty.
        Intent playIntent = new Intent("com.mivorio.dev476632.app507918.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
        if(playlist != null) {
            playIntent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15119_PlaylistManager.getPrefix());
        if(trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev476632.app507918.extra.TITLE", trackTitle);
        }
        // Gives AudioService a PendingIntent that starts the manager's load of PLAYLIST_FILENAME;
        // a fresh IdGenerator id as request code keeps it from matching earlier ones.
        Intent loadPlaylistIntent = Podcast15119_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0));
        return playIntent;
    }
	
	/**
	 * Builds a descriptive message of what track is now playing
	 */
	private String describeNowPlaying(AudioItem track) {
	    // Builds "title (album, artist, date) url", leaving out empty parts. Example: title Intro,
	    // no album, artist Host and a year value give "Intro (Host, <short date>) <url>". Without
	    // a title only the url is used. With neither, an empty string goes into listening_to.
	    String trackDescription = null;
	    if(track != null) {
	        String title = track.title;
	        if(title != null && title.length() > 0) {
	            String album = track.album;
	            String artist = track.artist;
	            String year = track.year;
	            boolean bAlbum = album != null && album.length() > 0;
	            boolean bArtist = artist != null && artist.length() > 0;
	            boolean bYear = year != null && year.length() > 0;
	            if(bAlbum || bArtist || bYear) {
	                trackDescription = title + " (";
	                if(bAlbum) {
	                    trackDescription += album;
	                    if(bArtist) {
	                        trackDescription += ", " + artist;
	                    }
	                    if(bYear) {
	                        // The parse result is dereferenced directly, so the year text must
	                        // parse to a Date.
	                        Date date = DateParser.parse(year);
	                        trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
	                                DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	                    }
	                }
	                else if(bArtist) {
	                    trackDescription += artist;
	                    if(bYear) {
	                        Date date = DateParser.parse(year);
	                        trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
	                                DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	                    }
	                }
	                else if(bYear) {
	                    Date date = DateParser.parse(year);
	                    trackDescription += DateUtils.formatDateTime(this, date.getTime(),
	                            DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	                }
	                trackDescription += ")";
	            }
	            else {
	                trackDescription = title;
	            }
	            // Separates the description from the appended url.
	            if(trackDescription.length() > 0) {
	                trackDescription += " ";
	            }
	            trackDescription += track.url;
	        }
	        else {
	            String url = track.url;
	            if(url != null && url.length() > 0) {
	                trackDescription = track.url;
	            }
	        }
        }
	    if(trackDescription == null) {
	        trackDescription = "";
        }
	    // Formats through the listening_to resource; a null track passes an empty string.
	    return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * Loads the current playlist from the PlaylistManager
	 */
	private void requestPlaylistLoad(long maxAge) {
		// maxAge travels with the LOAD request. Replies come back as manager broadcasts handled by
		// PlaylistManagerReceiver, where a NOT_LOADED reply triggers expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.action.LOAD", null,
				this, Podcast15119_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Displays the Track Info dialog with the details supplied
	 * 
	 * @param item Track for which info was obtained. 
     *             This track is used if status is null or empty
	 * @param status Status from the shoutcast server
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		// Clearing these first marks the fetch as finished, so a later progress dialog cancel
		// finds no task. The dialog work is posted through the handler because task callbacks call
		// this method.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, status);
                    // A new result always opens at the top; a restored offset comes only from
                    // saved state.
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
				}
			});
		}
	}

	/**
	 * Sets the trackTitle, trackShoutcast, trackDescription, etc. fields
	 * 
	 * @param item Track for which info was obtained. 
     *             This track is used if status is null or empty
	 * @param status Status from the shoutcast server
	 */
    private void setTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // Platform line separator used between the title, song and status lines.
        String eol = System.getProperty("line.separator");

        // With no server status, only the item title is shown and the status block is empty, which
        // hides its dialog row. With a status, title Live and song Tune give "Live", two line
        // breaks, then "Tune". An empty song title leaves only the item title.
        if(status == null || status == ShoutcastStatus.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else {
            String streamTitle = status.getSongTitle();
            if(streamTitle.length() > 0) {
                streamTitle = item.title + eol + eol + status.getSongTitle();
            }
            else {
                streamTitle = item.title;
            }
            trackTitle = streamTitle;

            // Online state, listener counts and bitrate become five lines of the status block,
            // each built from a format resource.
            String onlineStatus = getString(status.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, status.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, status.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, status.bitrate);

            StringBuilder sb = new StringBuilder();
            sb.append(onlineStatus).append(eol);
            sb.append(currentListeners).append(eol);
            sb.append(peakListeners).append(eol);
            sb.append(maxListeners).append(eol);
            sb.append(bitrate);
            trackShoutcast = sb.toString();
        }

        // Artist, album and year are blanked so their dialog rows are hidden; the description is
        // taken from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

	/**
	 * Shows a confirmation dialog
	 * 
	 * @param message Prompt to display to user
	 * @param listener Listener for positive and negative button click events
	 * @param cancelListener Listener for cancel event (if the user presses the 'Back' key)
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	        DialogInterface.OnCancelListener cancelListener) {
	    // Both buttons share one listener, which tells them apart by its which argument.
	    new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, listener)
	            .setNegativeButton(android.R.string.cancel, listener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
	}

	/**
	 * Returns true if the audio track at the specified url exists on external storage
	 * and false otherwise.
	 */
	private boolean isCachedOnDisk(String url) {
		// A file counts as present only when the cache service is bound and the path it maps for
		// the key exists.
		if(audioCacheService != null && url != null && url.length() > 0) {
			File cacheFile = new File(audioCacheService.getFilePath(url));
			if(cacheFile.exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if the url differs from the last bad response of the shoutcast server.
	 * Returns false if url is null. 
	 */
	private boolean isNewBadHtml(String url) {
		// With lastBadHtml null, any non-null url counts as new.
		if(url != null && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

    /**
     * Saves the desired ringtone type and track index and requests WRITE_EXTERNAL_STORAGE
     * permission, if needed.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The type and position are stored first because the answer arrives later, in
        // onRequestPermissionsResult or onActivityResult, or never.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

            // When the platform advises a rationale, the user confirms first: OK requests the
            // permission, while Cancel or Back drops the pending job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored RC_* code, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Podcast15119.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
            }
        }
        else {
            // We have permissions.
            switch(pendingRingtoneType) {
                // Permission is already held: the RC_* code is mapped to a RingtoneManager type
                // and the job runs now, then the pending job is cleared.
                case RC_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_NOTIFICATION:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_ALARM:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Synchronizes the specified playlist with the playlist in the AudioService
	 * 
	 * @param playlist Playlist to copy settings from. It replaces the playlist in the AudioService.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		// Does nothing without both a service and a playlist; when the service has no playlist,
		// the method simply hands this one over below.
		if(audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
			    Playlist.ensureInitialized();
			    Playlist current = this.playlist;
                boolean same = true;
				// Unless the activity's playlist is the service's own instance, the two are
				// compared field by field; any mismatch, or a null activity playlist, sets same to
				// false.
				if(current != servicePlaylist) {
                    if(current instanceof Playlist) {
                        if(!NullSafeComparer.areEqual(servicePlaylist.activityClassName, current.activityClassName) ||
                           !NullSafeComparer.areEqual(servicePlaylist.id, current.id) ||
                           !NullSafeComparer.areEqual(servicePlaylist.playlistType, current.playlistType) ||
                           !NullSafeComparer.areEqual(servicePlaylist.audioFolder, current.audioFolder) ||
                           !NullSafeComparer.areEqual(servicePlaylist.playOrder, current.playOrder) ||
                           !NullSafeComparer.areEqual(servicePlaylist.listState, current.listState) ||
                           !NullSafeComparer.areEqual(servicePlaylist.repeatMode, current.repeatMode) ||
                           !NullSafeComparer.areEqual(servicePlaylist.timestamp, current.timestamp) ||
                           !NullSafeComparer.areEqual(servicePlaylist.tracks, current.tracks) ||
                           !NullSafeComparer.areEqual(servicePlaylist.title, current.title)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
				}

				if(!same) {
					// If the service holds a playlist of a different identity, the method returns
					// and updates nothing.
					if(!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Locates the service's current item in the new playlist. The service index is
					// kept only if its item matches getCurrentItem; otherwise the item is searched
					// by object, then by url, giving -1 when absent.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							trackIndex = playlist.tracks == null || item == null
                                    ? -1 : playlist.tracks.indexOf(item);
							if(trackIndex == -1) {
								trackIndex = playlist.indexOf(item.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// An index that is not valid in the new playlist leaves its current index
					// unchanged.
					if(playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the live player state so the rows show the right play and pause icons.
				playlist.playState = audioService.getPlayerState();
			}
			// Reached whenever both the service and the playlist exist, except through the early
			// return above.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	/**
	 * Displays the specified text in the track title view in the main activity UI
	 */
	private void showStatusText(String text) {
		// The text is remembered for onSaveInstanceState. The view is looked up lazily because
		// playTrack and onStop clear the cached reference.
		statusText = text;
		if(trackTitleView == null) {
		    trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
		    trackTitleView.setText(text);
		}
	}

    /**
     * Saves the desired ringtone type and track index and requests WRITE_SETTINGS permission
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stores the job, then sends the user to the system write-settings page for this package;
        // the result returns through onActivityResult with RC_SETTINGS.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app507918"));
                                startActivityForResult(intent, RC_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
	 * Plays the track at the specified index in the playlist
	 */
	private void playTrack(int index) {
		// Sets the playlist's current index. If the adapter has an item there and the service is
		// bound, it hands the playlist to the service and sends the PLAY action. A saved cache
		// position of 0 or more goes as SEEK_TO so the episode resumes; for example, getProgress
		// returning 90000 seeks there, while -1 starts from the beginning.
		int seekPosition = -1;

		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;

            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", index);

			if(audioCacheService != null) {
	            seekPosition = audioCacheService.getProgress(item.url);
	            if(seekPosition >= 0) {
	                intent.putExtra("com.mivorio.dev476632.app507918.extra.SEEK_TO", seekPosition);
	            }
	        }
			// Starting the service, not only binding, keeps it running after this activity
			// unbinds.
			startService(intent);

			// Clears the cached title view so showStatusText looks it up again.
			trackTitleView = null;
			// Binds only if not bound yet, so a play issued before the connection completed still
			// obtains the service.
			if(!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
        }
	}

	/**
	 * Sets the track at the specified index as a ringtone, or alarm or just notification sound
	 * 
	 * @param trackIndex Index of track in playlist
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone when the type is ringtone; each failure shows a toast. When all pass, the
		// item, audio folder and type go to SetRingtoneService.
		if(!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null) {
			AudioItem item = null;
			if(playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Only the ringtone type is refused on devices without telephony; notification
					// and alarm sounds still proceed.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev476632.app507918.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev476632.app507918.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.mivorio.dev476632.app507918.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the localized name of the specified ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps RingtoneManager types to label resources; any other value throws
		// IllegalArgumentException.
		int titleId = 0;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			titleId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			titleId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			titleId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(titleId);
	}
	
	/**
	 * Sets the track time to the specified value as a text label
	 * 
	 * @param timeText Time position in track
	 */
	private void setCurrentTime(String timeText) {
        // Looked up lazily since onCreate does not set this reference.
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
	}
	
	/**
	 * Starts a CacheSyncTask to synchronize the state of AudioCacheService to
	 * the state of the AudioService.
	 */
	private void startCacheSync() {
		// Each call starts a new background sync; callers are the two service connections and the
		// cache LOADED broadcast.
		cacheTask = new CacheSyncTask();
		if(cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * Sets the repeat mode of the playlist and the AudioService and shows the message, if any
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist and persists its name under REPEAT_MODE
		// with a synchronous commit. One Toast is reused, so quick taps replace its text instead
		// of stacking.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app507918.SoundBoardActivity",
				MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    private void expandPlaylist() {
		// Seeds the manager with a builder-made playlist carrying the id, type, play order, repeat
		// OFF and episode class. It then asks the manager to expand the four parallel track arrays
		// and save the result. Completion arrives as PLAYLIST_EXPANDED, which stops the refresh
		// animation started here.
		Intent intent = new Intent("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast15119_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = PLAYLIST_ID;
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		// Reads the play order before the manager's result replaces the playlist, so shuffle
		// survives a refresh.
		builder.playOrder = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = EPISODE_ACTIVITY_CLASS;
		Podcast15119_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast15119_track_files);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast15119_track_titles);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast15119_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast15119_track_types);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Refreshes the display of the playlist to reflect the current playState
	 */
	private void refreshPlaylistView() {
		// Without the list view there is nothing to refresh and no auto-play is attempted.
		if(recyclerView == null) {
		    return;
        }

		// Creates the adapter on the first call; later calls swap in the current playlist and
		// reattach the cache.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(audioCacheService != null) {
					adapter.setCacheControl(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		// Auto-play needs both a playlist and a service; otherwise the request waits for the
		// service connection.
		if(playlist == null || audioService == null) {
			return;
		}

		// Playback starts only if the service is stopped, or paused on a different playlist, so a
		// paused episode of this list is not restarted. For example, with the service paused on
		// this list and autoPlayIndex 3, the index is just cleared.
		if(autoPlayIndex >= 0) {
			boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped() || audioService.isPaused() && !playingSelectedPlaylist) {
				playTrack(autoPlayIndex);
			}

			autoPlayIndex = -1;
		}
		else {
			if(!startPlaybackPending) {
				return;
			}
			boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped() || audioService.isPaused() && !playingSelectedPlaylist) {
				playTrack(0);
			}
		}
		startPlaybackPending = false;
	}

	/**
	 * The order comes from the playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder playOrder = null;
		if(playOrder == null) {
			if(playlist != null) {
				playOrder = playlist.playOrder;
			}
			else if(audioService != null) {
				playOrder = audioService.getPlayOrder();
			}
			else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

    /**
     * Restores the scroll position of the playlist list
     */
    private void restoreScrollPosition() {
        // Scrolls to the position saved by saveListState, or 0 if none was saved.
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the scroll position of the playlist, the player state and the current track to preferences
     */
    private void saveListState() {
        if(layoutManager != null) {
            // Saves the first fully visible row, with NO_POSITION (for example an empty list)
            // stored as 0. Player state and current track are stored only when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * True when this playlist is the one the service holds; it gates prev and next routing and all
	 * AudioService broadcasts.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 writing system settings needs no separate grant.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.System.canWrite(this)) { return false; }
		}
		return true;
	}

    private boolean isPhoneDevice() {
        TelephonyManager telmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts the device as a phone unless it reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as a phone.
        return telmgr == null || telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED passes, so read-only storage fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the refresh animation if the refresh menu item is available,
	 * pends the animation start otherwise.
	 */
	private void startRefreshAnimation() {		
		// Expanding the refresh item's action view starts the animation; without the item, the
		// request is remembered in progressPending.
		if(refreshMenuItem != null) {
		    MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Stops the refresh animation
	 */
	private void stopRefreshAnimation() {
		// progressPending is cleared even when the item is gone, so a later menu build does not
		// restart the animation.
		if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Remote items that are not cached get download, cancel and stream entries chosen by cache
        // status. Other items get play, pause, stop and rewind by player state, plus delete when a
        // cached file exists. All of these need the bound cache service; share needs only
        // shareEnabled.
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Build a menu that is appropriate for this item
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(audioCacheService != null) {
            // Remote, non-local and uncached items take this branch; everything else falls to the
            // play branch below.
            if(item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.hasCachedFile(item.url)) {
                /* Add Download menu items for audio items that are not already cached or
                 * in the queue */
                if(ringtoneSupported) {
                    boolean queuable = false;
                    if(audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
                        // An item is queuable unless it is queued, downloading, downloaded or
                        // playing; download-and-play is also hidden while streaming. For example,
                        // a STREAMING item gets only Download.
                        queuable = status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if(queuable) {
                        if(audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_DOWNLOAD_ONLY, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }

                if(audioCacheService != null
                        && audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(MENU_CANCEL_DOWNLOAD, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                boolean streamable = false;
                if(audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    streamable = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                }
                if(streamable) {
                    menu.add(MENU_STREAM_ONLY, position, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // Pause, stop and rewind apply to the current track of the playlist the service
                // plays; a different item with saved progress above 0 still gets rewind.
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if(isCurrentTrack && audioService.isPlaying()) {
                    menu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if(audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else if(audioCacheService.getProgress(item.url) > 0) {
                    menu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // Uses playlist.playState, which syncPlaylistWithService copies from the service.
                AudioService.PlayerState playState = playlist.playState;
                // Play is offered unless this exact track is the one playing.
                if(!isCurrentTrack || playState != AudioService.PlayerState.Playing) {
                    menu.add(MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if(isCurrentTrack) {
                    if(playState == AudioService.PlayerState.Playing ||
                            playState == AudioService.PlayerState.Preparing) {
                        menu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if(playState != AudioService.PlayerState.Stopped) {
                        menu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if(audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else if(audioCacheService.getProgress(item.url) > 0) {
                    menu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                /* Add delete menu options as appropriate */
                if(item != null && audioCacheService.hasCachedFile(item.url)) {
                    menu.add(MENU_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }

        if(shareEnabled) {
            menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void openEpisode(int position) {
        // Negative positions are ignored. The playlist reaches the episode screen through the
        // manager's static holder, and the activity starts only after an interstitial, through
        // DeferredIntentStarter.
        if(position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast15119_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15119_PlaylistManager.setPlaylist(playlist);

        AdLoader.showInterstitial(this, new DeferredIntentStarter(this, intent));
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getBaseName() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast15119_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Ads are allowed as the shared policy decides for the key "none".
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final boolean isAdSuppressed() {
        return false;
    }

    @Override
    protected final void setMainLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access was granted and a job waits, it resumes
		// through setRingtoneWithPermission, which still checks storage permission; otherwise the
		// job is dropped.
		if(requestCode == RC_SETTINGS) {
			if(canWriteSettings()) {
			    if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
			}
			else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
	    // Play, pause and stop go to AudioService as action intents. Prev and next go to the
	    // service only when it plays this playlist; otherwise they move this playlist's cursor
	    // locally and redraw.
	    if(v == null) {
	        return;
        }
		int id = v.getId();
		if(id == R.id.play) {
			if(audioService != null) {
                // Hands over the playlist before PLAY so the service plays this list at its
                // current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
				startService(intent);
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev) {
			if(isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if(id == R.id.next) {
			if(isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null) {
				playlist.next(Playlist.Trigger.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if(id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE on both the activity's playlist and the
			// service's playlist.
			Playlist.PlayOrder playOrder = getPlayOrder();
			if(playOrder == Playlist.PlayOrder.SEQUENTIAL) {
				playOrder = Playlist.PlayOrder.SHUFFLE;
			} else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
			if(playlist != null) {
				playlist.playOrder = playOrder;
			}
			if(audioService != null && audioService.getPlaylist() != null) {
				audioService.getPlaylist().playOrder = playOrder;
			}
		}
		else if(id == R.id.indicator_repeat) {
		    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
		    // mode; without a playlist it starts from OFF.
		    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /* Context menu ids are -1 if no item was selected -- ignore those */
        int id = item.getItemId();
        if(id == -1) {
            return super.onContextItemSelected(item);
        }
        // Handle context menu item selection
        boolean handled = true;

        // The group id selects the action and the item id is the playlist position, as
        // populateContextMenu set them.
        int groupId = item.getGroupId();
        int position = id;
        Intent intent = null;

        switch (groupId) {
            case MENU_RINGTONE:
                // Ringtone actions check write-settings access first. If it is missing, the job is
                // parked and the user is sent to settings; otherwise storage permission is checked
                // next.
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(RC_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RC_RINGTONE, position);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(RC_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(RC_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_ALARM:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(RC_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(RC_ALARM, position);
                    }
                }
                break;
            case MENU_SHARE:
                if(shareEnabled) {
                    // Get the audio item
                    String title = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            // Share text is the describeNowPlaying result, falling back to the app
                            // title when it is empty.
                            title = describeNowPlaying(audioItem);
                            title = title.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId))
                                    : title;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_SHOW_TRACK:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        // Records the item; showDialog then reaches onPrepareDialog, which starts
                        // the fetch task.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code per play intent keeps it distinct. The intent goes
                        // to the bound cache service, or to a DOWNLOAD intent with AUTOPLAY true
                        // when the service is unbound.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent =
                                buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if(playIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownloadWithIntent(
                                        audioItem.url, false, true, playIntent);
                            }
                            else {
                                intent = new Intent(
                                        "com.mivorio.dev476632.app507918.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_ONLY:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            // Downloads without autoplay, either directly or through a DOWNLOAD
                            // intent when the cache service is unbound.
                            audioCacheService.startDownload(audioItem.url, false);
                        }
                        else {
                            intent = new Intent(
                                    "com.mivorio.dev476632.app507918.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case MENU_STREAM_ONLY:
            case MENU_PLAY:
                // Stream and play both go through playTrack, which resumes from the cached
                // position.
                playTrack(position);
                break;
            case MENU_PAUSE:
                // Pause, stop and rewind act only on the current track of the playlist the service
                // is playing.
                if(audioService != null && playlist != null) {
                    boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playingSelectedPlaylist
                            && playlist.isCurrentIndex(position);
                    if(isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setCacheEnabled(true);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if(audioService != null && playlist != null) {
                    boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playingSelectedPlaylist
                            && playlist.isCurrentIndex(position);
                    if(isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setCacheEnabled(true);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_REWIND:
                if(audioService != null && playlist != null) {
                    boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playingSelectedPlaylist
                            && playlist.isCurrentIndex(position);
                    if(isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setCacheEnabled(true);
                        // Rewinding the current track seeks the player to 0 and also zeroes the
                        // saved cache progress. Other tracks only lose their saved progress, so
                        // their next play starts at the beginning.
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                    }
                    if(isCurrentTrack || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_FILE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        // Deletes through the bound cache service, or with a DELETE intent when it
                        // is unbound; the DELETED broadcast then informs the user.
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Local broadcasts from the services arrive through this manager; receivers are registered
        // in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Pass in the name of the activity to use for the title bar
		setActivityTitle(R.string.Podcast15119_activity_title);

		recyclerView = findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, which lets it skip relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if(appTitleId == -1) {
			appTitleId = AppInfo.getAppTitleId(this);
		}

		// Restore the saved state
		boolean trackInfoPending;
		// Restores dialog and refresh state. A saved in-flight fetch item also counts as pending
		// info, so the load below sends a max age of 0.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_TRACK_INFO);
			gettingTrackInfoItem = savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO);
			if(gettingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if(statusText != null) {
				showStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// Stays -1 when the launching intent has no auto-play track.
			autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
		}
		
		startPlaybackPending = false;
		// When the manager is busy, its pending broadcast will deliver the playlist, so nothing is
		// loaded or built here.
		if(!Podcast15119_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                refreshNeeded = true;
                // Normally a stored playlist up to one day old is accepted; while track info is
                // showing or pending, 0 is sent instead.
                long maxAge = !showingTrackInfo && !trackInfoPending
                        ? MAX_PLAYLIST_AGE_MILLISECS
                        : 0L;
                requestPlaylistLoad(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from four parallel string
                // arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = PLAYLIST_ID;
				builder.state = Playlist.Builder.State.LOADING;
				Resources resources = getResources();
				String[] files = resources
						.getStringArray(R.array.Podcast15119_track_files);
				String[] titles = resources
						.getStringArray(R.array.Podcast15119_track_titles);
				String[] descriptions = resources
						.getStringArray(R.array.Podcast15119_track_descriptions);
				String[] types = resources
						.getStringArray(R.array.Podcast15119_track_types);
				builder.tracks = null;
				builder.state = Playlist.Builder.State.LOADING;
				// Arrays of unequal length leave tracks null but still mark the builder loaded;
				// breaking out on CANCELLED skips the timestamp and the LOADED state.
				buildTracks: {
					if(files != null && titles != null && descriptions != null
							&& types != null && files.length == titles.length
							&& files.length == descriptions.length
							&& files.length == types.length) {
						builder.tracks = new ArrayList<>(files.length);
						for(int i = 0, count = files.length; i < count; i++) {
							if(builder.state == Playlist.Builder.State.CANCELLED) {
								break buildTracks;
							}
							AudioItem item;
							String name = files[i];
							// valueOf throws IllegalArgumentException if a types entry is not an
							// AudioType constant name.
							AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);
							String title = titles[i];
							String description = descriptions[i];
							AudioItem.Builder trackBuilder = new AudioItem.Builder();
							trackBuilder.url = name;
							trackBuilder.title = title;
							trackBuilder.description = description;
							trackBuilder.type = type;
							item = trackBuilder.build();
							builder.tracks.add(item);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.LOADED;
				}

				builder.playlistType = Playlist.PlaylistType.MANUAL;
				builder.playOrder = getPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = EPISODE_ACTIVITY_CLASS;
				playlist = builder.build();
				// Builds the adapter now; playback waits for the service connection.
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start with the manager busy, the refresh flags are derived here since no
			// saved state exists; the animation restarts if the manager is expanding.
			if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			if(Podcast15119_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys should control the playback volume 
		// for this application
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Records the rotation at creation.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if(defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // DIALOG_TRACKINFO inflates the info layout and keeps its root for onPrepareDialog. OK and
        // Back both clear showingTrackInfo so recreation will not reopen the dialog.
        switch (id) {
		case DIALOG_TRACKINFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate progress shown while info loads. Back cancels the running task and
			// removes the dialog, so onCreateDialog builds a fresh one next time.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
        return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Share is pinned to the action bar with an icon, or removed entirely.
		if(shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when refreshNeeded is set; a deferred animation starts now
		// that the item exists.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}	
		
		// The superclass's populateOptionsMenu finishes the menu and supplies the return value.
		return super.populateOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch and drops the service reference; unbinding already happened in
		// onStop.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		int itemId = item.getItemId();

		// Handle item selection
		switch(itemId) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		case R.id.refresh:
			// Saves the scroll position before expansion so the rebuilt list can return to it.
			saveListState();
			expandPlaylist();
			break;
		
		case R.id.goto_current_track:
		    // Opens the episode screen only when the service plays this playlist and it has a
		    // current track; otherwise a toast is shown.
		    boolean gotTrack = false;
			if(playlist != null && audioService != null) {
			    boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			    int currentTrack = playlist.getCurrentIndex();
			    if(playingSelectedPlaylist && currentTrack != -1) {
				    intent = new Intent(this, Podcast15119_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast15119_PlaylistManager.setPlaylist(playlist);
					gotTrack = true;
				}
            }
			if(!gotTrack) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

		// The shuffle items are not handled here and pass to the superclass.
		case R.id.shuffle_mode_off:
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			handled = false;
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;

		case R.id.share:
			// Create a default subject and message
			String title = "";
			// Prefers the service's now-playing text, skipped when it equals the no_track string,
			// followed by the current item url. Without now-playing it describes this playlist's
			// current item, and an empty result falls back to the app title.
			if(audioService != null && audioService.hasNowPlaying()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if(nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null) {
					if(title.length() > 0) {
						title += " ";
					}
					title += currentItem.url;
				}
			}
			else {
				if(playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeNowPlaying(playlist.getCurrentItem());
				}
			}
			if(title.length() == 0) {
				title = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
			}

			// Create the Share Intent
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);

			startActivity(shareIntent);
			break;

		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		default:
			handled = false;
		}

		if(intent != null) {
			startActivity(intent);
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists scroll, player state and current track each time the activity leaves the
		// foreground.
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each info row (heading, line and text) is hidden when its value is null or empty, and
		// filled and shown otherwise; a missing title becomes track_has_no_title.
		if(id == DIALOG_TRACKINFO) {
			if(showingTrackInfo) {
				// Update the dialog fields now
				if(trackInfoView != null) {
					TextView titleField = trackInfoView
							.findViewById(R.id.title_text);
					if(titleField != null) {
						String title = trackTitle;
						if(title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleField.setText(title);
					}

					View artistFieldHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistFieldLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistField = trackInfoView
							.findViewById(R.id.artist_text);
					if(trackArtist == null || trackArtist.length() == 0) {
						if(artistFieldHeading != null) {
							artistFieldHeading.setVisibility(View.GONE);
						}
						if(artistFieldLine != null) {
							artistFieldLine.setVisibility(View.GONE);
						}
						if(artistField != null) {
							artistField.setVisibility(View.GONE);
						}
					}
					else {
						if(artistFieldHeading != null) {
							artistFieldHeading.setVisibility(View.VISIBLE);
						}
						if(artistFieldLine != null) {
							artistFieldLine.setVisibility(View.VISIBLE);
						}
						if(artistField != null) {
							artistField.setText(trackArtist);
							artistField.setVisibility(View.VISIBLE);
						}
					}

					View albumFieldHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumFieldLine = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumField = trackInfoView
							.findViewById(R.id.album_text);
					if(trackAlbum == null || trackAlbum.length() == 0) {
						if(albumFieldHeading != null) {
							albumFieldHeading.setVisibility(View.GONE);
						}
						if(albumFieldLine != null) {
							albumFieldLine.setVisibility(View.GONE);
						}
						if(albumField != null) {
							albumField.setVisibility(View.GONE);
						}
					}
					else {
						if(albumFieldHeading != null) {
							albumFieldHeading.setVisibility(View.VISIBLE);
						}
						if(albumFieldLine != null) {
							albumFieldLine.setVisibility(View.VISIBLE);
						}
						if(albumField != null) {
							albumField.setText(trackAlbum);
							albumField.setVisibility(View.VISIBLE);
						}
					}

					View yearFieldHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearFieldLine = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearField = trackInfoView
							.findViewById(R.id.year_text);
					if(trackYear == null || trackYear.length() == 0) {
						if(yearFieldHeading != null) {
							yearFieldHeading.setVisibility(View.GONE);
						}
						if(yearFieldLine != null) {
							yearFieldLine.setVisibility(View.GONE);
						}
						if(yearField != null) {
							yearField.setVisibility(View.GONE);
						}
					}
					else {
						if(yearFieldHeading != null) {
							yearFieldHeading.setVisibility(View.VISIBLE);
						}
						if(yearFieldLine != null) {
							yearFieldLine.setVisibility(View.VISIBLE);
						}
						if(yearField != null) {
							yearField.setText(trackYear);
							yearField.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastFieldHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastFieldLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastField = trackInfoView
							.findViewById(R.id.shoutcast_text);
					if(trackShoutcast == null || trackShoutcast.length() == 0) {
						if(shoutcastFieldHeading != null) {
							shoutcastFieldHeading.setVisibility(View.GONE);
						}
						if(shoutcastFieldLine != null) {
							shoutcastFieldLine.setVisibility(View.GONE);
						}
						if(shoutcastField != null) {
							shoutcastField.setVisibility(View.GONE);
						}
					}
					else {
						if(shoutcastFieldHeading != null) {
							shoutcastFieldHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastFieldLine != null) {
							shoutcastFieldLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastField != null) {
							shoutcastField.setText(trackShoutcast);
							shoutcastField.setVisibility(View.VISIBLE);
						}
					}

					View descriptionFieldHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionFieldLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionField = trackInfoView
							.findViewById(R.id.description_text);
					if(trackDescription == null || trackDescription.length() == 0) {
						if(descriptionFieldHeading != null) {
							descriptionFieldHeading.setVisibility(View.GONE);
						}
						if(descriptionFieldLine != null) {
							descriptionFieldLine.setVisibility(View.GONE);
						}
						if(descriptionField != null) {
							descriptionField.setVisibility(View.GONE);
						}
					}
					else {
						if(descriptionFieldHeading != null) {
							descriptionFieldHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionFieldLine != null) {
							descriptionFieldLine.setVisibility(View.VISIBLE);
						}
						if(descriptionField != null) {
							descriptionField.setText(trackDescription);
							descriptionField.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the text's height
							// is known.
							final ScrollView scroll = trackInfoView
									.findViewById(R.id.scrollview);
							if(scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Start the track info task now
			final AudioItem audioItem = gettingTrackInfoItem;
			// Starting the fetch here means a restored progress dialog restarts it with the saved
			// item; a null item just removes the progress dialog.
			if(audioItem != null) {
				if(audioItem.type.isLiveStream()) {
					// Live streams query the server unless the url matches lastBadHtml; a match
					// shows the dialog at once with an empty status.
					if(isNewBadHtml(audioItem.url)) {
						gettingTrackInfoItem = audioItem;
						TrackInfoResponseHandler responseHandler = new TrackInfoResponseHandler() {
							@Override
							public void onResponse(ShoutcastStatus status) {
								showTrackInfo(audioItem, status);
							}
						};
						OnlineTrackInfoTask onlineTask = new OnlineTrackInfoTask(responseHandler);
						trackInfoTask = onlineTask;
						onlineTask.execute(new String[]{audioItem.url});
					}
					else {
						showTrackInfo(audioItem, ShoutcastStatus.empty());
					}
				}
				else {
					gettingTrackInfoItem = audioItem;
					TrackInfoResponseHandler responseHandler = new TrackInfoResponseHandler() {
						@Override
						public void onResponse(ShoutcastStatus status) {
							showTrackInfo(audioItem, status);
						}
					};
					// Asset tracks are opened from the app's assets under the playlist's audio
					// folder, where an empty folder name means the root. For example, folder audio
					// and url ep1.mp3 open audio/ep1.mp3.
					if(audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(responseHandler);
						trackInfoTask = assetTask;
						try {
							String trackFilename = audioItem.url;
							String audioFolder = playlist.audioFolder;
							if(audioFolder != null && audioFolder.equals("")) {
								audioFolder = null;
							}
							if(audioFolder != null) {
								trackFilename = audioFolder + "/" + trackFilename;
							}
							AssetFileDescriptor fd = getAssets().openFd(trackFilename);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, ShoutcastStatus.empty());
									}
								});
							}
						}
					}
					else {
						// Other tracks have their metadata read from the url by MetadataTask.
						MetadataTask metadataTask = new MetadataTask(responseHandler);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.url});
					}
				}
			}
			else {
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        /* Only show goto current track if playlist is active */
        MenuItem item = menu.findItem(R.id.goto_current_track);
		// Visible only when the service plays this playlist and it has a current track, matching
		// the goto_current_track handling.
		if(item != null) {
			boolean visible = false;
			if(playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if(isPlaylistActive && currentTrack != -1) {
					visible = true;
				}
			}
            item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
			                               int[] grantResults) {
		// Request codes are the RC_* codes from setRingtoneWithPermission. A grant runs the
		// pending ringtone job, and the job is cleared afterwards whatever the result.
		switch (requestCode) {
			case RC_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case RC_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case RC_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resets ad state; the manager's last status then decides between expanding again and
		// reloading.
		if(playlistExpandable) {
			AdLoader.reset();
			PlaylistManagerStatus status = Podcast15119_PlaylistManager
					.getStatus(this);
			if(status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistManagerStatus.SAVED) {
				// Only refresh once a day
				requestPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save info
		if(gettingTrackInfoItem != null) {
			// The pending item is saved only while a fetch runs, and its presence makes onCreate
			// treat the fetch as pending.
			outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_TRACK_INFO, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate reads 0.
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if(scroll != null) {
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
		outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
		outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-reads the playback mode preference on every start.
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		// Binding with the START action creates AudioService if needed; the connection callback
		// finishes setup.
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev476632.app507918.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound as important. If it is already bound, its file
		// setup is redone instead.
		if(!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
		}

		// Each receiver is registered once per start and removed in onStop, where its field is
		// nulled so the next start registers it again.
		if(audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507918.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507918.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507918.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507918.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app507918.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if(playlistExpandable) {
			if(!Podcast15119_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A connection still pending is released too, so a later start binds afresh.
		if(audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

        // Removes the adapter's cache access before the cache service reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if(adapter != null) {
            adapter.setCacheControl(null);
        }

		// Asks the cache service to persist its state before unbinding.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if(cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These view references are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Receives SetRingtoneService results; both success and error are ignored here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev476632.app507918.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// NOP
			}
			else if("com.mivorio.dev476632.app507918.SetRingtoneService.ERROR".equals(action)) {
				// NOP
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true if the service has no playlist or
                // holds the old one, in which case the new playlist is handed over after the sync.
                boolean playingSelectedPlaylist = audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always starts with repeat off and keeps the current play
				// order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist newPlaylist = Podcast15119_PlaylistManager.getPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Syncs before redrawing so the current index and play state come from the
					// service.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if(playingSelectedPlaylist) {
					    audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
					supportInvalidateOptionsMenu();
				}
			}
			else if("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			}
			else if("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSelectedPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();

                Playlist newPlaylist = Podcast15119_PlaylistManager.getPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if(playingSelectedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
					supportInvalidateOptionsMenu();
				}
				// Expansion ends the refresh animation started by expandPlaylist.
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// NOP
			}
			else if("com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev476632.app507918.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// valueOf throws if the name is not a PlaylistManagerStatus constant; only
					// ERROR_EXPANDING is acted on.
					PlaylistManagerStatus status = PlaylistManagerStatus
							.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for cache change broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change simply redraws every row.
			if("com.mivorio.dev476632.app507918.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app507918.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
			}
			else if("com.mivorio.dev476632.app507918.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && playlist != null &&
						playlist.indexOf(fromUri) != -1) {
					// Message to user if track is in playlist
					Toast.makeText(Podcast15119.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev476632.app507918.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
				if(filename != null) {
					// Only loads of this activity's two cache files trigger a resync and redraw.
					if(filename.equals(AUDIO_CACHE_FILENAME) ||
							filename.equals(CACHE_FILENAME)) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if("com.mivorio.dev476632.app507918.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if("com.mivorio.dev476632.app507918.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE");
				// Cache service errors that carry a message are shown as a toast.
				if(errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast15119.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so another player's
            // events leave this list alone.
            if(!isPlaylistActive()) {
                return;
            }

            if("com.mivorio.dev476632.app507918.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev476632.app507918.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app507918.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatPosition(seekPosition));
                }
            }
            else if("com.mivorio.dev476632.app507918.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev476632.app507918.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev476632.app507918.broadcast.ERROR".equals(action)) {
                // Errors are shown in the track title area rather than as a toast.
                String message = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE");
                if(message != null) {
                    showStatusText(message);
                }
            }
        }
    }

	/**
	 * Background task to synchronize the state of the track list with
	 * files in cache.
	 */
	final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Local copies: onStop clears the fields on the main thread while this loop runs.
            final AudioService audioService = Podcast15119.this.audioService;
            final AudioCacheService audioCacheService = Podcast15119.this.audioCacheService;
            // Result of the task: whether any cache entry changed, which decides the redraw in
            // onPostExecute.
            boolean cacheSynced = false;

            if(playlist == null || audioCacheService == null) {
                return cacheSynced;
            }

            // Read-only storage still counts, since the task only checks that files exist.
            String state = Environment.getExternalStorageState();
            boolean externalStorageMounted =
                    Environment.MEDIA_MOUNTED.equals(state)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean online = ConnectivityChecker.isConnected();

            // With the service bound, statuses also follow what is playing; the else branch only
            // checks files on disk.
            if(audioService != null) {
                boolean playingSelectedPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // When another playlist plays, currentItem is AudioItem.empty(), so no item here
                // is treated as current.
                AudioItem currentItem = playingSelectedPlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for(int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }

                    String fromUri = item.url;
                    boolean isCurrentTrack = AudioItem.areSame(item, currentItem);

                    if(audioCacheService.containsKey(fromUri)) {
                        CacheItem cacheItem =
                                audioCacheService.getCacheItem(fromUri);

                        // Pinned entries whose file is missing are unpinned. Downloaded entries
                        // become pinned if the file exists, or are reset to NONE if it does not.
                        if(cacheItem.pinned) {
                            boolean foundOnDisk = externalStorageMounted
                                    && isCachedOnDisk(cacheItem.fileName);
                            if(!foundOnDisk) {
                                // Clear pinned status if the file is missing
                                audioCacheService.setPinned(fromUri, false);
                                cacheSynced = true;
                            }
                        }
                        else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean foundOnDisk = externalStorageMounted
                                    && isCachedOnDisk(cacheItem.fileName);
                            if(foundOnDisk) {
                                audioCacheService.setPinned(fromUri, true);
                            }
                            else {
                                audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.NONE);
                            }
                            cacheSynced = true;
                        }
                        CacheItem.CacheStatus status = cacheItem.status;
                        // While online, queued remote items that are not live streams are
                        // restarted; PLAYING or STREAMING entries that are not the current track
                        // become STOPPED.
                        if(online && status == CacheItem.CacheStatus.QUEUED) {
                            // Ensure any queued items that were queued
                            // for download are actually downloaded
                            if(item.isRemote() && !item.type.isLiveStream()) {
                                audioCacheService.startDownload(item.url, false);
                            }
                        }
                        else if((status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.STREAMING) &&
                                (!playingSelectedPlaylist || !isCurrentTrack)) {
                            // If item is playing, but the current track
                            // doesn't match the cache item, mark
                            // the item as stopped
                            audioCacheService.setStatus(fromUri,
                                    CacheItem.CacheStatus.STOPPED);
                            cacheSynced = true;
                        }
                    }

                    // The current track gets STREAMING, PLAYING or PAUSED from the live service
                    // state.
                    if(playingSelectedPlaylist && isCurrentTrack) {
                        if(audioService.isPlaying()) {
                            if(audioService.isStreaming()) {
                                audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.STREAMING);
                                cacheSynced = true;
                            }
                            else {
                                audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.PLAYING);
                                cacheSynced = true;
                            }
                        }
                        else if(audioService.isPaused()) {
                            audioCacheService.setStatus(fromUri,
                                    CacheItem.CacheStatus.PAUSED);
                            cacheSynced = true;
                        }
                    }
                }
            }
            else {
                int count = playlist.size();
                for(int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }

                    String fromUri = item.url;

                    if(audioCacheService.containsKey(fromUri)) {
                        CacheItem cacheItem
                                = audioCacheService.getCacheItem(fromUri);

                        // Without the service only disk state is checked; entries that are neither
                        // pinned nor downloaded are skipped.
                        if(cacheItem.pinned) {
                            boolean foundOnDisk = externalStorageMounted &&
                                    isCachedOnDisk(cacheItem.fileName);
                            if(foundOnDisk) {
                                continue;
                            } else {
                                audioCacheService.setPinned(fromUri, false);
                            }
                        }
                        else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean foundOnDisk = externalStorageMounted &&
                                    isCachedOnDisk(cacheItem.fileName);
                            if(foundOnDisk) {
                                audioCacheService.setPinned(fromUri, true);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        else {
                            continue;
                        }
                        cacheSynced = true;
                    }
                }
            }

            return cacheSynced;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheSynced = (Boolean) result;
            // Redraws only if the task was not cancelled and something changed; the result is the
            // Boolean from doInBackground.
            if(!isCancelled() && cacheSynced && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
