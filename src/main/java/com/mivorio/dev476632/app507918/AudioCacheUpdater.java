/*
 * Runs as a queued background service that marks one audio cache entry as downloaded. For a
 * SET_DOWNLOADED intent it loads the cache map from the named file, records the key's download
 * path, pins the key and sets its status, then saves the map. It reports SAVED, CANCELLED or ERROR
 * through local broadcasts that carry the request's extras. Work runs on the IntentService worker
 * thread, while onStartCommand and onDestroy on the main thread cancel the token held in task. On
 * Android O and later, each start with a non-null intent moves the service to the foreground with
 * a low-importance notification until the request ends.
 */
package com.mivorio.dev476632.app507918;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev476632.app507918.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String ACTION_CANCEL = "com.mivorio.dev476632.app507918.AudioCacheUpdater.action.CANCEL";

	public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app507918.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev476632.app507918.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev476632.app507918.extra.PATH";
	private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
	private static String CHANNEL_ID = "audio_cache";

	/**
	 * Set when onStartCommand calls startForeground and cleared wherever the notification is
	 * removed, so later cleanup skips stopForeground once it has run.
	 */
	private boolean isForeground;
	/**
	 * Token of the load or save in progress; the worker thread writes it, and ACTION_CANCEL or
	 * onDestroy on the main thread cancel it.
	 */
	private CancelToken task;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Copies the request's extras onto the broadcast so receivers can tell which filename, key and
	 * path the result belongs to.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheUpdater.BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Built like the cancelled broadcast but with the ERROR action.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheUpdater.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On O and later a channel must exist before onStartCommand posts the foreground
		// notification under CHANNEL_ID; this one is silent, shows no badge and is hidden on the
		// lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling here lets a load or save that is still running see its token cancelled and
		// report CANCELLED instead of SAVED.
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every outcome leaves this block through break handle or by running off its end, so the
		// foreground cleanup after it always runs.
		handle: {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_SET_DOWNLOADED.equals(action)) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Filename, key and path must each be non-null and non-empty; if any is
					// missing, control drops to the error broadcast below.
					if (filename != null && filename.length() > 0) {
						String key = intent.getStringExtra(EXTRA_KEY);
						if (key != null && key.length() > 0) {
							String path = intent.getStringExtra(EXTRA_PATH);
							if (path != null && path.length() > 0) {
								AudioCacheMap audioCacheMap = new AudioCacheMap();
								// Kept here as well, since onDestroy clears the field on the main thread.
								CancelToken loadTask = new CancelToken();
								task = loadTask;
								try {
									// FileNotFoundException has to be caught before IOException,
									// its superclass; a missing cache file is not treated as an
									// error, and the entry is still set and saved.
									audioCacheMap.load(this, filename, loadTask);
									// loadTask may already be cancelled by a cancel arriving through
									// onStartCommand or onDestroy on the main thread.
									if (loadTask.isCancelled()) {
										sendCancelledBroadcast(intent);
										task = null;
										break handle;
									}
									task = null;
								} catch (FileNotFoundException ex) {
									// Just continue.
								} catch (IOException ex) {
									// Send error and stop
									ex.printStackTrace();
									// Any other read failure ends the request with ERROR and skips
									// the update.
									sendErrorBroadcast(intent);
									task = null;
									break handle;
								}
								// Reached only after a load that finished uncancelled or found no
								// file: record where the audio lives, pin it, then mark it
								// DOWNLOADED.
								audioCacheMap.setDownloadPath(key, path);
								audioCacheMap.setPinned(key, true);
								audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
								if (filename != null && filename.length() > 0) {
									CancelToken saveTask = new CancelToken();
									task = saveTask;
									try {
										// The save gets its own token, so a cancel during saving
										// is detected separately from one during loading.
										audioCacheMap.save(this, filename, saveTask);
										if (saveTask.isCancelled()) {
											sendCancelledBroadcast(intent);
											break handle;
										}
										task = null;
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(AudioCacheUpdater.BROADCAST_SAVED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null) {
											broadcastIntent.putExtras(intent.getExtras());
										}
										broadcastManager.sendBroadcast(broadcastIntent);
										break handle;
									} catch (IOException e) {
										// A save failure falls out of the nested blocks to the
										// error broadcast.
										e.printStackTrace();
									}
								}
							}
						}
					}
					sendErrorBroadcast(intent);
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		}

		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A started service on O and later must call startForeground promptly, so every
			// non-null start, cancel included, posts the saving notification first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				isForeground = true;
				startForeground(NOTIFICATION_ID, notification);
			}

			final String action = intent.getAction();
			// A cancel takes effect here on the main thread instead of waiting in the worker
			// queue; the intent still goes to super below, and onHandleIntent ignores it.
			if ((action != null) && (action.equals(ACTION_CANCEL))) {
				if (task != null) {
					task.cancel();
				}
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
