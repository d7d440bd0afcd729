/*
 * Robolectric tests of the company info screen, reached from the home screen's drawer. The first
 * test checks the shown contacts, the intent that each contact tap starts, the QR dialog saving
 * its image to the public pictures folder, and a social link opening WebActivity. The second feeds
 * an edited server reply, without the company's position, through ParseData. It then checks that
 * the map is hidden and that the address tap starts nothing. Each test begins with AppData.sync(),
 * whose returned intent is the one the home screen is opened with.
 */
package com.melmelin.mapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.view.activity.CompanyActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

/** Company info with its map, mail, phone, QR code and social links. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
    /**
     * Application context, used for string lookups, for ParseData and for building the main-data
     * url.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** From the home screen's drawer. */
    private CompanyActivity open(Intent home) throws Exception {
        // Taps the drawer entry labelled with the company_info string. The company screen is then
        // built from the intent that tap started, with a limit of 1000 on the wait for it.
        Screens.tap(Screens.drawer(Screens.open(MainActivity.class, home)), app.getString(R.string.company_info));
        return Screens.open(CompanyActivity.class, Screens.started(1000));
    }

    @Test
    public void showsTheCompanyAndItsContacts() throws Exception {
        Intent home = AppData.sync();
        // Granted before the screen opens, so the QR save later in this test runs with external
        // storage write permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompanyActivity company = open(home);
        View root = company.getWindow().getDecorView();
        assertTrue(Screens.texts(company).containsAll(Arrays.asList("示範機械股份有限公司", "Address:台北市信義區示範路1號",
                "E-mail:info@example.com", "Tel:+886-2-0000-0001", "Fax:+886-2-0000-0002", "台中分公司", "Tel:+886-4-0000-0001")));
        // The about text reaches the WebView through loadDataWithBaseURL, so the shadow's record
        // of the last such call holds the HTML to search.
        assertTrue(shadowOf((WebView) company.findViewById(R.id.aboutWv)).getLastLoadDataWithBaseURL().data.contains("示範機械成立於1990年"));
        // Visible here because the synced site carries a position; the second test removes it and
        // expects GONE.
        assertEquals(View.VISIBLE, company.findViewById(R.id.mapWebview).getVisibility());

        Screens.tap(root, "Address:台北市信義區示範路1號");
        // The expected geo URI carries the position twice: once as the map centre with zoom 12,
        // and once as the query, labelled with the company name.
        assertEquals("geo:25.033,121.565?z=12&q=25.033,121.565(示範機械股份有限公司)", Screens.started(100).getDataString());
        Screens.tap(root, "E-mail:info@example.com");
        Intent mail = Screens.started(100);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        Screens.tap(root, "Tel:+886-2-0000-0001");
        assertEquals(Intent.ACTION_DIAL, Screens.started(100).getAction());
        // The dial tap also asks for CALL_PHONE; the check reads the permissions array of the
        // activity's last permission request.
        assertTrue(Arrays.asList(shadowOf(company).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CALL_PHONE));

        // The QR code opens large and is saved to the pictures folder.
        company.findViewById(R.id.qrcodeLinear).performClick();
        // The latest dialog is the enlarged QR code that the click above opened.
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(qr.getWindow().getDecorView()).contains("http://127.0.0.1:8480/files/img/qrcode.png"));
        qr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected file is under the MBA folder of the public pictures directory; its name
        // ends in the same 101 as the site row the other tests query.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MBA/company_qr_101.jpg");
        // The save finishes after the click returns, so this polls, with a limit of 2000, until
        // the file has content.
        assertTrue(ServerReplacement.waitFor(() -> saved.length() > 0, 2000));
        // The toast is the save string, a full-width colon, then the saved file's path.
        assertEquals(app.getString(R.string.save) + "：" + saved.getPath(), ShadowToast.getTextOfLatestToast());

        // The right drawer's social links open in the app.
        company.findViewById(R.id.moreImg).performClick();
        ((ViewGroup) company.findViewById(R.id.scrollLinear)).getChildAt(0).performClick(); // the first link, facebook
        // The link is opened inside the app: the started intent targets WebActivity and carries
        // the address in its url extra.
        Intent web = Screens.started(100);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.facebook.com/demo.machinery", web.getStringExtra("url"));
    }

    @Test
    public void siteWithoutAPositionShowsNoMap() throws Exception {
        Intent home = AppData.sync();
        // The site as the server sends it, but without the company's position.
        try (InputStream in = new URL(API.getMainData(app.getString(R.string.domain), "zh-tw").toString()).openStream()) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONObject company = reply.getJSONObject("result").getJSONObject("company");
            company.remove("latitude");
            company.remove("longitude");
            // A one-element array, so the anonymous handler can set the flag that the lambda below
            // reads.
            final boolean[] stored = new boolean[1];
            // Stores the edited reply through ParseData on its own thread, passing 1 and 0 as they
            // stand; the handler on the main looper treats message 3 as the signal that storing is
            // done.
            new ParseData(app, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    stored[0] = msg.what == 3;
                }
            }, reply, 1, 0).start();
            // Waits, with a limit of 5000, for the edited site to be stored before the screen
            // opens, so the screen reads the site without a position.
            assertTrue(ServerReplacement.waitFor(() -> stored[0], 5000));
        }
        CompanyActivity page = open(home);
        assertEquals(View.GONE, page.findViewById(R.id.mapWebview).getVisibility());
        Screens.tap(page.getWindow().getDecorView(), "Address:台北市信義區示範路1號");
        // Without a position, the address tap starts no activity, so the next started intent is
        // null.
        assertNull(Screens.started(100));
    }
}
