/*
 * Walks the MBA directory end to end: the three companies and their banners, the trade drawer with
 * its counts, filtering by trade and then by search text, and what a tap opens for each company.
 * It then runs the machinery company's sync and deletes it again. The second test checks that the
 * drawer still works after the directory is destroyed and rebuilt from saved state. The first
 * test's steps must run in order: the sync has to finish before the reopened list can mark the
 * company as downloaded and slide to its delete button.
 */
package com.melmelin.mapp.mba;

import static com.melmelin.mapp.mba.Directory.await;
import static com.melmelin.mapp.mba.Directory.open;
import static com.melmelin.mapp.mba.Directory.row;
import static com.melmelin.mapp.mba.Directory.shown;
import static com.melmelin.mapp.mba.Directory.started;
import static com.melmelin.mapp.mba.Directory.swipe;
import static com.melmelin.mapp.mba.Directory.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.MBACategory;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.SwipeLayout;
import com.melmelin.mapp.view.activity.MBADownloadActivity;
import com.melmelin.mapp.view.activity.MBAMainActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The MBA company directory. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private static final String MACHINERY = "示範機械股份有限公司", STEEL = "範例鋼鐵有限公司";

    @Test
    public void listsFiltersOpensSyncsAndDeletesACompany() throws Exception {
        MBAMainActivity dir = open();
        RecyclerView list = dir.findViewById(R.id.companyRv);
        // The list shows the three companies in this order, and the directory stored three
        // companies and three trades.
        assertEquals(Arrays.asList(MACHINERY, STEEL, "範例電子公司"), shown(list));
        assertEquals(3, MBACompany.getDao(app).countOf());
        assertEquals(3, MBACategory.getDao(app).countOf());
        // A banner arrives after its row is shown, so the test polls up to ten seconds for the
        // 640x200 image to replace the placeholder.
        assertTrue(await(() -> Directory.bannerShown(row(list, MACHINERY)), 10000));
        // its slide runs in draw passes, which Robolectric skips
        ((DrawerLayout) dir.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        await(() -> false, 300);
        // Each trade is followed by its company count in parentheses.
        assertEquals(Arrays.asList("機械", "(2)", "電子", "(1)", "食品", "(0)"), shown(dir.findViewById(R.id.drawerFrameLayout)));

        // a trade from the drawer, then a name within it; the tapped company opens
        tap(dir.findViewById(R.id.drawerFrameLayout), "機械");
        assertEquals(Arrays.asList(MACHINERY, STEEL), shown(list));
        dir.getSearchEdit().setText("鋼鐵"); // the directory's search bar (the rows' hidden boxes share its id)
        // The search filters after a delay, so the test polls until one row is left.
        assertTrue(await(() -> list.getChildCount() == 1, 2000));
        assertEquals(Arrays.asList(STEEL), shown(list));
        // The steel company has a store link, so a tap starts the offer screen with the company
        // itself as an extra.
        tap(row(list, STEEL));
        assertEquals(102, ((MBACompany) started(MBADownloadActivity.class).getSerializableExtra("mba_company")).siteid);
        // The cancel button clears the search, bringing back the trade's two companies.
        dir.findViewById(R.id.cancelImg).performClick();
        assertTrue(await(() -> list.getChildCount() == 2, 2000));
        // The machinery company opens straight into UpdateActivity, carrying its domain, site id,
        // default language and the mba flag.
        tap(row(list, MACHINERY));
        Intent update = started(UpdateActivity.class);
        assertEquals("http://127.0.0.1:8480/api/", update.getStringExtra("domain"));
        assertEquals(101, update.getIntExtra("siteid", 0));
        assertEquals("zh-tw", update.getStringExtra("default_lang"));
        assertTrue(update.getBooleanExtra("mba", false));
        // Running the sync ends in the main screen and stores three products for site 101.
        assertEquals(MainActivity.class.getName(), AppData.sync(update).getComponent().getClassName());
        assertEquals(3, Product.query(Product.getDao(app), 101, "zh-tw", 0).size());

        // back in the directory the downloaded company slides open on its delete button
        RecyclerView rows = open().findViewById(R.id.companyRv);
        SwipeLayout company = row(rows, MACHINERY);
        assertTrue(Directory.downloaded(company));
        swipe(company);
        // A tap 5 pixels from the right edge of the slid row hits its delete button, which asks
        // for confirmation.
        tap(company, company.getWidth() - 5);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.check_del), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete finishes later, so the test polls until the mark hides. After that the site
        // record and its products are gone, yet all three companies stay listed.
        assertTrue(await(() -> !Directory.downloaded(row(rows, MACHINERY)), 10000));
        assertNull(SiteData.queryFirst(SiteData.getDao(app), 101));
        assertEquals(0, Product.query(Product.getDao(app), 101, "zh-tw", 0).size());
        assertEquals(Arrays.asList(MACHINERY, STEEL, "範例電子公司"), shown(rows));
    }

    @Test
    public void aRecreatedDirectoryKeepsItsTradeDrawer() throws Exception {
        // The intent of a fully opened directory is reused, so the rebuilt instance starts just as
        // the launcher started it.
        Intent intent = open().getIntent();
        ActivityController<MBAMainActivity> before = Robolectric.buildActivity(MBAMainActivity.class, intent).setup();
        RecyclerView list = before.get().findViewById(R.id.companyRv);
        assertTrue(await(() -> list.getChildCount() > 0, 20000));
        Bundle saved = new Bundle();
        // Once its list shows, the second instance is paused, stopped, saved into the bundle and
        // destroyed, as the system does before it recreates an activity.
        before.pause().stop().saveInstanceState(saved).destroy();
        // the system builds the directory again with the fragments it saved
        MBAMainActivity dir = Robolectric.buildActivity(MBAMainActivity.class, intent).create(saved).start().postCreate(saved).resume().visible().get();
        RecyclerView rows = dir.findViewById(R.id.companyRv);
        assertTrue(await(() -> rows.getChildCount() > 0, 20000));
        ((DrawerLayout) dir.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        await(() -> false, 300);
        // The rebuilt drawer shows the same trades and counts, and choosing one still filters the
        // list.
        assertEquals(Arrays.asList("機械", "(2)", "電子", "(1)", "食品", "(0)"), shown(dir.findViewById(R.id.drawerFrameLayout)));
        tap(dir.findViewById(R.id.drawerFrameLayout), "電子");
        assertEquals(Arrays.asList("範例電子公司"), shown(rows));
    }
}
