/*
 * Screen where a member changes their password. initView builds the layout, and initVars then
 * collects the views it found and loads the stored member, so initVars needs initView to have run
 * first. The submit click checks the three fields locally, then callServer sends a PUT on a
 * NetWorkPUT thread. ThreadHandler gets the raw JSON, passes it to a ParseData thread that reports
 * back to the same handler, and on a parsed success saves the member with the new password and
 * closes the screen.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Member;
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
 * 描述:變更密碼頁面
 */
public class ChangePasswordActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    //排版
    private FrameLayout mMainFrameLayout;
    private View mContentView;
    private ScrollView mContentScrollView;

    private TextView mSubmitTv;
    private TextView mOldPswTv;
    private TextView mNewPswTv;
    private TextView mNewPswCheckTv;

    private EditText mOldPswEdit;
    private EditText mNewPswEdit;
    private EditText mNewPswCheckEdit;

    private List<TextView> mTvList;
    private List<EditText> mEditList;


    private NetWorkPUT mNetWorkPUT;
    private ChangePasswordActivity.ThreadHandler mThreadHandler;
    private Member mMember;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);

        setAppBarUI();
        setAppBarTitle( getString(R.string.change_password) );
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        // 主功能內容
        mMainFrameLayout = (FrameLayout) findViewById(R.id.outFrmLayout);

        // Inflated with no parent and added at index 0, so it sits beneath any other children of
        // outFrmLayout. The findViewById calls below can find its views only because it is
        // attached first.
        mContentView = getLayoutInflater().inflate(R.layout.contain_change_password,null);
        mMainFrameLayout.addView(mContentView, 0);

        mSubmitTv =         (TextView) findViewById(R.id.submitTv);
        mOldPswTv =         (TextView) findViewById(R.id.oldPswTv);
        mNewPswTv =         (TextView) findViewById(R.id.newPswTv);
        mNewPswCheckTv =    (TextView) findViewById(R.id.newPswCheckTv);

        mOldPswEdit =           (EditText) findViewById(R.id.oldPswEdit);
        mNewPswEdit =           (EditText) findViewById(R.id.newPswEdit);
        mNewPswCheckEdit =      (EditText) findViewById(R.id.newPswCheckEdit);

        mContentScrollView = (ScrollView) findViewById(R.id.contentScrollView);

        // When mStyle is 1, the scroll area gets the main_color_1 background and every label and
        // input gets white text.
        if( mStyle == 1){
            mContentScrollView.setBackgroundColor( getResources().getColor(R.color.main_color_1) );

            mSubmitTv.setTextColor( Color.WHITE );

            mOldPswTv.setTextColor(Color.WHITE);
            mNewPswTv.setTextColor(Color.WHITE);
            mNewPswCheckTv.setTextColor(Color.WHITE);

            mOldPswEdit.setTextColor(Color.WHITE);
            mNewPswEdit.setTextColor(Color.WHITE);
            mNewPswCheckEdit.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void initVars() {
        // Network and parse threads report to this handler, so it is created here before any
        // request can be sent.
        mThreadHandler = new ThreadHandler();

        mTvList = new ArrayList<>();
        mTvList.add( mSubmitTv );

        mTvList.add( mOldPswTv );
        mTvList.add( mNewPswTv );
        mTvList.add( mNewPswCheckTv );


        mEditList = new ArrayList<>();
        mEditList.add( mOldPswEdit );
        mEditList.add( mNewPswEdit );
        mEditList.add( mNewPswCheckEdit );

        // Called only after both lists are filled, so the loops in setTextSize reach every view.
        setTextSize();

        // Kept so callServer can set the new password on it and sendSuccess can save it.
        mMember = Config.getInstance(this).getMember();

    }

    @Override
    protected void setData() {

    }
    @Override
    protected void setTextSize() {
        // Size 0 applies to the app bar title and size 1 to every label and input; the null checks
        // let this run safely before initVars has built the lists.
        getAppBarTitleTv().setTextSize( getTextSize(0) );

        if( mTvList != null && mTvList.size() > 0 ){
            for( TextView data : mTvList ){
                data.setTextSize( getTextSize(1) );
            }
        }

        if( mEditList != null && mEditList.size() > 0 ){
            for( EditText data : mEditList ){
                data.setTextSize(getTextSize(1));
            }
        }
    }

    @Override
    protected void setListener() {
        mSubmitTv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order and stop at the first failure: any empty field, then an old
                // password that differs from the one stored in Config, then new and confirm fields
                // that differ. The request is sent only if all three pass.
                if( mNewPswEdit.getText().toString().equals("") || mNewPswCheckEdit.getText().toString().equals("") || mOldPswEdit.getText().toString().equals("") ){
                    WarningAlert.showWarningAlert(ChangePasswordActivity.this, getString(R.string.warning), getString(R.string.data_wrong));
                }else if( !mOldPswEdit.getText().toString().equals( Config.getInstance(ChangePasswordActivity.this).getMemberPassword() ) ){
                    WarningAlert.showWarningAlert(ChangePasswordActivity.this, getString(R.string.warning), getString(R.string.pass_wrong));
                }else if( !mNewPswEdit.getText().toString().equals( mNewPswCheckEdit.getText().toString() ) ){
                    WarningAlert.showWarningAlert(ChangePasswordActivity.this, getString(R.string.warning), getString(R.string.new_password_not_same));
                }else{
                    // The analytics event is sent before the network check, so it is recorded even
                    // when callServer only shows the offline alert.
                    sendFirbaseEventData("會員管理", "修改密碼");
                    callServer();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen logs the view again.
        sendFirbaseEventData("變更密碼", null);
    }

    /**
     * 呼叫後台送出資料
     */
    private void callServer(){

        if (isNetConnect()) {
            showProgressDialog();
            // TreeMap keeps the request keys sorted by name.
            TreeMap<String, Object> dataMap = new TreeMap<>();
            dataMap.put("username", Config.getInstance(this).getMemberAccount() );
            dataMap.put("password", mOldPswEdit.getText().toString());
            dataMap.put("new_password", mNewPswEdit.getText().toString());

            // The new password is set only on the in-memory member here; it is saved through
            // Config only in sendSuccess, after the server accepts it.
            mMember.password = mNewPswEdit.getText().toString();

            // DATA_MEM_UPDATE is the data type that comes back in each message, and ThreadHandler
            // switches on it to pick sendFail or sendSuccess.
            mNetWorkPUT = NetWorkPUT.getInstance( mThreadHandler, API.getMemberUpdate(mDomain), dataMap, API.DATA_MEM_UPDATE, 0);
            mNetWorkPUT.start();
        }else{
            showNetAlert();
        }
    }

    /**
     * Used when the server or parser rejects the update. It shows the message in a plain dialog
     * and keeps the screen open so the member can try again.
     */
    private void sendFail( String msg ){
        dismissProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
        builder.setMessage(msg)
                .show();
    }

    /**
     * Saves the member holding the new password, confirms with a toast, and closes the screen.
     */
    private void sendSuccess(){
        Config.getInstance(this).setMemberData(mMember);
        Toast.makeText(ChangePasswordActivity.this, getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
        dismissProgressDialog();

        finish();
    }

    public class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int dataId;
            int dataType;
            String respond;
            JSONObject result = null;

            // dataId and dataType are read up front for every message, though only the parse cases
            // use dataType.
            dataId = data.getInt("dataId");
            dataType = data.getInt("dataType");
            switch(msg.what){
                case GET_JSON_FINISHEHED: //netWork 收到資料
                    try {
                        // If the text is not valid JSON, result stays null and is still handed to
                        // ParseData, which then reports a parse result for it.
                        result = new JSONObject(data.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.getMessage());
                    }
                    ParseData parseData = new ParseData( ChangePasswordActivity.this, mThreadHandler, result, dataType, dataId );
                    parseData.start();

                    break;
                // Fetch errors and empty replies only hide the progress dialog; the member sees no
                // message and stays on the screen.
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    dismissProgressDialog();
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    dismissProgressDialog();
                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + data.get("dataId"));

                    respond = data.getString("msg");

                    switch (dataType){
                        case API.DATA_MEM_UPDATE:
                            // A parse error without a "msg" value falls back to the generic
                            // server_error text.
                            sendFail( respond != null ? respond : getString(R.string.server_error) );
                            break;
                        default:
                            break;
                    }

                    break;
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + data.get("dataId") );

                    switch (dataType){
                        case API.DATA_MEM_UPDATE:
                            // Only an update result finishes the screen; other data types are
                            // ignored.
                            sendSuccess();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
