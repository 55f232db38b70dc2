/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage as a
 * broadcast. onHandleIntent reads the extras and calls download, which picks the target file,
 * holds a Wi-Fi lock, broadcasts DOWNLOADING and copies the HTTP response through HttpUtils.
 * During the copy, a DownloadProgressListener broadcasts PROGRESS. A cancel request arrives
 * through onStartCommand on the main thread and sets the volatile cancelled flags, which the
 * worker sees through the listener's return value and after download returns. Once download
 * finishes, onHandleIntent broadcasts CANCELLED or DOWNLOADED, or nothing more when download has
 * already broadcast ERROR.
 */
package com.mivorio.dev245803.app667300;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService that downloads files in the background
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after download returns, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent being handled; onStartCommand compares a cancel request's URI against it
     * to pick the download to stop.
     */
    private volatile String currentUri;
    /**
     * Replaced at the start of each transfer so that a cancel from the main thread can reach the
     * listener the copy loop is using.
     */
    volatile DownloadProgressListener downloadListener;

    /**
     * Consumed in onStartCommand; onHandleIntent only skips it when the queued copy arrives.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app667300.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app667300.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app667300.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app667300.FileDownloader.broadcast.ERROR";

    public static final String BROADCAST_PROGRESS = "com.mivorio.dev245803.app667300.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app667300.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app667300.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app667300.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app667300.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app667300.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app667300.extra.TOTAL_BYTES";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app667300.extra.AUTOPLAY";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app667300.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * onHandleIntent reads this with a default of true, so the file is downloaded again unless the
     * caller passes false.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app667300.extra.OVERWRITE";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException occurred
     * (after broadcasting ERROR). It throws IllegalArgumentException when no filename can be
     * guessed.
     */
    private File download(final String fromUri, final String toDirectory, String userAgent, final Collection<String> unacceptableMimeTypes, boolean overwrite) {

        if (fromUri == null || toDirectory == null) {
            return null;
        }
        File targetFile;
        // toDirectory may name either a directory, which gets a filename from the URI, or the file
        // itself.
        final File requestedFile = new File(toDirectory);
        if (requestedFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                targetFile = new File(requestedFile, guessedFilename);
            }
        } else {
            targetFile = requestedFile;
        }
        // With overwrite false and an existing file, no request is made and the existing file is
        // still returned, so the caller broadcasts DOWNLOADED for it.
        if (overwrite || !targetFile.exists()) {
            // connect & read data from the http input stream
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // A full-mode Wi-Fi lock keeps the radio active while the transfer runs.
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally drops the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String fileDownloaded = targetFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, fileDownloaded);
                sendBroadcast(broadcastIntent);
                // The field lets cancel requests reach this listener; the local copy keeps the
                // copy call on this download's listener even if the field changes.
                downloadListener = new DownloadProgressListener(fromUri);
                DownloadProgressListener listener = downloadListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, userAgent, null, 30000, 60000);
                // When no connection is returned, nothing is written but targetFile is still
                // returned.
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so a rejected content type
                        // takes the same catch path and broadcasts ERROR with this message.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    // The listener receives chunk sizes and progress calls, and its onProgress
                    // result carries the cancel flag back into HttpUtils.
                    HttpUtils.copyToFile(connection, targetFile, listener);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                // Returning null makes onHandleIntent skip the DOWNLOADED broadcast.
                return null;
            } finally {
                // Runs on every exit from the try, so the lock is released after success, error or
                // a thrown runtime exception.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return targetFile;
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Also setting the listener's flag lets a running copy see the stop through onProgress.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand queues cancel intents as well, but onStartCommand has already acted
        // on them, so they are dropped here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String savePath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // The ERROR broadcast may carry a null URI when that extra is missing.
        if (currentUri == null || savePath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        } else {
            File saveFile = download(currentUri, savePath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked before saveFile so that a cancelled transfer reports CANCELLED even if
            // download returned a file.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (saveFile != null) {
                // AUTOPLAY is passed through from the request to the DOWNLOADED broadcast,
                // defaulting to false.
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String fileDownloaded = saveFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, currentUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, fileDownloaded);
                broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                // && binds tighter than ||, so a null URI cancels whatever is running, and a
                // non-empty URI cancels only when it matches currentUri. An empty string or a
                // different URI is ignored.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(currentUri)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    // Asks the service to stop, which leads to onDestroy setting the flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, including cancels, is passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Counts bytes through onBytesRead and broadcasts progress through onProgress, which returns
     * the cancel flag so that the copy can stop.
     */
    private final class DownloadProgressListener implements HttpUtils.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;

        public DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.BROADCAST_PROGRESS);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                // totalBytes is the running sum of chunk sizes, e.g. chunks of 4096 and 2000 give
                // 6096.
                broadcastIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(broadcastIntent);
            }
            // After a cancel, no PROGRESS broadcast is sent and true is returned.
            return cancelled;
        }

        @Override
        public final void onBytesRead(long numberOfBytesReadInThisChunk) {
            totalBytes += numberOfBytesReadInThisChunk;
        }
    }
}
