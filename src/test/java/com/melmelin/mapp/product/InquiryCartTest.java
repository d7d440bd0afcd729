/*
 * Covers the inquiry cart, from adding products on the grid to sending the inquiry form or handing
 * the cart to the site's web cart page. Tests seed the cart through Shop, open CartActivity or
 * ProductActivity, and check both the local cart rows and what the local server replacement
 * received. The web cart tests turn on the site's cart_web flag, run WebActivity, post to the
 * server themselves to play the page's part, and wait for the cart to sync back after the page is
 * destroyed. The valves and postForm helpers are shared with these steps, and valves is also used
 * by the other product tests.
 */
package com.melmelin.mapp.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CartActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.ProductActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Adding products to the inquiry cart and sending an inquiry. */
@RunWith(RobolectricTestRunner.class)
public class InquiryCartTest {
    /**
     * Builds the intent for the category 102 grid that several tests open; catid and cat_id both
     * carry 102, and dataType 1 marks a category listing as opposed to the favourites list
     * (dataType 2).
     */
    static Intent valves(Context app) {
        return new Intent(app, ProductActivity.class).putExtra("app_bar_title", "閥門").putExtra("catid", 102)
                .putExtra("dataType", 1).putExtra("cat_id", 102);
    }

    @Test
    public void gridInquiryButtonAsksQuantityTogglesAndDrawerCounts() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        ProductActivity grid = Shop.open(ProductActivity.class, valves(app));
        assertTrue(Shop.shows(grid, "球閥 BV-50", 20000));
        View inquiry = Shop.cellButton(grid, "球閥 BV-50", R.id.frmInquiry);

        // Each rejected quantity brings up the non_put alert and must be dismissed before the next
        // try: an empty entry, zero, and an eleven-digit number larger than Integer.MAX_VALUE.
        for (String bad : new String[]{"", "0", "12345678901"}) {
            inquiry.performClick();
            Shop.typeInDialog(bad);
            Shop.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.non_put), Shop.alert());
            Shop.press(DialogInterface.BUTTON_POSITIVE);
        }
        // None of the rejected quantities may have created a cart row.
        assertTrue(Shop.cart().isEmpty());
        inquiry.performClick();
        Shop.typeInDialog("3");
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        List<OrderDetail> cart = Shop.cart();
        // A product without attributes is stored with an empty attr, and the inquiry button turns
        // active once the product is in the cart.
        assertEquals(1003, cart.get(0).pid);
        assertEquals(3, cart.get(0).qty);
        assertEquals("", cart.get(0).attr);
        assertTrue(Shop.active(inquiry));

        // a second tap takes it out again
        inquiry.performClick();
        Shop.idle(200);
        assertTrue(Shop.cart().isEmpty());
        assertFalse(Shop.active(inquiry));
    }

    @Test
    public void sendsInquiryWithItsLinesThenClearsCartAndGoesHome() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        Shop.login("amy", "amy12345");
        Shop.addToCart(1001, "顏色", "藍", 2);
        Shop.addToCart(1003, "", "", 1);
        // Counts the requests received so far so that Shop.received looks only at the order sent
        // by this test.
        int from = ServerReplacement.received().size();

        CartActivity a = Shop.open(CartActivity.class, new Intent(app, CartActivity.class));
        // A line with an attribute shows it in brackets after the product name.
        assertTrue(Shop.shows(a, "離心泵浦 CP-100[藍]", 5000));
        assertTrue(Shop.texts(a).containsAll(java.util.Arrays.asList("球閥 BV-50", "Amy Chen", "Amy Trading", "amy@example.com", "0900-000-111")));
        // one more of the valve
        RecyclerView lines = (RecyclerView) a.findViewById(R.id.prodRv);
        // Row 1 is the valve, the second line added; plus raises it from 1 to 2, which the second
        // detail entry below must report.
        lines.getChildAt(1).findViewById(R.id.plusTv).performClick();

        a.findViewById(R.id.countryTvChoose).performClick();
        ((EditText) Shop.dialog().findViewById(R.id.serachEdit)).setText("JAP");
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Japan", ((TextView) a.findViewById(R.id.countryTvChoose)).getText().toString());
        ((EditText) a.findViewById(R.id.editSubject)).setText("Quote");
        ((EditText) a.findViewById(R.id.editCity)).setText("Tokyo");
        ((EditText) a.findViewById(R.id.editContent)).setText("Pumps & valves, 50% off?");
        a.findViewById(R.id.submiteTv).performClick();

        // A successful send starts MainActivity, shows send_contact_ok and empties the local cart.
        Intent home = Shop.started(20000);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(app.getString(R.string.send_contact_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(Shop.cart().isEmpty());
        JSONObject f = Shop.received("order", from).getJSONObject("fields");
        assertEquals("Quote", f.getString("subject"));
        assertEquals("Amy Trading", f.getString("company"));
        assertEquals("Japan", f.getString("country"));
        assertEquals("Pumps & valves, 50% off?", f.getString("comments"));
        // Detail entries keep the order the lines were added in: 1001 with its attribute first,
        // then the valve whose quantity was raised to 2.
        JSONArray detail = f.getJSONArray("detail");
        assertEquals(2, detail.length());
        assertEquals(1001, detail.getJSONObject(0).getInt("pid"));
        assertEquals("藍", detail.getJSONObject(0).getString("attr"));
        assertEquals(2, detail.getJSONObject(0).getInt("qty"));
        assertEquals(2, detail.getJSONObject(1).getInt("qty"));
    }

    @Test
    public void guestFormWarnsForEmptyCartEachRequiredFieldAndEmail() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        // Submitting with an empty cart is refused before any field is checked.
        CartActivity empty = Shop.open(CartActivity.class, new Intent(app, CartActivity.class));
        Shop.idle(500);
        empty.findViewById(R.id.submiteTv).performClick();
        assertEquals("No products in the inquiry.", Shop.alert());

        // a guest's cart shows like a member's
        Shop.addToCart(1003, "", "", 2);
        CartActivity a = Shop.open(CartActivity.class, new Intent(app, CartActivity.class));
        assertTrue(Shop.shows(a, "球閥 BV-50", 5000));
        // Each row is a field id, the alert expected while that field is still wrong, and the
        // value to enter next. The form reports one problem at a time in this order, so the rows
        // must stay in it. Mail gets a value without an at sign first to reach the E-mailInvalid
        // alert. Ger is typed into the country picker's search, and the later request must carry
        // Germany.
        Object[][] steps = {{R.id.editSubject, "SubjectRequired!", "Quote"}, {R.id.editCompany, "CompanyRequired!", "Co"},
                {R.id.editContact, "NameRequired!", "Ann"}, {R.id.editMail, "E-mailRequired!", "ann.example.com"},
                {R.id.editMail, "E-mailInvalid!", "ann@example.com"}, {R.id.editCell, "MobileRequired!", "0900"},
                {R.id.countryTvChoose, "CountryRequired!", "Ger"}, {R.id.editCity, "CityRequired!", "Berlin"},
                {R.id.editContent, "ContentRequired!", "Price?"}};
        for (Object[] step : steps) {
            a.findViewById(R.id.submiteTv).performClick();
            assertEquals(step[1], Shop.alert());
            Shop.press(DialogInterface.BUTTON_POSITIVE);
            // The country is set through its picker dialog, not by typing into the field.
            if ((int) step[0] == R.id.countryTvChoose) {
                a.findViewById(R.id.countryTvChoose).performClick();
                ((EditText) Shop.dialog().findViewById(R.id.serachEdit)).setText((String) step[2]);
                Shop.press(DialogInterface.BUTTON_POSITIVE);
            } else {
                ((EditText) a.findViewById((int) step[0])).setText((String) step[2]);
            }
        }
        // offline nothing goes out and the cart stays
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = shadowOf(cm);
        NetworkInfo online = cm.getActiveNetworkInfo();
        net.setActiveNetworkInfo(null);
        a.findViewById(R.id.submiteTv).performClick();
        assertEquals("No network connection.", Shop.alert());
        // Dismissing the warning with the negative button must leave the single cart line in
        // place.
        Shop.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Shop.cart().size());
        net.setActiveNetworkInfo(online);
        int from = ServerReplacement.received().size();
        a.findViewById(R.id.submiteTv).performClick();
        assertEquals(MainActivity.class.getName(), Shop.started(20000).getComponent().getClassName());
        assertEquals("Germany", Shop.received("order", from).getJSONObject("fields").getString("country"));
    }

    @Test
    public void webCartTakesTheCartAndSyncsItBackOnClose() throws Exception {
        // With cart_web on, the inquiry button opens CartActivity, which finishes at once and
        // starts WebActivity tagged cart.
        Context app = syncWithWebCart();
        Shop.login("amy", "amy12345");
        Shop.addToCart(1003, "", "", 2);

        ProductActivity grid = Shop.open(ProductActivity.class, valves(app));
        grid.findViewById(R.id.inquiryFab).performClick();
        Intent cartIntent = Shop.started(2000);
        assertEquals(CartActivity.class.getName(), cartIntent.getComponent().getClassName());
        CartActivity cart = Shop.open(CartActivity.class, cartIntent);
        Intent web = Shop.started(5000);
        assertTrue(cart.isFinishing());
        assertEquals("cart", web.getStringExtra("tag"));
        Map<String, String> post = (Map<String, String>) web.getSerializableExtra("url_post_paramas");
        // The cart goes to the page as pid_qty pairs, each ended by an at sign, so 2 of product
        // 1003 becomes 1003_2@; the member's contact person goes in the form parameters.
        assertEquals("1003_2@", post.get("cart_data"));
        assertEquals("Amy Chen", ((Map<?, ?>) web.getSerializableExtra("url_form_paramas")).get("data[contactperson]"));

        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, web).setup();
        // the host's part: the WebView posts the cart and keeps the session cookie; on the page the user makes it 5 and adds 1001
        String url = web.getStringExtra("url_post");
        // The first post opens a session and returns its cookie; the second, sent with that
        // cookie, changes the server's cart to 5 of 1003 and 1 of 1001.
        String cookie = postForm(url, "lang=zh-tw&cart_data=1003_2@", null);
        postForm(url, "lang=zh-tw&cart_data=1003_5@1001_1@", cookie);
        CookieManager.getInstance().setCookie(url, cookie);
        // what a phone's WebView does itself: it reports the posted page as its URL and allows CookieSyncManager;
        // then the user follows a link to another site before closing
        ((WebView) page.get().findViewById(R.id.wv)).loadUrl(url);
        ((WebView) page.get().findViewById(R.id.wv)).loadUrl("https://www.example.com/");
        CookieSyncManager.createInstance(app);
        // Destroying the page starts the sync back; it must use the posted page's session even
        // though the WebView last loaded another site.
        page.pause().stop().destroy();

        // The sync runs in the background, so the test waits for both lines before reading them.
        assertTrue(ServerReplacement.waitFor(() -> Shop.cart().size() == 2, 10000));
        List<OrderDetail> lines = Shop.cart();
        assertEquals(1003, lines.get(0).pid);
        assertEquals(5, lines.get(0).qty);
        assertEquals("離心泵浦 CP-100", lines.get(1).pname);
        assertEquals(1, lines.get(1).qty);

        // a product this phone has not stored is left out; the rest of the server's cart still comes in
        Product.getDao(app).deleteById(1001);
        OrderDetail.deleteByPid(OrderDetail.getDao(app), BaseActivity.mSiteid, 1001);
        page = Robolectric.buildActivity(WebActivity.class, web).setup();
        postForm(url, "lang=zh-tw&cart_data=1003_5@1001_1@1002_3@", cookie);
        ((WebView) page.get().findViewById(R.id.wv)).loadUrl(url);
        page.pause().stop().destroy();
        assertTrue(ServerReplacement.waitFor(() -> Shop.cart().size() == 2, 10000));
        assertEquals(1002, Shop.cart().get(1).pid);
        assertEquals(3, Shop.cart().get(1).qty);
    }

    @Test
    public void webCartWithAnEmptySessionCookieClosesAndTakesTheServersCart() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        Shop.addToCart(1003, "", "", 2);
        // The same local server as the other tests, but no cart is ever posted to this session.
        String url = "http://127.0.0.1:8480/api/cart/add_show/ver/1";
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("tag", "cart").putExtra("url_post", url)).setup();
        ((WebView) page.get().findViewById(R.id.wv)).loadUrl(url);
        // An empty session id means the server has no cart to return, so the sync must empty the
        // local one, dropping the seeded line.
        CookieManager.getInstance().setCookie(url, "PHPSESSID=");
        CookieSyncManager.createInstance(app);
        page.pause().stop().destroy();
        // no session: the server has no cart for it, so the local one is emptied
        assertTrue(ServerReplacement.waitFor(() -> Shop.cart().isEmpty(), 10000));
    }

    @Test
    public void backFromAGridReloadedAfterTheWebCartLeavesIt() throws Exception {
        Context app = syncWithWebCart();
        ActivityController<ProductActivity> controller = Robolectric.buildActivity(ProductActivity.class, valves(app)).setup();
        ProductActivity grid = controller.get();
        assertTrue(Shop.shows(grid, "球閥 BV-50", 20000));
        grid.findViewById(R.id.inquiryFab).performClick();
        assertEquals(CartActivity.class.getName(), Shop.started(2000).getComponent().getClassName());

        // Runs the grid through pause, stop, restart, start and resume, as when coming back from
        // the web cart; the idle gives the reload time to finish before the grid is checked and
        // Back must still close it.
        controller.pause().stop().restart().start().resume(); // back from the web cart, the grid loads again
        Shop.idle(3500);
        assertTrue(Shop.shows(grid, "球閥 BV-50", 20000));
        grid.onBackPressed();
        assertTrue(grid.isFinishing());
    }

    /** Syncs the site and turns its web cart on. */
    private static Context syncWithWebCart() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        // The site record is read, flagged and written back, so every activity opened afterwards
        // reads cart_web as true.
        SiteData site = SiteData.queryFirst(SiteData.getDao(app), BaseActivity.mSiteid);
        site.cart_web = true;
        SiteData.getDao(app).update(site);
        return app;
    }

    /**
     * Posts a form body to the URL, adding the session cookie when one is given, and asserts a 200
     * reply.
     */
    private static String postForm(String url, String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        // Keeps only the name=value part of Set-Cookie; for example PHPSESSID=abc; path=/ becomes
        // PHPSESSID=abc, ready for the Cookie header or CookieManager.
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }
}
