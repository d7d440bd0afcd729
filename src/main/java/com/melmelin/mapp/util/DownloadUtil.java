/*
 * Reads one download's size, progress, status and reason from DownloadManager, and turns byte
 * counts into short text. Both are static helpers with no shared state.
 */
package com.melmelin.mapp.util;

import android.app.DownloadManager;
import android.database.Cursor;

import java.util.Locale;

/**
 * DownloadManager queries for service.DownloadService.
 */
public class DownloadUtil {

    /**
     * Returns {total bytes (-1 while unknown), bytes so far, status, reason} of one download.
     */
    public static long[] getBytesAndStatus(DownloadManager downloadManager, long downloadId) {
        // These defaults stay when the query finds no row: total -1, nothing downloaded, and
        // status 0, which matches none of DownloadManager's STATUS_ constants.
        long[] result = new long[]{-1, 0, 0, 0};
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) return result;
        try {
            if (cursor.moveToFirst()) {
                result[0] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                result[1] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                result[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                result[3] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            cursor.close();
        }
        return result;
    }

    /**
     * A byte count as text, e.g. 1536 gives "1.50 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        // Example: 5,000,000 bytes gives 4882.81 KB, and one loop pass gives 4.77 MB.
        double size = bytes / 1024.0;
        int unit = 0;
        // The loop stops at TB, so larger sizes show as thousands of TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language is.
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }
}
