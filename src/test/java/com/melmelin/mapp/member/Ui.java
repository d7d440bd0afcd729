package com.melmelin.mapp.member;

import com.melmelin.mapp.Views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Small helpers for the member tests: typing, the shown alert, the progress dialog, server records. */
final class Ui {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Ui() {
    }

    /** Gives the package the signature an installed app has (LoginActivity logs its hash); Robolectric gives none. */
    static void sign() {
        // Must run before LoginActivity is built, because that screen reads the package signature.
        Views.sign();
    }

    /**
     * The view with this id has to be an EditText, or the cast throws ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The message of the last shown dialog that is not the progress dialog, or null. */
    static String alert() {
        // Dismissed dialogs stay in this list, so each one is checked with isShowing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from the end makes the newest dialog win. The progress dialog is skipped because
        // it can still be up beside the reply alert.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!(d instanceof ProgressDialog) && d.isShowing()) {
                TextView message = (TextView) d.findViewById(android.R.id.message);
                // Returns on the first match even when that dialog has no message view, so an
                // older alert behind it is never read.
                return message == null ? null : message.getText().toString();
            }
        }
        return null;
    }

    /**
     * True if any progress dialog is still up, not only the newest one.
     */
    static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Taps the positive button of the last shown dialog. */
    static void confirm() {
        // Takes the newest dialog whether or not it is still showing. An empty list throws
        // IndexOutOfBoundsException.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ((AlertDialog) shown.get(shown.size() - 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the button handler posts, so callers can assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, waiting for postDelayed starts. */
    static Intent nextStarted() throws Exception {
        // A one-element array lets the lambda store the intent. getNextStartedActivity consumes
        // the intent it returns, so that value has to be kept rather than asked for again.
        Intent[] next = new Intent[1];
        // The boolean from waitFor is ignored, so callers must check the returned intent
        // themselves.
        ServerReplacement.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    /** Opens the first group of a settings list, then taps its child row whose text is {@code text}. */
    static void choose(ExpandableListView lv, String text) {
        // Clicking an already expanded group would collapse it, hence the check.
        if (!lv.isGroupExpanded(0)) {
            lv.performItemClick(lv.getChildAt(0), 0, 0);
        }
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            // Builds the row from the adapter with no convertView, so a row that is not laid out
            // on screen can still be matched. isLastChild is true only for the final index.
            View row = adapter.getChildView(0, i, i == adapter.getChildrenCount(0) - 1, null, lv);
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(text)) {
                // The flat position is computed from the packed child position, so the click lands
                // on child i of group 0 and not on a group row.
                lv.performItemClick(row, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i)), 0);
                return;
            }
        }
        // Fails the test when no row has this text, instead of silently clicking nothing.
        throw new AssertionError("no row " + text);
    }

    /** Logs in through LoginActivity as its callers start it; returns the finished screen. */
    static LoginActivity login(String account, String password) throws Exception {
        sign();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        type(a, R.id.accountEdit, account);
        type(a, R.id.passwordEdit, password);
        click(a, R.id.loginTv);
        // Finishing is the sign that login went through. The wait is up to 20 s.
        ServerReplacement.waitFor(a::isFinishing, 20000);
        return a;
    }

    /** Registers a new member on the server (as MemberActivity does) and logs it in; returns its name. */
    static String newMember() throws Exception {
        // nanoTime gives every call a fresh name, so repeated registrations on the same server do
        // not clash.
        String name = "m" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerReplacement.PORT + "/api/register/ver/1").openConnection();
        c.setDoOutput(true);
        // The body is not URL-encoded. The name is "m" plus digits and the other values are fixed,
        // so nothing needs escaping.
        c.getOutputStream().write(("username=" + name + "&password=pw123456&email=" + name + "@example.com&realname=Tester")
                .getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request. HttpURLConnection throws here on a 4xx or 5xx
        // status, so a failed registration stops the test.
        c.getInputStream().close();
        login(name, "pw123456");
        return name;
    }

    /** A parse-error reply (what 4) for the given request type, without a server message. */
    static Message parseError(int dataType) {
        Message msg = new Message();
        // The message has no server-message key, only dataType.
        msg.what = 4;
        Bundle data = new Bundle();
        data.putInt("dataType", dataType);
        msg.setData(data);
        return msg;
    }

    /** The last record of the given kind the server stored after {@code from} earlier records, or null. */
    static JSONObject lastReceived(String kind, int from) throws Exception {
        List<JSONObject> all = ServerReplacement.received();
        // from is the record count taken before the step under test, so only newer records are
        // searched, newest first. Example: from 5 and 8 records checks indices 7, 6 and 5.
        for (int i = all.size() - 1; i >= from; i--) {
            if (kind.equals(all.get(i).optString("kind"))) {
                return all.get(i);
            }
        }
        return null;
    }

    /** Points the app at a server that answers every request with status 500; stop it after use. */
    static HttpServer failingServer() throws Exception {
        HttpServer down = ServerReplacement.answering(500);
        // mDomain is static and the old value is not kept. The caller must restore it and stop the
        // server, or later tests keep talking to this one.
        BaseActivity.mDomain = "http://127.0.0.1:" + down.getAddress().getPort() + "/api/";
        return down;
    }

    /**
     * Taken before a step to serve as the from argument of lastReceived.
     */
    static int receivedCount() throws Exception {
        return ServerReplacement.received().size();
    }
}
