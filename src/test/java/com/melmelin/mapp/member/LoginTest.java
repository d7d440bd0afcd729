/*
 * Exercises the login screen under Robolectric against ServerReplacement. Each test seeds data
 * with AppData.sync, fills the account and password fields, taps login, and polls with
 * ServerReplacement.waitFor until the asynchronous reply has been handled. Results are checked in
 * three places: the member stored through Config, the records the server kept (read from an offset
 * taken just before the action, so earlier tests' records are skipped), and the dialogs shown. The
 * failure cases are local validation, a wrong password, replies the handler cannot parse, a server
 * answering 500, and a denied phone-state permission that must still let device registration
 * through.
 */
package com.melmelin.mapp.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.LoginActivity;
import com.melmelin.mapp.view.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void logsIn() throws Exception {
        // The intent sync returns is kept so MainActivity can be built from it after the login has
        // stored the member.
        Intent main = AppData.sync();
        // Taking the record count first lets lastReceived search only newer records; with 5
        // already stored, from is 5 and only indices 5 and later are read.
        int from = Ui.receivedCount();
        LoginActivity a = Ui.login("amy", "amy12345");

        // Ui.login has already waited for the activity to finish, so the result code is set by
        // now.
        assertEquals(3, shadowOf(a).getResultCode());
        assertFalse(Ui.progressShowing());
        Member m = Config.getInstance(app).getMember();
        assertEquals("amy", m.username);
        assertEquals("amy12345", m.password);
        // group_id is never typed, so it can only have come from the server's login reply.
        assertEquals("2", m.group_id);
        JSONObject device = Ui.lastReceived("device", from).getJSONObject("fields");
        // The device registration sent after login carries the logged-in member's id, compared as
        // text.
        assertEquals(String.valueOf(m.id), device.getString("userid"));

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The greeting uses the stored member's full name rather than the typed account, so
        // MainActivity must read the member that the login saved.
        assertEquals("Hi,Amy Chen", ((TextView) home.findViewById(R.id.userNameTv)).getText().toString());
    }

    @Test
    public void refusesAndReportsFailures() throws Exception {
        AppData.sync();
        Ui.sign();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        // With both fields empty the account check fires first; the password check is reached only
        // once an account has been typed.
        Ui.click(a, R.id.loginTv);
        assertEquals(app.getString(R.string.account_non), Ui.alert());
        Ui.type(a, R.id.accountEdit, "amy");
        Ui.click(a, R.id.loginTv);
        assertEquals(app.getString(R.string.psw_non), Ui.alert());

        Ui.type(a, R.id.passwordEdit, "wrong-one");
        Ui.click(a, R.id.loginTv);
        // The reply is handled asynchronously, so the alert is polled for up to 20 seconds rather
        // than read at once.
        assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.login_wrong).equals(Ui.alert()), 20000));
        assertFalse(Ui.progressShowing());
        assertFalse(a.isFinishing());
        // A refused login stores no member.
        assertNull(Config.getInstance(app).getMember());

        // a reply the parser can't read (no message) must not leave the progress dialog up
        a.showProgressDialog();
        // ThreadHandler is an inner class, hence a.new; calling handleMessage directly delivers a
        // reply with no network involved.
        a.new ThreadHandler().handleMessage(Ui.parseError(19));
        assertFalse(Ui.progressShowing());
        // nor one to the device registration that follows a login
        a.showProgressDialog();
        a.new ThreadHandler().handleMessage(Ui.parseError(24));
        assertFalse(Ui.progressShowing());

        // a server answering with an error status is reported, not waited on
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        // Earlier dialogs were dismissed just above, so Ui.alert, which returns the newest dialog
        // still showing, can only match one raised from here on; failingServer repoints
        // BaseActivity.mDomain at a port that answers 500.
        HttpServer down = Ui.failingServer();
        try {
            Ui.type(a, R.id.passwordEdit, "amy12345");
            Ui.click(a, R.id.loginTv);
            assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.server_error).equals(Ui.alert()), 20000));
            assertFalse(Ui.progressShowing());
        } finally {
            // Stopping inside finally releases the port even when an assertion above fails.
            down.stop(0);
        }
    }

    @Test
    public void registersDeviceOnceThePermissionIsAnswered() throws Exception {
        AppData.sync();
        // The permission is denied before the screen is built, so the login flow has to ask for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Ui.sign();
        int from = Ui.receivedCount();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        Ui.type(a, R.id.accountEdit, "bob");
        Ui.type(a, R.id.passwordEdit, "bob12345");
        Ui.click(a, R.id.loginTv);
        // A permission request shows that the login succeeded and that device registration is now
        // waiting on the answer.
        assertTrue(ServerReplacement.waitFor(() -> shadowOf(a).getLastRequestedPermission() != null, 20000));

        // Robolectric shows no system prompt, so the denial is passed straight to the callback.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.notify_wrong), Ui.alert());
        Ui.confirm();
        assertTrue(ServerReplacement.waitFor(a::isFinishing, 20000));
        assertFalse(Ui.progressShowing());
        JSONObject device = Ui.lastReceived("device", from).getJSONObject("fields");
        assertEquals("2", device.getString("userid"));
        // Bob's record still goes out with userid 2, but the denied permission leaves out the
        // device_id field.
        assertFalse(device.has("device_id"));
    }
}
