/*
 * Runs each save request on the IntentService worker thread. It looks up the map AudioCacheService
 * registered for the file name and writes it through AudioCacheMap.save, using a token that
 * onDestroy cancels. On Android O and later the service enters the foreground on every start
 * command, before the request is queued, and leaves it when destroyed. The result broadcast
 * carries the request's extras so the sender can match it to its request.
 */
package com.mivorio.dev476632.app507918;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to that file, and reports
 * SAVED, CANCELLED or ERROR with the request's extras. It is started as a foreground service, and
 * shows the saving notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app507918.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.ERROR";

    /**
     * The worker thread sets this and onDestroy reads it on the main thread, so it is volatile. It
     * is null between saves.
     */
    private volatile CancelToken task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is made by AudioCacheService, which starts this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CancelToken running = task;
        if (running != null) {
            running.cancel();
        }
        // Removes the saving notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or unregistered file name gives no map, and the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_ERROR;
        if (map != null) {
            CancelToken token = new CancelToken();
            task = token;
            try {
                map.save(this, filename, token);
                // A cancelled save has already deleted its side file, so the file on disk keeps
                // its earlier content.
                result = token.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException ex) {
                // The result stays ERROR as set above.
                ex.printStackTrace();
            }
            task = null;
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
