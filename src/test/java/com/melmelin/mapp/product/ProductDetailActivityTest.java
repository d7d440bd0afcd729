/*
 * Opens the product detail from an intent carrying a stored Product, as a notification would, and
 * exercises its controls. The test checks the title, code, text, related products and the two
 * pictures in the pager. It then drives the inquiry picker through new, repeated, second and
 * removed attributes, reading the cart after each step, and finally toggles the favourite on and
 * off.
 */
package com.melmelin.mapp.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.util.WheelView;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.ProductDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The product detail as a notification opens it: pictures, text, related products, the inquiry picker and the favourite. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {
    @Test
    public void showsProductAndItsButtonsChangeCartAndFavourites() throws Exception {
        AppData.sync();
        Context app = RuntimeEnvironment.getApplication();
        // The product is read from the database for the current site and passed whole in the prod
        // extra, with its title as the bar title.
        Product prod = Product.queryById(Product.getDao(app), BaseActivity.mSiteid, 1001);
        ProductDetailActivity a = Shop.open(ProductDetailActivity.class, new Intent(app, ProductDetailActivity.class)
                .putExtra("prod", prod).putExtra("app_bar_title", prod.title));

        List<String> texts = Shop.texts(a);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("離心泵浦 CP-100", "CP-100", "高效率離心泵浦",
                "Related products", "小型泵浦 MP-20（會員限定）", "球閥 BV-50")));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.prodVp)).getAdapter().getCount());

        // inquiry: the attribute picker, then the quantity for a new attribute
        View inquiry = a.findViewById(R.id.frmInquiry);
        inquiry.performClick();
        // A product with attributes opens the attribute picker first, listing the attribute name
        // and its values.
        assertTrue(Shop.texts(Shop.dialog().getWindow().getDecorView()).containsAll(java.util.Arrays.asList("顏色", "紅", "藍")));
        // Confirming keeps the first value, red; because that attribute is not yet in the cart, a
        // quantity dialog follows.
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        Shop.typeInDialog("2");
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        List<OrderDetail> cart = Shop.cart();
        assertEquals(1, cart.size());
        assertEquals("顏色", cart.get(0).sel_attr);
        assertEquals("紅", cart.get(0).attr);
        assertEquals(2, cart.get(0).qty);
        assertTrue(Shop.active(inquiry));

        // the same attribute again adds one without asking
        inquiry.performClick();
        // Confirming an attribute that already has a line skips the quantity dialog and adds one,
        // so 2 becomes 3.
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, Shop.cart().get(0).qty);
        // another attribute is another line, asked for its quantity
        inquiry.performClick();
        ((WheelView) Shop.dialog().findViewById(R.id.wheelView)).setSeletion(1);
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        Shop.typeInDialog("1");
        Shop.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("藍", Shop.cart().get(1).attr);
        // remove takes out every attribute's line
        inquiry.performClick();
        // The picker's negative button removes the product's lines for every attribute and turns
        // the inquiry button back to inactive.
        Shop.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Shop.cart().isEmpty());
        assertFalse(Shop.active(inquiry));

        View favourite = a.findViewById(R.id.frmCollection);
        // The favourite toggles like the grid's star: the first click stores 1001 and marks the
        // button active, and the second click removes it again.
        favourite.performClick();
        Shop.idle(200);
        assertEquals(1001, Shop.favourites().get(0).product.id);
        assertTrue(Shop.active(favourite));
        favourite.performClick();
        assertTrue(Shop.favourites().isEmpty());
        assertFalse(Shop.active(favourite));
    }
}
