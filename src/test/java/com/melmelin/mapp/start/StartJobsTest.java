/*
 * Robolectric tests that drive the app's start-up: the splash screen (UpdateActivity) syncing from
 * the ServerReplacement server, the home screen built from what was stored, routing of
 * notifications, the shortcut buttons, the sync frequency, the database upgrade, and the offline
 * and failing-server paths. Most tests store the demo site with AppData.sync, which returns the
 * intent that home is then opened with, while freshInstall drops the static database helper so
 * that a test starts with nothing stored. The helpers await, next and alert run the main looper
 * through ServerReplacement.waitFor until a condition holds, an activity of a given class starts,
 * or a dialog message shows. The server keeps its records across tests, so a test notes the record
 * count first and device searches only after it.
 */
package com.melmelin.mapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.model.Country;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.NotifyHistory;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CartActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.NewsDetailActivity;
import com.melmelin.mapp.view.activity.NotifyHistoryActivity;
import com.melmelin.mapp.view.activity.ProductActivity;
import com.melmelin.mapp.view.activity.ProductDetailActivity;
import com.melmelin.mapp.view.activity.UpdateActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Start-up sync, home dashboard, opening a notification, shortcut buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to set the stored sync time back by
     * whole days.
     */
    private static final long DAY = 86400000L;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The first start, with nothing stored, runs the full sync and then hands over to home.
     */
    @Test
    public void syncShowsProgressStoresTheSiteRegistersTheDeviceAndOpensHome() throws Exception {
        freshInstall();
        // With the phone permission granted in advance, the splash does not ask for it, so the
        // registration can carry a device id; the denied case is tested further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        // a phone's Settings.System hands the moved key android_id over to Settings.Secure; Robolectric's does not
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Records that earlier tests left on the shared server; device(from) looks only at the
        // ones after them.
        int from = ServerReplacement.received().size();
        // setup() runs create, start and resume, and the sync starts from there.
        UpdateActivity splash = Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)).setup().get();
        // next waits up to 30 s for home to start, and this is what lets the sync finish before
        // the assertions below run.
        Intent main = next(MainActivity.class);

        // The progress text reads "100 %" once the sync has ended.
        assertEquals("100 %", ((TextView) splash.findViewById(R.id.percentTv)).getText().toString());
        assertTrue(splash.isFinishing());
        // NEW_TASK together with CLEAR_TASK puts home in place of the splash's task, so Back
        // cannot return to the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        // The site id stored from the server's reply, 101, is the id every later query in these
        // tests uses.
        assertEquals(101, SiteData.queryFirst(SiteData.getDao(app)).siteid);
        // every model of the default language, countries, and the active notifications
        assertEquals(3, Product.query(Product.getDao(app), 101, "zh-tw", 0).size());
        assertEquals(3, News.query(News.getDao(app), 101, "zh-tw", 0).size());
        assertEquals(5, Country.query(Country.getDao(app)).size());
        assertEquals(2, NotifyHistory.query(NotifyHistory.getDao(app), 101).size());
        // The full-sync flag for site 101 is cleared once the sync has stored everything.
        assertFalse(Config.getInstance(app).getUpdate(101));
        // The sync time was set during this run: it is less than a minute old.
        assertTrue(System.currentTimeMillis() - Config.getInstance(app).getSyncTime() < 60000);
        JSONObject device = device(from);
        assertEquals("101", device.getString("site"));
        assertEquals("a1b2c3", device.getString("device_id"));
        // "0" is sent as the user id because no member has logged in on a fresh install.
        assertEquals("0", device.getString("userid"));
    }

    /**
     * Checks that home shows the stored ads, news, products and catalogues in the default
     * language, that the drawer lists its menu with the cart count, and that the search box opens
     * the product list.
     */
    @Test
    public void homeShowsStoredContentTheDrawerAndSearchesProducts() throws Exception {
        Intent main = AppData.sync();
        // One cart line for site 101, which the drawer's inquiry row should count as "(1)".
        OrderDetail item = new OrderDetail();
        item.site = 101;
        item.pid = 1001;
        OrderDetail.insert(OrderDetail.getDao(app), item);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ViewPager ads = home.findViewById(R.id.adViewPager);
        // The ads are ready once the pager has an adapter and no progress dialog is showing; the
        // wait is at most 20 s.
        assertTrue(await(() -> ads.getAdapter() != null && !progressShowing(), 20000));

        // two active ads, padded at both ends for the wrap-around
        assertEquals(4, ads.getAdapter().getCount());
        // shownOnly is true here, so texts inside hidden views are left out.
        List<String> shown = texts(home.getWindow().getDecorView(), true);
        for (String title : new String[]{"CP-100 產品介紹", "新產品 CP-100 發表", "台北國際工具機展", "夏季休假公告",
                "離心泵浦 CP-100", "球閥 BV-50", "2024 產品型錄", "泵浦圖冊"}) {
            assertTrue(title, shown.contains(title));
        }
        // The English title must not show, because the stored default language is zh-tw.
        assertFalse(shown.contains("Centrifugal pump CP-100"));
        ((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT);
        // The condition is always false, so this only runs the looper for 500 ms while the drawer
        // opens.
        await(() -> false, 500);
        // shownOnly is false, so the drawer's texts are collected whatever each view's visibility.
        List<String> menu = texts(home.findViewById(R.id.drawerFrameLayout), false);
        for (int name : new int[]{R.string.contact_us, R.string.news, R.string.product, R.string.catalog, R.string.inquiry}) {
            assertTrue(app.getString(name), menu.contains(app.getString(name)));
        }
        assertTrue(menu.contains("(1)"));

        EditText search = home.findViewById(R.id.searchMbaEdit);
        search.setText("泵浦");
        // Sends the keyboard's search action, the same path a user's search key takes.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent list = next(ProductActivity.class);
        assertEquals("泵浦", list.getStringExtra("kw"));
        assertEquals(1, list.getIntExtra("dataType", 0));
    }

    /**
     * Checks that a notification routes by its model id: 1 opens product detail, 6 opens news
     * detail (fetching the item if it is not stored), and 21, or a bundle without content_id,
     * opens the notification history.
     */
    @Test
    public void notificationOpensTheProductTheNewsOrTheHistory() throws Exception {
        // A first plain sync stores the content; the second call passes the notification bundle
        // through the splash intent and returns a home intent that carries it.
        AppData.sync();
        Intent main = AppData.sync(new Intent(app, UpdateActivity.class).putExtra("notify_bundle", notice("1", "1001", "1001")));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("離心泵浦 CP-100", ((Product) next(ProductDetailActivity.class).getSerializableExtra("prod")).title);

        // a news item the phone has not stored is fetched by its gid
        News.getDao(app).deleteById(6002);
        // home() opens MainActivity straight from the bundle and skips the splash.
        Robolectric.buildActivity(MainActivity.class, home(notice("6", "6002", "6002"))).setup();
        Intent detail = next(NewsDetailActivity.class);
        assertEquals("台北國際工具機展", ((News) detail.getSerializableExtra("news")).title);
        // After the fetch, the news item is stored under gid 6002 in zh-tw.
        assertNotNull(News.queryByGid(News.getDao(app), 101, 6002, "zh-tw"));

        Robolectric.buildActivity(MainActivity.class, home(notice("21", "21001", "21001"))).setup();
        assertNotNull(next(NotifyHistoryActivity.class));
        Bundle partial = notice("1", "1001", "1001");
        // Without content_id the notice cannot be opened as content and falls back to the history
        // screen.
        partial.remove("content_id");
        Robolectric.buildActivity(MainActivity.class, home(partial)).setup();
        assertNotNull(next(NotifyHistoryActivity.class));
    }

    /**
     * Checks that the floating buttons open home, the cart and chat, and that a site with inquiry
     * and instant answers both turned off shows only the home button.
     */
    @Test
    public void shortcutButtonsOpenHomeCartAndChatAsTheSiteAllows() throws Exception {
        Intent main = AppData.sync();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Demo site 101 has inquiry and chat turned on, so all four buttons show.
        for (int fab : new int[]{R.id.moreFab, R.id.homeFab, R.id.inquiryFab, R.id.chatFab}) {
            assertEquals(View.VISIBLE, home.findViewById(fab).getVisibility());
        }
        // Each shortcut is tapped only after the "more" button has been tapped to open the menu.
        home.findViewById(R.id.moreFab).performClick();
        home.findViewById(R.id.homeFab).performClick();
        // CLEAR_TOP with SINGLE_TOP brings back the home already running instead of stacking a
        // second one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next(MainActivity.class).getFlags());
        home.findViewById(R.id.moreFab).performClick();
        home.findViewById(R.id.inquiryFab).performClick();
        assertNotNull(next(CartActivity.class));
        home.findViewById(R.id.moreFab).performClick();
        home.findViewById(R.id.chatFab).performClick();
        // The chat button opens a web screen whose html embeds the chat widget script.
        assertTrue(next(WebActivity.class).getStringExtra("html").contains("embed.tawk.to/"));

        // a site without inquiry and instant answers keeps only the home button
        SiteData site = SiteData.queryFirst(SiteData.getDao(app), 101);
        site.inquiry_enable = false;
        site.instant_asw_enable = false;
        // The change is stored first, and home is then built again from the same intent so that it
        // reads the updated site.
        SiteData.getDao(app).update(site);
        home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        for (int fab : new int[]{R.id.moreFab, R.id.inquiryFab, R.id.chatFab}) {
            assertEquals(View.GONE, home.findViewById(fab).getVisibility());
        }
        home.findViewById(R.id.homeFab).performClick();
        assertNotNull(next(MainActivity.class));
    }

    /**
     * Checks that a launcher start runs a full sync only when the time since the last one reaches
     * the chosen frequency.
     */
    @Test
    public void fullSyncFollowsTheSyncFrequencyOnALauncherStart() throws Exception {
        AppData.sync();
        // code: 2 one day, 3 three days, 4 seven days, 5 thirty days, 6 manual; {code, days since the last full sync, due}
        long[][] cases = {{2, 2, 1}, {5, 29, 0}, {5, 31, 1}, {6, 400, 0}};
        for (long[] c : cases) {
            Config.getInstance(app).setSyncFrequency((int) c[0]);
            // before = now − days × DAY, written straight to the "sync_time" key of the "config"
            // preferences; the assertion depends on getSyncTime reading that key.
            long before = System.currentTimeMillis() - c[1] * DAY;
            app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putLong("sync_time", before).commit();
            AppData.sync();
            // A full sync is counted as run when the stored sync time is no longer equal to
            // before.
            assertEquals("code " + c[0] + ", " + c[1] + " days", c[2] == 1, Config.getInstance(app).getSyncTime() != before);
        }
    }

    /**
     * Checks what each kind of sync removes: a light sync replaces only the notification history,
     * and a full sync prunes products the server no longer lists.
     */
    @Test
    public void syncsPruneWhatTheServerNoLongerListsAndReplaceTheNotificationHistory() throws Exception {
        AppData.sync();
        // A copy of product 1001 is stored again as id 1999, an id the server does not list.
        Product gone = Product.queryById(Product.getDao(app), 101, 1001);
        gone.id = 1999;
        Product.insert(Product.getDao(app), gone);
        // A history entry with id 99, not in the server's list of active notifications.
        NotifyHistory old = new NotifyHistory();
        old.id = 99;
        old.site = 101;
        old.status = true;
        NotifyHistory.insert(NotifyHistory.getDao(app), old);
        // A company for site 202 in the MBA directory.
        MBACompany company = new MBACompany();
        company.siteid = 202;
        MBACompany.insert(MBACompany.getDao(app), company);

        // the light sync replaces the history and leaves products and the company directory alone
        AppData.sync();
        // After the light sync only the server's two active notifications are left, and entry 99
        // is gone.
        assertEquals(2, NotifyHistory.query(NotifyHistory.getDao(app), 101).size());
        assertEquals(1, MBACompany.getDao(app).countOf());
        assertNotNull(Product.queryById(Product.getDao(app), 101, 1999));

        // a language change, as the settings screen starts it, syncs everything in that language
        Config.getInstance(app).setLanguage(java.util.Locale.ENGLISH);
        // Marks a full sync as due for site 101, as a change of language does.
        Config.getInstance(app).setUpdate(true, 101);
        AppData.sync(new Intent(app, UpdateActivity.class).putExtra("domain", app.getString(R.string.domain))
                .putExtra("siteid", 101).putExtra("default_lang", "en"));
        // The full sync removed product 1999, which the server no longer lists.
        assertNull(Product.queryById(Product.getDao(app), 101, 1999));
        assertEquals(5, Country.query(Country.getDao(app)).size());
        // Three products are now stored under "en".
        assertEquals(3, Product.query(Product.getDao(app), 101, "en", 0).size());
    }

    /**
     * Checks that a database at version 5 is upgraded to version 12 and can then take a sync
     * again.
     */
    @Test
    public void anInstallFromVersionFiveIsUpgradedAndSyncs() throws Exception {
        AppData.sync();
        // the database as version 5 left it: without what the later versions add
        SQLiteDatabase db = OrmHelpler.getInstance(app).getWritableDatabase();
        String[] later = {"site_data.msg_enable", "site_data.contact_disable", "site_data.contact_web", "site_data.cart_web",
                "category.url", "category.redirect", "category.redirect_blank", "category.catdir", "msg.thumb",
                "news.member_auth", "mba_company.company_banner"};
        for (String column : later) {
            db.execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
        }
        db.execSQL("DROP TABLE notify_history");
        // With version 5 set, the next open runs the upgrade steps from 5 onwards.
        db.setVersion(5);
        // The helper is closed so that the next sync opens the database again and the version is
        // checked.
        OrmHelpler.getInstance(app).close();

        AppData.sync();
        assertEquals(12, OrmHelpler.getInstance(app).getReadableDatabase().getVersion());
        assertEquals(3, News.query(News.getDao(app), 101, "zh-tw", 0).size());
        // The notify_history table the upgrade created again is filled by the sync.
        assertEquals(2, NotifyHistory.query(NotifyHistory.getDao(app), 101).size());
    }

    /**
     * Checks the offline paths. On a first start, "check" opens the system settings and "skip"
     * opens an empty home; with stored data, "skip" opens home with that data.
     */
    @Test
    public void withoutANetworkAskAndSkipToTheStoredHome() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // a first start: "check" opens the system settings and the splash takes the return; "skip" opens home with nothing stored
        freshInstall();
        // Site 0 means no site is stored yet, as on a first start.
        BaseActivity.mSiteid = 0;
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<UpdateActivity> first = Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the button posted, so the settings intent has been started before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Returning from settings takes the splash through restart, start and resume, which the
        // splash takes as the user coming back.
        first.pause().stop().restart().start().resume();
        Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent firstHome = next(MainActivity.class);
        // The activity manager is made to report a running task with home on top before home is
        // built.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = firstHome.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        MainActivity empty = Robolectric.buildActivity(MainActivity.class, firstHome).setup().get();
        // With nothing stored, the bar shows the app's own name and the "more" button stays
        // hidden.
        assertEquals(app.getString(R.string.app_name), empty.getAppBarTitleTv().getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.moreFab).getVisibility());

        // The network is back for one sync, so that data is stored, and then it is taken away
        // again.
        shadowOf(cm).setActiveNetworkInfo(network);
        AppData.sync();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With data already stored, the offline dialog shows the not_net message.
        assertEquals(app.getString(R.string.not_net), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(next(MainActivity.class));
    }

    /**
     * Checks that the splash stops on a server error when nothing or a foreign site is available,
     * instead of opening home.
     */
    @Test
    public void serverFailuresAndAnotherSiteStopOnServerErrorOrGoOnWithStoredData() throws Exception {
        freshInstall();
        // Nothing answers at this address, so every request fails.
        String unreachable = "http://127.0.0.1:9/api/";
        Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class).putExtra("domain", unreachable)).setup();
        // The splash shows the server_error dialog within 30 s.
        assertTrue(await(() -> app.getString(R.string.server_error).equals(alert()), 30000));
        ShadowDialog.getLatestDialog().dismiss();

        // another company's server, as the MBA directory opens it: failing, then serving a site that is not this app's
        AppData.sync();
        // up[0] switches the local server's status code from 500 to 200.
        boolean[] up = new boolean[1];
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            // Paths containing cust_index get a success body with site 202 and default language
            // "en"; every other path gets an error body.
            byte[] body = (x.getRequestURI().getPath().contains("cust_index")
                    ? "{\"status\":\"success\",\"result\":{\"siteid\":202,\"default_lang\":\"en\",\"lang_list\":[]}}"
                    : "{\"status\":\"error\",\"error_msg\":\"no data\"}").getBytes(StandardCharsets.UTF_8);
            // The status is 500 until up[0] is set, but the body is written either way.
            x.sendResponseHeaders(up[0] ? 200 : 500, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        other.start();
        try {
            Intent open = new Intent(app, UpdateActivity.class)
                    .putExtra("domain", "http://127.0.0.1:" + other.getAddress().getPort() + "/api/").putExtra("siteid", 101);
            // A sync against this server while every reply is 500, with site 101 still stored.
            AppData.sync(open);
            up[0] = true;
            // The splash now asks for site 202 while the server answers 200; the reply describes a
            // site that is not this app's.
            Robolectric.buildActivity(UpdateActivity.class, open.putExtra("siteid", 202)).setup();
            assertTrue(await(() -> app.getString(R.string.server_error).equals(alert()), 30000));
            // The looper runs for 8 s more, and still no activity has started, so the splash stays
            // on its error.
            await(() -> false, 8000);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // stop(0) frees the port at once, with no delay, even when an assertion has failed.
            other.stop(0);
        }
    }

    /**
     * Checks that a refused phone permission is explained, that home still opens, that the
     * registration goes without device_id, and that the permission is not asked for again.
     */
    @Test
    public void aDeniedPhonePermissionIsExplainedThenRegistersWithoutADeviceId() throws Exception {
        // The permission is not granted this time, unlike the first test, so the splash has to ask
        // for it.
        freshInstall();
        int from = ServerReplacement.received().size();
        UpdateActivity splash = Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)).setup().get();
        // Waits up to 30 s until the splash has made its permission request.
        assertTrue(await(() -> shadowOf(splash).getLastRequestedPermission() != null, 30000));
        Object asked = shadowOf(splash).getLastRequestedPermission();
        // Delivers a refusal for READ_PHONE_STATE, as the system would after the user denies it.
        splash.onRequestPermissionsResult(2, new String[]{"android.permission.READ_PHONE_STATE"},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.notify_wrong), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(next(MainActivity.class));
        assertFalse(device(from).has("device_id"));
        // not asked again: a phone set not to ask again would refuse at once, and so on without end
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
    }

    /**
     * Checks that destroying the splash before the sync ends also ends its progress thread.
     */
    @Test
    public void leavingTheSplashBeforeTheSyncEndsStopsItsWork() throws Exception {
        freshInstall();
        ActivityController<UpdateActivity> splash = Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)).setup();
        // The progress thread is a private field, so it is read through reflection.
        Field field = UpdateActivity.class.getDeclaredField("mProgressThread");
        field.setAccessible(true);
        Thread progress = (Thread) field.get(splash.get());
        // The screen is destroyed while the sync is still running.
        splash.pause().stop().destroy();
        // the site's reply still comes in after the screen is gone
        await(() -> false, 3000);
        assertFalse(progress.isAlive());
    }

    /**
     * Checks that a quick hide followed by a show leaves the app bar fully on screen.
     */
    @Test
    public void scrollingHomeDownAndQuicklyBackKeepsTheAppBarOnScreen() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, AppData.sync()).setup().get();
        // what the home list's scroll listener calls on a quick scroll down and back up
        home.hideAppBar();
        home.showAppBar();
        // The looper runs for 600 ms so that both animations can finish.
        await(() -> false, 600);
        // A top margin of 0 means the bar is fully shown, not left part-way hidden.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) home.findViewById(R.id.appBarFrm).getLayoutParams()).topMargin);
    }

    /** A first start: no stored data (the app's database helper is static, so it would keep an earlier test's). */
    private static void freshInstall() throws Exception {
        // The replacement server is started before anything tries to sync.
        ServerReplacement.start();
        Field helper = OrmHelpler.class.getDeclaredField("mOrmHelpler");
        helper.setAccessible(true);
        // Setting the static instance to null means the next use of the helper builds a new one,
        // with no data kept from an earlier test.
        helper.set(null, null);
    }

    /**
     * Builds the extras a notification carries: its model id, content gid and content id, all as
     * strings.
     */
    private Bundle notice(String modelid, String gid, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("modelid", modelid);
        bundle.putString("content_gid", gid);
        bundle.putString("content_id", id);
        return bundle;
    }

    private Intent home(Bundle notice) {
        // An intent straight to home with the notice, as opposed to one that goes through the
        // splash.
        return new Intent(app, MainActivity.class).putExtra("notify_bundle", notice);
    }

    /** Waits on the main looper; UpdateActivity's handler interrupts the main thread, which here is the test's. */
    private static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        // The check is wrapped so that every poll first runs the code below.
        return ServerReplacement.waitFor(() -> {
            // Clears the interrupt flag the splash's handler sets on the main thread, before each
            // check, so the flag does not stay set during the wait.
            Thread.interrupted();
            return condition.getAsBoolean();
        }, ms);
    }

    /** The next started activity of the given class, skipping others; fails after 30 s. */
    private Intent next(Class<? extends Activity> type) throws Exception {
        // A one-element array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each poll takes one started intent off the queue, so intents of other classes are
            // dropped for good.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }, 30000);
        // If no match came within the 30 s that await allows, the test fails with the class name.
        assertNotNull(type.getSimpleName() + " started", found[0]);
        return found[0];
    }

    /** The message of the last shown dialog, if it shows. */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that has already been dismissed gives null, the same as having no dialog.
        TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * True while any ProgressDialog among the shown dialogs is still showing.
     */
    private static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects texts depth-first, a parent before its children. With shownOnly set, a view that is
     * not VISIBLE hides its whole subtree; every TextView subclass, such as EditText or Button,
     * counts too.
     */
    private static List<String> texts(View view, boolean shownOnly) {
        List<String> texts = new ArrayList<>();
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), shownOnly));
            }
        }
        return texts;
    }

    /** The fields of this app's device registration among the server's records after {@code from} (other tests share it). */
    private JSONObject device(int from) throws Exception {
        // The server's records are shared by every test, so only the ones after from are searched.
        List<JSONObject> all = ServerReplacement.received();
        for (JSONObject record : all.subList(from, all.size())) {
            JSONObject fields = record.getJSONObject("fields");
            // A record counts only if it is a "device" record carrying this app's FCM token, so
            // registrations with other tokens are skipped.
            if ("device".equals(record.optString("kind")) && Config.getInstance(app).getFCMToken().equals(fields.optString("fcm_token"))) {
                return fields;
            }
        }
        // No match fails the test instead of returning null.
        throw new AssertionError("no device record");
    }
}
