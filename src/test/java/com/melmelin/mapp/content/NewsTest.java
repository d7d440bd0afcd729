/*
 * Robolectric tests of news. The first goes from the news categories (modelid 6) to category 601's
 * list, checks which titles it holds and the thumbnail url passed on, then opens one item's detail
 * page. The second restricts item 6003 to member group 2 and taps it as a guest, as a member of
 * group 1 and as a member of group 2; only the last opens the detail. The third points
 * BaseActivity.mDomain at a closed port and then at an empty-reply server, and expects the list
 * each time without an error dialog.
 */
package com.melmelin.mapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.NewsActivity;
import com.melmelin.mapp.view.activity.NewsDetailActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

/** News, from the drawer's categories to one item. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Application context, used for string lookups, intents and the news DAO.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void categoryListsItsNewsWithThumbsAndOpensOne() throws Exception {
        AppData.sync();
        // modelid 6 selects the news categories; the bar title is the app's news string.
        CategoryListActivity cats = Screens.open(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)
                .putExtra("modelid", 6).putExtra("app_bar_title", app.getString(R.string.news)));
        Screens.tap(cats.getWindow().getDecorView(), "公司新聞");
        Intent next = Screens.started(1000);
        // The tapped category is passed on as its id in the catid extra.
        assertEquals(601, next.getIntExtra("catid", 0));

        NewsActivity list = Screens.open(NewsActivity.class, next);
        assertTrue(ServerReplacement.waitFor(() -> Screens.texts(list).contains("夏季休假公告"), 10000));
        assertTrue(Screens.texts(list).contains("新產品 CP-100 發表"));
        // This title is not among the items of category 601, so the list leaves it out.
        assertFalse(Screens.texts(list).contains("台北國際工具機展"));
        Screens.tap(list.getWindow().getDecorView(), "夏季休假公告");
        Intent detail = Screens.started(1000);
        // The list shows the server's thumbnail, asked for with the thumb request.
        assertEquals("http://127.0.0.1:8480/files/thumb/img/news_3.png", ((News) detail.getSerializableExtra("news")).thumb);

        NewsDetailActivity page = Screens.open(NewsDetailActivity.class, detail);
        // The detail shows the title and the publish time, with the date written with spaces
        // between its parts.
        assertTrue(Screens.texts(page).containsAll(Arrays.asList("夏季休假公告", "2024 04 20 09:00:00")));
        WebView content = page.findViewById(R.id.contentWv);
        // The item's body goes to the content WebView through loadDataWithBaseURL.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<p>夏季休假公告</p>"));
    }

    @Test
    public void membersOnlyNewsOpensForItsGroupOnly() throws Exception {
        AppData.sync();
        // Restricts item 6003 to group 2 by its member_auth list and saves it before any list is
        // opened.
        Dao<News, Integer> dao = News.getDao(app);
        News gated = dao.queryForId(6003);
        gated.member_auth = new ArrayList<>(Arrays.asList("2"));
        dao.update(gated);
        Intent intent = new Intent(app, NewsActivity.class).putExtra("app_bar_title", "公司新聞").putExtra("catid", 601);

        NewsActivity guest = Screens.open(NewsActivity.class, intent);
        // The result of this wait is not asserted; the tap that follows needs the row on screen.
        ServerReplacement.waitFor(() -> Screens.texts(guest).contains("夏季休假公告"), 10000);
        Screens.tap(guest.getWindow().getDecorView(), "夏季休假公告");
        // A guest gets the limit_watch warning and no started screen.
        assertTrue(Screens.dialog().contains(app.getString(R.string.limit_watch)));
        assertNull(Screens.started(500));

        Screens.login("bob", "bob12345"); // group 1
        NewsActivity other = Screens.open(NewsActivity.class, intent);
        ServerReplacement.waitFor(() -> Screens.texts(other).contains("夏季休假公告"), 10000);
        Screens.tap(other.getWindow().getDecorView(), "夏季休假公告");
        // A member of another group gets no started screen either.
        assertNull(Screens.started(500));

        Screens.login("amy", "amy12345"); // group 2
        NewsActivity member = Screens.open(NewsActivity.class, intent);
        ServerReplacement.waitFor(() -> Screens.texts(member).contains("夏季休假公告"), 10000);
        Screens.tap(member.getWindow().getDecorView(), "夏季休假公告");
        // Only a member of the listed group reaches the detail page.
        assertEquals(NewsDetailActivity.class.getName(), Screens.started(1000).getComponent().getClassName());
    }

    @Test
    public void failedOrEmptyThumbReplyStillShowsTheList() throws Exception {
        AppData.sync();
        HttpServer empty = ServerReplacement.answering(200);
        int closed;
        // Binding port 0 yields a free port; closing the socket at once leaves a port on which
        // connections are refused, the failing case.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String domain = BaseActivity.mDomain;
        try {
            // The loop runs once against the refused port and once against the empty-reply server.
            for (int port : new int[]{closed, empty.getAddress().getPort()}) {
                // Both the list and its thumbnail requests are built from this static base, so
                // each pass points them at that pass's port.
                BaseActivity.mDomain = "http://127.0.0.1:" + port + "/api/";
                NewsActivity list = Screens.open(NewsActivity.class, new Intent(app, NewsActivity.class)
                        .putExtra("app_bar_title", "公司新聞").putExtra("catid", 601));
                assertTrue(ServerReplacement.waitFor(() -> Screens.texts(list).contains("夏季休假公告"), 10000));
                // Neither failure shows an error dialog.
                assertTrue(Screens.dialog().isEmpty());
            }
        } finally {
            // Restores the shared static base for the tests that follow.
            BaseActivity.mDomain = domain;
            empty.stop(0);
        }
    }
}
