/*
 * One screen serves two modes chosen by an intent extra: registering a new member, or showing and
 * editing the stored member. initView builds the form and the list of labels and fields that
 * setTextSize and the style colours act on. initVars loads the stored Member, and setData fills
 * the form in account mode only. Submit checks the fields, then callServer sends them on a worker
 * thread, POST for registration and PUT for updates. ThreadHandler receives that thread's
 * messages, hands the JSON to ParseData, and ends in sendSuccess or sendFail, both of which close
 * the progress dialog opened by callServer.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.NetWorkPUT;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member data: extra "member_data_type" 2 registers a new member, 1 shows and updates the logged-in member.
 */
public class MemberActivity extends BaseActivity {
    /**
     * Log tag, taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Values of the "member_data_type" extra; the code checks for each one separately rather than
     * treating one as "everything else".
     */
    private static final int TYPE_ACCOUNT = 1;
    private static final int TYPE_REGIST = 2;

    private FrameLayout mMainFrameLayout;
    private View mContentView;
    private ScrollView mContentScrollView;
    private LinearLayout mPswLinear;

    private TextView mSubmitTv;
    private EditText mAccountEdit;
    private EditText mPasswordEdit;
    private EditText mPswCheckEdit;
    private EditText mEmailEdit;
    private EditText mNameEdit;
    private EditText mTelEdit;
    private EditText mCellEdit;
    private EditText mCompanyEdit;

    /**
     * Every label and field whose text size and style colour are set together; it is filled in
     * initView, so setTextSize needs initView to have run first.
     */
    private List<TextView> mTvList;

    /**
     * Mode read from the intent; it decides the title, the prefill, which checks run, and whether
     * the request is a POST or a PUT.
     */
    private int mDataType;
    /**
     * The member kept in Config, or an empty Member when none is stored; sendSuccess writes the
     * edited fields back into it and saves it.
     */
    private Member mMember;
    /**
     * Created in initVars and passed to the network threads, so their results are handled on the
     * looper of the thread that built it.
     */
    private ThreadHandler mThreadHandler;

    @Override
    protected void initView() {
        // Without the extra, the screen opens in registration mode.
        mDataType = getIntent().getIntExtra("member_data_type", TYPE_REGIST);

        setContentView(R.layout.activity_index);
        setAppBarUI();
        setAppBarTitle(getString(mDataType == TYPE_REGIST ? R.string.lay_register : R.string.lay_member_data));
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mMainFrameLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        // The form is inflated without a parent and added at index 0, so it is drawn beneath any
        // views the shared layout already holds in that frame.
        mContentView = getLayoutInflater().inflate(R.layout.contain_member, null);
        mMainFrameLayout.addView(mContentView, 0);

        mContentScrollView = (ScrollView) findViewById(R.id.contentScrollView);
        mPswLinear = (LinearLayout) findViewById(R.id.pswLinear);
        mSubmitTv = (TextView) findViewById(R.id.submitTv);
        mAccountEdit = (EditText) findViewById(R.id.accountEdit);
        mPasswordEdit = (EditText) findViewById(R.id.passwordEdit);
        mPswCheckEdit = (EditText) findViewById(R.id.pswCheckEdit);
        mEmailEdit = (EditText) findViewById(R.id.emailEdit);
        mNameEdit = (EditText) findViewById(R.id.nameEdit);
        mTelEdit = (EditText) findViewById(R.id.telEdit);
        mCellEdit = (EditText) findViewById(R.id.cellEdit);
        mCompanyEdit = (EditText) findViewById(R.id.companyEdit);

        mTvList = new ArrayList<>();
        // Labels, the submit button and the fields go into one list; EditText is a TextView, so
        // all of them take the same text size and colour calls.
        int[] ids = {R.id.submitTv, R.id.accountTv, R.id.pswTv, R.id.pswCheckTv, R.id.emailTv, R.id.nameTv, R.id.telTv,
                R.id.cellTv, R.id.companyTv, R.id.accountEdit, R.id.passwordEdit, R.id.pswCheckEdit, R.id.emailEdit,
                R.id.nameEdit, R.id.telEdit, R.id.cellEdit, R.id.companyEdit};
        for (int id : ids) {
            mTvList.add((TextView) findViewById(id));
        }

        // Style 1 gives the form the main_color_1 background and turns every listed text white.
        if (mStyle == 1) {
            mContentScrollView.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            for (TextView tv : mTvList) {
                tv.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    protected void initVars() {
        mThreadHandler = new ThreadHandler();
        // Runs here, after initView has filled mTvList; any earlier, the loop would find the list
        // still null.
        setTextSize();

        mMember = Config.getInstance(this).getMember();
        // With no stored member, an empty Member is used so that setData and sendSuccess can read
        // and write it without null checks.
        if (mMember == null) mMember = new Member();
    }

    @Override
    protected void setData() {
        // Registration leaves every field empty; only account mode prefills, and null fields in
        // the stored Member show as empty text.
        if (mDataType == TYPE_ACCOUNT) {
            // the account is the login key: shown, not changed; the password has its own screen
            mAccountEdit.setText(mMember.username);
            mAccountEdit.setEnabled(false);
            mPswLinear.setVisibility(View.GONE);

            mEmailEdit.setText(mMember.email);
            mNameEdit.setText(mMember.realname);
            mTelEdit.setText(mMember.tel);
            mCellEdit.setText(mMember.cellphone);
            mCompanyEdit.setText(mMember.company);
        }
    }

    @Override
    protected void setTextSize() {
        // The title uses size slot 0, and every listed label and field uses slot 1.
        getAppBarTitleTv().setTextSize(getTextSize(0));

        for (TextView tv : mTvList) {
            tv.setTextSize(getTextSize(1));
        }
    }

    @Override
    protected void setListener() {
        mSubmitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order; the first failure shows its alert and stops the submit. The
                // password checks apply only to registration. For example, registering account
                // "amy" with passwords "a1" and "a2" stops at the mismatch alert before the email
                // is checked.
                if (mAccountEdit.getText().toString().length() <= 0) {
                    WarningAlert.showWarningAlert(MemberActivity.this, getString(R.string.warning), getString(R.string.account_non));
                } else if (mDataType == TYPE_REGIST && mPasswordEdit.getText().toString().length() <= 0) {
                    WarningAlert.showWarningAlert(MemberActivity.this, getString(R.string.warning), getString(R.string.psw_non));
                } else if (mDataType == TYPE_REGIST && !mPasswordEdit.getText().toString().equals(mPswCheckEdit.getText().toString())) {
                    WarningAlert.showWarningAlert(MemberActivity.this, getString(R.string.warning), getString(R.string.new_password_not_same));
                } else if (mEmailEdit.getText().toString().length() <= 0) {
                    WarningAlert.showWarningAlert(MemberActivity.this, getString(R.string.warning), getString(R.string.non_email));
                } else {
                    // Only a form that passed every check is logged and sent.
                    sendFirbaseEventData("會員管理", mDataType == TYPE_REGIST ? "註冊會員" : "修改會員資料");
                    callServer();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, a screen event is logged with a name that
        // depends on the mode.
        sendFirbaseEventData(mDataType == TYPE_REGIST ? "註冊會員" : "帳號資訊", null);
    }

    private void callServer() {
        // When offline, nothing is sent and no progress dialog opens; showNetAlert tells the user
        // instead.
        if (isNetConnect()) {
            showProgressDialog();
            // Body fields common to both modes; a TreeMap keeps its keys in alphabetical order.
            TreeMap<String, Object> dataMap = new TreeMap<>();
            dataMap.put("email", mEmailEdit.getText().toString());
            dataMap.put("realname", mNameEdit.getText().toString());
            dataMap.put("tel", mTelEdit.getText().toString());
            dataMap.put("cellphone", mCellEdit.getText().toString());
            dataMap.put("company", mCompanyEdit.getText().toString());

            if (mDataType == TYPE_REGIST) {
                dataMap.put("username", mAccountEdit.getText().toString());
                dataMap.put("password", mPasswordEdit.getText().toString());

                // data type 23: registration
                NetWorkPOST.getInstance(mThreadHandler, API.getMemberRegister(mDomain), dataMap, API.DATA_MEM_REGIST, 0).start();
            } else {
                // Updates send the account and password held in Config rather than the form's
                // values, since the account field is locked and the password row hidden.
                dataMap.put("username", Config.getInstance(this).getMemberAccount());
                dataMap.put("password", Config.getInstance(this).getMemberPassword());

                // data type 22: member update
                NetWorkPUT.getInstance(mThreadHandler, API.getMemberUpdate(mDomain), dataMap, API.DATA_MEM_UPDATE, 0).start();
            }
        } else {
            showNetAlert();
        }
    }

    /**
     * Closes the dialog opened by callServer before showing the message.
     */
    private void sendFail(String msg) {
        dismissProgressDialog();
        WarningAlert.showWarningAlert(this, getString(R.string.warning), msg);
    }

    private void sendSuccess(int dataType) {
        dismissProgressDialog();

        // The handler passes back the dataType the request was started with, which tells a
        // registration apart from an update.
        if (dataType == API.DATA_MEM_REGIST) {
            // Not cancelable, so only the confirm button finishes the activity.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.regist_success_tip))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // The sent values are copied into the member and saved through Config, so later reads
            // of the stored member see the update; username and password are left unchanged.
            mMember.email = mEmailEdit.getText().toString();
            mMember.realname = mNameEdit.getText().toString();
            mMember.tel = mTelEdit.getText().toString();
            mMember.cellphone = mCellEdit.getText().toString();
            mMember.company = mCompanyEdit.getText().toString();
            Config.getInstance(this).setMemberData(mMember);

            Toast.makeText(this, getString(R.string.member_update_success), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Messages are handled on the looper of the thread that created it in initVars, and
     * sendSuccess and sendFail touch views and dialogs from here.
     */
    public class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // dataType and dataId come back in the message bundle and are passed on, so ParseData
            // and sendSuccess know which request this was.
            int dataType = data.getInt("dataType");
            JSONObject result = null;

            // message codes: 0 json received, 1 json error, 2 json null, 3 parse finished, 4 parse error
            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    try {
                        // If the text is not valid JSON, the exception is only logged, and
                        // ParseData is still started with a null result.
                        result = new JSONObject(data.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.getMessage());
                    }
                    new ParseData(MemberActivity.this, mThreadHandler, result, dataType, data.getInt("dataId")).start();
                    break;
                // Both fetch failures show the generic server error.
                case GET_JSON_ERROE:
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_ERROE or NULL, what=" + msg.what);
                    sendFail(getString(R.string.server_error));
                    break;
                case PARSE_JSON_FINISHEHED:
                    sendSuccess(dataType);
                    break;
                case PARSE_JSON_ERROE:
                    // A message from the parser is shown as it stands; without one, the generic
                    // server error is used.
                    String respond = data.getString("msg");
                    Log.e(TAG, "PARSE_JSON_ERROE, msg=" + respond);
                    sendFail(respond != null ? respond : getString(R.string.server_error));
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
