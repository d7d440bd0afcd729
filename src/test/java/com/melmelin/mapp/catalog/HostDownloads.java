package com.melmelin.mapp.catalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.melmelin.mapp.service.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The host's part of Android's DownloadManager, which transfers nothing under Robolectric: fetches an enqueued
 * request's url from the server replacement into its destination and marks it successful; starts the service the
 * app asked for, one running instance for all its start requests as Android does.
 */
final class HostDownloads {
    private ServiceController<DownloadService> mService;
    private int mStartId;

    /** Delivers the next start request of DownloadService the app made; returns it. */
    Intent startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Built and created only once; every later start request goes to this same instance, as
        // Android delivers each start to the one running service.
        if (mService == null) {
            mService = Robolectric.buildService(DownloadService.class, intent).create();
        }
        // Each delivered start gets a new id, counting up from 1, so no two start requests share
        // one.
        mService.withIntent(intent).startCommand(0, ++mStartId);
        return intent;
    }

    /** Transfers the download the given start request watches and marks it successful; returns the file. */
    static File transfer(Intent serviceIntent) throws Exception {
        return transfer(serviceIntent, null);
    }

    /** Same, with the given content instead of what the url serves. */
    static File transfer(Intent serviceIntent, byte[] content) throws Exception {
        ShadowDownloadManager.ShadowRequest shadow = request(serviceIntent);
        File file = new File(shadow.getDestination().getPath());
        // With no content given, the url itself is read, so the server replacement must be serving
        // it.
        try (InputStream in = content != null ? new ByteArrayInputStream(content) : new URL(shadow.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Total and bytes so far both equal the file length, so the download reads as fully
        // transferred.
        shadow.setTotalSize(file.length());
        shadow.setBytesSoFar(file.length());
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return file;
    }

    /** Reports the download the given start request watches as running, with its bytes so far. */
    static void running(Intent serviceIntent, long soFar, long total) {
        ShadowDownloadManager.ShadowRequest shadow = request(serviceIntent);
        shadow.setTotalSize(total);
        shadow.setBytesSoFar(soFar);
        shadow.setStatus(DownloadManager.STATUS_RUNNING);
    }

    private static ShadowDownloadManager.ShadowRequest request(Intent serviceIntent) {
        // The start intent carries the DownloadManager id under ARG_DOWNLOAD_ID; an intent without
        // it gives -1.
        return shadowOf(manager().getRequest(serviceIntent.getLongExtra(DownloadService.ARG_DOWNLOAD_ID, -1)));
    }

    /** Delivers every pending start request and transfers its download. */
    void completeAll() throws Exception {
        // Only peeks, so startService is what takes the request; requests made during a transfer
        // are handled in the same loop.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            transfer(startService());
        }
    }

    static ShadowDownloadManager manager() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
