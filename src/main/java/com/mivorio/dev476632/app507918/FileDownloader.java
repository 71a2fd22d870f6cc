/*
 * An IntentService that downloads one URL per queued intent to a file on its worker thread and
 * reports each stage through LocalBroadcastManager: DOWNLOADING before connecting, PROGRESS from
 * ProgressBroadcaster as bytes arrive, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries
 * the request intent's extras, so receivers can match it to their own request. Cancel requests are
 * handled in onStartCommand on the main thread, which sets the volatile cancelled flags that the
 * worker thread and the progress callback read. The sourceUrl and timestamp fields describe the
 * running download and are shared between those two threads.
 */
package com.mivorio.dev476632.app507918;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Action to take
    public static final String ACTION_CANCEL = "com.mivorio.dev476632.app507918.FileDownloader.action.CANCEL";

	// Intent paramters
	public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app507918.extra.FROM_URI";
	/**
	 * May name a file or an existing directory; for a directory the file name is guessed from the
	 * URL, and broadcasts carry the resolved absolute path.
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev476632.app507918.extra.TO_PATH";
	/**
	 * Defaults to true; when false and the target exists, nothing is fetched and the existing file
	 * is reported as downloaded.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app507918.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev476632.app507918.extra.ACCEPT_HEADER";
    /**
     * A response whose content type matches one of these ends in an ERROR broadcast before any
     * data is written.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev476632.app507918.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * A nonzero cancel timestamp earlier than the running download's is ignored; 0 means unset and
     * matches any.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev476632.app507918.extra.TIMESTAMP";

	// Broadcast Intent parameters
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev476632.app507918.extra.PROGRESS_BYTES";
	/**
	 * Value last passed to setTotalBytes, or 0 if it was never called.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev476632.app507918.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE";

	// Broadcast Intent Actions
	public static final String DOWNLOADING_ACTION = "com.mivorio.dev476632.app507918.FileDownloader.broadcast.DOWNLOADING";
	public static final String PROGRESS_ACTION = "com.mivorio.dev476632.app507918.FileDownloader.broadcast.PROGRESS";
	public static final String DOWNLOADED_ACTION = "com.mivorio.dev476632.app507918.FileDownloader.broadcast.DOWNLOADED";
	public static final String CANCELLED_ACTION = "com.mivorio.dev476632.app507918.FileDownloader.broadcast.CANCELLED";
	public static final String ERROR_ACTION = "com.mivorio.dev476632.app507918.FileDownloader.broadcast.ERROR";


    /**
     * Set in onCreate and used by every send method.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced at the start of each download so onStartCommand and onDestroy can flag the running
     * transfer.
     */
    ProgressBroadcaster progressListener;

	/**
	 * Written on the worker thread and read in onStartCommand on the main thread, hence volatile.
	 */
	private volatile String sourceUrl;
    private volatile long timestamp;
	/**
	 * Checked after downloadFile returns so an interrupted transfer is reported as CANCELLED
	 * rather than DOWNLOADED.
	 */
	private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes onProgress return true, telling FileTransfer the transfer is cancelled.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    public FileDownloader() {
        super("FileDownloader");
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		// Cancellation is handled in onStartCommand; the queued cancel request is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;

		// Stored in fields so a cancel request can be compared with the download now running.
		sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (sourceUrl == null || toPath == null) {
            sendError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// On an IOException downloadFile has already sent ERROR and returns null, so only the
		// non-null case is reported below.
		File file = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Receivers may see CANCELLED twice: once from onStartCommand with the cancel intent's
		// extras and once here with the request's.
		if (cancelled) {
			sendCancelled(sourceUrl, intent);
			return;
		}

		if (file != null)
			sendDownloadedEvent(sourceUrl, file.getAbsolutePath(), intent);

	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while the worker may be mid-transfer; in onHandleIntent
            // the cancel would only be seen after the current download.
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Cancel the download currently in progress
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: if the running download has timestamp 1000, a cancel stamped 900 is
                // rejected, while 1000, 1200 or 0 are accepted.
                boolean accept = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URL cancels whatever is running, an empty one cancels nothing, and
                // otherwise the URL must equal sourceUrl and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && accept)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelled(sourceUrl, intent);
                    // Stops the whole service, not only the matching download.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued here; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file after a download or when it exists and overwrite is false; returns
     * null after broadcasting ERROR on an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		HttpURLConnection connection = null;

		if (fromUri == null || toPath == null)
			return null;

		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		// When the file exists and overwrite is false, it is returned untouched.
		if (overwrite || !file.exists()) {

            // A full-mode Wi-Fi lock keeps the Wi-Fi radio active for the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {

                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // Failing to acquire the lock does not stop the download.
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ex) {
                        // Proceed anyway
                        ex.printStackTrace();
                    }
                }

				final String pathToPass = file.getAbsolutePath();

				// Send notification about the imminent start of download
                Intent intent = new Intent();
                intent.setAction(DOWNLOADING_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras are copied first so the FROM_URI and TO_PATH put next override
                // any in the request.
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, pathToPass);
                broadcastManager.sendBroadcast(intent);

                // A new broadcaster per download starts with cancelled false.
                progressListener = new ProgressBroadcaster(fromUri, new Intent(requestIntent));
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                // Timeouts are in milliseconds: 30 s and 60 s.
                connection = FileTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);

                // If no connection is opened, nothing is written but the file is still returned.
                if (connection != null) {

                    if (unacceptableMimeTypes != null && FileTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");

                    FileTransfer.downloadToFile(connection, file, progressListener);

                }

			}
            catch (IOException ioe) {
				// This also catches the unacceptable content-type rejection, whose message becomes
				// the error text.
				ioe.printStackTrace();
                sendError(fromUri, ioe.getMessage(), requestIntent);
                return null;
			}
			finally {
				// Runs on success, error and early return alike.
				if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
			}
		}

		return file;
	}

    private void sendDownloadedEvent(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Unlike DOWNLOADED, this carries no TO_PATH.
	 */
	private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
	}

    private void sendError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives FileTransfer callbacks, turning progress into PROGRESS broadcasts and returning the
     * cancellation flag.
     */
    final class ProgressBroadcaster implements FileTransfer.TransferCallback {

        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        /**
         * Set from the main thread and read during the transfer.
         */
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled no more broadcasts go out; the returned true reports cancellation to
            // FileTransfer.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(PROGRESS_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

    }

}
