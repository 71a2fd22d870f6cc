/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the track, its
 * asset folder and the sound type from the intent, setSound copies the audio into the shared
 * folder for that type and registers it, and the outcome goes back as a local broadcast. copy and
 * open supply the bytes, and open chooses between a bundled asset, a remote URL and a local file
 * or content URI. An IOException or RuntimeException anywhere along the way is reported instead of
 * ending the service.
 */
package com.mivorio.dev476632.app507918;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev476632.app507918.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev476632.app507918.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev476632.app507918.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.mivorio.dev476632.app507918.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev476632.app507918.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type falls back to the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null) {
            try {
                set = setSound(item, audioFolder, type);
            } catch (IOException | RuntimeException e) {
                // Answered as ERROR below.
            }
        }
        // One broadcast goes out per request, also when the item is missing, so a waiting screen
        // hears back either way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private boolean setSound(AudioItem item, String audioFolder, int type) throws IOException {
        // Any type other than alarm or notification, including unknown values, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the track URL; a URL ending in "/sounds/bell.mp3"
        // gives "bell.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // For each of the three known types exactly one of these flags is true, and IS_MUSIC is
        // always false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From SDK 29 the media store makes the file in the folder, and the sound is written
            // through it; a copy that fails takes its entry and file away again.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the media store refuses the entry; nothing has been written
            // yet, so there is nothing to undo.
            if (uri == null) {
                return false;
            }
            try {
                copy(item, audioFolder, uri, null);
            } catch (IOException | RuntimeException e) {
                // Rethrowing after the delete keeps the caller's ERROR path, and the default sound
                // is never set to a half-written entry.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // When the folder can't be made, ERROR is answered before any bytes are read.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            File file = new File(folder, name);
            // Below SDK 29 the bytes are written first, and the entry is then pointed at the file
            // through its absolute path in DATA.
            copy(item, audioFolder, null, file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                return false;
            }
        }
        // Runs only after the copy and the insert succeed, so the default points at a complete
        // file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies the track into the file, or into the media store entry when file is null.
     */
    private void copy(AudioItem item, String audioFolder, Uri uri, File file) throws IOException {
        // The input is opened first, so a source that can't be opened throws before any output
        // file is created.
        InputStream in = open(item, audioFolder);
        try {
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks and writes only the count read, so the last partial chunk
                // is not padded.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close the output before the input, each even if the
                // copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String audioFolder) throws IOException {
        if (item.isAsset()) {
            // With folder "tones" and url "bell.mp3" the asset path is "tones/bell.mp3"; a null or
            // empty folder uses the url as it is.
            return getAssets().open(audioFolder != null && !audioFolder.isEmpty()
                    ? audioFolder + "/" + item.url : item.url);
        }
        if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        // A url starting with "/" is a file path and becomes a file URI; anything else, such as a
        // content URI, is parsed as given.
        Uri uri = item.url.startsWith("/") ? Uri.fromFile(new File(item.url)) : Uri.parse(item.url);
        return getContentResolver().openInputStream(uri);
    }
}
