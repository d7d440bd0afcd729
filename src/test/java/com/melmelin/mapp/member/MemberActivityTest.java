/*
 * Covers MemberActivity in two modes: registration, opened from the login screen's register link,
 * and account editing, opened from settings after a login. Each flow fills the form, taps submit
 * and polls until the asynchronous server reply is handled, then checks the member stored through
 * Config and the fields the server recorded. Account names built from System.nanoTime keep
 * repeated runs from colliding with accounts the server already holds. registerRules steps through
 * the local checks in the order the activity applies them, and only then lets a request reach the
 * server.
 */
package com.melmelin.mapp.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.activity.LoginActivity;
import com.melmelin.mapp.view.activity.MemberActivity;
import com.melmelin.mapp.view.activity.SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void registersAndLogsIn() throws Exception {
        AppData.sync();
        Ui.sign();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        // The activity is built from the very intent the login screen started, so it opens in
        // whatever mode that screen asked for.
        Ui.click(login, R.id.registTv);
        Intent intent = Ui.nextStarted();
        assertEquals(MemberActivity.class.getName(), intent.getComponent().getClassName());
        MemberActivity a = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();

        String name = "r" + System.nanoTime();
        // Records stored before this point are skipped when the register record is looked up.
        int from = Ui.receivedCount();
        Ui.type(a, R.id.accountEdit, name);
        Ui.type(a, R.id.passwordEdit, "pw123456");
        Ui.type(a, R.id.pswCheckEdit, "pw123456");
        Ui.type(a, R.id.emailEdit, name + "@example.com");
        Ui.type(a, R.id.nameEdit, "Rita Wu");
        Ui.type(a, R.id.companyEdit, "Rita Co");
        Ui.click(a, R.id.submitTv);
        // Success is reported as an alert; confirming it below is what closes the screen.
        assertTrue(ServerReplacement.waitFor(() -> app.getString(R.string.regist_success_tip).equals(Ui.alert()), 20000));
        assertFalse(Ui.progressShowing());
        JSONObject sent = Ui.lastReceived("register", from).getJSONObject("fields");
        // The server must receive the password and company exactly as typed.
        assertEquals("pw123456", sent.getString("password"));
        assertEquals("Rita Co", sent.getString("company"));
        Ui.confirm();
        assertTrue(a.isFinishing());

        // Logging in with the new account proves the registration was stored; email and full name
        // come back from the server's login reply.
        Ui.login(name, "pw123456");
        Member m = Config.getInstance(app).getMember();
        assertEquals(name + "@example.com", m.email);
        assertEquals("Rita Wu", m.realname);
    }

    @Test
    public void showsAndUpdatesTheAccount() throws Exception {
        AppData.sync();
        // newMember registers over HTTP with the full name Tester and password pw123456, then logs
        // in, so the account screen has data to show.
        String name = Ui.newMember();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        Ui.click(settings, R.id.memberTv);
        MemberActivity a = Robolectric.buildActivity(MemberActivity.class, Ui.nextStarted()).setup().get();
        EditText account = (EditText) a.findViewById(R.id.accountEdit);
        assertEquals(name, account.getText().toString());
        // In edit mode the account cannot be changed and the password fields are hidden.
        assertFalse(account.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.pswLinear).getVisibility());
        assertEquals(name + "@example.com", ((EditText) a.findViewById(R.id.emailEdit)).getText().toString());
        assertEquals("Tester", ((EditText) a.findViewById(R.id.nameEdit)).getText().toString());

        int from = Ui.receivedCount();
        Ui.type(a, R.id.telEdit, "02-1234-5678");
        Ui.type(a, R.id.companyEdit, "New Co");
        Ui.click(a, R.id.submitTv);
        // Finishing happens only after a successful update, so it is the signal to stop polling.
        assertTrue(ServerReplacement.waitFor(a::isFinishing, 20000));
        assertEquals(app.getString(R.string.member_update_success), ShadowToast.getTextOfLatestToast());
        Member m = Config.getInstance(app).getMember();
        assertEquals("02-1234-5678", m.tel);
        assertEquals("New Co", m.company);
        // The password is not on this form, yet it must survive the update in the stored member.
        assertEquals("pw123456", m.password);
        JSONObject sent = Ui.lastReceived("member_update", from).getJSONObject("fields");
        assertEquals(name, sent.getString("username"));
        assertEquals("New Co", sent.getString("company"));
    }

    @Test
    public void registerRules() throws Exception {
        AppData.sync();
        // Opened directly rather than from the login screen, with the member_data_type extra given
        // explicitly.
        MemberActivity a = Robolectric.buildActivity(MemberActivity.class,
                new Intent(app, MemberActivity.class).putExtra("member_data_type", 2)).setup().get();
        // Checks run in order: account, password, matching confirmation, then email, and each
        // empty or wrong field stops the submit before any request.
        Ui.click(a, R.id.submitTv);
        assertEquals(app.getString(R.string.account_non), Ui.alert());
        Ui.type(a, R.id.accountEdit, "amy");
        Ui.click(a, R.id.submitTv);
        assertEquals(app.getString(R.string.psw_non), Ui.alert());
        Ui.type(a, R.id.passwordEdit, "pw123456");
        Ui.type(a, R.id.pswCheckEdit, "pw1234567");
        Ui.click(a, R.id.submitTv);
        assertEquals(app.getString(R.string.new_password_not_same), Ui.alert());
        Ui.type(a, R.id.pswCheckEdit, "pw123456");
        Ui.click(a, R.id.submitTv);
        assertEquals(app.getString(R.string.non_email), Ui.alert());

        // a taken account: the server's message is shown and the screen stays
        int from = Ui.receivedCount();
        // Account amy already exists on the server, so this request passes every local check and
        // is refused remotely.
        Ui.type(a, R.id.emailEdit, "x@example.com");
        Ui.click(a, R.id.submitTv);
        // The server's own message text is compared literally, so the activity must show the
        // reply's message unchanged.
        assertTrue(ServerReplacement.waitFor(() -> "會員帳號已經存在".equals(Ui.alert()), 20000));
        assertFalse(Ui.progressShowing());
        assertFalse(a.isFinishing());
        // No register record after from means a refused registration stored nothing.
        assertEquals(null, Ui.lastReceived("register", from));
    }
}
