/*
 * Robolectric tests of message categories. The first opens a drawer category with messages into
 * the MsgActivity list, filters it by search and opens one message in WebActivity; a drawer
 * category without messages opens its own link instead. The middle two start CategoryListActivity
 * with modelid 5 and check that it forwards to exactly one screen, chosen by the category: catid
 * 501 goes to the list, 502 to the web page, and with no catid the root's page when it has no
 * children. The last swaps BaseActivity.mDomain for a separate server and expects the list without
 * an error dialog.
 */
package com.melmelin.mapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.MsgActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The drawer's message categories, the message list and its pages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Application context, used for building intents and for the category DAO.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void drawerCategoryListsMessagesAndOpensTheirPages() throws Exception {
        MainActivity main = Screens.open(MainActivity.class, AppData.sync());
        // Taps the drawer entry with the category's label; the intent it starts is checked to
        // target the message list.
        Screens.tap(Screens.drawer(main), "公司公告");
        Intent next = Screens.started(2000);
        assertEquals(MsgActivity.class.getName(), next.getComponent().getClassName());

        MsgActivity list = Screens.open(MsgActivity.class, next);
        ListView lv = list.findViewById(R.id.msgLv);
        // Rows load after the screen opens, so this waits, with a limit of 10000, for both message
        // titles.
        assertTrue(ServerReplacement.waitFor(() -> Screens.rows(lv).containsAll(Arrays.asList("年度公告", "價格調整通知")), 10000));
        assertEquals("公司公告", Screens.title(list));
        list.findViewById(R.id.searchImg).performClick();
        ((TextView) list.findViewById(R.id.searchMbaEdit)).setText("價格");
        assertTrue(ServerReplacement.waitFor(() -> !Screens.rows(lv).contains("年度公告"), 2000));
        Screens.tap(list.getWindow().getDecorView(), "價格調整通知");
        Intent page = Screens.started(1000);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The page opens with the message title as its bar title and the message's page address as
        // its url.
        assertEquals("價格調整通知", page.getStringExtra("app_bar_title"));
        assertEquals("http://127.0.0.1:8480/files/page/info.html", page.getStringExtra("url"));

        // A category without messages opens its own link.
        Screens.tap(Screens.drawer(main), "服務據點");
        Intent link = Screens.started(2000);
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("服務據點", link.getStringExtra("app_bar_title"));
        assertEquals("http://127.0.0.1:8480/files/page/info.html", link.getStringExtra("url"));
    }

    @Test
    public void categoryScreenOpensTheMessagesOrTheLinkOnce() throws Exception {
        AppData.sync();
        // Each row pairs a category id with the screen that id is expected to forward to.
        for (Object[] c : new Object[][]{{501, MsgActivity.class}, {502, WebActivity.class}}) {
            Screens.open(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)
                    .putExtra("modelid", 5).putExtra("catid", (int) c[0]).putExtra("app_bar_title", "x"));
            // The first started intent names the expected screen, and a second poll returning null
            // shows it was started only once.
            assertEquals(((Class<?>) c[1]).getName(), Screens.started(500).getComponent().getClassName());
            assertNull("opened once", Screens.started(500));
        }
    }

    @Test
    public void categoryScreenWithoutIdOpensTheTopCategoryWhenItHasNoChildren() throws Exception {
        AppData.sync();
        // Removes both child categories, so the message root, which is opened when no catid is
        // given, has none.
        Category.getDao(app).deleteIds(Arrays.asList(501, 502)); // a site whose message root has no sub-categories
        Screens.open(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)
                .putExtra("modelid", 5).putExtra("app_bar_title", "x"));
        Intent next = Screens.started(500);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded page is titled with the root category's own name, not with the x passed
        // in.
        assertEquals("訊息", next.getStringExtra("app_bar_title"));
    }

    @Test
    public void emptyThumbReplyStillShowsTheList() throws Exception {
        AppData.sync();
        // A separate server made by ServerReplacement.answering(200).
        HttpServer empty = ServerReplacement.answering(200);
        // BaseActivity.mDomain is static and shared by every test, so its old value is kept and
        // restored in finally.
        String domain = BaseActivity.mDomain;
        // Points the api base at the separate server's port.
        BaseActivity.mDomain = "http://127.0.0.1:" + empty.getAddress().getPort() + "/api/";
        try {
            MsgActivity list = Screens.open(MsgActivity.class, new Intent(app, MsgActivity.class)
                    .putExtra("dataType", "公司公告").putExtra("cat_id", 501));
            ListView lv = list.findViewById(R.id.msgLv);
            assertTrue(ServerReplacement.waitFor(() -> Screens.rows(lv).contains("年度公告"), 10000));
            // The empty reply shows no error dialog.
            assertTrue(Screens.dialog().isEmpty());
        } finally {
            BaseActivity.mDomain = domain;
            // Stops the server with no grace period.
            empty.stop(0);
        }
    }
}
