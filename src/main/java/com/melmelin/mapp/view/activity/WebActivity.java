/*
 * Shows a web page inside the app, loaded from an Intent extra as a URL, as an HTML string set
 * against the site address, or as a POST with a form-encoded body. After each page finishes, it
 * fills named form inputs from a map by running injected JavaScript. The WebViewClient handles
 * special links: PDF links go to a background download that opens the saved file in a PDF viewer,
 * tel: and mailto: links go to system apps, and YouTube links are remembered so that a receiver
 * registered in onPause can reload them on Home or screen off. On destroy, when the activity was
 * launched with the "cart" tag, it reads the PHPSESSID cookie for the cart URL and starts a cart
 * request, whose reply ThreadHandler parses. The PDF URL waiting for storage permission is shared
 * between the link handler and the permission callback.
 */
package com.melmelin.mapp.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.FileManager;
import com.melmelin.mapp.util.Log;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initVars dereferences mWv and setListener dereferences mCrossImg, and both are assigned in
 * initView, so initView must run before those hooks.
 */
public class WebActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();


    //-----field
    private View mContentView;

    /**
     * Close button, made visible in initView; tapping it asks for confirmation before finishing
     * the activity.
     */
    private ImageView mCrossImg;
    private WebView mWv;
    private ProgressBar mProgressBar;
    private FrameLayout mOutFrmLayout;

    /**
     * While true, the next finished page that has form params skips the script injection and
     * resets the flag, so exactly one injection is skipped.
     */
    private boolean isCartReload = false;
    public static String mLang = "www";
    /**
     * Keys for Intent extras; setData tries WV_URL, then WV_HTML, then WV_URL_POST, and loads only
     * the first one present, while WV_TAG decides in onDestroy whether the cart request is sent.
     */
    public final static String WV_TAG = "tag", WV_TITLE = "title",
            WV_URL = "url", WV_HTML = "html", WV_URL_POST = "url_post", WV_URL_POST_PARAMS = "url_post_paramas",
            WV_FORM_PARAMS = "url_form_paramas", WV_BLANK = "blank";

    /**
     * Maps form input names to values for injection; only entries whose value is a String produce
     * a statement, and a null map means no injection.
     */
    private Map<String, Object> mWvFormParams;
    //表單資料用JS塞資料
    private StringBuilder mScript;
    //----initViews
    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();
        setAppBarTitle(getIntent().getStringExtra("app_bar_title"));
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        // Inserting at index 0 puts the web content first in the frame's drawing order, so any
        // other children of the frame draw over it.
        mContentView = getLayoutInflater().inflate(R.layout.contain_web, null);
        mOutFrmLayout.addView(mContentView, 0);

        // These lookups run after the inflated content is added to the frame, which is what makes
        // its views reachable through the activity's findViewById.
        mWv = (WebView) findViewById(R.id.wv);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mCrossImg = (ImageView) findViewById(R.id.imgCross);
        mCrossImg.setVisibility(View.VISIBLE);
    }

    //----initVars
    @Override
    protected void initVars() {

        // The cast is unchecked; the value is null when the extra is absent, which turns off
        // injection in onPageFinished.
        mWvFormParams = (Map<String, Object>) getIntent().getSerializableExtra(WV_FORM_PARAMS);
        initWebSettings(mWv);

        mWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                // The bar is shown at each page start, hidden at finish, and filled in between by
                // onProgressChanged in the chrome client.
                mProgressBar.setVisibility(View.VISIBLE);
                Log.d(TAG, "onPageStarted, url=" + url);
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted, end");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                Log.d(TAG, "onPageFinished, url=" + url);

                //表單資料用JS塞資料
                if (mWvFormParams != null && mWvFormParams.size() > 0) {
                    // The script is rebuilt on every page finish; for example, {"email": "a'b"}
                    // yields document.getElementsByName('email')[0].value='a\'b'; and targets the
                    // first element with that name.
                    mScript = new StringBuilder();

                    for (Map.Entry<String, Object> entry : mWvFormParams.entrySet()) {
                        String key = entry.getKey();
                        // Values that are not String, such as numbers or booleans, add no
                        // statement, so a map holding only such values leaves the script empty and
                        // nothing runs.
                        if (entry.getValue() instanceof String) {
                            String value = String.valueOf(entry.getValue());
                            mScript.append("document.getElementsByName('" +
                                    escapeJs(key) + "')[0].value='" + escapeJs(value) + "';");
                        }
                    }
                    Log.d(TAG, "isCartReload=" + isCartReload + ", mScript=" + mScript.toString());
                    if (!isCartReload) {
                        if (mScript.length() > 0) {
                            // evaluateJavascript exists from API 19 (KITKAT); older devices run
                            // the same script through a javascript: URL instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript(mScript.toString(), null);
                            } else {
                                view.loadUrl("javascript:" + mScript.toString());
                            }
                        }
                    } else
                        isCartReload = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url=" + url);


                // The checks use substring matching and run in this order, so any URL containing
                // ".pdf" anywhere is treated as a download before the tel: and mailto: tests.
                if (url.contains(".pdf")) {//為pdf則下載
                    Log.d(TAG, ".pdf攔截");
                    // Below API 23 permissions are granted at install and the download starts at
                    // once; on 23 and newer it starts after the runtime check, or after the grant.
                    if (Build.VERSION.SDK_INT >= 23) {
                        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Log.d(TAG, "檢查權限");
                        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "沒有權限");
                            // A true rationale means the user has already refused once, so the
                            // dialog sends them to the app's settings screen instead of asking
                            // again; mPdfUrl is not stored on this path, so a grant made in
                            // settings starts no download.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(WebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                new AlertDialog.Builder(WebActivity.this)
                                        .setTitle(getString(R.string.warning))
                                        .setMessage(WebActivity.this.getString(R.string.download_permission_requir))
                                        .setPositiveButton(WebActivity.this.getString(R.string.check), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // The package: URI makes the settings screen open on
                                                // this app's details page; NEW_TASK lets it start as
                                                // its own task.
                                                Uri uri = Uri.fromParts("package", WebActivity.this.getPackageName(), null);
                                                intent.setData(uri);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                WebActivity.this.startActivity(intent);

                                            }
                                        })
                                        .show();

                            } else {
                                Log.d(TAG, "申請授權");
                                // Saved so that onRequestPermissionsResult can download this link
                                // once request code 100 is granted.
                                mPdfUrl = url;
                                ActivityCompat.shouldShowRequestPermissionRationale(WebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                //進行權限請求
                                ActivityCompat.requestPermissions(WebActivity.this,
                                        new String[] {
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        100);


                            }
                        } else {
                            Log.d(TAG, "授權ok");
                            // The permission is already held, so the download starts right away.
                            new DownloadFileFromURL().execute(url);
                        }
                    } else {
                        new DownloadFileFromURL().execute(url);
                    }
                    // Returning false lets the WebView go on loading the URL itself, in addition
                    // to the download.
                    return false;
                } else if (url.contains("tel:")) {//攔截撥電話的URL
                    Log.d(TAG, "電話攔截");
                    // The dial screen only fills in the number; it needs no CALL_PHONE grant, so it
                    // opens whether or not that grant is asked for on API 23 and newer.
                    view.stopLoading();//先停止加載這個url
                    if (Build.VERSION.SDK_INT >= 23) {
                        int hasCallPhonePermission = ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.CALL_PHONE);
                        if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE);
                        }
                    }
                    // ACTION_DIAL with the tel: URI opens the dialer with the number filled in but
                    // not called.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));//url為a標籤href的url
                    startActivity(intent);//開啟打電話的系統自帶界面
                    return false;//false代表我的app沒有對這個url進行操作
                } else if (url.contains("mailto:")) {//攔截撥email的URL
                    Log.d(TAG, "Email攔截");
                    view.stopLoading();//先停止加載這個url
                    try {
                        // ACTION_SENDTO with a mailto: URI limits the choice to mail apps, and the
                        // subject is the app name, a dash, and the mail_service text.
                        Intent intent = new Intent();
                        intent.setType("message/rfc822");
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse(url));//url為a標籤href的url
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "-" +
                                getString(R.string.mail_service));
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        Log.e(TAG, "ActivityNotFoundException e=" + e.getMessage());
                        // When no app can handle the intent, the user sees a toast instead of a
                        // crash.
                        Toast.makeText(WebActivity.this, getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
                    }
                    return false;//false代表我的app沒有對這個url進行操作
                }

                // Once any of these prefixes is seen, isYoutube stays true for the life of the
                // activity, and later YouTube links replace mYoutubeUrl.
                if (url.contains("https://youtu.be/") || url.contains("https://www.youtube.com") || url.contains("https://m.youtube.com/")) {
                    isYoutube = true;
                    mYoutubeUrl = url;
                }
                // Every other link is loaded in this same WebView; returning true tells the
                // WebView that the load has already been handled here.
                view.loadUrl(url);
                return true;
            }

        });
        mWv.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100 and goes straight into the bar.
                mProgressBar.setProgress(newProgress);
            }

        });
    }

    /**
     * 將字串跳脫後放入JS單引號字串內
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example, a\b'c becomes a\\b\'c, which is safe inside the
        // single-quoted JS literals built in onPageFinished.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered only after a YouTube link was opened, once, and stays until
        // onDestroy; it reloads that URL on Home or screen off.
        if (isYoutube && !isReceiverRegistered) {
            // SCREEN_ON is registered, but the receiver takes no action on it.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            this.registerReceiver(homeAndLockReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 is the storage request made for a PDF link; once granted, that link is
        // downloaded without another tap.
        if (requestCode == 100 && mPdfUrl != null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new DownloadFileFromURL().execute(mPdfUrl);
            // Cleared so that a later result for the same code does not download the file again.
            mPdfUrl = null;
        }
    }

    //-----setData
    @Override
    protected void setData() {


        // When offline, only the network alert is shown and no page is loaded.
        if (!isNetConnect()) {
            showNetAlert();
        } else {

            String wvUrl = getIntent().getStringExtra(WV_URL);
            String wvHtml = getIntent().getStringExtra(WV_HTML);
            String wvUrlPost = getIntent().getStringExtra(WV_URL_POST);

            if (wvUrl != null) {
                Log.d(TAG, "setData,wvUrl=" + wvUrl);
                mWv.loadUrl(wvUrl);
            } else if (wvHtml != null) {
                Log.d(TAG, "setData,wvHtml=" + wvHtml);
                //存取相對位置的css.js
                String baseUrl = mDomain.replace("api/", "");
                // Removing "api/" from the inherited mDomain gives the base address, so relative
                // css and js links in the HTML resolve against it.
                mWv.loadDataWithBaseURL(baseUrl, wvHtml, "text/html", "UTF-8", null);
            } else if (wvUrlPost != null) {
                Log.d(TAG, "setData,wvUrlPost=" + wvUrlPost);
                // The POST body is built from the map as URL-encoded key=value pairs joined by "&";
                // a missing map gives a null body.
                String params = getBodyParamas((Map<String, String>) getIntent().getSerializableExtra(WV_URL_POST_PARAMS));
                // With no params the body stays null; Uri.encode escapes non-ASCII characters, so
                // getBytes in the default charset yields the same ASCII bytes.
                byte[] postData = null;
                if (params != null)
                    postData = params.getBytes();
                mWv.postUrl(wvUrlPost, postData);
            }
        }
    }

    //-----setListener
    @Override
    protected void setListener() {
        mCrossImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button has no listener and only dismisses; the positive button
                // finishes the activity.
                new AlertDialog.Builder(WebActivity.this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.chech_close_wv))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only at the first page does it finish, with no
        // enter animation and R.anim.activity_exit as the exit animation.
        if (mWv.canGoBack()) {
            mWv.goBack();
        } else if (mWv.canGoBack()) {
            mWv.goBack();
        } else {
            finish();
            overridePendingTransition(0, R.anim.activity_exit);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("MBA \u5167\u5efa\u7db2\u9801", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy start");

        // Read here because the cart request below is sent only for the "cart" tag.
        String tag = getIntent().getStringExtra(WV_TAG);

        CookieSyncManager.getInstance().sync();
        // The cookie is read for the cart URL, so the session id sent with the cart request belongs
        // to the cart's site whatever page the WebView last showed; sync() before it flushes
        // cookies set during this visit to the cookie store.
        String cookie = CookieManager.getInstance().getCookie(API.getCart(mDomain).toString());
        Log.d(TAG, "cookies loaded=" + (cookie != null));
        String sessionid = "";
        if (cookie != null) {
            String[] cookieParts = cookie.split(";");
            sessionid = "";
            // When several cookie parts mention PHPSESSID, the last one wins; the value is
            // everything between the first and second "=" of that part, so "PHPSESSID=abc123"
            // yields "abc123" and "PHPSESSID=" yields "".
            for (String part : cookieParts) {
                if (part.contains("PHPSESSID")) {
                    // The limit of -1 keeps a trailing empty field, so a part ending in "=" still
                    // has an element at index 1.
                    sessionid = part.split("=", -1)[1];
                }
            }
        }
        Log.d(TAG, "sessionid found=" + (sessionid.length() > 0));
        // The request is sent even when no session id was found, in which case it carries an empty
        // string.
        if (tag != null && tag.equals("cart")) {
            // The reply is delivered to a new ThreadHandler, which is built on the main thread
            // here and therefore bound to the main looper.
            NetWorkGET networkget = NetWorkGET.getInstance(new ThreadHandler(), API.getCart(mDomain), API.DATA_GET_CART, 0);
            networkget.setSessionId(sessionid);
            networkget.start();
        }
        // The receiver is unregistered only if onPause registered it, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (isReceiverRegistered) {
            unregisterReceiver(homeAndLockReceiver);
        }
        super.onDestroy();
    }

    /**
     * 儲存后的數據拼裝成字符串
     */
    private String getBodyParamas(Map<String, String> params) {

        // Pairs are joined with "&" only between entries, so {a: "1 2", b: "x"} gives a=1%202&b=x,
        // in the map's iteration order; a null map returns null rather than an empty string.
        if (params != null) {

            Iterator it = params.entrySet().iterator();
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                Map.Entry<String, String> element = (Map.Entry<String, String>) it.next();
                sb.append(Uri.encode(element.getKey()));
                sb.append('=');
                sb.append(Uri.encode(element.getValue()));
                if (it.hasNext()) {
                    sb.append('&');
                }
            }
            return sb.toString();

        } else {
            return null;
        }
    }


    /**
     * Builds a page from a fragment: a link tag for each stylesheet of the current site, a style
     * that makes the body transparent, and a wrapper from getHtml. It is loaded against the domain
     * string with "/api/" removed, and JS and DOM storage are turned on for this WebView.
     */
    public static void loadDataToWv(Context context, WebView wv, String content) {

        SiteData sd = SiteData.queryFirst(SiteData.getDao(context), mSiteid);
        String cssStyle = "";
        // With no SiteData row or an empty stylesheet list, cssStyle stays empty and getHtml
        // leaves the head empty.
        if (sd != null && sd.cssArrayList != null && sd.cssArrayList.size() > 0) {
            for (String css : sd.cssArrayList)
                cssStyle = cssStyle + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\" />";
        }
        String style = "<style type=\"text/css\">body{background-color:transparent;}</style>";
        content = style + content;

        content = getHtml(cssStyle, content);
        // 0 is ARGB with alpha 0, so the WebView draws no background of its own, which matches the
        // transparent body style.
        wv.setBackgroundColor(0);//透明
        String baseUrl = context.getString(R.string.domain).replace("/api/", "");
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        wv.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);
    }

    /**
     * Used on the activity's own WebView in initVars before any page loads, so these settings
     * apply from the first page.
     */
    private static void initWebSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        // 啟用JS
        settings.setJavaScriptEnabled(true);
        // Pinch zoom is enabled, while wide viewport with overview mode fits wide pages to the
        // screen width on first load.
        settings.setBuiltInZoomControls(true);

        // 支援DOM storage API功能
        settings.setDomStorageEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * html格式
     *
     * @param cssEtc
     * @param content
     * @return
     */
    public static String getHtml(String cssEtc, String content) {
        // content is appended as it is, without escaping; with cssEtc "<link …/>" and content
        // "<p>x</p>" the result is <html><head><link …/></head><body><p>x</p></body></html>.
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head>");
        if (cssEtc != null && cssEtc.length() > 0)
            html.append(cssEtc);
        html.append("</head>");
        html.append("<body>");
        html.append(content);
        html.append("</body>");
        html.append("</html>");
        return html.toString();
    }

    /**
     * Handles the cart request in two stages: GET_JSON_FINISHEHED hands the JSON to a ParseData
     * thread that reports back to a new ThreadHandler, and the parse result messages are then
     * logged, or, for an empty cart, the local order rows are cleared.
     */
    public class ThreadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // dataType is read for every message, but only the parse error branch uses it.
            int dataType = bundle.getInt("dataType");
            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    JSONObject jsonObj = null;
                    String strJson = bundle.getString("jsonObj");
                    int flag = bundle.getInt("dataId");
                    try {
                        // If parsing fails, jsonObj stays null and is still passed to ParseData.
                        jsonObj = new JSONObject(strJson);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.getMessage());
                    }
                    ThreadHandler handler = new ThreadHandler();
                    ParseData parseData = new ParseData(WebActivity.this, handler, jsonObj, dataType, flag);
                    parseData.start();
                    break;
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    // Of the cases here, only an empty reply dismisses the progress dialog.
                    dismissProgressDialog();
                    break;
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + bundle.get("dataId"));
                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + bundle.get("dataId"));

                    String errMsg = bundle.getString("msg");
                    Log.d(TAG, "errMsg=" + errMsg);
                    // A cart parse error whose message contains that no-data text deletes every
                    // OrderDetail row for mSiteid, so the local cart matches an empty server cart.
                    if (dataType == API.DATA_GET_CART) {
                        if (errMsg.contains("查無資料")) {//清空資料
                            Log.d(TAG, "清空資料");
                            OrderDetail.deleteAll(OrderDetail.getDao(WebActivity.this),
                                    mSiteid);
                        }
                    }
                    break;
            }
            // Called after each case, so the base Handler runs for every message.
            super.handleMessage(msg);
        }
    }

    private BroadcastReceiver homeAndLockReceiver = new BroadcastReceiver() {
        // ACTION_CLOSE_SYSTEM_DIALOGS carries its cause in the "reason" extra, and "homekey" marks
        // a Home press.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing happens until a YouTube link has been recorded.
            if (mYoutubeUrl == null) {
                return;
            }
            String action = intent.getAction();
            // Pressing Home or turning the screen off reloads the recorded YouTube URL, which
            // resets the page; other close reasons and screen-on are ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //按Home键
                    mWv.loadUrl(mYoutubeUrl);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // 开屏
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // 锁屏
                mWv.loadUrl(mYoutubeUrl);
            }
        }
    };
    /**
     * Set in shouldOverrideUrlLoading and read in onPause to decide whether the receiver is
     * needed.
     */
    private boolean isYoutube = false;
    /**
     * Keeps onPause from registering twice and tells onDestroy whether to unregister.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Holds the most recent YouTube link that was opened.
     */
    private String mYoutubeUrl = null;
    //等待儲存權限的pdf網址
    private String mPdfUrl = null;


    /**
     * Background Async Task to Download  Image & PDF
     */
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
         * after the background work returns.
         */
        private File file = null;

        /**
         * The folder name is the last segment of the package name plus "_download", so
         * com.melmelin.mapp gives mapp_download.
         */
        private String filepackage = getApplicationInfo().packageName.substring(getApplicationInfo().packageName.lastIndexOf(".") + 1)
                + "_download";

        /**
         * Before starting background thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "onPreExecute start");
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            Log.d(TAG, "doInBackground start");
            try {
                // Only the first URL argument is used.
                URL url = new URL(f_url[0]);
                String filename = url.toString().substring(url.toString().lastIndexOf("/") + 1);
                file = new File(Config.getFilePublicPath(filepackage)
                        + "/" + filename);

                // An existing file is not downloaded again; in that case onPostExecute opens it
                // straight away.
                if (!file.exists()) {
                    FileManager.downloadFile(WebActivity.this, filename, filepackage, url.toString(), true);
                    return null;
                }
            } catch (Exception e) {
                // A bad URL throws before file is assigned, leaving it null, so onPostExecute then
                // does nothing.
                Log.e(TAG, e.getMessage());
            }
            return null;
        }


        /**
         * After completing background task
         * open the downloaded file **/
        @Override
        protected void onPostExecute(String file_url) {
            Log.d(TAG, "onPostExecute start");
            //完成後開啟
            if (file != null && file.exists()) {
                // The viewer opens only if the file exists when this runs, for example a file
                // already saved by an earlier tap.
                Log.d(TAG, "檔案已存在");
                Toast.makeText(WebActivity.this,
                        String.format(getString(R.string.notification_download_success_ticker), file.getPath()),
                        Toast.LENGTH_LONG).show();

                // The viewer gets the file name as its app bar title and the local path, not the
                // web URL, as pdf_url.
                Intent i = new Intent(WebActivity.this, PDFViewerActivity.class);
                i.putExtra("app_bar_title", file.getName());
                i.putExtra("pdf_url", file.getPath());
                startActivity(i);
            }
        }

    }


}
