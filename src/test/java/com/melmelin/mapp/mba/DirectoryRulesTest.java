/*
 * Checks three rules of the MBA company directory against the sample server data. Deleting a
 * downloaded company removes its rows from every listed table and its downloaded files, while
 * another site's rows stay. A company with a store link offers the store or an in-app download
 * until it is downloaded, and after that opens straight into its sync. With no network, the
 * directory lists what an earlier company sync stored. The private helpers seed download records
 * and empty files, and count a site's rows through the shared ORM helper.
 */
package com.melmelin.mapp.mba;

import static com.melmelin.mapp.mba.Directory.await;
import static com.melmelin.mapp.mba.Directory.open;
import static com.melmelin.mapp.mba.Directory.row;
import static com.melmelin.mapp.mba.Directory.started;
import static com.melmelin.mapp.mba.Directory.swipe;
import static com.melmelin.mapp.mba.Directory.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.QA;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.SwipeLayout;
import com.melmelin.mapp.view.activity.MBADownloadActivity;
import com.melmelin.mapp.view.activity.MBAMainActivity;
import com.melmelin.mapp.view.activity.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Rules the company directory rests on: what a company opens into, what a delete removes, what shows offline. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Company names exactly as the list shows them; Directory.row compares them with each row's
     * title.
     */
    private static final String MACHINERY = "示範機械股份有限公司", STEEL = "範例鋼鐵有限公司";

    @Test
    public void deleteRemovesEveryRowAndDownloadOfThatCompanyOnly() throws Exception {
        // The sync gives site 101 its content. The records added below are those that downloads,
        // favourites and orders would add, so every table holds a row of that site before the
        // delete.
        AppData.sync();
        // what the catalog and video downloads leave: a record each, a PDF, a picture set, a video file
        for (Catalog c : Catalog.query(Catalog.getDao(app), 101, "zh-tw", 0)) {
            // Catalog 8001 gets a PDF record and file, and 8002 gets a small-picture record and
            // file, plus an unrecorded big picture on the next line.
            if (c.id == 8001) download(8, c, null, "catalog/8001/catalog.pdf");
            if (c.id == 8002) download(8, c, null, "catalog/8002/s/1.png");
        }
        write("catalog/8002/b/1.png");
        download(19, null, Video.query(Video.getDao(app), 101, 19001, "zh-tw"), "video/19001.mp4");
        CollectionContent favourite = new CollectionContent();
        favourite.site = 101;
        favourite.id = 1001;
        CollectionContent.insert(CollectionContent.getDao(app), favourite);
        // One order item per site. The 102 item must survive deleting 101, as checked at the end.
        for (int site : new int[]{101, 102}) {
            OrderDetail item = new OrderDetail();
            item.site = site;
            item.pid = 1000 + site;
            OrderDetail.insert(OrderDetail.getDao(app), item);
        }
        Class<?>[] tables = {SiteData.class, Category.class, Product.class, Video.class, Catalog.class, QA.class, News.class,
                Msg.class, OrderDetail.class, CollectionContent.class, DownloadContent.class};
        // Precondition: without a row of site 101 in every table, the zero counts after the delete
        // would prove nothing.
        for (Class<?> table : tables) assertTrue(table.getSimpleName(), rows(table, 101) > 0);

        MBAMainActivity dir = open();
        SwipeLayout machinery = row(dir.findViewById(R.id.companyRv), MACHINERY);
        // The swipe slides the downloaded row open. A tap 5 pixels from its right edge hits the
        // delete button, and confirming the dialog starts the delete.
        swipe(machinery);
        tap(machinery, machinery.getWidth() - 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the last step marks the company for a full download at its next visit
        assertTrue(await(() -> Config.getInstance(app).getUpdate(101), 10000));
        // Counted only after the update flag is set, which the existing comment places as the last
        // step, so the rows are gone by then.
        for (Class<?> table : tables) assertEquals(table.getSimpleName(), 0, rows(table, 101));
        // Whole catalog folders are removed, including 8002's big picture, which had no download
        // record of its own.
        for (String path : new String[]{"catalog/8001", "catalog/8002", "video/19001.mp4"}) {
            assertFalse(path, new File(Config.getFilePath(path)).exists());
        }
        // The other site's order item is untouched.
        assertEquals(1, rows(OrderDetail.class, 102));
    }

    @Test
    public void aStoreLinkOffersTheStoreUntilTheCompanyIsDownloaded() throws Exception {
        RecyclerView list = open().findViewById(R.id.companyRv);
        // a company not downloaded has nothing to delete: the row does not slide, a tap opens it
        SwipeLayout steel = row(list, STEEL);
        swipe(steel);
        // scrollX staying at 0 shows the swipe left the row closed, so the tap at its right edge
        // opens the company instead of deleting it.
        assertEquals(0, steel.getScrollX());
        tap(steel, steel.getWidth() - 5);
        Intent offer = started(MBADownloadActivity.class);
        // The offer screen is built from the captured intent. Its two choices each start an
        // activity: a store page view, or UpdateActivity with the company's own domain, site id
        // and the mba flag.
        MBADownloadActivity choice = Robolectric.buildActivity(MBADownloadActivity.class, offer).setup().get();
        choice.findViewById(R.id.googlePlayFrm).performClick();
        Intent store = Directory.next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.steel102", store.getDataString());
        choice.findViewById(R.id.melmelinMBAFrm).performClick();
        Intent inside = started(UpdateActivity.class);
        assertEquals("http://site102.example.invalid/api/", inside.getStringExtra("domain"));
        assertEquals(102, inside.getIntExtra("siteid", 0));
        assertTrue(inside.getBooleanExtra("mba", false));

        // once downloaded, the company opens straight into its sync
        SiteData site = new SiteData();
        site.siteid = 102;
        // A SiteData row for site 102 is all the test adds. The directory is opened again so its
        // rows are rebuilt from the database before the same tap.
        SiteData.insert(SiteData.getDao(app), site);
        tap(row(open().findViewById(R.id.companyRv), STEEL));
        assertEquals(102, started(UpdateActivity.class).getIntExtra("siteid", 0));
        // the sync screen takes the directory's look
        ActivityController<UpdateActivity> sync = Robolectric.buildActivity(UpdateActivity.class, inside).create();
        assertEquals(Color.WHITE, ((TextView) sync.get().findViewById(R.id.percentTv)).getCurrentTextColor());
        sync.destroy();
    }

    @Test
    public void offlineTheDirectoryListsWhatItStoredAfterACompanySync() throws Exception {
        tap(row(open().findViewById(R.id.companyRv), MACHINERY));
        // Tapping the machinery company starts its sync, and AppData.sync runs that update intent
        // so its data is stored.
        AppData.sync(started(UpdateActivity.class));
        // A null active network makes the next open run offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MBAMainActivity dir = open();
        RecyclerView list = dir.findViewById(R.id.companyRv);
        // Counted through the adapter rather than laid-out children: all three stored companies
        // are listed.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(Directory.downloaded(row(list, MACHINERY)));
        // a trade without companies
        ((DrawerLayout) dir.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        tap(dir.findViewById(R.id.drawerFrameLayout), "食品");
        // The empty trade leaves no rows, so the no-data text is shown.
        assertTrue(dir.findViewById(R.id.noDataTv).isShown());
    }

    /**
     * Adds a download record for site 101 with the given model id and creates an empty file at
     * path. The id comes from the catalog when given, else from the video, so one of the two must
     * be non-null.
     */
    private void download(int model, Catalog catalog, Video video, String path) throws Exception {
        DownloadContent record = new DownloadContent();
        record.site = 101;
        record.modelid = model;
        record.id = catalog != null ? catalog.id : video.id;
        record.catalog = catalog;
        record.video = video;
        DownloadContent.insert(DownloadContent.getDao(app), record);
        write(path);
    }

    /**
     * Creates an empty file under the app's file path, making missing parent folders. The
     * assertion fails if the file already exists, so each path can be written once per test.
     */
    private void write(String path) throws Exception {
        File f = new File(Config.getFilePath(path));
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
    }

    /**
     * Counts the table's rows for a site. SiteData holds the site in its siteid column, and every
     * other table in a site column. SQL errors are turned into assertion failures.
     */
    private long rows(Class<?> table, int site) {
        try {
            return OrmHelpler.getInstance(app).getDao(table).queryBuilder().where()
                    .eq(table == SiteData.class ? "siteid" : "site", site).countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
