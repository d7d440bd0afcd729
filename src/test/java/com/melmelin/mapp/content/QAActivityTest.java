/*
 * Drives the FAQ screens under Robolectric against the synced sample data. The first test goes
 * from the category list through one question to its answer. The second checks the language
 * filter, the question text size and the search box. Each test calls AppData.sync before it opens
 * a screen. Rows are read through the titles helper, which looks only at the list's laid-out
 * children.
 */
package com.melmelin.mapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.QAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

/** The FAQ, from the drawer's category list to an answer. */
@RunWith(RobolectricTestRunner.class)
public class QAActivityTest {
    /**
     * Builds the intents and reads the string resources both tests need.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void categoryListsItsQuestionsAndOpensAnAnswer() throws Exception {
        // Loads the sample data that the category names, the category id and the answer text below
        // are checked against.
        AppData.sync();
        CategoryListActivity cats = Screens.open(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)
                .putExtra("modelid", 9).putExtra("app_bar_title", app.getString(R.string.qa)));
        assertTrue(Screens.texts(cats).containsAll(Arrays.asList("產品問題", "服務問題")));
        Screens.tap(cats.getWindow().getDecorView(), "產品問題");
        // Tapping a category starts the question screen. Screens.started polls up to a second for
        // that intent, which carries the tapped category's id.
        Intent next = Screens.started(1000);
        assertEquals(901, next.getIntExtra("catid", 0));

        // Robolectric records a started activity without launching it, so the captured intent is
        // opened by hand.
        QAActivity qa = Screens.open(QAActivity.class, next);
        ExpandableListView lv = qa.findViewById(R.id.qaLv);
        assertEquals("產品問題", Screens.title(qa));
        assertEquals(Arrays.asList("泵浦多久保養一次？", "可以訂做規格嗎？"), titles(lv));
        // Clicking group 0 expands it, and the list then holds three children: the first question,
        // its answer and the second question. That is why the answer is child 1, and its first
        // view is the WebView.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        ServerReplacement.waitFor(() -> lv.getChildCount() == 3, 1000);
        WebView answer = (WebView) ((LinearLayout) lv.getChildAt(1)).getChildAt(0);
        // The answer's HTML goes through loadDataWithBaseURL, so it is found in the shadow's last
        // such call rather than a loaded URL.
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("建議每六個月保養一次。"));
    }

    @Test
    public void searchLanguageAndFontSizeRules() throws Exception {
        // The language is set before the sync, so the three questions listed below are the English
        // ones.
        Config.getInstance(app).setLanguage(Locale.ENGLISH);
        AppData.sync();
        Config.getInstance(app).setTextSize(0);
        // From CategoryListActivity's own link (no catid): every question of the language.
        QAActivity qa = Screens.open(QAActivity.class, new Intent(app, QAActivity.class).putExtra("app_bar_title", app.getString(R.string.qa)));
        ExpandableListView lv = qa.findViewById(R.id.qaLv);
        // With no catid every question of the language is listed, all collapsed, so there is one
        // title per question.
        assertEquals(3, titles(lv).size());
        TextView title = lv.getChildAt(0).findViewById(R.id.title);
        // The small font setting gives questions the list-text size of that setting, as other lists do.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, qa.getTextSize(1), qa.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01f);

        qa.findViewById(R.id.searchImg).performClick();
        ((TextView) qa.findViewById(R.id.searchMbaEdit)).setText("WARRANTY");
        // Filtering finishes later, so the test polls up to two seconds for the single match.
        ServerReplacement.waitFor(() -> titles(lv).size() == 1, 2000);
        assertEquals(Arrays.asList("How long is the warranty?"), titles(lv));
        ((TextView) qa.findViewById(R.id.searchMbaEdit)).setText("");
        // Clearing the text brings back all three questions.
        ServerReplacement.waitFor(() -> titles(lv).size() == 3, 2000);
        assertEquals(3, titles(lv).size());
    }

    /**
     * Collects the titles of the laid-out rows in order. A row with no title view, or whose title
     * is not visible, is skipped, so an expanded answer row adds nothing.
     */
    private static java.util.List<String> titles(ExpandableListView lv) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getVisibility() == android.view.View.VISIBLE) out.add(t.getText().toString());
        }
        return out;
    }
}
