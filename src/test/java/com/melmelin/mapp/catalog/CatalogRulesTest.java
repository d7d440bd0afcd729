/*
 * Checks the rules behind the catalog screens and downloads under Robolectric: column counts on
 * rotation, progress dialogs, page order, member-group and password limits, read failures, and how
 * the download service behaves when several downloads run. The screen tests call AppData.sync
 * first and reuse CatalogJobsTest's row, waitFor and detail helpers. The download tests start
 * downloads with FileManager.downloadFile and drive them through HostDownloads. Results are read
 * from the shadow notification manager, started activities, alert dialogs, logs and broadcasts,
 * and for page order from a private adapter field read by reflection.
 */
package com.melmelin.mapp.catalog;

import static com.melmelin.mapp.catalog.CatalogJobsTest.SITE;
import static com.melmelin.mapp.catalog.CatalogJobsTest.detail;
import static com.melmelin.mapp.catalog.CatalogJobsTest.row;
import static com.melmelin.mapp.catalog.CatalogJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.service.DownloadService;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.FileManager;
import com.melmelin.mapp.view.activity.CatalogActivity;
import com.melmelin.mapp.view.activity.CatalogDetailActivity;
import com.melmelin.mapp.view.activity.CatalogPicViewerActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.PDFViewerActivity;
import com.melmelin.mapp.view.adapter.PicVpAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Rules and error paths the e-catalog jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    /**
     * Base URL of catalog files on the server replacement's port 8480; the names appended to it
     * feed downloadFile.
     */
    private static final String FILES = "http://127.0.0.1:8480/files/catalog/";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void gridColumnsFollowTheOrientationOnRotation() throws Exception {
        AppData.sync();
        ActivityController<CatalogActivity> controller = allCatalogs();
        RecyclerView grid = controller.get().findViewById(R.id.outRv);
        // the screen's locale (BaseActivity sets it) stays, so only the rotation reaches it
        RuntimeEnvironment.setQualifiers("+zh-rTW-land");
        // The grid fetched before the change is read after it, so the same view must survive the
        // configuration change.
        controller.configurationChange();
        assertEquals(5, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("+zh-rTW-port");
        controller.configurationChange();
        assertEquals(3, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // the list style stays a list on rotation
        controller.get().findViewById(R.id.styleImg).performClick();
        // Once the list style is chosen, turning to landscape must not bring back the grid.
        RuntimeEnvironment.setQualifiers("+zh-rTW-land");
        controller.configurationChange();
        assertTrue(grid.getLayoutManager() instanceof LinearLayoutManager);
    }

    @Test
    public void historyListIsNotLeftBehindTheProgressDialog() throws Exception {
        AppData.sync();
        // DATA_HISTORY makes CatalogActivity show the history list instead of the catalogs.
        Intent intent = new Intent(mApp, CatalogActivity.class).putExtra("title", mApp.getString(R.string.catalog))
                .putExtra("dataType", CatalogActivity.DATA_HISTORY);
        Robolectric.buildActivity(CatalogActivity.class, intent).setup();
        // The progress dialog that setup shows must already be dismissed when setup returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadedPagesOpenInTheirOrder() throws Exception {
        AppData.sync();
        Catalog pics = Catalog.getDao(mApp).queryForId(8002);
        // A DownloadContent record for 8002 makes the viewer take its pages from the folder on
        // disk.
        DownloadContent downloaded = new DownloadContent();
        downloaded.site = SITE;
        downloaded.modelid = 8;
        downloaded.id = pics.id;
        downloaded.catalog = pics;
        DownloadContent.insert(DownloadContent.getDao(mApp), downloaded);
        File dir = new File(Config.getFilePath("catalog/8002/b"));
        dir.mkdirs();
        List<String> pages = new ArrayList<>();
        // Empty files are enough, since only names and order are compared. The expected list holds
        // their file URIs in page1, page2, page3 order.
        for (String name : new String[]{"page1.jpg", "page2.jpg", "page3.jpg"}) {
            File page = new File(dir, name);
            page.createNewFile();
            pages.add(Uri.fromFile(page).toString());
        }
        Intent intent = new Intent(mApp, CatalogPicViewerActivity.class).putExtra("id", pics.id).putExtra("title", pics.title)
                .putExtra("picUrl", pics.pic);
        ViewPager pager = Robolectric.buildActivity(CatalogPicViewerActivity.class, intent).setup().get().findViewById(R.id.picVp);
        // mPicVector is private and read by reflection. assertEquals compares element by element,
        // so a different order or URI form fails.
        Field shown = PicVpAdapter.class.getDeclaredField("mPicVector");
        shown.setAccessible(true);
        assertEquals(pages, shown.get(pager.getAdapter()));
    }

    @Test
    public void memberGroupsAndPasswordGuardCatalogs() throws Exception {
        AppData.sync();
        Dao<Catalog, Integer> dao = Catalog.getDao(mApp);
        Catalog pdf = dao.queryForId(8001);
        // Limits 8001 to member group 9 and puts password 5678 on 8002; Catalog.insert writes each
        // changed row back.
        pdf.member_auth = new ArrayList<>(Collections.singletonList("9"));
        Catalog.insert(dao, pdf);
        Catalog pics = dao.queryForId(8002);
        pics.is_passwd = true;
        pics.passwd = "5678";
        Catalog.insert(dao, pics);

        RecyclerView grid = allCatalogs().get().findViewById(R.id.outRv);
        row(grid, 0).performClick();
        // With no member set, read and download each show a limit alert, store no DownloadContent
        // and queue no download request.
        assertEquals(mApp.getString(R.string.limit_watch), alertMessage());
        row(grid, 0).findViewById(R.id.rpDownload).performClick();
        assertEquals(mApp.getString(R.string.limit_download), alertMessage());
        assertNull(DownloadContent.query(DownloadContent.getDao(mApp), SITE, 8001));
        assertEquals(0, HostDownloads.manager().getRequestCount());
        Member member = new Member();
        member.username = "catalog-reader";
        member.password = "pw";
        member.group_id = "9";
        // A member in group 9 passes the limit, so the same tap now opens the detail screen.
        Config.getInstance(mApp).setMemberData(member);
        // Also empties the started-activity queue, so the next check sees only what the following
        // tap starts.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        row(grid, 0).performClick();
        assertEquals(CatalogDetailActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        CatalogDetailActivity detail = detail(8002);
        // A wrong password shows pass_wrong and starts nothing; the right one opens the picture
        // viewer.
        read(detail, "1111");
        assertEquals(mApp.getString(R.string.pass_wrong), alertMessage());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        read(detail, "5678");
        assertEquals(CatalogPicViewerActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readingFailuresShowNoDataOrTheStore() throws Exception {
        AppData.sync();
        // The picUrl asks the server replacement for catalog 9999. The test expects the no-data
        // text for it and a dismissed progress dialog.
        Intent intent = new Intent(mApp, CatalogPicViewerActivity.class).putExtra("id", 9999).putExtra("title", "none")
                .putExtra("picUrl", "http://127.0.0.1:8480/api/catalog_pic/9999");
        CatalogPicViewerActivity viewer = Robolectric.buildActivity(CatalogPicViewerActivity.class, intent).setup().get();
        waitFor(() -> viewer.findViewById(R.id.noDataTv).getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // No PDF viewer is registered here, unlike in pdfReadOnlineDownloadedReadAndRemoved.
        // Reading 8001 online therefore shows no_3part_app and opens the store page of a PDF
        // viewer.
        detail(8001).findViewById(R.id.btRead).performClick();
        assertEquals(mApp.getString(R.string.no_3part_app), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.google.android.apps.pdfviewer", shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    @Test
    public void pictureNamesInAnyCaseFinishAsPictures() throws Exception {
        // The receiver is registered before the downloads start, so no broadcast is missed; the
        // list fills on the main thread while waitFor idles the looper.
        List<Intent> broadcasts = received("download_pic_success");
        // An upper-case .JPG and a lower-case .jpeg must each end with download_pic_success: two
        // files, two broadcasts.
        FileManager.downloadFile(mApp, "Pics", "catalog/8002/b", FILES + "pics/b/PAGE3.JPG", false);
        FileManager.downloadFile(mApp, "Pics", "catalog/8002/b", FILES + "pics/b/page4.jpeg", false);
        HostDownloads host = new HostDownloads();
        HostDownloads.transfer(host.startService(), new byte[]{1});
        HostDownloads.transfer(host.startService(), new byte[]{1});
        waitFor(() -> broadcasts.size() == 2);
    }

    @Test
    public void downloadsRunningTogetherEachFinishWithTheirOwnFile() throws Exception {
        // start returns at once when port 8480 already listens, so tests that call it share one
        // server process.
        ServerReplacement.start();
        FileManager.downloadFile(mApp, "Book", "catalog/8001", FILES + "catalog.pdf", false);
        FileManager.downloadFile(mApp, "Pics", "catalog/8002/b", FILES + "pics/b/page1.jpg", false);
        HostDownloads host = new HostDownloads();
        // pdfStart and picStart are matched to the two downloads in the order they were requested.
        Intent pdfStart = host.startService();
        Intent picStart = host.startService();
        // The PDF finishes first, so the latest notification opens PDFViewerActivity on that file
        // under a "Book downloaded" title.
        File pdf = HostDownloads.transfer(pdfStart);
        waitFor(() -> finished() != null);
        assertEquals(PDFViewerActivity.class.getName(), finished().getComponent().getClassName());
        assertEquals(pdf.getPath(), finished().getStringExtra(PDFViewerActivity.PDF_URL));
        assertEquals("Book downloaded", latest().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        HostDownloads.transfer(picStart);
        // Once the picture finishes, the latest notification opens MainActivity instead, so each
        // download's notification keeps its own target.
        waitFor(() -> MainActivity.class.getName().equals(finished().getComponent().getClassName()));
    }

    @Test
    public void swipingAwayOneRunningDownloadRemovesThatOneAndStopsWatchingIt() throws Exception {
        // Records the watcher threads already alive, so only the threads this test starts are
        // counted.
        Set<Thread> before = watchers();
        FileManager.downloadFile(mApp, "A", "catalog/8001", FILES + "a.zip", false);
        FileManager.downloadFile(mApp, "B", "catalog/8001", FILES + "b.zip", false);
        HostDownloads host = new HostDownloads();
        Intent a = host.startService();
        Intent b = host.startService();
        // Reporting 1 of 4 bytes puts both downloads in the running state, each with its own
        // notification.
        HostDownloads.running(a, 1, 4);
        HostDownloads.running(b, 1, 4);
        long idA = a.getLongExtra(DownloadService.ARG_DOWNLOAD_ID, -1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() == 2);
        // Notifications are keyed by the download id cast to int. Sending the notification's
        // deleteIntent is what a swipe does.
        notifications.getNotification((int) idA).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Only A's request is removed. B's request stays, and exactly one new watcher thread
        // remains for it.
        assertNull(HostDownloads.manager().getRequest(idA));
        assertNotNull(HostDownloads.manager().getRequest(b.getLongExtra(DownloadService.ARG_DOWNLOAD_ID, -1)));
        waitFor(() -> { Set<Thread> now = watchers(); now.removeAll(before); return now.size() == 1; });
        // Finishes B so no download is left running after the test.
        HostDownloads.transfer(b, new byte[]{1});
    }

    @Test
    public void aFailingPollWaitsItsSecondLikeAnyOther() throws Exception {
        FileManager.downloadFile(mApp, "C", "catalog/8001", FILES + "c.zip", false);
        Intent c = new HostDownloads().startService();
        // 0 of 0 bytes means running with no size known. For this state the test expects each poll
        // to fail and log a line starting with "Exception".
        HostDownloads.running(c, 0, 0); // running, no size known yet
        // Counted after 2.5 s, at one poll a second that is two or three failures. The assertion
        // accepts 1 to 4, so failures polled faster than once a second make it fail.
        Thread.sleep(2500);
        int failedPolls = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloadService")) {
            if (item.msg.startsWith("Exception")) failedPolls++;
        }
        HostDownloads.transfer(c, new byte[]{1});
        assertTrue("polls that failed: " + failedPolls, failedPolls > 0 && failedPolls <= 4);
    }

    private static Set<Thread> watchers() {
        Set<Thread> alive = new HashSet<>();
        // Matches by the end of the class name, so every DownloadService$DownloadThread still
        // alive counts.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("DownloadService$DownloadThread")) alive.add(t);
        }
        return alive;
    }

    /** The catalog list as the bookshelf opens it when the site has no catalog categories. */
    private ActivityController<CatalogActivity> allCatalogs() throws Exception {
        Intent intent = new Intent(mApp, CatalogActivity.class).putExtra("title", mApp.getString(R.string.catalog));
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class, intent).setup();
        // Returns only once the first catalog row is laid out, so callers can read the grid right
        // away.
        row(controller.get().findViewById(R.id.outRv), 0);
        return controller;
    }

    /** Taps "read" and answers the password prompt. */
    private static void read(CatalogDetailActivity detail, String password) {
        detail.findViewById(R.id.btRead).performClick();
        // The password prompt's view is the EditText itself; confirm then taps the prompt's
        // positive button.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        CatalogJobsTest.confirm();
    }

    private static String alertMessage() {
        // Reads the latest AlertDialog, so each check sees the dialog the tap just before it
        // opened.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** What the latest finished-download notification opens, or null. */
    private Intent finished() {
        Notification latest = latest();
        // getSavedIntent gives the intent the notification's PendingIntent was made from.
        return latest == null ? null : shadowOf(latest.contentIntent).getSavedIntent();
    }

    private Notification latest() {
        List<Notification> posted = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last posted notification, or null when none has been posted.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    private List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        // Registered on the application for one action; each delivered intent is appended in
        // arrival order.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }
}
