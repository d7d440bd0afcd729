/*
 * Robolectric tests of the contact form. The first signs in as a member, checks the fields filled
 * in from the account, completes the rest and picks a country by search. After sending, it checks
 * the fields the server recorded and the return to MainActivity with CLEAR_TOP. It then marks the
 * site as taking contact messages on its own page, and checks that the screen forwards there and
 * fills the form by script. The second opens the form as a guest and submits again and again,
 * expecting a warning for the next missing or invalid field each time. Subjects carry
 * System.nanoTime(), so received() picks this run's message from everything the server replacement
 * recorded.
 */
package com.melmelin.mapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.AppData;
import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.view.activity.ContactActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact form, sent to the server or as the site's web form. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * Application context, used for string lookups and for the site DAO.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Taps the drawer entry labelled contact_us, then builds the form from the intent that tap
     * started, with a limit of 1000 on the wait for it.
     */
    private ContactActivity open(MainActivity main) throws Exception {
        Screens.tap(Screens.drawer(main), app.getString(R.string.contact_us));
        return Screens.open(ContactActivity.class, Screens.started(1000));
    }

    /**
     * Sets the text directly, with no key events, which is enough for the form to read the value
     * when it is submitted.
     */
    private static void type(ContactActivity c, int id, String text) {
        ((TextView) c.findViewById(id)).setText(text);
    }

    /**
     * Opens the country picker, types the search text into its field and confirms with the
     * positive button. The tests expect the confirmed country to be the one the search narrows to.
     */
    private static void pickCountry(ContactActivity c, String search) throws Exception {
        c.findViewById(R.id.contryTv).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) picker.findViewById(R.id.serachEdit)).setText(search);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits, with a limit of 1000, for the picker to close; the result is not checked here,
        // and the country assertions after each pick show whether it took.
        ServerReplacement.waitFor(() -> !picker.isShowing(), 1000);
    }

    /** The contact message the server received with the given subject, or null. */
    private static JSONObject received(String subject) throws Exception {
        // Scans every recorded request for a contact message whose fields carry this subject.
        // optString gives an empty string for records without a subject instead of throwing.
        for (JSONObject r : ServerReplacement.received()) {
            if (r.getString("kind").equals("contact") && r.getJSONObject("fields").optString("subject").equals(subject)) return r.getJSONObject("fields");
        }
        // A null return makes the caller's following getString calls fail the test with an
        // exception.
        return null;
    }

    @Test
    public void memberSendsTheFormOrGetsTheSitesWebForm() throws Exception {
        Intent home = AppData.sync();
        // Signed in before the home screen opens, so the form is filled from this account.
        Screens.login("amy", "amy12345");
        MainActivity main = Screens.open(MainActivity.class, home);
        ContactActivity contact = open(main);
        assertEquals("Amy Chen", ((TextView) contact.findViewById(R.id.contactPersonEdit)).getText().toString());
        assertEquals("amy@example.com", ((TextView) contact.findViewById(R.id.emailEdit)).getText().toString());
        // The nanoTime suffix keeps this subject distinct from messages that earlier runs left on
        // the server replacement.
        String subject = "CP-100 price " + System.nanoTime();
        type(contact, R.id.subjectEdit, subject);
        type(contact, R.id.messageEdit, "How much is a CP-100?");
        // The search text is a prefix of the expected country, checked on the next line.
        pickCountry(contact, "jap");
        assertEquals("Japan", ((TextView) contact.findViewById(R.id.contryTv)).getText().toString());
        contact.findViewById(R.id.submitTv).performClick();

        // Sending finishes after the click returns, so this waits, with a limit of 10000, for any
        // toast; the next line checks that it is the success text.
        assertTrue(ServerReplacement.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.send_contact_ok), ShadowToast.getTextOfLatestToast());
        JSONObject sent = received(subject);
        // The member's id is sent with the message; the guest test expects no such key.
        assertEquals("1", sent.getString("userid"));
        assertEquals("Amy Trading", sent.getString("company"));
        assertEquals("Japan", sent.getString("country"));
        assertEquals("How much is a CP-100?", sent.getString("comments"));
        Intent back = Screens.started(100);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // After sending, the form returns to the home screen with CLEAR_TOP set in the intent's
        // flag bits.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A site that takes contact messages on its own page opens it with the member's details filled in.
        Dao<SiteData, Integer> dao = SiteData.getDao(app);
        // Marks site row 101 as taking contact messages on its own page and saves it, so the next
        // open forwards instead of showing the form.
        SiteData site = SiteData.queryFirst(dao, 101);
        site.contact_web = true;
        dao.update(site);
        ContactActivity forward = open(main);
        Intent page = Screens.started(100);
        // The form closes itself once it has started the web page.
        assertTrue(forward.isFinishing());
        assertEquals("http://127.0.0.1:8480/contact-us.htm", page.getStringExtra("url"));
        WebActivity web = Screens.open(WebActivity.class, page);
        WebView wv = web.findViewById(R.id.wv);
        assertEquals("http://127.0.0.1:8480/contact-us.htm", shadowOf(wv).getLastLoadedUrl());
        // The shadow WebView loads nothing, so the page-finished callback is called by hand; the
        // fill-in script is evaluated from it.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        String script = shadowOf(wv).getLastEvaluatedJavascript();
        // The script fills the page's inputs by their name attribute; passing the script as the
        // message prints it if the check fails.
        assertTrue(script, script.contains("document.getElementsByName('data[email]')[0].value='amy@example.com';"));
        assertTrue(script, script.contains("document.getElementsByName('data[contactperson]')[0].value='Amy Chen';"));
    }

    @Test
    public void guestIsWarnedOfEachMissingFieldThenSends() throws Exception {
        AppData.sync();
        // Opened directly, with no sign-in, so the form has no member details and every field
        // starts empty.
        ContactActivity c = Screens.open(ContactActivity.class, new Intent(app, ContactActivity.class));
        String subject = "Catalog " + System.nanoTime();
        // Each row holds the warning expected on submit, then the field that fixes it and the
        // value to enter; 0 in place of a field id means the country picker. The first email has
        // no @, so the next submit warns that it is invalid and the same field is corrected. The
        // message's &, + and % are checked below to arrive unchanged.
        Object[][] steps = {
                {"NameRequired!", R.id.contactPersonEdit, "Ann Guest"},
                {"CompanyRequired!", R.id.companyEdit, "Guest Co"},
                {"E-mailRequired!", R.id.emailEdit, "ann.example.com"},
                {"E-mailInvalid!", R.id.emailEdit, "ann@example.com"},
                {"PhoneRequired!", R.id.telEdit, "03-0000-0000"},
                {"SubjectRequired!", R.id.subjectEdit, subject},
                {"MessageRequired!", R.id.messageEdit, "Catalog & prices for 2+ pumps, 100% steel?"},
                {"CountryRequired!", 0, "germ"}};
        for (Object[] step : steps) {
            c.findViewById(R.id.submitTv).performClick();
            // Screens.dialog() holds the current warning; the failure message shows both the
            // expected and the actual text.
            assertTrue(step[0] + " " + Screens.dialog(), Screens.dialog().contains(step[0]));
            if ((int) step[1] == 0) pickCountry(c, (String) step[2]);
            else type(c, (int) step[1], (String) step[2]);
        }
        // Every field is now valid, so this submit sends.
        c.findViewById(R.id.submitTv).performClick();
        assertTrue(ServerReplacement.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        JSONObject sent = received(subject);
        // The search text is a prefix of the country the server received.
        assertEquals("Germany", sent.getString("country"));
        assertEquals("Catalog & prices for 2+ pumps, 100% steel?", sent.getString("comments"));
        assertFalse("a guest sends no member id", sent.has("userid"));
    }
}
