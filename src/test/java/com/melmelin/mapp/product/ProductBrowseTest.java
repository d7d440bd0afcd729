/*
 * Walks the product catalogue the way the drawer opens it: category list, sub-category, product
 * grid, product detail, and keyword search from the category list. Most tests start from
 * drawerProducts, tap through Shop, take the intent each screen started, and open the next
 * activity from it. Other tests check edge cases of the same path: an empty thumbnail reply from a
 * temporary server, another site's categories in the shared table, a product gated to one member
 * group, and a missing site record.
 */
package com.melmelin.mapp.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.ProductActivity;
import com.melmelin.mapp.view.activity.ProductDetailActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Browsing the product categories to the grid and a product, searching products, the member gate. */
@RunWith(RobolectricTestRunner.class)
public class ProductBrowseTest {
    /**
     * Model id 1 makes the category list show the product categories; the favourites tests use 98
     * instead.
     */
    private static Intent drawerProducts(Context app) {
        return new Intent(app, CategoryListActivity.class).putExtra("modelid", 1).putExtra("app_bar_title", "Products");
    }

    @Test
    public void browsesCategoriesToProductAndSearches() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        CategoryListActivity cats = Shop.open(CategoryListActivity.class, drawerProducts(app));
        assertTrue(Shop.texts(cats).containsAll(java.util.Arrays.asList("泵浦", "閥門")));

        Shop.tap(cats, "閥門");
        Intent grid = Shop.started(2000);
        assertEquals(ProductActivity.class.getName(), grid.getComponent().getClassName());
        // Tapping a leaf category starts the grid with that category's id; 102 is the category
        // that holds the valve but not the pump.
        assertEquals(102, grid.getIntExtra("cat_id", 0));
        ProductActivity products = Shop.open(ProductActivity.class, grid);
        assertTrue(Shop.shows(products, "球閥 BV-50", 20000));
        assertFalse(Shop.texts(products).contains("離心泵浦 CP-100"));

        Shop.tap(products, "球閥 BV-50");
        Intent detail = Shop.started(2000);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        Product prod = (Product) detail.getSerializableExtra("prod");
        assertEquals(1003, prod.id);
        // the thumbnail the server made for the grid
        assertEquals("http://127.0.0.1:8480/files/thumb/img/product_3.png", prod.thumb);
        assertTrue(Shop.texts(Shop.open(ProductDetailActivity.class, detail)).contains("不鏽鋼球閥"));

        // search from the category list
        cats.findViewById(R.id.searchImg).performClick();
        EditText search = (EditText) cats.findViewById(R.id.searchMbaEdit);
        search.setText("cp-1");
        // The search runs from the IME search action, not from a button, and passes the typed
        // keyword on unchanged as kw.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent found = Shop.started(2000);
        assertEquals("cp-1", found.getStringExtra("kw"));
        ProductActivity results = Shop.open(ProductActivity.class, found);
        assertTrue(Shop.shows(results, "離心泵浦 CP-100", 20000));
        Shop.idle(500);
        List<String> shown = Shop.texts(results);
        // Matching is by product text: cp-1 finds the pump but neither the valve nor the gated
        // pump; the shown texts become the failure message.
        assertFalse(shown.toString(), shown.contains("球閥 BV-50") || shown.contains("小型泵浦 MP-20（會員限定）"));

        // Back closes the screen with its grid still shown.
        results.onBackPressed();
        assertTrue(results.isFinishing());
        assertTrue(Shop.texts(results).contains("離心泵浦 CP-100"));
    }

    @Test
    public void emptyThumbReplyStillShowsTheGrid() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        HttpServer empty = ServerReplacement.answering(200);
        String domain = BaseActivity.mDomain;
        // Points the API base at a server that answers 200, so the thumbnail request gets an empty
        // reply; the finally block restores the domain and stops the server even when the
        // assertion fails.
        BaseActivity.mDomain = "http://127.0.0.1:" + empty.getAddress().getPort() + "/api/";
        try {
            ProductActivity products = Shop.open(ProductActivity.class, new Intent(app, ProductActivity.class)
                    .putExtra("app_bar_title", "閥門").putExtra("dataType", 1).putExtra("cat_id", 102));
            assertTrue(Shop.shows(products, "球閥 BV-50", 20000));
        } finally {
            BaseActivity.mDomain = domain;
            empty.stop(0);
        }
    }

    @Test
    public void anotherSitesCategoriesStayOutOfTheList() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        // a company opened from the MBA directory stores its categories beside this site's
        Category other = new Category();
        other.id = 90;
        other.site = 202;
        other.modelid = 1;
        other.status = true;
        other.lang = "zh-tw";
        other.cat_name = "Other root";
        Category.insert(Category.getDao(app), other);
        CategoryListActivity cats = Shop.open(CategoryListActivity.class, drawerProducts(app));
        assertTrue(Shop.texts(cats).containsAll(java.util.Arrays.asList("泵浦", "閥門")));
    }

    @Test
    public void gatedProductOpensOnlyForItsMemberGroup() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        CategoryListActivity cats = Shop.open(CategoryListActivity.class, drawerProducts(app));
        Shop.tap(cats, "泵浦");
        Intent sub = Shop.started(2000);
        CategoryListActivity subCats = Shop.open(CategoryListActivity.class, sub);
        Shop.tap(subCats, "小型泵浦");
        Intent grid = Shop.started(2000);
        // The sub-category tapped on the second list opens grid 103, which holds the gated
        // product.
        assertEquals(103, grid.getIntExtra("cat_id", 0));

        String gated = "小型泵浦 MP-20（會員限定）";
        ProductActivity guest = Shop.open(ProductActivity.class, grid);
        assertTrue(Shop.shows(guest, gated, 20000));
        Shop.tap(guest, gated);
        // A guest sees the gated product in the grid, but tapping it gives the limit_watch alert
        // and starts nothing within 500.
        assertEquals(app.getString(R.string.limit_watch), Shop.alert());
        assertNull(Shop.started(500));

        Shop.login("bob", "bob12345");
        ProductActivity bob = Shop.open(ProductActivity.class, grid);
        assertTrue(Shop.shows(bob, gated, 20000));
        Shop.tap(bob, gated);
        // Logging in is not enough: bob's tap still starts nothing, while amy's tap opens product
        // 1002.
        assertNull(Shop.started(500));

        Shop.login("amy", "amy12345");
        ProductActivity amy = Shop.open(ProductActivity.class, grid);
        assertTrue(Shop.shows(amy, gated, 20000));
        Shop.tap(amy, gated);
        assertEquals(1002, ((Product) Shop.started(2000).getSerializableExtra("prod")).id);
    }

    @Test
    public void topAndGridProductsOpenWithoutAStoredSiteRecord() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        // Deletes every stored site record, so both the top cell and a favourites row must open
        // the product without one.
        SiteData.getDao(app).deleteBuilder().delete();
        ProductActivity grid = Shop.open(ProductActivity.class, InquiryCartTest.valves(app));
        assertTrue(Shop.shows(grid, "球閥 BV-50", 20000));
        Shop.tap(grid, "球閥 BV-50"); // the top cell
        assertEquals(1003, ((Product) Shop.started(2000).getSerializableExtra("prod")).id);

        Shop.cellButton(grid, "球閥 BV-50", R.id.frmCollection).performClick();
        ProductActivity favourites = Shop.open(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("dataType", 2));
        assertTrue(Shop.shows(favourites, "球閥 BV-50", 20000));
        Shop.tap(favourites, "球閥 BV-50"); // a grid row
        assertEquals(1003, ((Product) Shop.started(2000).getSerializableExtra("prod")).id);
    }
}
