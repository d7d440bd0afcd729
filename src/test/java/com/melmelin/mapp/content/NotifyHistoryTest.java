/*
 * Robolectric tests of the stored notification history. The first opens it from Settings, checks
 * the rows, newest first, and their pictures, then filters by search and checks that the reused
 * first row hides its picture. The second stores an active record the server does not list, then
 * syncs again with a notification bundle. The intent that sync returns opens the home screen,
 * which must forward to the history. The stored record is absent from the list, so what it shows
 * follows the server's reply, not rows stored before.
 */
package com.melmelin.mapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.NotifyHistory;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.NotifyHistoryActivity;
import com.melmelin.mapp.view.activity.SettingActivity;
import com.melmelin.mapp.view.activity.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The notification history the sync stored, from Settings and from a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotifyHistoryTest {
    /**
     * Application context, used for string lookups, intents and the history DAO.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsOpensTheHistoryWithItsSearch() throws Exception {
        AppData.sync();
        // Opened with the setting string as its bar title.
        SettingActivity settings = Screens.open(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("app_bar_title", app.getString(R.string.setting)));
        settings.findViewById(R.id.notifyHisTv).performClick();
        // The history button's tap starts the next screen, with a limit of 1000 on the wait for
        // it.
        Intent next = Screens.started(1000);

        NotifyHistoryActivity history = Screens.open(NotifyHistoryActivity.class, next);
        ListView lv = history.findViewById(R.id.msgLv);
        // Rows load after the screen opens, so this waits, with a limit of 5000, for a known
        // title.
        assertTrue(ServerReplacement.waitFor(() -> Screens.rows(lv).contains("展覽邀請"), 5000));
        assertEquals(app.getString(R.string.lay_notify_history), Screens.title(history));
        // Each row adds its push time, title and message in turn, so two rows give six strings.
        assertEquals(Arrays.asList("2024-06-01 10:00:00", "新品上市", "CP-100 離心泵浦上市了", "2024-05-10 10:00:00", "展覽邀請", "歡迎蒞臨台北國際工具機展"),
                Screens.rows(lv)); // newest first, the inactive one left out
        // The adapter's rows may not have views yet, so this waits for the first child before
        // inspecting it.
        assertTrue(ServerReplacement.waitFor(() -> lv.getChildCount() > 0, 2000));
        // The first message has a picture, so its row shows the photo view.
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.imgPhoto).getVisibility());
        history.findViewById(R.id.searchImg).performClick();
        ((TextView) history.findViewById(R.id.searchMbaEdit)).setText("工具機");
        assertTrue(ServerReplacement.waitFor(() -> !Screens.rows(lv).contains("新品上市"), 2000));
        assertTrue(Screens.rows(lv).contains("展覽邀請"));
        // the first row, which showed the picture of the first message, shows one without a picture
        assertTrue(ServerReplacement.waitFor(() -> Screens.texts(lv.getChildAt(0)).contains("展覽邀請"), 2000));
        // The photo view is hidden again for the row without a picture, not left visible from the
        // message it showed before.
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.imgPhoto).getVisibility());
    }

    @Test
    public void notificationOpensTheHistoryAsTheServerHasIt() throws Exception {
        AppData.sync();
        // A notification the server no longer lists.
        NotifyHistory old = new NotifyHistory();
        // Id 99 and site 101 put the record under the synced site; it is active, and its push time
        // is newer than the listed ones, so only the server's reply can keep it off the list.
        old.id = 99;
        old.site = 101;
        old.status = true;
        old.title = "舊通知";
        old.message = "已撤下";
        old.pushtime = "2024-07-01 10:00:00";
        NotifyHistory.insert(NotifyHistory.getDao(app), old);

        Bundle notify = new Bundle();
        // The bundle carries modelid as the string "5", the form in which the notification is
        // passed in.
        notify.putString("modelid", "5");
        MainActivity main = Screens.open(MainActivity.class,
                AppData.sync(new Intent(app, UpdateActivity.class).putExtra("notify_bundle", notify)));
        Intent next = Screens.started(2000);
        assertEquals(NotifyHistoryActivity.class.getName(), next.getComponent().getClassName());
        NotifyHistoryActivity history = Screens.open(NotifyHistoryActivity.class, next);
        ListView lv = history.findViewById(R.id.msgLv);
        assertTrue(ServerReplacement.waitFor(() -> Screens.rows(lv).contains("展覽邀請"), 5000));
        // The record stored before the sync is not listed.
        assertFalse(Screens.rows(lv).contains("舊通知"));
        assertEquals(app.getString(R.string.lay_notify_history), Screens.title(history));
    }
}
