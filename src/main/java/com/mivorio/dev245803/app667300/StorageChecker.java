package com.mivorio.dev245803.app667300;

import android.os.Environment;

/**
 * Whether external storage, where downloads are kept, can be used.
 */
final class StorageChecker {
    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are started only while storage can take them.
     */
    static boolean canDownload() {
        return isAvailable();
    }
}
