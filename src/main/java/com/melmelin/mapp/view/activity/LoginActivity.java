/*
 * Handles member login and, after a login succeeds, can register the device for push
 * notifications. A tap on login checks both fields and POSTs the credentials. ThreadHandler hands
 * the reply to ParseData and then picks the next step by data type. If a stored FCM token exists,
 * the handler fetches the current Firebase token and calls registerInBackground, which checks
 * READ_PHONE_STATE. It then calls sendRegistrationDataToServer, with or without the device id. The
 * notification reply, whether it succeeds or fails, ends in loginSuccess, which returns
 * RESULT_CODE_LOGIN to the caller. mFcmToken and the two flags are shared between these callbacks
 * and the background task.
 */
package com.melmelin.mapp.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private ThreadHandler mThreadHandler;
    private NetWorkPOST mNetWorkPOST;
    private NetWorkGET mNetWorkGET;

    private View mContentView;

    private EditText mAccountEdit;
    private EditText mPasswordEdit;

    private TextView mRegistTv;
    private TextView mLoginTv;
    private TextView mForgotTv;

    private TextView mAccountTipTv;
    private TextView mPswTipTv;

    private FrameLayout mMainFrameLayout;

    private LinearLayout mOutLinear;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();

        setAppBarTitle(getString(R.string.login));
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mMainFrameLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        mContentView = getLayoutInflater().inflate(R.layout.contain_login, null);
        mMainFrameLayout.addView(mContentView, 0);

        mOutLinear = (LinearLayout) findViewById(R.id.outLinear);
        mForgotTv = (TextView) findViewById(R.id.forgotTv);
        // The resource string is reused with a question mark appended, instead of a separate
        // string.
        mForgotTv.setText(getString(R.string.forgot_psw) + "?");
        mLoginTv = (TextView) findViewById(R.id.loginTv);
        mRegistTv = (TextView) findViewById(R.id.registTv);
        mAccountTipTv = (TextView) findViewById(R.id.accountTipTv);
        mPswTipTv = (TextView) findViewById(R.id.pswTipTv);
        mAccountEdit = (EditText) findViewById(R.id.accountEdit);
        mPasswordEdit = (EditText) findViewById(R.id.passwordEdit);

        mForgotTv.setTextSize(getTextSize(2));
        mLoginTv.setTextSize(getTextSize(1));
        mRegistTv.setTextSize(getTextSize(1));
        mAccountTipTv.setTextSize(getTextSize(1));
        mPswTipTv.setTextSize(getTextSize(1));

        mAccountEdit.setTextSize(getTextSize(1));
        mPasswordEdit.setTextSize(getTextSize(1));

        // Style 1 recolours every label and both input fields white on the main colour. Other
        // styles keep the layout's colours.
        if(mStyle == 1){
            mOutLinear.setBackgroundColor(getResources().getColor(R.color.main_color_1));

            mForgotTv.setTextColor(getResources().getColor(R.color.tx_white));
            mLoginTv.setTextColor(getResources().getColor(R.color.tx_white));
            mRegistTv.setTextColor(getResources().getColor(R.color.tx_white));
            mAccountTipTv.setTextColor(getResources().getColor(R.color.tx_white));
            mPswTipTv.setTextColor(getResources().getColor(R.color.tx_white));

            mAccountEdit.setTextColor(getResources().getColor(R.color.tx_white));
            mPasswordEdit.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void setData() {

    }

    @Override
    protected void initVars() {
        mThreadHandler = new ThreadHandler();

        // For each signing certificate of this package, a SHA digest of its bytes is logged in
        // Base64. Only the log reads this value, and both lookup failures are caught and ignored.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    @Override
    protected void setListener() {
        mForgotTv.setOnClickListener(mBtClicker);
        mLoginTv.setOnClickListener(mBtClicker);
        mRegistTv.setOnClickListener(mBtClicker);
    }

    /**
     * One shared listener serves all three text buttons and tells them apart by view id.
     */
    private View.OnClickListener mBtClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.forgotTv:
                    sendFirbaseEventData("會員管理", "忘記密碼");
                    Intent goForgotIntent = new Intent(LoginActivity.this, ForgotActivity.class);
                    startActivity(goForgotIntent);
                    break;

                case R.id.loginTv:
                    // Empty account is checked before empty password, so when both are blank only
                    // the account warning appears.
                    if(mAccountEdit.getText().toString().length() <= 0){
                        WarningAlert.showWarningAlert(LoginActivity.this, getString(R.string.warning), getString(R.string.account_non));
                    }else if(mPasswordEdit.getText().toString().length() <= 0){
                        WarningAlert.showWarningAlert(LoginActivity.this, getString(R.string.warning), getString(R.string.psw_non));
                    }else{
                        sendFirbaseEventData("會員管理", "一般登入");

                        callServer();
                    }
                    break;
                case R.id.registTv:
                    sendFirbaseEventData("會員管理", "申請h入會員");
                    Intent goMemberIntent = new Intent(LoginActivity.this, MemberActivity.class);
                    // Passes 2 as member_data_type to MemberActivity.
                    goMemberIntent.putExtra("member_data_type", 2);
                    startActivity(goMemberIntent);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        sendFirbaseEventData("會員登入", null);
    }

    private void callServer(){
        if(isNetConnect()){
            // TreeMap keeps its keys sorted, so the body is built in the order now_login,
            // password, username, whatever the order of the put calls. For a package named
            // "com.example", now_login becomes "android-com.example".
            TreeMap<String, Object> mapData = new TreeMap<>();
            mapData.put("username", mAccountEdit.getText().toString());
            mapData.put("password", mPasswordEdit.getText().toString());
            mapData.put("now_login", "android-" + getApplicationInfo().packageName);

            // data type 19: login
            mNetWorkPOST = NetWorkPOST.getInstance(mThreadHandler, API.getLogin(mDomain), mapData, API.DATA_LOGIN, 0);
            mNetWorkPOST.start();

            // The progress dialog is shown after the thread starts. It is dismissed by
            // loginSuccess or loginFail, and one of these is reached from every handler path for
            // the login data type.
            showProgressDialog();
        }else{
            WarningAlert.showWarningAlert(this, getString(R.string.warning), getString(R.string.not_net));
        }
    }

    private void loginSuccess(){
        dismissProgressDialog();

        Intent backIntent = new Intent();
        // The Intent sent back is empty; the caller learns only the result code.
        setResult(RESULT_CODE_LOGIN, backIntent);
        finish();
    }

    private void loginFail(String errMsg){
        Log.e(TAG, "loginFail errMsg=" + errMsg);
        dismissProgressDialog();

        // The server-error string is shown unchanged, and every other failure text becomes the
        // generic wrong-login message. For example, "invalid password" from the server is shown as
        // login_wrong.
        WarningAlert.showWarningAlert(this, getString(R.string.warning), getString(R.string.server_error).equals(errMsg) ? errMsg : getString(R.string.login_wrong));
    }

    private void backMain(){
        Intent backIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task and
        // removes the activities above it, instead of stacking a new copy.
        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(backIntent);
    }

    /**
     * Set to true once registration has been sent, or once the permission is known to be granted.
     */
    boolean isRequestReturn = false;
    boolean isRegistThreadLive = false;
    private String mFcmToken;

    /**
     * Returns true only when READ_PHONE_STATE is already granted. On both false paths,
     * registration goes on elsewhere: it is sent at once without a device id, or it waits for
     * onRequestPermissionsResult.
     */
    private boolean isReadPhonePermission(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the user has already refused, the request is not repeated; registration is sent
            // straight away without the device id.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                Log.d(TAG, "用戶拒絕過這個權限了");
                isRequestReturn = true;
                sendRegistrationDataToServer(mFcmToken, false);
            } else {
                Log.d(TAG, "申請授權");

                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);//判斷是否需要 向用戶解釋，為什麼要申請該權限

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_CODE_READ_PHONE_STATE);
            }

            // Returning false stops the background task from sending a second registration,
            // because the branches above have already sent it or left it to the permission
            // callback.
            return false;
        }else{
            isRequestReturn = true;

            return true;
        }
    }

    /**
     * Runs the permission check and the registration call in an AsyncTask. isRegistThreadLive is
     * true from the start of doInBackground until onPostExecute.
     */
    private void registerInBackground() {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... voids) {
                isRegistThreadLive = true;

                // Runtime permissions exist only from Android M. On older versions the permission
                // is granted at install, so the device id is always sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(isReadPhonePermission()){
                        sendRegistrationDataToServer(mFcmToken, true);
                    }
                }else{
                    isRequestReturn = true;

                    sendRegistrationDataToServer(mFcmToken, true);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                isRegistThreadLive = false;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute(null, null, null);
    }

    @SuppressLint("MissingPermission")
    private void sendRegistrationDataToServer(String token, boolean isPermissionGranted){
        // The site row is looked up by mSiteid, and its siteid becomes the "site" field.
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);

        Map<String, Object> mapData = new HashMap<>();
        mapData.put("site", String.valueOf(siteData.siteid));

        // The device id is read only on paths where the permission is granted; on the denied paths
        // the key is left out entirely.
        if(isPermissionGranted){
            TelephonyManager telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            Log.d(TAG, "sendRegistrationDataToServer deviceid=" + deviceId);
            mapData.put("device_id", deviceId);
        }

        mapData.put("fcm_token",  token);
        // The member id is read from Config at send time. It is sent as text, together with the
        // token fetched after login.
        mapData.put("userid",  String.valueOf(Config.getInstance(this).getMemberId()));

        // data type 24: notification registration
        mNetWorkPOST = NetWorkPOST.getInstance(mThreadHandler, API.getNotificationRegist(getString(R.string.notify_domain)), mapData, API.DATA_REGIST_NOTIFICATION, 0);
        // The request goes to the notification domain from resources, not to mDomain, and its
        // reply is routed by DATA_REGIST_NOTIFICATION.
        mNetWorkPOST.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_READ_PHONE_STATE) {
            // An empty grantResults array, which the platform can pass when the request is
            // interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendRegistrationDataToServer(mFcmToken, true);
            } else {
                alertPermisionDenied();
            }
        }
    }

    /**
     * The dialog cannot be cancelled. Its only button sends the registration without a device id,
     * so a denied permission still leads to loginSuccess once the reply arrives.
     */
    private void alertPermisionDenied(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.notify_wrong))
                .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendRegistrationDataToServer(mFcmToken, false);
                        isRequestReturn = true;
                    }
                })
                .setCancelable(false)
                .show();
    }

    public class ThreadHandler extends Handler {
        /**
         * Stores the member in Config, with its password replaced by the text currently in the
         * password field.
         */
        public void setMember(Member member){
            member.password = mPasswordEdit.getText().toString();

            Config.getInstance(LoginActivity.this).setMemberData(member);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int dataType = data.getInt("dataType");

            JSONObject jsonObj;
            // message codes: 0 json received, 1 json error, 2 json null, 3 parse finished, 4 parse error
            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    try {
                        // If the body is malformed, jsonObj is null and ParseData still runs, so
                        // the error is reported through PARSE_JSON_ERROE rather than here.
                        jsonObj = new JSONObject(data.getString("jsonObj"));
                    } catch (JSONException e) {
                        jsonObj = null;
                        Log.e(TAG, "JSONException e=" + e.getMessage());
                    }

                    // The parser thread posts back to this same handler, and that second message
                    // drives the PARSE_JSON_* cases below.
                    ParseData parseData = new ParseData(LoginActivity.this, mThreadHandler, jsonObj, dataType, data.getInt("dataId"));
                    parseData.start();
                    break;

                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");

                    loginFail(getString(R.string.server_error));
                    break;

                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");

                    loginFail(getString(R.string.server_error));
                    break;

                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + data.get("dataId"));

                    // data types: 19 login, 23 registration, 24 notification registration
                    switch (dataType){
                        case API.DATA_LOGIN:
                            // When no FCM token is stored in Config, login finishes at once and no
                            // notification registration is made.
                            if(Config.getInstance(LoginActivity.this).getFCMToken().isEmpty()){
                                loginSuccess();
                            }else{
                                // Both listeners are bound to this activity, so they are not
                                // delivered after it is destroyed. On success the fresh token is
                                // stored in mFcmToken before the background registration reads it.
                                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(LoginActivity.this,
                                        new OnSuccessListener<InstanceIdResult>() {
                                            @Override
                                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                                mFcmToken = instanceIdResult.getToken();

                                                Log.i("FCM", "mFcmToken=" + mFcmToken);

                                                registerInBackground();
                                            }
                                        })
                                        .addOnFailureListener(LoginActivity.this, new OnFailureListener() {
                                            // A failure to get a token does not block login; the
                                            // screen closes without registering.
                                            @Override
                                            public void onFailure(Exception e) {
                                                loginSuccess();
                                            }
                                        });
                            }
                            break;

                        // Shows a non-cancellable confirmation with a single button. Unlike the
                        // other cases, it does not close the screen.
                        case API.DATA_MEM_REGIST:
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setMessage(getString(R.string.regist_success_tip))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.check), null)
                                    .show();
                            break;

                        // Login finishes only after the notification reply arrives, so the
                        // progress dialog stays up through the whole chain.
                        case API.DATA_REGIST_NOTIFICATION:
                            loginSuccess();
                            break;
                    }
                    break;

                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + data.get("dataId"));

                    String errMsg = data.getString("msg");

                    switch (dataType){
                        case API.DATA_LOGIN:
                            loginFail(errMsg);
                            break;

                        case API.DATA_MEM_REGIST:
                            // A registration error counts as success only when the server text
                            // matches this exact already-exists message; any other text is
                            // ignored.
                            if(errMsg.equals("會員帳號已經存在")){
                                loginSuccess();
                            }
                            break;

                        // A failed notification registration still completes the login, just as a
                        // successful one does.
                        case API.DATA_REGIST_NOTIFICATION:
                            loginSuccess();
                            break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
