package com.melmelin.mapp.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.melmelin.mapp.service.DownloadService;

import java.io.File;

/**
 * Starts file downloads through Android's DownloadManager, watched by DownloadService.
 */
public class FileManager {
    private static final String TAG = "FileManager";

    /**
     * Downloads url into Config.getFilePath(relDir) (or Config.getFilePublicPath(relDir) when
     * isPublic) under the part of the url after its last "/", as the screens look it up.
     */
    public static void downloadFile(Context context, String title, String relDir, String url, boolean isPublic) {
        // A url with no "/" uses the whole url as the name, since lastIndexOf gives -1 and
        // substring starts at 0.
        downloadFile(context, title, relDir, url, url.substring(url.lastIndexOf("/") + 1), isPublic);
    }

    /**
     * Same, saving under fileName.
     */
    static void downloadFile(Context context, String title, String relDir, String url, String fileName, boolean isPublic) {
        Log.d(TAG, "downloadFile url=" + url + ", relDir=" + relDir + ", fileName=" + fileName);
        // This path must match the one the screens later use to find the file.
        File file = new File(isPublic ? Config.getFilePublicPath(relDir) : Config.getFilePath(relDir), fileName);
        // An old copy would make DownloadManager pick another name.
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        if (isPublic) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, relDir + "/" + fileName);
        } else {
            // The private folder is created before enqueueing because setDestinationUri is given
            // an exact file path.
            file.getParentFile().mkdirs();
            request.setDestinationUri(Uri.fromFile(file));
        }
        long downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

        // DownloadService gets the download id to watch, plus the name and folder where the
        // finished file lies.
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.ARG_DOWNLOAD_ID, downloadId);
        intent.putExtra(DownloadService.ARG_TITLE, title);
        intent.putExtra(DownloadService.ARG_DOWNLOAD_FILENAME, fileName);
        intent.putExtra(DownloadService.ARG_DOWNLOAD_FILE_PACKAGE, relDir);
        intent.putExtra(DownloadService.ARG_IS_PUBLIC_DOWNLOAD, Boolean.valueOf(isPublic));
        context.startService(intent);
    }
}
