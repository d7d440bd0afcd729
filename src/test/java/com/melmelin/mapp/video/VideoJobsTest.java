/*
 * Robolectric tests that run the company-video screens against the replacement server, after setUp
 * has stored the demo site with AppData.sync: browsing categories in grid or list style,
 * downloading through a simulated DownloadManager and playing offline, listing and deleting
 * downloads and favourites, sharing, members-only limits, and the failure paths. Screens are
 * opened with screen, which checks the target class and then runs the looper for 300 ms. The
 * helpers waitFor, started and row poll the looper for up to 15 s through
 * ServerReplacement.waitFor and fail the test on timeout. transfer does the host's part of a
 * download, and tearDown resets the static BaseActivity.mStyle that one test changes.
 */
package com.melmelin.mapp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.service.DownloadService;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.HeaderGridView;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.LoginActivity;
import com.melmelin.mapp.view.activity.VideoActivity;
import com.melmelin.mapp.view.activity.VideoOnlyActivity;
import com.melmelin.mapp.view.activity.VideoYoutubeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The company-video jobs as a user runs them: watch, download for offline play, downloads list, favourites, share. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * The site id the sync stores; every query here uses it.
     */
    private static final int SITE = 101;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Every test starts with the demo site synced.
        AppData.sync();
    }

    @After
    public void tearDown() {
        // mStyle is static, so without this reset a value set by one test would carry over into
        // the tests after it.
        BaseActivity.mStyle = 0;
    }

    @Test
    public void watchFromCategoriesInGridOrList() throws Exception {
        // The drawer intent for model 19 lists the video categories, two of them.
        RecyclerView rows = first(screen(CategoryListActivity.class, menu(19)), RecyclerView.class);
        assertEquals(2, rows.getAdapter().getItemCount());
        row(rows, 0).performClick();
        VideoActivity list = screen(VideoActivity.class, started());
        assertEquals("產品影片", text(list.findViewById(R.id.appBar), R.id.titleTv));
        HeaderGridView grid = grid(list);
        assertEquals("CP-100 產品介紹", text(grid, R.id.titleTv));
        // The list opens in grid style, with two columns.
        assertEquals(2, grid.getNumColumns());

        // The style button switches to list style, and the choice is stored in Config.
        list.findViewById(R.id.styleImg).performClick();
        // grid(list) != grid: the switch builds a new grid view, with one column, instead of
        // changing the old one.
        waitFor(() -> grid(list) != grid && grid(list).getNumColumns() == 1);
        assertEquals(VideoActivity.VIEW_LIST, Config.getInstance(mApp).getVideoViewStyle());

        // This video is not downloaded, so play opens the YouTube player with its id.
        grid(list).findViewById(R.id.playImg).performClick();
        Intent play = started();
        assertEquals("mappDemo001", play.getStringExtra(VideoYoutubeActivity.YOUTUBE_ID));
        VideoYoutubeActivity player = Robolectric.buildActivity(VideoYoutubeActivity.class, play).setup().get();
        // The player is counted as loaded once it writes a "CheckPoint" log containing onLoaded.
        waitFor(() -> ShadowLog.getLogsForTag("CheckPoint").stream().anyMatch(l -> l.msg.contains("onLoaded")));
        player.findViewById(R.id.imgCancle).performClick();
        assertTrue(player.isFinishing());
    }

    /**
     * Checks the whole offline path: download, play from the file, a playback error, then removal,
     * after which play goes back to YouTube.
     */
    @Test
    public void downloadPlayOfflineAndRemove() throws Exception {
        // the download folder may hold other files, also ones without a dot in their name
        new File(Config.getFilePath("video")).mkdirs();
        // A file named "notes", with no dot, sits next to the videos while the download runs.
        assertTrue(new File(Config.getFilePath("video"), "notes").createNewFile());
        VideoActivity list = videos(1901);
        // The download button's children, as the assertions read them: 0 not downloaded, 1
        // downloading, 2 downloaded.
        ViewGroup download = list.findViewById(R.id.rpDownload);
        download.performClick();
        // The download has been queued once the app has asked to start DownloadService.
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        assertEquals(View.VISIBLE, download.getChildAt(1).getVisibility());
        File file = transfer();
        // The file is named after video id 19001 plus ".mp4", in the video folder.
        assertEquals(new File(Config.getFilePath("video"), "19001.mp4"), file);
        assertTrue(file.length() > 0);
        // After the transfer the button moves from "downloading" (child 1) to "downloaded" (child
        // 2).
        waitFor(() -> download.getChildAt(2).getVisibility() == View.VISIBLE && download.getChildAt(1).getVisibility() == View.GONE);
        DownloadContent row = DownloadContent.query(DownloadContent.getDao(mApp), SITE, 19001);
        // The stored download row keeps model id 19.
        assertEquals(19, row.modelid);

        // With the file stored, play opens VideoOnlyActivity instead of the YouTube player.
        list.findViewById(R.id.playImg).performClick();
        Intent play = started();
        assertEquals(VideoOnlyActivity.class.getName(), play.getComponent().getClassName());
        VideoOnlyActivity player = Robolectric.buildActivity(VideoOnlyActivity.class, play).setup().get();
        VideoView view = player.findViewById(R.id.videoTop);
        // The player is given the local file's URI, not a web address.
        assertEquals(Uri.fromFile(file).toString(), shadowOf(view).getVideoURIString());
        // the 32-byte stand-in file is no real mp4: the phone's player reports an error
        shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The player's error listener shows the cannot_play dialog and finishes the screen.
        assertEquals(mApp.getString(R.string.video_dialog_cannot_play), alert());
        assertTrue(player.isFinishing());

        // Tapping download on a downloaded video asks to delete it; confirm taps the positive
        // button.
        download.performClick();
        confirm();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, download.getChildAt(0).getVisibility());
        assertEquals(View.GONE, download.getChildAt(2).getVisibility());
        list.findViewById(R.id.playImg).performClick();
        // With the file gone, play opens the YouTube player again.
        assertEquals(VideoYoutubeActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * Checks that the offline player seeks back to the position it was left at, after a stop and
     * restart.
     */
    @Test
    public void offlinePlayerResumesWhereItWasLeft() throws Exception {
        // The file holds only one byte; the player is never really run, so its content does not
        // matter.
        File file = new File(Config.getFilePath("video"), "19001.mp4"); // as a finished download leaves it
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{0});
        ActivityController<VideoOnlyActivity> playing = Robolectric.buildActivity(VideoOnlyActivity.class,
                new Intent(mApp, VideoOnlyActivity.class).putExtra(VideoOnlyActivity.VIDEO_ID, 19001)).setup();
        VideoView view = playing.get().findViewById(R.id.videoTop);
        // The first prepare, as the phone's player would report it.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        view.seekTo(5000); // watched up to 5 s
        playing.pause().stop();
        view.seekTo(0); // back from the background, the phone prepares a new player, which starts at 0
        playing.restart().start().resume();
        // The second prepare, after the restart: the screen seeks back to the kept 5000 ms and
        // starts playing.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(5000, view.getCurrentPosition());
        assertTrue(view.isPlaying());
    }

    /**
     * Checks that a downloaded video appears under Downloads, plays from there, and is removed by
     * "delete all" together with its folder.
     */
    @Test
    public void downloadsListedAndAllDeleted() throws Exception {
        VideoActivity category = videos(1901);
        category.findViewById(R.id.rpDownload).performClick();
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        transfer();
        // The category screen is closed before the downloads menu is opened.
        category.finish();

        // The drawer intent for model 99 lists the download kinds; row 1 opens the downloaded
        // videos.
        RecyclerView rows = first(screen(CategoryListActivity.class, menu(99)), RecyclerView.class);
        row(rows, 1).performClick();
        Intent intent = started();
        assertEquals(VideoActivity.DATA_DOWNLOAD, intent.getIntExtra(VideoActivity.TAG_DATA_TYPE, 0));
        VideoActivity downloads = screen(VideoActivity.class, intent);
        assertEquals("Downloads-Videos", text(downloads.findViewById(R.id.appBar), R.id.titleTv));
        // Only the one downloaded title is listed.
        assertEquals(Arrays.asList("CP-100 產品介紹"), titles(grid(downloads)));
        grid(downloads).findViewById(R.id.playImg).performClick();
        // A downloaded entry plays offline, passing the video id to VideoOnlyActivity.
        assertEquals(19001, started().getIntExtra(VideoOnlyActivity.VIDEO_ID, 0));

        downloads.findViewById(R.id.delAllImg).performClick();
        confirm();
        assertTrue(noData(downloads));
        // "Delete all" removes the whole video folder as well as the rows.
        assertFalse(new File(Config.getFilePath("video")).exists());
    }

    /**
     * Checks that a favourite is stored, listed, toggled off and on again from the list, and then
     * removed by "delete all".
     */
    @Test
    public void favouritesAddedListedRemovedAndDeleted() throws Exception {
        ViewGroup toggle = videos(1901).findViewById(R.id.rpCollection);
        toggle.performClick();
        // Child 1 of the toggle shows the "saved" state.
        assertEquals(View.VISIBLE, toggle.getChildAt(1).getVisibility());
        // The favourite is stored with model id 19.
        CollectionContent saved = CollectionContent.queryByPid(CollectionContent.getDao(mApp), SITE, 19001);
        assertEquals(19, saved.modelid);

        // The drawer intent for model 98 lists the favourite kinds; row 2 opens the videos.
        RecyclerView rows = first(screen(CategoryListActivity.class, menu(98)), RecyclerView.class);
        row(rows, 2).performClick();
        VideoActivity favourites = screen(VideoActivity.class, started());
        assertEquals("Favorites-Videos", text(favourites.findViewById(R.id.appBar), R.id.titleTv));
        HeaderGridView grid = grid(favourites);
        assertEquals(Arrays.asList("CP-100 產品介紹"), titles(grid));
        grid.findViewById(R.id.playImg).performClick();
        assertEquals("mappDemo001", started().getStringExtra(VideoYoutubeActivity.YOUTUBE_ID));
        ViewGroup rowToggle = grid.findViewById(R.id.rpCollection);
        rowToggle.performClick();
        assertNull(CollectionContent.queryByPid(CollectionContent.getDao(mApp), SITE, 19001));
        assertEquals(View.VISIBLE, rowToggle.getChildAt(0).getVisibility());
        rowToggle.performClick();
        assertNotNull(CollectionContent.queryByPid(CollectionContent.getDao(mApp), SITE, 19001));

        favourites.findViewById(R.id.delAllImg).performClick();
        confirm();
        assertTrue(noData(favourites));
        // No video favourites (model 19) are left for the site.
        assertEquals(0, CollectionContent.queryByModel(CollectionContent.getDao(mApp), SITE, 19).size());
    }

    /**
     * Checks that searching the favourites and then clearing the search shows exactly the one
     * saved video again.
     */
    @Test
    public void clearingTheSearchOfFavouritesAddsNoEmptyTopVideo() throws Exception {
        videos(1901).findViewById(R.id.rpCollection).performClick();
        RecyclerView rows = first(screen(CategoryListActivity.class, menu(98)), RecyclerView.class);
        row(rows, 2).performClick();
        VideoActivity favourites = screen(VideoActivity.class, started());
        TextView search = favourites.findViewById(R.id.searchMbaEdit);
        search.setText("CP");
        // Each text change is followed by 300 ms on the looper so that the list can filter.
        ServerReplacement.waitFor(() -> false, 300);
        search.setText("");
        ServerReplacement.waitFor(() -> false, 300);
        // Exactly one title: clearing the search adds no empty entry above the saved video.
        assertEquals(Arrays.asList("CP-100 產品介紹"), titles(grid(favourites)));
    }

    /**
     * Checks that share opens the system chooser with a plain-text intent.
     */
    @Test
    public void shareOpensChooserWithTitleAndLink() throws Exception {
        videos(1901).findViewById(R.id.rpShare).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("CP-100 產品介紹", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, " - ", then the YouTube watch address built from the video's id.
        assertEquals("CP-100 產品介紹 - https://www.youtube.com/watch?v=mappDemo001", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Checks that a members-only video refuses play, download and share to guests and to members
     * outside its group, and allows play and download to a member inside it.
     */
    @Test
    public void membersOnlyVideoNeedsAListedGroup() throws Exception {
        // Category 1902 holds the members-only video.
        VideoActivity list = videos(1902);
        assertEquals("MP-20 保養教學（會員限定）", text(grid(list), R.id.titleTv));
        list.findViewById(R.id.playImg).performClick();
        assertEquals(mApp.getString(R.string.limit_watch), alert());
        list.findViewById(R.id.rpDownload).performClick();
        assertEquals(mApp.getString(R.string.limit_download), alert());
        list.findViewById(R.id.rpShare).performClick();
        // The share refusal comes after a wait, so it is polled for rather than read at once.
        waitFor(() -> mApp.getString(R.string.limit_share).equals(alert()));

        // A member who is not in the video's group is still refused, and no activity starts.
        login("bob", "bob12345");
        list.findViewById(R.id.playImg).performClick();
        assertEquals(mApp.getString(R.string.limit_watch), alert());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // A member who is in the group can play the video and start its download.
        login("amy", "amy12345");
        list.findViewById(R.id.playImg).performClick();
        assertEquals("mappDemo002", started().getStringExtra(VideoYoutubeActivity.YOUTUBE_ID));
        list.findViewById(R.id.rpDownload).performClick();
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
    }

    /**
     * Checks that a download stops when the info service has no stream for the video, or when
     * there is no network.
     */
    @Test
    public void downloadFailsWithoutNetworkOrStream() throws Exception {
        Video video = Video.getDao(mApp).queryForId(19001);
        // The video's YouTube id is changed to one the info service has no stream for.
        video.youtubeid = "mappGone"; // a video the info service has no stream for
        Video.getDao(mApp).update(video);
        VideoActivity list = videos(1901);
        ViewGroup download = list.findViewById(R.id.rpDownload);
        download.performClick();
        // The info service's own error text is shown in the dialog.
        waitFor(() -> "unknown video_id".equals(alert()));
        // The button returns to "not downloaded", and neither a service start nor a row is left
        // behind.
        assertEquals(View.VISIBLE, download.getChildAt(0).getVisibility());
        assertNull(shadowOf(mApp).getNextStartedService());
        assertNull(DownloadContent.query(DownloadContent.getDao(mApp), SITE, 19001));

        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download.performClick();
        // Offline, the not_net dialog shows at once, before any request is made.
        assertEquals(mApp.getString(R.string.not_net), alert());
    }

    /**
     * Checks that a favourite row which cannot be read back, and a site using style 1, both still
     * let the list screen show.
     */
    @Test
    public void unreadableFavouriteAndStyleOneSiteStillShowTheList() throws Exception {
        // a favourite stored by an app version whose Video class differed cannot be read back
        CollectionContent.getDao(mApp).executeRaw("INSERT INTO collection (pid, site, modelid, video) VALUES (?, ?, ?, ?)",
                "19001", String.valueOf(SITE), "19", "old");
        // dataType 2 opens the favourites list straight from this intent.
        VideoActivity favourites = screen(VideoActivity.class, new Intent(mApp, VideoActivity.class).putExtra("dataType", 2));
        // The unreadable row ends in the "No data" text instead of a crash.
        waitFor(() -> noData(favourites));

        BaseActivity.mStyle = 1; // what the sync keeps for a site whose style is 1
        VideoActivity list = videos(1901);
        // Style 1 colours the drawer layout's background with main_color_1.
        assertEquals(mApp.getResources().getColor(R.color.main_color_1),
                ((ColorDrawable) list.findViewById(R.id.drawerLayout).getBackground()).getColor());
        assertEquals("CP-100 產品介紹", text(grid(list), R.id.titleTv));
    }

    /** The intent the drawer sends for the given CategoryListActivity model. */
    private Intent menu(int modelid) {
        // Builds the intent the drawer would send for the given model of CategoryListActivity.
        return new Intent(mApp, CategoryListActivity.class).putExtra("modelid", modelid);
    }

    /** VideoActivity as a video category row opens it. */
    private VideoActivity videos(int catid) throws Exception {
        // The extras a category row passes: a bar title, the category id and dataType 1.
        Intent intent = new Intent(mApp, VideoActivity.class).putExtra("app_bar_title", "videos").putExtra("catid", catid).putExtra("dataType", 1);
        VideoActivity a = screen(VideoActivity.class, intent);
        // The list is ready once the grid and at least one play button exist.
        waitFor(() -> grid(a) != null && a.findViewById(R.id.playImg) != null);
        return a;
    }

    private static <T extends Activity> T screen(Class<T> type, Intent intent) throws Exception {
        // Fails at once if the intent targets a different screen from the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the looper for 300 ms so that the screen's first loads can finish.
        ServerReplacement.waitFor(() -> false, 300);
        return a;
    }

    /** The next activity the app starts (delayed starts included). */
    private Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent found by the successful poll.
        waitFor(() -> (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The host's part of DownloadManager: fetches the enqueued url from the server into the request's destination,
     * marks it successful and delivers the app's start request to DownloadService.
     */
    private File transfer() throws Exception {
        // The app's start request for DownloadService carries the DownloadManager id of the queued
        // download.
        Intent start = shadowOf(mApp).getNextStartedService();
        ShadowDownloadManager manager = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
        // A missing id gives -1, and no request is found under it.
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(start.getLongExtra(DownloadService.ARG_DOWNLOAD_ID, -1)));
        // The request must point at the replacement server's video files.
        assertTrue(request.getUri().toString().startsWith("http://127.0.0.1:8480/files/video/"));
        File file = new File(request.getDestination().getPath());
        // A real HTTP fetch from the server into the destination path the app chose.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Reports the download as complete: total size and bytes so far both equal the file
        // length, and the status is successful.
        request.setTotalSize(file.length());
        request.setBytesSoFar(file.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Runs the start command the app asked for, so that DownloadService handles the finished
        // download.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        return file;
    }

    private void login(String account, String password) throws Exception {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(mApp, LoginActivity.class)).setup().get();
        ((TextView) login.findViewById(R.id.accountEdit)).setText(account);
        ((TextView) login.findViewById(R.id.passwordEdit)).setText(password);
        login.findViewById(R.id.loginTv).performClick();
        // The login is done once Config holds a member with this user name.
        waitFor(() -> Config.getInstance(mApp).getMember() != null && account.equals(Config.getInstance(mApp).getMember().username));
        // The activities that login started are cleared, so that started() later sees only the
        // video screen's.
        shadowOf(mApp).clearNextStartedActivities();
    }

    private static HeaderGridView grid(Activity a) {
        // The first HeaderGridView under the list's outFrmLayout, or null if it has not been built
        // yet.
        return first(a.findViewById(R.id.outFrmLayout), HeaderGridView.class);
    }

    /** Whether the screen shows its "No data" text. */
    private static boolean noData(Activity a) {
        // True when any visible text on the screen equals the no_data string.
        return texts(a.getWindow().getDecorView()).contains(a.getString(R.string.no_data));
    }

    /**
     * Collects texts depth-first, a parent before its children; a view that is not VISIBLE hides
     * its whole subtree.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /**
     * Like texts, but keeps only views whose id is titleTv, so labels such as buttons are left
     * out.
     */
    private static List<String> titles(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root.getId() == R.id.titleTv) out.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(titles(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest showing dialog, or null. */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the message only while the latest dialog is showing; a dismissed dialog gives
        // null.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 300 ms on the looper lets the deletion and the list refresh finish.
        ServerReplacement.waitFor(() -> false, 300);
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // Waits until the RecyclerView has laid out a holder at this position, then returns that
        // row's view.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls for up to 15 s and fails the test on timeout, instead of returning false.
        assertTrue(ServerReplacement.waitFor(condition, 15000));
    }

    /**
     * Depth-first search that checks the root itself first, then each child in order.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T first(Activity a, Class<T> type) {
        return first(a.getWindow().getDecorView(), type);
    }
}
