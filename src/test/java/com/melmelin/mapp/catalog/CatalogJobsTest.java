/*
 * Drives the e-catalog screens end to end under Robolectric. Each test builds an activity from the
 * intent the app itself would send, taps views, and then follows the next started activity with
 * start or open. Asynchronous work is awaited with waitFor, which hands off to
 * ServerReplacement.waitFor with a 15 s limit and fails the test on timeout. The row helper waits
 * for a RecyclerView position to be laid out before returning it. Downloads are driven through
 * HostDownloads, and database state is checked through the model DAOs keyed by SITE.
 * CatalogRulesTest reuses the static helpers.
 */
package com.melmelin.mapp.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.CatalogActivity;
import com.melmelin.mapp.view.activity.CatalogCategoryActivity;
import com.melmelin.mapp.view.activity.CatalogDetailActivity;
import com.melmelin.mapp.view.activity.CatalogPicViewerActivity;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.PDFViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The e-catalog jobs as a user runs them: bookshelf, search, downloads, reading, favourites, download manager. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    /**
     * Site id that every DownloadContent and CollectionContent query here is keyed by;
     * CatalogRulesTest imports it as well.
     */
    static final int SITE = 101;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Read per test, because Robolectric gives each test its own application; AppData.sync
        // then runs before every test.
        mApp = RuntimeEnvironment.getApplication();
        AppData.sync();
    }

    @Test
    public void bookshelfOpensCategoryListAndDetail() throws Exception {
        CatalogCategoryActivity shelf = fromDrawer();
        RecyclerView shelves = shelf.findViewById(R.id.outRv);
        // Two shelves are expected; the second one's own RecyclerView (categoryChildRV) lists the
        // picture catalog first.
        assertEquals(2, shelves.getAdapter().getItemCount());
        assertTrue(text(row(shelves, 0), R.id.categoryTitle).startsWith("產品型錄"));
        RecyclerView strip = row(shelves, 1).findViewById(R.id.categoryChildRV);
        assertEquals("泵浦圖冊", text(row(strip, 0), R.id.title));

        // Tapping allViewTx on the first shelf starts CatalogActivity; open takes that started
        // intent and builds the screen from it.
        row(shelves, 0).findViewById(R.id.allViewTx).performClick();
        CatalogActivity list = open(CatalogActivity.class);
        RecyclerView grid = list.findViewById(R.id.outRv);
        // The adapter is set only once the list has loaded, so the wait comes before any row is
        // read.
        waitFor(() -> grid.getAdapter() != null);
        // Grid style in portrait has three columns; CatalogRulesTest checks five in landscape.
        assertEquals(3, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("2024 產品型錄", text(row(grid, 0), R.id.title));

        // styleImg switches the grid to a list, and the chosen style is read back from Config as
        // VIEW_LIST.
        list.findViewById(R.id.styleImg).performClick();
        waitFor(() -> grid.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(CatalogActivity.VIEW_LIST, Config.getInstance(list).getCatalogViewStyle());

        row(grid, 0).performClick();
        CatalogDetailActivity detail = open(CatalogDetailActivity.class);
        assertEquals("2024 產品型錄", text(detail.getWindow().getDecorView(), R.id.titleTx));
        assertEquals("PDF 型錄", text(detail.getWindow().getDecorView(), R.id.detailTx));
    }

    @Test
    public void searchFromBookshelfListsMatchingCatalogs() throws Exception {
        // The IME done action on the bookshelf's search field starts a CatalogActivity filtered to
        // the term; one catalog matches here.
        EditText search = fromDrawer().getSearchEdit();
        search.setText("泵浦");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        CatalogActivity found = open(CatalogActivity.class);
        RecyclerView list = found.findViewById(R.id.outRv);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("泵浦圖冊", text(row(list, 0), R.id.title));
        // The latest dialog must be dismissed once the results are shown, so a search leaves no
        // progress dialog on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pdfReadOnlineDownloadedReadAndRemoved() throws Exception {
        // Catalog 8001 is the PDF catalog; its file URL points at the server replacement's port
        // 8480.
        CatalogDetailActivity detail = detail(8001);
        String url = "http://127.0.0.1:8480/files/catalog/catalog.pdf";
        // Registers a viewer that resolves exactly this URL and type, so reading online starts an
        // ACTION_VIEW intent. Without it, as readingFailuresShowNoDataOrTheStore shows, the app
        // shows a toast and a store link instead.
        ResolveInfo viewerApp = new ResolveInfo();
        viewerApp.activityInfo = new ActivityInfo();
        viewerApp.activityInfo.packageName = "com.example.pdf";
        viewerApp.activityInfo.name = "Viewer";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"), viewerApp);
        // Before the download, read hands the remote URL to the external viewer rather than
        // opening PDFViewerActivity.
        detail.findViewById(R.id.btRead).performClick();
        Intent online = shadowOf(mApp).getNextStartedActivity();
        assertEquals(url, online.getDataString());
        assertEquals("application/pdf", online.getType());

        ViewGroup download = detail.findViewById(R.id.rpDownload);
        // A tap on rpDownload stores the DownloadContent record at once, before any transfer.
        download.performClick();
        assertNotNull(DownloadContent.query(DownloadContent.getDao(mApp), SITE, 8001));

        // startService returns the intent the app sent to the download service. Reporting 512 of
        // 2048 bytes makes the progress notification show 512 / 2048 = 25%.
        Intent started = new HostDownloads().startService();
        HostDownloads.running(started, 512, 2048);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() == 1);
        assertEquals("25%", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // transfer finishes the download and returns the file, which must sit in Config's
        // catalog/8001 folder under the URL's file name.
        File pdf = HostDownloads.transfer(started);
        assertEquals(new File(Config.getFilePath("catalog/8001"), "catalog.pdf"), pdf);
        // Child 2 visible and child 1 gone marks the finished control. The single notification is
        // then replaced by one with the "downloaded" title.
        waitFor(() -> download.getChildAt(2).getVisibility() == View.VISIBLE && download.getChildAt(1).getVisibility() == View.GONE);
        Notification done = notifications.getAllNotifications().get(0);
        assertEquals("2024 產品型錄 downloaded", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Once downloaded, read opens the in-app PDFViewerActivity on the local path instead of
        // the external viewer.
        detail.findViewById(R.id.btRead).performClick();
        PDFViewerActivity viewer = open(PDFViewerActivity.class);
        assertEquals(pdf.getPath(), viewer.getIntent().getStringExtra(PDFViewerActivity.PDF_URL));
        assertEquals("catalog.pdf", text(viewer.getWindow().getDecorView(), R.id.titleTv));

        // A second tap on a downloaded item asks to remove it. Confirming deletes both the record
        // and the file, and child 0 of the control shows again.
        download.performClick();
        confirm();
        assertNull(DownloadContent.query(DownloadContent.getDao(mApp), SITE, 8001));
        assertFalse(pdf.exists());
        assertEquals(View.VISIBLE, download.getChildAt(0).getVisibility());
    }

    @Test
    public void pictureCatalogReadOnlineThenDownloadedAndReadOffline() throws Exception {
        // 8002 is the picture catalog: reading it online opens CatalogPicViewerActivity with one
        // page per picture, two here, and the counter starts at 1/2.
        CatalogDetailActivity detail = detail(8002);
        detail.findViewById(R.id.btRead).performClick();
        CatalogPicViewerActivity online = open(CatalogPicViewerActivity.class);
        ViewPager pages = online.findViewById(R.id.picVp);
        waitFor(() -> pages.getAdapter() != null);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("1/2", text(online.getWindow().getDecorView(), R.id.pageTx));

        ViewGroup download = detail.findViewById(R.id.rpDownload);
        download.performClick();
        // Two pages mean two download requests; the wait makes sure both are queued before
        // completeAll finishes them together.
        waitFor(() -> HostDownloads.manager().getRequestCount() == 2);
        new HostDownloads().completeAll();
        waitFor(() -> download.getChildAt(2).getVisibility() == View.VISIBLE);
        // The pages land in catalog/8002/b, one file each.
        assertEquals(2, new File(Config.getFilePath("catalog/8002/b")).list().length);

        detail.findViewById(R.id.btRead).performClick();
        CatalogPicViewerActivity offline = open(CatalogPicViewerActivity.class);
        ViewPager local = offline.findViewById(R.id.picVp);
        // No wait here: the adapter of the offline viewer must already be set when setup returns.
        assertEquals(2, local.getAdapter().getCount());
    }

    @Test
    public void favouritesAddedListedRemovedAndDeleted() throws Exception {
        RecyclerView shelves = fromDrawer().findViewById(R.id.outRv);
        // Marks the first catalog of each shelf as a favourite through rpCollection; both are
        // stored under model 8 for SITE.
        row((RecyclerView) row(shelves, 0).findViewById(R.id.categoryChildRV), 0).findViewById(R.id.rpCollection).performClick();
        row((RecyclerView) row(shelves, 1).findViewById(R.id.categoryChildRV), 0).findViewById(R.id.rpCollection).performClick();
        assertEquals(2, CollectionContent.queryByModel(CollectionContent.getDao(mApp), SITE, 8).size());

        // 98 opens the favourites menu (see fromMenu).
        CatalogActivity favourites = fromMenu(98).get();
        RecyclerView list = favourites.findViewById(R.id.outRv);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        ViewGroup toggle = row(list, 0).findViewById(R.id.rpCollection);
        // On the favourites list the toggle removes that favourite, so child 0 shows again and the
        // count drops from 2 to 1.
        toggle.performClick();
        assertEquals(View.VISIBLE, toggle.getChildAt(0).getVisibility());
        assertEquals(1, CollectionContent.queryByModel(CollectionContent.getDao(mApp), SITE, 8).size());

        // delAllImg asks for confirmation; after it the list shows noDataTv and no favourites
        // remain.
        favourites.findViewById(R.id.delAllImg).performClick();
        confirm();
        waitFor(() -> favourites.findViewById(R.id.noDataTv).getVisibility() == View.VISIBLE);
        assertEquals(0, CollectionContent.queryByModel(CollectionContent.getDao(mApp), SITE, 8).size());
    }

    @Test
    public void downloadManagerChecksFilesAndDeletesAll() throws Exception {
        CatalogCategoryActivity shelf = fromDrawer();
        RecyclerView shelves = shelf.findViewById(R.id.outRv);
        // Downloads the PDF catalog (one request) and the picture catalog (two pages), so 1 + 2 =
        // 3 requests in all before completeAll.
        row((RecyclerView) row(shelves, 0).findViewById(R.id.categoryChildRV), 0).findViewById(R.id.rpDownload).performClick();
        row((RecyclerView) row(shelves, 1).findViewById(R.id.categoryChildRV), 0).findViewById(R.id.rpDownload).performClick();
        waitFor(() -> HostDownloads.manager().getRequestCount() == 3);
        new HostDownloads().completeAll();

        // 99 opens the download manager, which lists the two downloaded catalogs.
        ActivityController<CatalogActivity> controller = fromMenu(99);
        CatalogActivity downloads = controller.get();
        RecyclerView list = downloads.findViewById(R.id.outRv);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());

        // Deletes 8002's files outside the app. Cycling the activity through stop and restart
        // makes it check again on return, which drops that row and its DownloadContent record
        // while 8001 stays.
        Config.deleteDir(Config.getFilePath("catalog/8002"));
        controller.pause().stop().restart().start().resume();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("2024 產品型錄", text(row(list, 0), R.id.title));
        assertNull(DownloadContent.query(DownloadContent.getDao(mApp), SITE, 8002));

        // Delete-all also removes the remaining files on disk, and no DownloadContent rows remain
        // for SITE.
        downloads.findViewById(R.id.delAllImg).performClick();
        confirm();
        waitFor(() -> downloads.findViewById(R.id.noDataTv).getVisibility() == View.VISIBLE);
        assertFalse(new File(Config.getFilePath("catalog/8001")).exists());
        assertEquals(0, DownloadContent.query(DownloadContent.getDao(mApp), SITE).size());
    }

    @Test
    public void rowsOpenWithoutASiteRecordOnceASearchedListIsLaidOut() throws Exception {
        // Removes every SiteData row, so the rows must open with no site record at all.
        SiteData.getDao(mApp).deleteBuilder().delete();
        row((RecyclerView) fromDrawer().findViewById(R.id.outRv), 0).findViewById(R.id.allViewTx).performClick();
        CatalogActivity list = open(CatalogActivity.class);
        RecyclerView grid = list.findViewById(R.id.outRv);
        waitFor(() -> grid.getAdapter() != null);
        // Keeps the row view from before the search, to tap it once the list has changed under it.
        View shown = row(grid, 0);
        // a tap once the search has its list, before the list is laid out again
        ((EditText) list.findViewById(R.id.searchMbaEdit)).setText("2024");
        // Idles the looper in 20 ms steps, at most 100 times, until position 0 has no laid-out
        // holder, so the kept view no longer stands for a laid-out row.
        for (int i = 0; i < 100 && grid.findViewHolderForAdapterPosition(0) != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A tap on that outdated row must start nothing; the freshly laid-out row 0 then opens the
        // searched catalog's detail.
        shown.performClick();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        row(grid, 0).performClick();
        assertEquals("2024 產品型錄", text(open(CatalogDetailActivity.class).getWindow().getDecorView(), R.id.titleTx));
    }

    /** The bookshelf as the drawer's "E-catalogs" item opens it. */
    private CatalogCategoryActivity fromDrawer() {
        // The title extra carries the same catalog string the drawer shows.
        Intent intent = new Intent(mApp, CatalogCategoryActivity.class).putExtra("app_bar_title", mApp.getString(R.string.catalog));
        return Robolectric.buildActivity(CatalogCategoryActivity.class, intent).setup().get();
    }

    /** The drawer's favourites (98) or downloads (99) menu, then its "E-catalogs" row. */
    private ActivityController<CatalogActivity> fromMenu(int modelid) throws Exception {
        // modelid picks the menu CategoryListActivity shows. The E-catalogs row is at position 1
        // in favourites (98) and at position 0 in downloads (99).
        Intent intent = new Intent(mApp, CategoryListActivity.class).putExtra("modelid", modelid);
        CategoryListActivity menu = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        // The menu's RecyclerView is found by type, since no id is used to reach it.
        RecyclerView rows = first(menu.getWindow().getDecorView(), RecyclerView.class);
        row(rows, modelid == 98 ? 1 : 0).performClick();
        // peek leaves the started intent queued, so start can then take it and check its class.
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        // Returns the controller rather than the activity, so callers can drive its lifecycle, as
        // downloadManagerChecksFilesAndDeletesAll does.
        return start(CatalogActivity.class);
    }

    /** The detail screen as a catalog list row opens it. */
    static CatalogDetailActivity detail(int id) throws Exception {
        Bundle bundle = new Bundle();
        // The whole Catalog row, read from the DAO, is passed as the serializable "catalog" extra.
        bundle.putSerializable("catalog", (Catalog) Catalog.getDao(RuntimeEnvironment.getApplication()).queryForId(id));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogDetailActivity.class).putExtras(bundle);
        return Robolectric.buildActivity(CatalogDetailActivity.class, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return start(type).get();
    }

    /** Starts the activity the app asked for last, which must be of the given type. */
    static <T extends Activity> ActivityController<T> start(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // opened once. If nothing was started, next is null and the following line throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup runs the activity up to resumed and visible, so the returned screen is ready to
        // tap.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Taps the latest dialog's positive button, whose listener runs from the main looper. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the work the click posts would not have run when the next assertion
        // reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 15 s of real time. Each round of ServerReplacement.waitFor sleeps 50 ms and
        // advances the looper 200 ms, so up to about 300 rounds, or 60 s of app time, pass.
        assertTrue(ServerReplacement.waitFor(condition, 15000));
    }

    /** The list's row at the position, once laid out. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        // Fails the test after the timeout if the position is never laid out, for example an index
        // past the adapter's count.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        // Looked up again, because the lambda only yields a boolean.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        // Throws if the id is missing under root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends View> T first(View root, Class<T> type) {
        // Searches depth first, root before its children and children in index order. The first
        // match wins, and null means none under root.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
