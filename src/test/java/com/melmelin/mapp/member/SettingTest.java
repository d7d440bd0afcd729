/*
 * Tests the settings screen: logging out, the notification switch, text size, sync frequency,
 * immediate update and language choice. settings() builds a new SettingActivity, and logOut() taps
 * logout and confirms the tip; after that the app sends a device record with userid 0 and clears
 * the stored member. Options sit in ExpandableListViews that Ui.choose opens and taps by row text.
 * Each choice is checked through Config and, where an update is started, through the
 * UpdateActivity intent. The language tests also build MainActivity from that intent and gather
 * every text on screen to see which language the seeded content shows in.
 */
package com.melmelin.mapp.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.SettingActivity;
import com.melmelin.mapp.view.activity.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.TreeMap;

/** Log out and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SettingActivity settings() {
        // setup runs create, start and resume, so the views are ready to query and click.
        return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
    }

    private void logOut(SettingActivity s) throws Exception {
        Ui.click(s, R.id.logoutTv);
        // The logout tip must be confirmed before logging out goes on; Ui.confirm taps its
        // positive button and runs the main looper.
        assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.logout_tip).equals(Ui.alert()), 5000));
        Ui.confirm();
    }

    @Test
    public void logsOut() throws Exception {
        AppData.sync();
        Ui.login("amy", "amy12345");
        SettingActivity s = settings();
        // Logged in, the member section shows and the login row is hidden; the checks after logout
        // expect the reverse on the same screen.
        assertEquals(View.VISIBLE, s.findViewById(R.id.memberLinear).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.loginLinear).getVisibility());
        int from = Ui.receivedCount();
        logOut(s);
        // The logout_ok toast marks the end of the asynchronous logout, so it is polled for.
        assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.logout_ok).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(Ui.progressShowing());
        assertNull(Config.getInstance(app).getMember());
        assertEquals(View.GONE, s.findViewById(R.id.memberLinear).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.loginLinear).getVisibility());
        // After logout the device is registered again with userid 0, meaning no member.
        assertEquals("0", Ui.lastReceived("device", from).getJSONObject("fields").getString("userid"));

        // a refused registration must not leave the progress dialog up
        s.showProgressDialog();
        // The comment's refused registration is request type 24, fed straight to the handler.
        s.new ThreadHandler().handleMessage(Ui.parseError(24));
        assertFalse(Ui.progressShowing());
    }

    @Test
    public void logoutRegistersOnceThePermissionIsAnswered() throws Exception {
        AppData.sync();
        Ui.login("bob", "bob12345");
        // Denying only after logging in means only the logout path meets the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SettingActivity s = settings();
        int from = Ui.receivedCount();
        logOut(s);
        // A permission request shows that logout is now waiting on the answer before registering.
        assertTrue(ServerReplacement.waitFor(() -> shadowOf(s).getLastRequestedPermission() != null, 20000));
        // Granting in the shadow first makes later permission checks agree with the answer passed
        // to the callback below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        s.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.logout_ok).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(Ui.progressShowing());
        // Even after the permission round trip, the record is sent with userid 0.
        assertEquals("0", Ui.lastReceived("device", from).getJSONObject("fields").getString("userid"));
    }

    @Test
    public void changesSettings() throws Exception {
        AppData.sync();
        SettingActivity s = settings();
        // With no login after sync, the screen shows the logged-out layout.
        assertEquals(View.GONE, s.findViewById(R.id.memberLinear).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.loginLinear).getVisibility());
        // The version label is read from the app build and shown as is.
        assertEquals("v1.9.3", ((TextView) s.findViewById(R.id.versionTv)).getText().toString());

        Switch notify = (Switch) s.findViewById(R.id.notifySwitch);
        // Notifications start enabled; one click turns the stored flag off.
        assertTrue(notify.isChecked());
        notify.performClick();
        assertFalse(Config.getInstance(app).getNotify());

        TextView login = (TextView) s.findViewById(R.id.loginTv);
        // The size is recorded before the change so the test can prove the label grew, not just
        // that Config changed.
        float normal = login.getTextSize();
        Ui.choose((ExpandableListView) s.findViewById(R.id.wordSizeExpLv), app.getString(R.string.setting_tx_large));
        // Choosing the large row stores 2 as the text size.
        assertEquals(2, Config.getInstance(app).getTextSize());
        assertTrue(login.getTextSize() > normal);

        Ui.choose((ExpandableListView) s.findViewById(R.id.updateExpLv), app.getString(R.string.setting_update_num_three));
        // Choosing the three row stores a sync frequency of 3.
        assertEquals(3, Config.getInstance(app).getSyncFrequency());
        // Clearing the update flag first lets the last assertion show that choosing update now
        // sets it back to true.
        Config.getInstance(app).setUpdate(false, BaseActivity.mSiteid);
        Ui.choose((ExpandableListView) s.findViewById(R.id.updateExpLv), app.getString(R.string.setting_update_now));
        Intent update = Ui.nextStarted();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update screen gets the current site id as its siteid extra.
        assertEquals(BaseActivity.mSiteid, update.getIntExtra("siteid", 0));
        assertTrue(Config.getInstance(app).getUpdate(BaseActivity.mSiteid));
    }

    @Test
    public void changesLanguage() throws Exception {
        AppData.sync();
        SettingActivity s = settings();
        // Languages are chosen by the name shown in the list; choosing one asks for confirmation
        // with update_tip.
        Ui.choose((ExpandableListView) s.findViewById(R.id.languageExpLv), "English");
        assertEquals(app.getString(R.string.update_tip), Ui.alert());
        Ui.confirm();
        assertEquals(Locale.ENGLISH, Config.getInstance(app).getLanguage(null));
        Intent update = Ui.nextStarted();
        // The update intent passes the chosen language code as default_lang.
        assertEquals("en", update.getStringExtra("default_lang"));

        // MainActivity is built from the intent AppData.sync returns for the update intent, so it
        // starts with the English content.
        Activity home = Robolectric.buildActivity(MainActivity.class, AppData.sync(update)).setup().get();
        // The condition is never true, so this simply lets 2 seconds pass for the asynchronous
        // screen content to load.
        ServerReplacement.waitFor(() -> false, 2000);
        String texts = texts(home.getWindow().getDecorView());
        // The English headline must show and the Chinese one must not, so content follows the
        // chosen language.
        assertTrue(texts, texts.contains("New CP-100 launched"));
        assertFalse(texts, texts.contains("新產品 CP-100 發表"));
    }

    @Test
    public void longLanguageTagsKeepTheirLanguage() throws Exception {
        AppData.sync();
        // A ja_JP entry is added to the stored site's language list so the screen offers a tag
        // with a country part.
        SiteData site = SiteData.queryFirst(SiteData.getDao(app), BaseActivity.mSiteid);
        TreeMap<String, String> ja = new TreeMap<>();
        ja.put("lang_code", "ja_JP");
        ja.put("lang", "日本語");
        site.langArrayList.add(ja);
        SiteData.getDao(app).update(site);
        SettingActivity s = settings();
        Ui.choose((ExpandableListView) s.findViewById(R.id.languageExpLv), "日本語");
        Ui.confirm();
        // Locale.JAPAN carries both language ja and country JP, so the whole tag is kept in
        // Config.
        assertEquals(Locale.JAPAN, Config.getInstance(app).getLanguage(null));
        // Only the language part, ja, is passed on as default_lang.
        assertEquals("ja", Ui.nextStarted().getStringExtra("default_lang"));
    }

    /**
     * Walks the view tree depth first and gives one line per TextView; for a group holding
     * TextViews A and B it returns A, newline, B, newline. Views that are neither add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
