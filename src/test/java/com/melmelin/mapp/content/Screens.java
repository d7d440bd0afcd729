package com.melmelin.mapp.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.Views;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user sees and taps on the content screens. */
final class Screens {
    private Screens() {
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the window visible, so views are laid out
        // on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts shown under root, in view order. */
    static List<String> texts(View root) {
        return Views.texts(root);
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The app bar's title. */
    static String title(Activity a) {
        // Only BaseActivity screens have the app bar title; any other activity fails the cast.
        return ((BaseActivity) a).getAppBarTitleTv().getText().toString();
    }

    /** The texts of every row of a list, as the user sees them scrolling through it. */
    static List<String> rows(AbsListView list) {
        List<String> out = new ArrayList<>();
        // A null adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A fresh view is built for every position (convertView null), so rows off the screen
            // count too and no recycled view leaks old text.
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** Opens the left drawer as a swipe does. */
    static View drawer(Activity a) {
        ((DrawerLayout) a.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        // openDrawer is called with animation off, so the drawer frame is already open when
        // returned.
        return a.findViewById(R.id.drawerFrameLayout);
    }

    /** Taps the shown text: the nearest view that listens for clicks. */
    static void tap(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) throw new AssertionError("not shown: " + text + " in " + texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // v is now the text's view or its nearest ancestor with a click listener, the view a
        // finger on the text would trigger.
        v.performClick();
        // The condition is never true, so this waits the full 100 ms and lets work posted by the
        // click run.
        ServerReplacement.waitFor(() -> false, 100);
    }

    private static View find(View v, String text) {
        return Views.find(v, text);
    }

    /** The next activity the app starts within ms (delayed starts included), or null. */
    static Intent started(long ms) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts; the array lets the lambda hand it out.
        ServerReplacement.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return next[0];
    }

    /** Logs in through LoginActivity against the server replacement. */
    static void login(String account, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Views.sign();
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((TextView) login.findViewById(R.id.accountEdit)).setText(account);
        ((TextView) login.findViewById(R.id.passwordEdit)).setText(password);
        login.findViewById(R.id.loginTv).performClick();
        // A login counts as done only once a member is stored in Config, within 10 s.
        if (!ServerReplacement.waitFor(() -> Config.getInstance(app).getMember() != null, 10000)) throw new AssertionError("not logged in");
    }

    /** Texts of the showing dialog, or an empty list. */
    static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing keeps its texts out.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : new ArrayList<>();
    }
}
