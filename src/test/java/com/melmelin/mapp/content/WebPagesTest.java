/*
 * Exercises WebActivity in Robolectric: the chat page behind the chat button, and how the page's
 * WebViewClient handles ordinary, tel, mailto and PDF links. It also covers asking for storage
 * before a PDF download, the close confirmation, and the screen-off receiver a YouTube link
 * registers. Each test syncs the sample data first, then reads what the app did from Robolectric
 * shadows: the WebView's last load, started activities and services, queued download requests,
 * toasts and registered receivers. Calling shouldOverrideUrlLoading directly stands for a user
 * tapping a link inside the page.
 */
package com.melmelin.mapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.service.DownloadService;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.PDFViewerActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Live chat and the in-app web pages with the links they take over. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Typed as Application so that shadowOf yields the shadow used to grant permissions and to
     * read started services and registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void chatButtonOpensTheChatPage() throws Exception {
        // AppData.sync returns the intent the main screen is opened with.
        MainActivity main = Screens.open(MainActivity.class, AppData.sync());
        main.findViewById(R.id.moreFab).performClick();
        main.findViewById(R.id.chatFab).performClick();
        Intent chat = Screens.started(1000);
        assertEquals(WebActivity.class.getName(), chat.getComponent().getClassName());
        WebActivity page = Screens.open(WebActivity.class, chat);
        WebView wv = page.findViewById(R.id.wv);
        // The chat page is not fetched from a URL. Its HTML is loaded as data with the local
        // server as base URL, and it embeds the chat widget using the id from resources.
        assertEquals("http://127.0.0.1:8480/", shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("https://embed.tawk.to/" + app.getString(R.string.tawk_to_id) + "/default"));
    }

    @Test
    public void pageTakesOverPdfPhoneAndMailLinksAndAsksBeforeClosing() throws Exception {
        AppData.sync();
        WebActivity page = Screens.open(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("app_bar_title", "服務據點").putExtra("url", "http://127.0.0.1:8480/files/page/info.html"));
        WebView wv = page.findViewById(R.id.wv);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        assertEquals("服務據點", Screens.title(page));
        assertEquals("http://127.0.0.1:8480/files/page/info.html", shadowOf(wv).getLastLoadedUrl());

        // Other links stay in the page.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://127.0.0.1:8480/files/page/more.html"));
        assertEquals("http://127.0.0.1:8480/files/page/more.html", shadowOf(wv).getLastLoadedUrl());

        // A phone link asks for the phone permission and dials all the same: the dial screen needs none.
        client.shouldOverrideUrlLoading(wv, "tel:+886-2-0000-0001");
        // Two activities are queued in order: the dial first, then the permission request. Each
        // Screens.started call takes the next one from Robolectric's queue.
        Intent dial = Screens.started(100);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+886-2-0000-0001", dial.getDataString());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Screens.started(100).getAction());
        client.shouldOverrideUrlLoading(wv, "mailto:info@example.com");
        assertEquals("mailto:info@example.com", Screens.started(100).getDataString());

        // A PDF goes to the public download folder, then opens in the app's viewer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String pdf = "http://127.0.0.1:8480/files/catalog/catalog.pdf";
        client.shouldOverrideUrlLoading(wv, pdf);
        final Intent[] service = new Intent[1];
        // The download runs through DownloadService. Its intent carries the DownloadManager id,
        // and the queued request with that id gives the destination checked below.
        assertTrue(ServerReplacement.waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null, 5000));
        assertEquals(DownloadService.class.getName(), service[0].getComponent().getClassName());
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(service[0].getLongExtra(DownloadService.ARG_DOWNLOAD_ID, -1));
        // The file is expected in a subfolder of the public downloads folder, under the URL's last
        // path segment.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "shehkai_download/catalog.pdf");
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
        // Robolectric's DownloadManager only stores requests, so the file is written here. With
        // the file present, the second tap on the same link opens the viewer instead of
        // downloading again.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(pdf).openStream()) { // what the download manager does
            Files.copy(in, file.toPath());
        }
        client.shouldOverrideUrlLoading(wv, pdf);
        Intent viewer = Screens.started(5000);
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(file.getPath(), viewer.getStringExtra("pdf_url"));
        // The success toast is the resource's format string filled with the file's path.
        assertEquals(String.format(app.getString(R.string.notification_download_success_ticker), file.getPath()), ShadowToast.getTextOfLatestToast());

        // Closing asks first, and only the positive button finishes the page, which is polled for
        // up to a second.
        page.findViewById(R.id.imgCross).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(confirm.getWindow().getDecorView()).contains(app.getString(R.string.chech_close_wv)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ServerReplacement.waitFor(page::isFinishing, 1000));
    }

    @Test
    public void pdfLinkTappedBeforeTheStorageGrantDownloadsOnceGranted() throws Exception {
        AppData.sync();
        WebActivity page = Screens.open(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("url", "http://127.0.0.1:8480/files/page/info.html"));
        WebView wv = page.findViewById(R.id.wv);
        // Without the storage grant, the PDF tap requests permissions instead of starting a
        // download. The requested names are then granted and reported back through
        // onRequestPermissionsResult.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:8480/files/catalog/catalog.pdf");
        String[] storage = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(storage);
        page.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        final Intent[] service = new Intent[1];
        assertTrue(ServerReplacement.waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null, 5000));
        // Once granted, the download service starts for the file named by the link's last path
        // segment.
        assertEquals("catalog.pdf", service[0].getStringExtra(DownloadService.ARG_DOWNLOAD_FILENAME));
    }

    @Test
    public void youTubeReceiverIsRegisteredOnceAndGoneWhenThePageCloses() throws Exception {
        AppData.sync();
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("url", "http://127.0.0.1:8480/files/page/info.html")).setup();
        WebView wv = page.get().findViewById(R.id.wv);
        // A YouTube link makes the page register a receiver for the screen-off broadcast.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://m.youtube.com/watch?v=abc");
        // Pausing and resuming repeatedly must still leave a single receiver, not one per resume.
        page.pause().resume().pause();
        assertEquals(1, screenOffReceivers());
        CookieSyncManager.createInstance(app); // what a phone's WebView does itself
        // Destroying the page must unregister it again.
        page.stop().destroy();
        assertEquals(0, screenOffReceivers());
    }

    /**
     * Counts only registered receivers whose filter includes the screen-off action, so other
     * receivers of the app do not affect the count.
     */
    private int screenOffReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) n++;
        }
        return n;
    }
}
