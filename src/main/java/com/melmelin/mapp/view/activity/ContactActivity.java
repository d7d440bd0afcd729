/*
 * Shows a contact form, checks its fields and posts them to the server, or sends the user to a web
 * contact page when the stored site record asks for that. initView inflates the form into the
 * shared frame layout and collects its labels and inputs into two lists for styling. setData
 * either forwards to WebActivity with the member's details as form parameters, or fills the inputs
 * from the stored member. On submit, the fields are checked in a fixed order and sendContact
 * starts a NetWorkPOST thread; its results come back through ThreadHandler, which hands the JSON
 * to ParseData and then shows success or failure. A scroll listener hides or shows the app bar
 * depending on scroll direction and distance.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Country;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.util.WheelView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in the BaseActivity hooks for view setup, variables, data and listeners; it uses members
 * it inherits, such as mStyle, mSiteid, mDomain and mToolbar.
 */
public class ContactActivity extends BaseActivity {

    /**
     * Tag passed to every Log.e call in this class, including those made from the handler.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Labels that setTextSize resizes and, in style 1, turns white; the submit text view is styled
     * the same way.
     */
    private ArrayList<TextView> mTvList;
    /**
     * Inputs styled like the labels; the list is used only for styling, not for validation or
     * sending.
     */
    private ArrayList<EditText> mEditList;
    /**
     * Holds the most recently started POST thread; each submit replaces it.
     */
    private NetWorkPOST mNetWorkPOST;

    //UI
    private FrameLayout mOutFrmLayout;
    /**
     * Inflated contact layout, added at index 0 so it is drawn beneath any other children of the
     * outer frame.
     */
    private View mContentView;
    private TextView mSubmitTv, mContactPersonTv, mEmailTv, mTelTv, mFaxTv, mWebsiteTv, mContryTv, mCityTv,
            mAddressTv, mSubjectTv, mMessageTv, mContryTipTv, mCompanyTv;
    private EditText mContactPersonEdit, mEmailEdit, mTelEdit, mFaxEdit, mWebsiteEdit, mCityEdit,
            mAddressEdit, mSubjectEdit, mMessageEdit, mCompanyEdit;
    /**
     * Scrolled by the user; its offset drives the app bar show and hide logic.
     */
    private ScrollView mContentScrollView;
    /**
     * Last scroll offset that passed the 20-pixel threshold in the scroll listener, used to tell
     * scrolling down from scrolling up.
     */
    private int mOldY = 0;

    //handler & thread
    private ThreadHandler mThreadHandler;

    /**
     * Builds the screen: base layout and app bar first, then the contact content, then styling and
     * the country picker.
     */
    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();
        setAppBarTitle(getString(R.string.contact_us));
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        mContentView = getLayoutInflater().inflate(R.layout.content_contact, null);
        mOutFrmLayout.addView(mContentView, 0);

        //UI
        mContentScrollView = (ScrollView) mContentView.findViewById(R.id.contentScrollView);
        // Style 1 uses a dark background; setTextSize makes the text white to match it.
        if (mStyle == 1) {
            mContentScrollView.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        }
        // The activity-level findViewById finds these views because mContentView was already
        // attached to the hierarchy just above.
        mSubmitTv = (TextView) findViewById(R.id.submitTv);
        mContactPersonTv = (TextView) findViewById(R.id.contactPersonTv);
        mEmailTv = (TextView) findViewById(R.id.emailTv);
        mTelTv = (TextView) findViewById(R.id.telTv);
        mFaxTv = (TextView) findViewById(R.id.faxTv);
        mWebsiteTv = (TextView) findViewById(R.id.contactWebTv);
        mContryTv = (TextView) findViewById(R.id.contryTv);
        mCityTv = (TextView) findViewById(R.id.contactCityTv);
        mAddressTv = (TextView) findViewById(R.id.contactAddressTv);
        mSubjectTv = (TextView) findViewById(R.id.subjectTv);
        mMessageTv = (TextView) findViewById(R.id.messageTipTv);
        mContryTipTv = (TextView) findViewById(R.id.countryTipTv);
        mCompanyTv = (TextView) findViewById(R.id.companyTv);

        // List order has no effect; each entry gets the same size and colour.
        mTvList = new ArrayList<>();
        mTvList.add(mSubmitTv);
        mTvList.add(mContactPersonTv);
        mTvList.add(mEmailTv);
        mTvList.add(mTelTv);
        mTvList.add(mFaxTv);
        mTvList.add(mWebsiteTv);
        mTvList.add(mContryTv);
        mTvList.add(mCityTv);
        mTvList.add(mAddressTv);
        mTvList.add(mSubjectTv);
        mTvList.add(mMessageTv);
        mTvList.add(mContryTipTv);
        mTvList.add(mCompanyTv);

        mContactPersonEdit = (EditText) findViewById(R.id.contactPersonEdit);
        mEmailEdit = (EditText) findViewById(R.id.emailEdit);
        mTelEdit = (EditText) findViewById(R.id.telEdit);
        mFaxEdit = (EditText) findViewById(R.id.faxEdit);
        mWebsiteEdit = (EditText) findViewById(R.id.webEdit);
        mCityEdit = (EditText) findViewById(R.id.cityEdit);
        mAddressEdit = (EditText) findViewById(R.id.addressEdit);
        mSubjectEdit = (EditText) findViewById(R.id.subjectEdit);
        mMessageEdit = (EditText) findViewById(R.id.messageEdit);
        mCompanyEdit = (EditText) findViewById(R.id.companyEdit);

        mEditList = new ArrayList<>();
        mEditList.add(mContactPersonEdit);
        mEditList.add(mEmailEdit);
        mEditList.add(mTelEdit);
        mEditList.add(mFaxEdit);
        mEditList.add(mWebsiteEdit);
        mEditList.add(mCityEdit);
        mEditList.add(mAddressEdit);
        mEditList.add(mSubjectEdit);
        mEditList.add(mMessageEdit);
        mEditList.add(mCompanyEdit);

        // Runs only after both lists are filled; setTextSize skips a null list, so calling it
        // earlier would style only the app bar title.
        setTextSize();
        setCountryWeel();
    }

    @Override
    protected void initVars() {
        // The handler must exist before sendContact passes it to NetWorkPOST; it is built with no
        // explicit Looper, so it uses the Looper of the thread running this method.
        mThreadHandler = new ThreadHandler();
    }

    @Override
    protected void setData() {
        // Decides between the web contact page and the native form, then pre-fills the form from
        // the stored member if there is one.
        Member member = Config.getInstance(this).getMember();
        SiteData site = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
        // When contact_web is set, the member's details go to the web page as form fields with
        // "data[...]" keys; with no member, the map is sent empty.
        if (site.contact_web) {
            Intent intent = new Intent(this, WebActivity.class);
            Map<String, Object> formDataMap = new TreeMap<String, Object>();
            if (member != null) {
                formDataMap.put("data[contactperson]", member.realname);
                formDataMap.put("data[company]", member.company);
                formDataMap.put("data[email]", member.email);
                formDataMap.put("data[phonenumber]", member.tel);
                formDataMap.put("data[faxnumber]", member.comp_fax);
                formDataMap.put("data[cellphone]", member.cellphone);
            }
            // Drops "/api/" from the domain resource and adds the page name, so a domain like
            // "X/api/" becomes "X/contact-us.htm".
            intent.putExtra("url", getString(R.string.domain).replace("/api/", "") + "/contact-us.htm");
            // The cast selects the Serializable overload of putExtra; TreeMap implements
            // Serializable.
            intent.putExtra("url_form_paramas", (Serializable) formDataMap);
            startActivity(intent);
            // Finishes this activity, so it does not remain on the back stack under the web page.
            finish();
        }

        // With no logged-in member, every input stays empty for the user to fill in.
        if (member == null) {
            return;
        }
        // Only these six inputs are pre-filled; website, city, subject and message always start
        // empty.
        mContactPersonEdit.setText(member.realname);
        mCompanyEdit.setText(member.company);
        mEmailEdit.setText(member.email);
        mTelEdit.setText(member.tel);
        mFaxEdit.setText(member.comp_fax);
        mAddressEdit.setText(member.address);
    }

    @Override
    protected void setListener() {
        // Checks the required fields in this order: person, company, email present, email
        // containing "@", phone, subject, message, country. The first failure shows a warning and
        // stops; fax, website, city and address may be empty.
        mSubmitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String notPut;
                if (mContactPersonEdit.getText().toString().length() <= 0) {
                    // The warning text is the field label minus its last character, plus the "not
                    // entered" text and "!", with all whitespace then removed. For example, a
                    // label "Name:" and a suffix " missing" give "Namemissing!".
                    notPut = getString(R.string.contact_person).substring(0, getString(R.string.contact_person).length() - 1)
                            + getString(R.string.non_put) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                if (mCompanyEdit.getText().toString().length() <= 0) {
                    notPut = getString(R.string.contact_company).substring(0, getString(R.string.contact_company).length() - 1)
                            + getString(R.string.non_put) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                if (mEmailEdit.getText().toString().length() <= 0) {
                    notPut = getString(R.string.contact_mail).substring(0, getString(R.string.contact_mail).length() - 1)
                            + getString(R.string.non_put) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                // The only format check is that an "@" appears somewhere in the text.
                if (!mEmailEdit.getText().toString().contains("@")) {
                    notPut = getString(R.string.contact_mail).substring(0, getString(R.string.contact_mail).length() - 1)
                            + getString(R.string.error) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                if (mTelEdit.getText().toString().length() <= 0) {
                    notPut = getString(R.string.contact_tel).substring(0, getString(R.string.contact_tel).length() - 1)
                            + getString(R.string.non_put) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                if (mSubjectEdit.getText().toString().length() <= 0) {
                    notPut = getString(R.string.contact_subject).substring(0, getString(R.string.contact_subject).length() - 1)
                            + getString(R.string.non_put) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                if (mMessageEdit.getText().toString().length() <= 0) {
                    notPut = getString(R.string.contact_message).substring(0, getString(R.string.contact_message).length() - 1)
                            + getString(R.string.non_put) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                // The country comes from the picker label, not from an input, so the check is on
                // mContryTv's text.
                if (mContryTv.getText() == null || mContryTv.getText().toString().length() <= 0) {
                    notPut = getString(R.string.contact_country).substring(0, getString(R.string.contact_country).length() - 1)
                            + getString(R.string.non_put) + "!";
                    notPut = notPut.replaceAll("\\s+", "");
                    WarningAlert.showWarningAlert(ContactActivity.this, getString(R.string.warning), notPut);
                    return;
                }

                // Logs an analytics event under the same first string used in onResume, with a
                // second string that marks this submission.
                sendFirbaseEventData("\u806f\u7d61\u6211\u5011"
                        , "\u9001\u51fa\u9023\u7d61\u55ae");

                // Every check has passed; sendContact handles the no-network case itself.
                sendContact();
            }
        });

        // Hides the app bar as the user scrolls down and shows it again when they scroll up.
        mContentScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Movements smaller than 20 px return early without updating mOldY, so small steps
                // add up. For example, 100 to 110 is ignored, but reaching 125 gives a difference
                // of 25 and is handled.
                int heightMeasure = Math.abs(mContentScrollView.getScrollY() - mOldY);
                if (heightMeasure == 0 || heightMeasure < 20) {
                    return;
                }

                // Both thresholds are multiples of the app bar height. With a 56 px bar, scrolling
                // down to 80 hides only the background, and scrolling down to 120 also hides the
                // bar.
                int toolbarSize = getResources().getDimensionPixelSize(R.dimen.app_bar_size);
                //Hide image bg
                if (mContentScrollView.getScrollY() > mOldY &&
                        mContentScrollView.getScrollY() > toolbarSize) {
                    hideAppBarBg();
                }

                //Hide AppBar
                if (mContentScrollView.getScrollY() > mOldY &&
                        mContentScrollView.getScrollY() > toolbarSize * 2) {
                    hideAppBar();
                }

                //Show AppBar
                if (mContentScrollView.getScrollY() < mOldY) {
                    showAppBar();
                }

                //Show image bg
                if (mContentScrollView.getScrollY() < mOldY) {
                    showAppBarBg();
                }

                // The new reference point, set only after a movement of 20 px or more has been
                // handled.
                mOldY = mContentScrollView.getScrollY();
            }
        });
    }

    /**
     * Logs the screen event with no second value each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("\u806f\u7d61\u6211\u5011"
                , null);
    }

    /**
     * Size index 0 is used for the app bar title and index 1 for every label and input; the null
     * checks let this run before initView has built the lists.
     */
    @Override
    protected void setTextSize() {
        getAppBarTitleTv().setTextSize(getTextSize(0));
        if (mTvList != null && mTvList.size() > 0) {
            for (TextView tv : mTvList) {
                tv.setTextSize(getTextSize(1));
                if (mStyle == 1) {
                    tv.setTextColor(getResources().getColor(R.color.tx_white));
                }
            }
        }

        if (mEditList != null && mEditList.size() > 0) {
            for (EditText edit : mEditList) {
                edit.setTextSize(getTextSize(1));
                if (mStyle == 1) {
                    edit.setTextColor(getResources().getColor(R.color.tx_white));
                }
            }
        }
    }

    /**
     * Makes the country label open a search-and-wheel picker dialog.
     */
    private void setCountryWeel() {

        mContryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queries the Country table on every click; when it is empty or null, tapping does
                // nothing.
                List<Country> countryList = Country.query(Country.getDao(ContactActivity.this));
                if (countryList == null || countryList.size() <= 0) {
                    return;
                }

                // Holds names in query order; a position in this list is the same as a position on
                // the wheel.
                final List<String> countryStrList = new ArrayList<String>();
                for (Country country : countryList) {
                    countryStrList.add(country.country);
                }

                View popView = getLayoutInflater().inflate(R.layout.pop_search_picker, null);
                final EditText serachEdit = (EditText) popView.findViewById(R.id.serachEdit);
                final WheelView wv = (WheelView) popView.findViewById(R.id.wheelView);
                wv.setOffset(1);
                wv.setItems(countryStrList);

                // A one-element array, so the anonymous listeners below can change the current
                // choice even though captured locals must be effectively final.
                final String[] selectedCountry = new String[]{""};

                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        super.onSelected(selectedIndex, item);
                        selectedCountry[0] = item;
                    }
                });

                // Starts on the entry matching the label's current text, or on entry 0 when the
                // label is empty.
                int seletitonCountry = 0;
                if (mContryTv.getText().toString().length() > 0) {
                    seletitonCountry = countryStrList.indexOf(mContryTv.getText().toString());
                }
                wv.setSeletion(seletitonCountry);
                // Sets the choice to the starting entry, so pressing the button without scrolling
                // keeps the current country, or takes the first country when none was set.
                selectedCountry[0] = countryStrList.get(seletitonCountry);
                serachEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence c, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        for (int i = 0; i < countryStrList.size(); i++) {
                            String country = countryStrList.get(i);
                            if (country.toLowerCase().contains(editable.toString().toLowerCase())) {
                                wv.setSeletion(i);
                                selectedCountry[0] = country;
                            }
                        }
                    }
                });

                // The dialog cannot be cancelled and has only the confirm button, so it closes
                // only when that button is pressed.
                new AlertDialog.Builder(ContactActivity.this)
                        .setView(popView)
                        .setPositiveButton(getString(R.string.check),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int position) {
                                        // Updates the label only when a non-empty name is chosen;
                                        // the search event is logged only if the user typed in the
                                        // search box.
                                        if (selectedCountry[0] != null && selectedCountry[0].length() > 0) {
                                            mContryTv.setText(selectedCountry[0]);
                                            if (serachEdit.getText().toString().length() > 0) {
                                                sendFirbaseEventData("\u806f\u7d61\u6211\u5011"
                                                        , "\u641c\u5c0b\u570b\u5bb6\u5217\u8868");
                                            }
                                        }
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * Sends the form when the network is up; otherwise it shows the network alert and shows no
     * progress dialog.
     */
    private void sendContact() {
        if (isNetConnect()) {
            showProgressDialog();
            // Optional fields are sent even when empty; the TreeMap keeps the keys in alphabetical
            // order.
            TreeMap<String, Object> bodyMap = new TreeMap<String, Object>();
            bodyMap.put("contactperson", mContactPersonEdit.getText().toString());
            bodyMap.put("email", mEmailEdit.getText().toString());
            bodyMap.put("website", mWebsiteEdit.getText().toString());
            bodyMap.put("country", mContryTv.getText().toString());
            bodyMap.put("subject", mSubjectEdit.getText().toString());
            bodyMap.put("comments", mMessageEdit.getText().toString());
            bodyMap.put("company", mCompanyEdit.getText().toString());
            bodyMap.put("phonenumber", mTelEdit.getText().toString());
            bodyMap.put("faxnumber", mFaxEdit.getText().toString());
            bodyMap.put("city", mCityEdit.getText().toString());
            bodyMap.put("address", mAddressEdit.getText().toString());

            // Adds the member's id and username only when both a stored account and a stored
            // password are non-empty.
            if (Config.getInstance(this).getMemberAccount().length() > 0
                    && Config.getInstance(this).getMemberPassword().length() > 0) {
                Member member = Config.getInstance(this).getMember();
                bodyMap.put("userid", String.valueOf(member.id));
                bodyMap.put("username", member.username);
            }

            // The request uses type DATA_SEND_CONTACT and id 0; both come back in the handler's
            // message data and pick the success or failure branch.
            mNetWorkPOST = NetWorkPOST.getInstance(mThreadHandler, API.sendContact(mDomain)
                    , bodyMap, API.DATA_SEND_CONTACT, 0);
            mNetWorkPOST.start();
        } else {
            showNetAlert();
        }
    }

    /**
     * Always logs and hides the progress dialog; the error dialog appears only for a non-empty
     * message.
     */
    private void sendFail(String errMsg) {
        Log.e(TAG, "sendFail errMsg=" + errMsg);
        dismissProgressDialog();
        if (errMsg != null && errMsg.length() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage(errMsg)
                    .show();
        }
    }

    /**
     * Confirms with a toast and returns to MainActivity. CLEAR_TOP with SINGLE_TOP means that if
     * MainActivity is already in the task, the activities above it, this one included, are
     * finished and that instance receives the intent instead of a new one being created.
     */
    public void sendSuccess() {
        Toast.makeText(this, getString(R.string.send_contact_ok), Toast.LENGTH_SHORT).show();
        dismissProgressDialog();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Runs on the thread that created it and receives both the network result and the parse result
     * for the request; the message bundle carries dataType, dataId, jsonObj and msg.
     */
    public class ThreadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Read before the switch because both parse cases use it to pick what to do.
            int dataType = data.getInt("dataType");
            switch (msg.what) {
                // The raw response arrives as a string; a JSONException is only logged, and
                // jsonObj is then passed on as null.
                case GET_JSON_FINISHEHED:
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(data.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.getMessage());
                    }
                    // ParseData gets this handler too, and the parse cases below deal with what it
                    // reports.
                    new ParseData(ContactActivity.this, mThreadHandler,
                            jsonObj, dataType, data.getInt("dataId")).start();
                    break;
                // Transport failures show the generic server error text rather than any detail
                // from the server.
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    sendFail(getString(R.string.server_error));
                    break;
                // An empty response only hides the progress dialog, with no message to the user.
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    dismissProgressDialog();
                    break;
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + data.get("dataId"));
                    // Only the contact-send type leads to the success path.
                    switch (dataType) {
                        case API.DATA_SEND_CONTACT:
                            sendSuccess();
                            break;
                    }
                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + data.get("dataId"));
                    String errMsg = data.getString("msg");
                    // Shows the server's message only for this request type and only when a
                    // message is present; otherwise it just hides the progress dialog.
                    if (dataType == API.DATA_SEND_CONTACT && errMsg != null) {
                        sendFail(errMsg);
                    } else {
                        dismissProgressDialog();
                    }
                    break;
            }
            // Passes the message on to the base Handler after it has been handled here.
            super.handleMessage(msg);
        }
    }
}
