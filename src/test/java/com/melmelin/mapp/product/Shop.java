package com.melmelin.mapp.product;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.Views;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.LoginActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user sees and taps on the product, inquiry and favourite screens, and what they store. */
final class Shop {
    private Shop() {
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the views are attached and shown before a test
        // reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper for ms, its clock following real time. */
    static void idle(long ms) throws Exception {
        // The condition never holds, so this always waits the whole ms. App code may interrupt the
        // main thread, which here is the test's; clearing the flag keeps that interrupt out of the
        // next wait.
        ServerReplacement.waitFor(() -> false, ms);
        Thread.interrupted();
    }

    /** The visible texts under root, in view order. */
    static List<String> texts(View root) {
        return Views.texts(root);
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The visible view under root showing text, or null. */
    static View find(View v, String text) {
        return Views.find(v, text);
    }

    /** Taps the shown text: the nearest view that listens for clicks. */
    static void tap(Activity a, String text) throws Exception {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("not shown: " + text + " in " + texts(a));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Lets the work the click posted run.
        idle(100);
    }

    /** The next activity the app starts within ms (delayed starts included), or null. */
    static Intent started(long ms) throws Exception {
        final Intent[] next = new Intent[1];
        // Each poll takes an intent off the queue, so intents seen here are gone for later calls.
        // The array lets the lambda keep the one found.
        ServerReplacement.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return next[0];
    }

    /** The showing dialog that is not a progress dialog, or null. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, so a dialog opened from another one wins. ProgressDialog is an
        // AlertDialog, hence the explicit exclusion.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    /** Taps a button of the showing dialog. */
    static void press(int which) throws Exception {
        // A dialog must be showing. The wait lets it close and any following dialog appear.
        dialog().getButton(which).performClick();
        idle(200);
    }

    /** Types into the showing dialog's text field. */
    static void typeInDialog(String text) {
        // Takes the first EditText found depth-first, so the dialog must have one.
        edit(dialog().getWindow().getDecorView()).setText(text);
    }

    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message of the showing dialog, or null. */
    static String alert() {
        AlertDialog d = dialog();
        // A dialog without a message view also gives null.
        TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits until text is shown on a's screen. */
    static boolean shows(Activity a, String text, long ms) throws Exception {
        return ServerReplacement.waitFor(() -> find(a.getWindow().getDecorView(), text) != null, ms);
    }

    /** Logs in through the login screen, as the drawer's login row opens it. */
    static void login(String account, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Views.sign();
        LoginActivity a = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) a.findViewById(R.id.accountEdit)).setText(account);
        ((EditText) a.findViewById(R.id.passwordEdit)).setText(password);
        a.findViewById(R.id.loginTv).performClick();
        // Waits up to 20 s for the login screen to finish, and returns without failing when it
        // does not.
        ServerReplacement.waitFor(a::isFinishing, 20000);
        Thread.interrupted();
    }

    /** A button (by id) of the product cell that shows title. */
    static View cellButton(Activity a, String title, int id) {
        View v = find(a.getWindow().getDecorView(), title);
        while (v.getId() != R.id.layoutOut) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** Puts a line in the inquiry cart as the product screens store it. */
    static void addToCart(int pid, String selAttr, String attr, int qty) {
        Context app = RuntimeEnvironment.getApplication();
        // The product must already be stored; its fields are copied into the line.
        Product p = Product.queryById(Product.getDao(app), BaseActivity.mSiteid, pid);
        OrderDetail line = new OrderDetail();
        line.site = p.site;
        line.pid = p.id;
        line.pname = p.title;
        line.url = p.url;
        line.thumb = p.thumb;
        line.sel_attr = selAttr;
        line.attr = attr;
        line.qty = qty;
        OrderDetail.insert(OrderDetail.getDao(app), line);
    }

    /** The first record of kind the server stored after its first from records, or null. */
    static JSONObject received(String kind, int from) throws Exception {
        List<JSONObject> all = ServerReplacement.received();
        // Records before from belong to earlier steps or to other tests sharing the server.
        for (int i = from; i < all.size(); i++) {
            if (kind.equals(all.get(i).optString("kind"))) return all.get(i);
        }
        return null;
    }

    static List<OrderDetail> cart() {
        return OrderDetail.query(OrderDetail.getDao(RuntimeEnvironment.getApplication()), BaseActivity.mSiteid);
    }

    static List<CollectionContent> favourites() {
        return CollectionContent.queryByModel(CollectionContent.getDao(RuntimeEnvironment.getApplication()), BaseActivity.mSiteid, 1);
    }

    /** Whether a two-state button (children 0 normal, 1 active) shows its active state. */
    static boolean active(View button) {
        ViewGroup g = (ViewGroup) button;
        // Both conditions must hold, so a button showing both children, or neither, counts as not
        // active.
        return g.getChildAt(1).getVisibility() == View.VISIBLE && g.getChildAt(0).getVisibility() != View.VISIBLE;
    }
}
