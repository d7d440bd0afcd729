/*
 * Drives product favourites end to end through Robolectric activities that the Shop helper opens
 * on data loaded by AppData.sync. The first test stars product 1003 on the category 102 grid. It
 * then reaches the favourites list through the drawer menu's Products entry, toggles the star
 * there and clears the list through the delete-all confirmation. The second test opens the
 * favourites list while it is empty and checks that typing a search still leaves the No data
 * message. Both tests call AppData.sync first.
 */
package com.melmelin.mapp.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.ProductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product favourites, added on the grid, listed from the drawer's favourites, removed and deleted all. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Test
    public void addsOnGridListsThemRemovesAndDeletesAll() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        ProductActivity grid = Shop.open(ProductActivity.class, InquiryCartTest.valves(app));
        assertTrue(Shop.shows(grid, "球閥 BV-50", 20000));
        View star = Shop.cellButton(grid, "球閥 BV-50", R.id.frmCollection);
        // Starring the cell stores a favourite, and the star is then drawn active; the short idle
        // lets the change reach the view before it is checked.
        star.performClick();
        Shop.idle(200);
        assertTrue(Shop.active(star));
        assertEquals(1003, Shop.favourites().get(0).product.id);

        // Model id 98 with the Favorites title makes the category list act as the favourites menu;
        // tapping its Products entry must start the product screen with dataType 2, the favourites
        // list.
        CategoryListActivity menu = Shop.open(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)
                .putExtra("modelid", 98).putExtra("app_bar_title", "Favorites"));
        Shop.tap(menu, "Products");
        Intent listIntent = Shop.started(2000);
        assertEquals(2, listIntent.getIntExtra("dataType", 0));
        ProductActivity list = Shop.open(ProductActivity.class, listIntent);
        assertTrue(Shop.shows(list, "球閥 BV-50", 20000));
        // The list holds only starred products, so the unstarred pump from another category must
        // be absent.
        assertFalse(Shop.texts(list).contains("離心泵浦 CP-100"));

        View listStar = Shop.cellButton(list, "球閥 BV-50", R.id.frmCollection);
        assertTrue(Shop.active(listStar));
        // The star works as a toggle on the list too: one click removes the favourite and a second
        // click stores it again, leaving exactly one.
        listStar.performClick();
        assertTrue(Shop.favourites().isEmpty());
        listStar.performClick();
        assertEquals(1, Shop.favourites().size());

        // Delete-all asks for confirmation first; only the positive button empties the favourites,
        // and the list then falls back to its No data text.
        list.findViewById(R.id.delAllImg).performClick();
        assertEquals("Delete all items?", Shop.alert());
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Shop.favourites().isEmpty());
        assertTrue(Shop.texts(list).contains("No data"));
    }

    @Test
    public void searchingAnEmptyListKeepsNoData() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        ProductActivity list = Shop.open(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("dataType", 2));
        assertTrue(Shop.shows(list, "No data", 20000));
        ((EditText) list.findViewById(R.id.searchMbaEdit)).setText("球閥");
        Shop.idle(300);
        assertTrue(Shop.texts(list).contains("No data"));
    }
}
