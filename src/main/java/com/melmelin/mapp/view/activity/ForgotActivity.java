/*
 * Sends a password-reset request for the email typed on screen and reports the outcome. A tap on
 * the reset text checks that the field is not empty and then calls callServer, which starts a
 * NetWorkPUT thread when the device is online. Results come back as messages to ThreadHandler. A
 * received body is handed to a ParseData thread, which posts its own result to the same handler.
 * The handler ends in either sendSuccess, which shows a toast and closes the screen, or sendFail,
 * which shows a warning.
 */
package com.melmelin.mapp.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelin.mapp.R;
import com.melmelin.mapp.thread.NetWorkPUT;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private ThreadHandler mThreadHandler;
    private NetWorkPUT mNetWorkPUT;

    private View mContentView;

    private EditText mEmailEdit;
    private TextView mEmailTipTv;
    private TextView mRePassTv;

    private FrameLayout mMainFrameLayout;
    private LinearLayout mOutLinear;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();

        setAppBarTitle(getString(R.string.forgot_psw));
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mMainFrameLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        // The form is inflated with no parent and inserted at index 0 of the shared frame, so the
        // findViewById calls below can find its children only after addView has run.
        mContentView = getLayoutInflater().inflate(R.layout.contain_forgot, null);
        mMainFrameLayout.addView(mContentView, 0);

        mEmailEdit = (EditText) findViewById(R.id.emailEdit);
        mRePassTv = (TextView) findViewById(R.id.rePassTv);
        mEmailTipTv = (TextView) findViewById(R.id.emailTipTv);

        mEmailTipTv.setTextSize(getTextSize(2));
        mRePassTv.setTextSize(getTextSize(1));
        mEmailEdit.setTextSize(getTextSize(1));

        mOutLinear = (LinearLayout) findViewById(R.id.outLinear);

        // Only style 1 recolours the screen: it sets the main colour as the background and makes
        // all text and hint colours white. Any other style keeps the layout's own colours.
        if(mStyle == 1){
            mOutLinear.setBackgroundColor(getResources().getColor(R.color.main_color_1));

            mRePassTv.setTextColor(getResources().getColor(R.color.tx_white));
            mEmailTipTv.setTextColor(getResources().getColor(R.color.tx_white));
            mEmailEdit.setHintTextColor(getResources().getColor(R.color.tx_white));
            mEmailEdit.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void setData() {

    }

    @Override
    protected void initVars() {
        // The Handler is built here with no looper argument, so it handles messages on the looper
        // of the thread that constructs it. Both worker threads report through this single
        // instance.
        mThreadHandler = new ThreadHandler();
    }

    @Override
    protected void setListener() {
        mRePassTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only check is that the field is not empty, so text that is not an email
                // address still reaches the server.
                if(mEmailEdit.getText().toString().length() <= 0){
                    WarningAlert.showWarningAlert(ForgotActivity.this, getString(R.string.warning), getString(R.string.non_email));
                }else{
                    sendFirbaseEventData("會員管理", "發送忘記密碼郵件");
                    callServer();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        sendFirbaseEventData("忘記密碼", null);
    }

    private void callServer(){
        if(isNetConnect()){
            TreeMap<String, Object> mapData = new TreeMap<>();
            // The request body has a single key, the raw field text, and it is not trimmed.
            mapData.put("email", mEmailEdit.getText().toString());

            // data type 20: reset password mail
            mNetWorkPUT = NetWorkPUT.getInstance(mThreadHandler, API.resetMemberPassword(mDomain), mapData, API.DATA_REPASS, 0);
            mNetWorkPUT.start();
        }else{
            WarningAlert.showWarningAlert(this, getString(R.string.warning), getString(R.string.not_net));
        }
    }

    private void sendFail(String errMsg){
        Log.d(TAG, "sendFail, errMsg=" + errMsg);
        dismissProgressDialog();

        // The server-error text passes through unchanged, and any other message is replaced with
        // the generic email error. For example, a server reply of "no such user" is shown as the
        // email error string, while a network failure shows the server-error string.
        WarningAlert.showWarningAlert(this, getString(R.string.warning), getString(R.string.server_error).equals(errMsg) ? errMsg : getString(R.string.email_err));
    }

    /**
     * finish closes the screen right after the toast, and the toast still shows because it is not
     * tied to this activity's window.
     */
    private void sendSuccess(){
        Toast.makeText(this, getString(R.string.send_repass_success), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Messages come from NetWorkPUT and from ParseData. Each message carries a Bundle that holds
     * "dataType", "dataId", and either "jsonObj" or "msg", depending on the stage.
     */
    public class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "ThreadHandler handleMessage msg=" + msg);
            Bundle data = msg.getData();
            int dataType = data.getInt("dataType");
            JSONObject jsonObject;

            // message codes: 0 json received, 1 json error, 2 json null, 3 parse finished, 4 parse error
            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    try {
                        jsonObject = new JSONObject(data.getString("jsonObj"));
                    } catch (JSONException e) {
                        // A body that cannot be parsed is not treated as an error here; ParseData
                        // is still started, with a null object, and reports back.
                        jsonObject = null;
                        Log.e(TAG, "JSONException e=" + e.getMessage());
                    }

                    // The parse step runs on its own thread and posts PARSE_JSON_FINISHEHED or
                    // PARSE_JSON_ERROE back to this handler with the same dataType and dataId.
                    ParseData parseData = new ParseData(ForgotActivity.this, mThreadHandler, jsonObject, dataType, data.getInt("dataId"));
                    parseData.start();
                    break;

                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");

                    sendFail(getString(R.string.server_error));
                    break;

                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");

                    sendFail(getString(R.string.server_error));
                    break;

                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + data.get("dataId"));

                    // Only the reset-mail data type is acted on, so results of any other type are
                    // logged and ignored.
                    switch (dataType) {
                        case API.DATA_REPASS:
                            sendSuccess();
                            break;
                    }
                    break;

                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + data.get("dataId"));

                    String errMsg = data.getString("msg");

                    switch (dataType){
                        case API.DATA_REPASS:
                            // A missing parser message falls back to the server-error string,
                            // which sendFail then shows as it is rather than as the email error.
                            sendFail(errMsg != null ? errMsg : getString(R.string.server_error));
                            break;
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    }
}
