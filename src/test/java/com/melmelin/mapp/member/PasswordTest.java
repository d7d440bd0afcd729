/*
 * Tests the forgotten-password mail and the password change. ForgotActivity is opened from the
 * login screen and ChangePasswordActivity from settings; each submits to the server, polls until
 * the reply is handled, then checks the toast, whether the screen finished, the password stored
 * through Config and the record the server kept. The rule tests step through the local checks in
 * the order the activities apply them, then server refusals, an unreadable reply fed straight to
 * the activity's ThreadHandler, and a server answering 500. Each test counts the server's records
 * first, so lookups see only records written after that point.
 */
package com.melmelin.mapp.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.ChangePasswordActivity;
import com.melmelin.mapp.view.activity.ForgotActivity;
import com.melmelin.mapp.view.activity.LoginActivity;
import com.melmelin.mapp.view.activity.SettingActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgotten and changed passwords. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void sendsResetMail() throws Exception {
        AppData.sync();
        Ui.sign();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        Ui.click(login, R.id.forgotTv);
        // Building from the started intent checks that the forgot link really opens this screen.
        ForgotActivity a = Robolectric.buildActivity(ForgotActivity.class, Ui.nextStarted()).setup().get();
        int from = Ui.receivedCount();
        Ui.type(a, R.id.emailEdit, "amy@example.com");
        Ui.click(a, R.id.rePassTv);
        // The screen finishes only on success, so finishing ends the wait.
        assertTrue(ServerReplacement.waitFor(a::isFinishing, 20000));
        assertEquals(app.getString(R.string.send_repass_success), ShadowToast.getTextOfLatestToast());
        // The address must be stored under the repass kind exactly as typed.
        assertEquals("amy@example.com", Ui.lastReceived("repass", from).getJSONObject("fields").getString("email"));
    }

    @Test
    public void resetMailRules() throws Exception {
        AppData.sync();
        ForgotActivity a = Robolectric.buildActivity(ForgotActivity.class, new Intent(app, ForgotActivity.class)).setup().get();
        Ui.click(a, R.id.rePassTv);
        // An empty address is caught locally, with no request sent.
        assertEquals(app.getString(R.string.non_email), Ui.alert());
        int from = Ui.receivedCount();
        Ui.type(a, R.id.emailEdit, "nobody@example.com");
        Ui.click(a, R.id.rePassTv);
        // An address the server does not know is answered with email_err; the screen stays open.
        assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.email_err).equals(Ui.alert()), 20000));
        assertFalse(a.isFinishing());
        // A refused address leaves no repass record.
        assertNull(Ui.lastReceived("repass", from));
        // a reply the parser can't read (no message) is reported too
        a.new ThreadHandler().handleMessage(Ui.parseError(20));
        // Unlike the login screen, this screen reports an unreadable reply with the server_error
        // alert.
        assertEquals(app.getString(R.string.server_error), Ui.alert());

        // a server answering with an error status is reported, not waited on
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        // Points BaseActivity.mDomain at a server answering 500; an earlier step dismissed all
        // dialogs so only a new alert can match.
        HttpServer down = Ui.failingServer();
        try {
            Ui.type(a, R.id.emailEdit, "amy@example.com");
            Ui.click(a, R.id.rePassTv);
            assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.server_error).equals(Ui.alert()), 20000));
        } finally {
            // Stopped in finally so the port is released even when the wait fails.
            down.stop(0);
        }
    }

    @Test
    public void changesPassword() throws Exception {
        AppData.sync();
        // The new member's password is pw123456, which the old-password field below must match.
        String name = Ui.newMember();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        Ui.click(settings, R.id.changePswTv);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, Ui.nextStarted()).setup().get();
        int from = Ui.receivedCount();
        Ui.type(a, R.id.oldPswEdit, "pw123456");
        Ui.type(a, R.id.newPswEdit, "new98765");
        Ui.type(a, R.id.newPswCheckEdit, "new98765");
        Ui.click(a, R.id.submitTv);
        // Finishing happens only after the server accepts the change.
        assertTrue(ServerReplacement.waitFor(a::isFinishing, 20000));
        assertEquals(app.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
        // The stored password is replaced with the new one once the server accepts it.
        assertEquals("new98765", Config.getInstance(app).getMemberPassword());
        JSONObject sent = Ui.lastReceived("member_update", from).getJSONObject("fields");
        assertEquals(name, sent.getString("username"));
        // The change is sent as a member_update record carrying the new password in new_password.
        assertEquals("new98765", sent.getString("new_password"));

        // Storing an empty Member clears the saved data, so the check below can pass only if
        // logging in with the new password stores the member again.
        Config.getInstance(app).setMemberData(new Member());
        Ui.login(name, "new98765");
        assertEquals(name, Config.getInstance(app).getMember().username);
    }

    @Test
    public void changePasswordRules() throws Exception {
        AppData.sync();
        String name = Ui.newMember();
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class)).setup().get();
        Ui.click(a, R.id.submitTv);
        // An empty form is refused with data_wrong before any field is compared.
        assertEquals(app.getString(R.string.data_wrong), Ui.alert());
        Ui.type(a, R.id.oldPswEdit, "not-mine");
        Ui.type(a, R.id.newPswEdit, "new98765");
        Ui.type(a, R.id.newPswCheckEdit, "new98765");
        Ui.click(a, R.id.submitTv);
        // The old password is checked against the stored one without a request: not-mine differs
        // from pw123456, so the alert appears at once.
        assertEquals(app.getString(R.string.pass_wrong), Ui.alert());
        Ui.type(a, R.id.oldPswEdit, "pw123456");
        Ui.type(a, R.id.newPswCheckEdit, "new98766");
        Ui.click(a, R.id.submitTv);
        // The two new passwords differ by one character, so the match check refuses them.
        assertEquals(app.getString(R.string.new_password_not_same), Ui.alert());

        // the server refuses (its password differs from the stored one): its message shows, nothing is stored
        Member m = Config.getInstance(app).getMember();
        // Storing stale123 lets the local old-password check pass while the server still holds
        // pw123456, so the refusal must come from the server.
        m.password = "stale123";
        Config.getInstance(app).setMemberData(m);
        Ui.type(a, R.id.oldPswEdit, "stale123");
        Ui.type(a, R.id.newPswCheckEdit, "new98765");
        Ui.click(a, R.id.submitTv);
        // The server's message is compared literally, so the activity must show it unchanged.
        assertTrue(ServerReplacement.waitFor(() -> "舊密碼錯誤".equals(Ui.alert()), 20000));
        assertFalse(Ui.progressShowing());
        assertFalse(a.isFinishing());
        // A refused change leaves the stored password as it was.
        assertEquals("stale123", Config.getInstance(app).getMemberPassword());

        // a reply the parser can't read (no message) must not leave the progress dialog up
        a.showProgressDialog();
        // After an unreadable reply the progress dialog must be gone and server_error must be
        // shown.
        a.new ThreadHandler().handleMessage(Ui.parseError(22));
        assertFalse(Ui.progressShowing());
        assertEquals(app.getString(R.string.server_error), Ui.alert());
    }
}
