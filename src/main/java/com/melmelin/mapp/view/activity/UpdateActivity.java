/*
 * Runs a startup sync screen that downloads site data from the server, shows its progress, and
 * then opens MainActivity. initVars reads the intent extras. setData starts the progress loop,
 * checks the network, decides between a full and a partial update from the sync frequency, and
 * fires the main-data request. When that request completes, GetDataHandler calls getServerData,
 * which starts five or twenty-six more requests and schedules FCM registration five seconds later.
 * Each completion raises the target percent mPercent and the finish count. When the count reaches
 * mThreadNum, the progress thread waits for isRequestReturn from the permission and registration
 * flow, then records the sync state and enters MainActivity.
 */
package com.melmelin.mapp.view.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.melmelin.mapp.R;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Boolean extra. When true, initVars switches to the alternate background and progress
     * drawable and turns both text views white.
     */
    public static final String INTENT_MBA = "mba";

    /**
     * bundle with K(domain) V(api domain)
     */
    public static final String INTENT_DOMAIN = "domain";
    /**
     * Int extra. When it is 0 or missing, setData takes the siteid and style from the first stored
     * SiteData row.
     */
    public static final String INTENT_SITEID = "siteid";
    /**
     * String extra. A non-empty value becomes mDefaultLang and sets isUpdLang. Otherwise
     * getServerData falls back to the stored site's default_lang.
     */
    public static final String INTENT_DEFAULT_LANG = "default_lang";

    private LinearLayout mOutLinear;
    private ProgressBar mPbUpdate;
    private TextView mPercentTv;
    private TextView mTipTv;

    // 上次更新時間字串
    private String mSyncTimeStr;

    private int mCurrentVersion;

    // 資料下載進度
    private int mCurrentPercent = 0;
    /**
     * Target percent written by GetDataHandler on the main thread. mCurrentPercent is the shown
     * value, and the progress thread steps it one point at a time toward this target.
     */
    private int mPercent = 0;
    /**
     * Keeps the progress loop running. It is cleared when the loop finishes, when getServerData
     * refuses the site, and in onDestroy. GetDataHandler also checks it before starting follow-on
     * requests.
     */
    private boolean isProgressChange = true;
    /**
     * Keeps the dots animation loop running. It is cleared in enterMain and onDestroy.
     */
    private boolean isLoadingTvShow = true;
    /**
     * 執行緒數量，用來計算下載進度
     */
    private int mThreadNum = 27;
    /**
     * Set from INTENT_MBA. It only changes the look of the screen.
     */
    private boolean isFromMAB = false;

    /**
     * Passed through unchanged to MainActivity in enterMain.
     */
    private Bundle mNotifyBundle;
    /**
     * Written by the Firebase token callbacks and sent in the registration POST. It is saved to
     * Config only once that POST completes.
     */
    private String mFcmToken;

    /**
     * True when the intent supplied a default language. setData then blanks the formatted sync
     * time.
     */
    boolean isUpdLang = false;

    private Thread mProgressThread;
    private Thread mLoadingTvThread;

    /**
     * registration thread is running
     */
    boolean isRegistThreadLive = false;

    /**
     * request permission call back finished
     */
    boolean isRequestReturn = false;
    
    /**
     * Counts every finished request, including failed fetches and parse errors. GetDataHandler
     * compares it with mThreadNum to decide when to jump to 100 percent.
     */
    private int mThreadFinishNum = 0;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_update);
        mOutLinear = findViewById(R.id.outLinear);
        mPbUpdate = findViewById(R.id.pbUpdate);
        mPercentTv = findViewById(R.id.percentTv);
        mTipTv = findViewById(R.id.tipTv);
        // Both text views use the same size level from the base class.
        mPercentTv.setTextSize(getTextSize(1));
        mTipTv.setTextSize(getTextSize(1));
    }

    @Override
    protected void initVars() {
        Log.d(TAG, "initVars start");
        // A missing extra gives 0, which setData resolves from stored SiteData.
        mSiteid = getIntent().getIntExtra(INTENT_SITEID, 0);
        isFromMAB = getIntent().getBooleanExtra(INTENT_MBA, false);
        // Only the styling changes here. The data flow is the same with or without this flag.
        if (isFromMAB) {
            mOutLinear.setBackgroundResource(R.mipmap.mba_bg);
            mPbUpdate.setProgressDrawable(getResources().getDrawable(R.drawable.update_progress_horizontal_mba));
            mPercentTv.setTextColor(Color.WHITE);
            mTipTv.setTextColor(Color.WHITE);
        }
        String domain = getIntent().getStringExtra(INTENT_DOMAIN);
        if (domain != null && domain.length() > 0) {
            if (!domain.contains("/api/")) {
                domain = domain + "/api/";
            }
            mDomain = domain;
        } else {
            mDomain = getString(R.string.domain);
        }

        // An empty string counts as no language, so getServerData later takes the site's
        // default_lang.
        String defaultLang = getIntent().getStringExtra(INTENT_DEFAULT_LANG);
        if (defaultLang != null && defaultLang.length() > 0) {
            isUpdLang = true;
            mDefaultLang = getIntent().getStringExtra(INTENT_DEFAULT_LANG);
        } else {
            mDefaultLang = "";
        }
        // A missing extra leaves this null, and null is forwarded to MainActivity the same way.
        mNotifyBundle = getIntent().getBundleExtra("notify_bundle");
        Log.d(TAG, "mNotifyBundle=" + mNotifyBundle);

    }

    @Override
    protected void setListener() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setData() {
        // Built here but started only by getServerData on a full update. It ticks every 500 ms and
        // cycles through one, two, three, three and zero dots, so one cycle takes 2.5 seconds. The
        // trailing spaces keep the text three characters wide, so the line length stays the same.
        mLoadingTvThread = new Thread(new Runnable() {

            private int dotNum = 0;

            @Override
            public void run() {

                while (isLoadingTvShow) {
                    try {
                        Thread.sleep(500);
                        dotNum++;
                        // dotNum is read inside a runnable posted to the view, so the text change
                        // runs on the UI thread.
                        mTipTv.post(new Runnable() {

                            @Override
                            public void run() {
                                switch (dotNum) {
                                    case 1:
                                        mTipTv.setText(getString(R.string.wait_for_data) + ".  ");
                                        break;
                                    case 2:
                                        mTipTv.setText(getString(R.string.wait_for_data) + ".. ");
                                        break;
                                    case 3:
                                        mTipTv.setText(getString(R.string.wait_for_data) + "...");
                                        break;
                                    case 4:
                                        mTipTv.setText(getString(R.string.wait_for_data) + "...");
                                        break;
                                    case 5:
                                        mTipTv.setText(getString(R.string.wait_for_data) + "   ");
                                        // Resetting after the fifth tick starts the cycle over
                                        // from one dot.
                                        dotNum = 0;
                                        break;
                                }

                            }

                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, "setData InterruptedException e=" + e.getMessage());

                        e.printStackTrace();
                    }

                }
            }

        });

        // Polls every 10 ms. It moves the shown percent one point toward mPercent per pass, and
        // ends the screen only after the percent reaches 100 and isRequestReturn is set.
        mProgressThread = new Thread(new Runnable() {
            public void run() {
                while (isProgressChange) {
                    try {
                        Thread.sleep(10);
                        if (mCurrentPercent == 100) {
                            // At 100 percent the loop keeps spinning until the permission or
                            // registration flow sets isRequestReturn, so the screen waits for FCM
                            // handling before leaving.
                            if (isRequestReturn) {
                                isProgressChange = false;
                                // The sync time is stored only when this run was a full update.
                                // Clearing the update flag afterwards means the next launch runs
                                // the partial set of requests, unless the sync interval has passed
                                // again.
                                if (Config.getInstance(UpdateActivity.this).getUpdate(mSiteid)) {
                                    Config.getInstance(UpdateActivity.this).setSyncTime();
                                }
                                Config.getInstance(UpdateActivity.this).setUpdate(false, mSiteid);
                                mPbUpdate.setProgress(mCurrentPercent);
                                // The one-second delay leaves the full bar visible before
                                // MainActivity opens.
                                mPbUpdate.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        enterMain();
                                    }
                                }, 1000);
                            }
                        } else if (mCurrentPercent < mPercent) {
                            mCurrentPercent++;
                            mPbUpdate.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Animates from the bar's current value to the new one over 50
                                    // ms. The shown percent text is updated in the same posted
                                    // runnable.
                                    ObjectAnimator anim = ObjectAnimator.ofInt(mPbUpdate, "progress", mPbUpdate.getProgress(), mCurrentPercent);
                                    anim.setDuration(50);
                                    anim.setInterpolator(new LinearInterpolator());
                                    anim.start();
                                    mPercentTv.setText(String.valueOf(mCurrentPercent) + " %");
                                    mPbUpdate.setProgress(mCurrentPercent);
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "mProgressThread InterruptedException e=" + e.getMessage());

                        e.printStackTrace();
                    }
                }

            }
        });
        // The progress loop starts before the network check, so it is already running whichever
        // branch follows.
        mProgressThread.start();
        Log.d(TAG, "OrmHelpler.getInstance(UpdateActivity.this).isUpdate=" + OrmHelpler.getInstance(UpdateActivity.this).isUpdate);
        // With no network the dialog takes over and no request is sent. Both dialog buttons lead
        // on from there.
        if (!isNetConnect()) {
            showNetAlert();
            return;
        }

        // A siteid of 0 means the intent gave none. Without any stored SiteData row it stays 0,
        // and getServerData later refuses it.
        if (mSiteid == 0) {
            SiteData siteData = SiteData.queryFirst(SiteData.getDao(this));
            if (siteData != null) {
                mSiteid = siteData.siteid;
                mStyle = siteData.style;
            }
        }

        // 更新區間設定
        long diff = 0;
        // Both values come from Config, and the check below compares them with the current clock
        // in milliseconds.
        int updateInterval = Config.getInstance(UpdateActivity.this).getSyncFrequency();
        Long syncTime = Config.getInstance(this).getSyncTime();
        Long currentTime = System.currentTimeMillis();
        // Sync frequency codes map to day, 3-day, week and 30-day intervals in milliseconds, for
        // example 86400000 = 24 × 60 × 60 × 1000. Any other code leaves diff at 0.
        switch (updateInterval) {
            case 2:
                diff = 86400000;
                break;
            case 3:
                diff = 259200000;
                break;
            case 4:
                diff = 604800000;
                break;
            case 5:
                diff = 2592000000L;
                break;
        }
        // An unknown frequency code leaves diff at 0, so the update flag is left as stored. For
        // example, with code 3 (259200000 ms) and a last sync four days ago, the gap is 345600000
        // ms, which is larger, so a full update is flagged.
        if (diff > 0) {

            // 時間差值
            if (currentTime - syncTime > diff) {
                Log.d(TAG, "setUpdate true");
                Config.getInstance(UpdateActivity.this).setUpdate(true, mSiteid);
            }
        }

        Log.d(TAG, "上次更新時間戳記：" + syncTime);
        mSyncTimeStr = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date(syncTime));
        Log.d(TAG, "上次更新時間：" + mSyncTimeStr);
        // When the language was forced by the intent, the formatted last-sync string is blanked.
        if (isUpdLang) {
            mSyncTimeStr = "";
        }
        Log.d(TAG, "mainNetWorkGET start");
        Log.d(TAG, "mDefaultLang=" + mDefaultLang);
        // Each request gets its own handler, which must hold its NetWorkGET before start().
        // Otherwise a message could arrive while the handler still has no source to read the JSON
        // from. The same set-then-start order is kept for every request below.
        GetDataHandler getCompanyHandler = new GetDataHandler();
        // Its completion has data type DATA_MAIN, which is what makes GetDataHandler call
        // getServerData.
        NetWorkGET mainNetWorkGET = NetWorkGET.getInstance(getCompanyHandler, API.getMainData(mDomain, mDefaultLang), API.DATA_MAIN, 0);
        getCompanyHandler.setNetWorkGET(mainNetWorkGET);
        mainNetWorkGET.start();

    }

    /**
     * 取得目前所在SIM卡，計算出目前語言
     *
     * @return
     */
    private String getDefaultLangFromSim() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String country = telManager.getSimCountryIso();
        String lang = "";
        if (country.toLowerCase().equals(Locale.TAIWAN.getCountry().toLowerCase())) {
            lang = "zh-tw";
        } else if (country.toLowerCase().equals(Locale.CHINA.getCountry().toLowerCase())) {
            lang = "zh-cn";
        } else {
            lang = "en";
        }
        return lang;
    }

    /**
     * 向伺服器取得各類資料；需要完整更新時才下載全部
     */
    private void getServerData() {
        // A site id other than the one built into the app stops the progress loop and shows a
        // server error; nothing more is requested.
        if (mSiteid != Integer.parseInt(getString(R.string.site_id))) {
            isProgressChange = false;
            showError();
            return;
        }
        // The site check above ensures mSiteid equals the built-in site id here.
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);

        // A language from the intent takes priority. Otherwise the stored site's default language
        // is used for every language-dependent request below.
        if (mDefaultLang.length() <= 0) {
            mDefaultLang = siteData.default_lang;
        }
        // These five requests (news categories, news list, news category ids, news content ids and
        // notification history) run on every launch, whether or not a full update is due.
        GetDataHandler getNewsCategoryHandler = new GetDataHandler();
        NetWorkGET newsCategoryNetWorkGET = NetWorkGET.getInstance(getNewsCategoryHandler,
                API.getCategoryList(mDomain, MODEL_NEWS, Config.getServerLanguageCode(this, mDefaultLang), 0, 1, null),
                API.DATA_NEWS_CATEGORY, 0);
        getNewsCategoryHandler.setNetWorkGET(newsCategoryNetWorkGET);
        newsCategoryNetWorkGET.start();

        GetDataHandler getNewsListHandler = new GetDataHandler();
        NetWorkGET newsListNetWorkGET = NetWorkGET.getInstance(getNewsListHandler,
                API.getContentList(mDomain, MODEL_NEWS, 0, Config.getServerLanguageCode(this, mDefaultLang), 0, null),
                API.DATA_NEWS_LIST, 0);
        getNewsListHandler.setNetWorkGET(newsListNetWorkGET);
        newsListNetWorkGET.start();

        GetDataHandler getNewsCategoryIdHandler = new GetDataHandler();
        NetWorkGET newsCategoryIdNetWorkGET = NetWorkGET.getInstance(getNewsCategoryIdHandler,
                API.getIds(mDomain, "category", MODEL_NEWS), API.DATA_IDS_CATEGORY_NEWS, 0);
        getNewsCategoryIdHandler.setNetWorkGET(newsCategoryIdNetWorkGET);
        newsCategoryIdNetWorkGET.start();

        GetDataHandler getNewsContentIdHandler = new GetDataHandler();
        NetWorkGET newsContentIdNetWorkGET = NetWorkGET.getInstance(getNewsContentIdHandler,
                API.getIds(mDomain, "content", MODEL_NEWS), API.DATA_IDS_NEWS, 0);
        getNewsContentIdHandler.setNetWorkGET(newsContentIdNetWorkGET);
        newsContentIdNetWorkGET.start();

        GetDataHandler getNotifyHistoryHandler = new GetDataHandler();
        NetWorkGET notifyHistoryNetWorkGET = NetWorkGET.getInstance(getNotifyHistoryHandler, API.getNotify(mDomain), API.DATA_NOTIFY_HISTORY, 0);
        getNotifyHistoryHandler.setNetWorkGET(notifyHistoryNetWorkGET);
        notifyHistoryNetWorkGET.start();

        // The update flag comes from setData or from earlier runs. Only a full update shows the
        // dots text and starts the dots thread, then fetches the category, list and id data for
        // every other model plus the country list. That adds 21 requests.
        if (Config.getInstance(this).getUpdate(mSiteid)) {
            Log.d(TAG, "資料未載過，下載全部");
            mTipTv.setVisibility(View.VISIBLE);
            mLoadingTvThread.start();
            GetDataHandler getProductCategoryHandler = new GetDataHandler();
            NetWorkGET productCategoryNetWorkGET = NetWorkGET.getInstance(getProductCategoryHandler,
                    API.getCategoryList(mDomain, MODEL_PRODUCT, Config.getServerLanguageCode(this, mDefaultLang), 0, 1, null),
                    API.DATA_PRODUCT_CATEGORY, 0);
            getProductCategoryHandler.setNetWorkGET(productCategoryNetWorkGET);
            productCategoryNetWorkGET.start();

            GetDataHandler getCatalogCategoryHandler = new GetDataHandler();
            NetWorkGET catalogCategoryNetWorkGET = NetWorkGET.getInstance(getCatalogCategoryHandler,
                    API.getCategoryList(mDomain, MODEL_CATALOG, Config.getServerLanguageCode(this, mDefaultLang), 0, 1, null),
                    API.DATA_CATALOG_CATEGORY, 0);
            getCatalogCategoryHandler.setNetWorkGET(catalogCategoryNetWorkGET);
            catalogCategoryNetWorkGET.start();

            GetDataHandler getQACategoryHandler = new GetDataHandler();
            NetWorkGET qaCategoryNetWorkGET = NetWorkGET.getInstance(getQACategoryHandler,
                    API.getCategoryList(mDomain, MODEL_QA, Config.getServerLanguageCode(this, mDefaultLang), 0, 1, null),
                    API.DATA_QA_CATEGORY, 0);
            getQACategoryHandler.setNetWorkGET(qaCategoryNetWorkGET);
            qaCategoryNetWorkGET.start();

            GetDataHandler getMsgCategoryHandler = new GetDataHandler();
            NetWorkGET msgCategoryNetWorkGET = NetWorkGET.getInstance(getMsgCategoryHandler,
                    API.getCategoryList(mDomain, MODEL_MSG, Config.getServerLanguageCode(this, mDefaultLang), 0, 1, null),
                    API.DATA_MSG_CATEGORY, 0);
            getMsgCategoryHandler.setNetWorkGET(msgCategoryNetWorkGET);
            msgCategoryNetWorkGET.start();

            GetDataHandler getVideoCategoryHandler = new GetDataHandler();
            NetWorkGET videoCategoryNetWorkGET = NetWorkGET.getInstance(getVideoCategoryHandler,
                    API.getCategoryList(mDomain, MODEL_VIDEO, Config.getServerLanguageCode(this, mDefaultLang), 0, 1, null),
                    API.DATA_VIDEO_CATEGORY, 0);
            getVideoCategoryHandler.setNetWorkGET(videoCategoryNetWorkGET);
            videoCategoryNetWorkGET.start();

            GetDataHandler getProductListHandler = new GetDataHandler();
            NetWorkGET productListNetWorkGET = NetWorkGET.getInstance(getProductListHandler,
                    API.getContentList(mDomain, MODEL_PRODUCT, 0, Config.getServerLanguageCode(this, mDefaultLang), 0, null),
                    API.DATA_PRODUCT_LIST, 0);
            getProductListHandler.setNetWorkGET(productListNetWorkGET);
            productListNetWorkGET.start();

            GetDataHandler getCatalogListHandler = new GetDataHandler();
            NetWorkGET catalogListNetWorkGET = NetWorkGET.getInstance(getCatalogListHandler,
                    API.getContentList(mDomain, MODEL_CATALOG, 0, Config.getServerLanguageCode(this, mDefaultLang), 0, null),
                    API.DATA_CATALOG_LIST, 0);
            getCatalogListHandler.setNetWorkGET(catalogListNetWorkGET);
            catalogListNetWorkGET.start();

            GetDataHandler getQAListHandler = new GetDataHandler();
            NetWorkGET qaListNetWorkGET = NetWorkGET.getInstance(getQAListHandler,
                    API.getContentList(mDomain, MODEL_QA, 0, Config.getServerLanguageCode(this, mDefaultLang), 0, null),
                    API.DATA_QA_LIST, 0);
            getQAListHandler.setNetWorkGET(qaListNetWorkGET);
            qaListNetWorkGET.start();

            GetDataHandler getMsgListHandler = new GetDataHandler();
            NetWorkGET msgListNetWorkGET = NetWorkGET.getInstance(getMsgListHandler,
                    API.getContentList(mDomain, MODEL_MSG, 0, Config.getServerLanguageCode(this, mDefaultLang), 0, null),
                    API.DATA_MSG_LIST, 0);
            getMsgListHandler.setNetWorkGET(msgListNetWorkGET);
            msgListNetWorkGET.start();

            // The country list request has no language argument, unlike the category and list
            // requests around it.
            GetDataHandler getCountryCodeHandler = new GetDataHandler();
            NetWorkGET countryNetWorkGET = NetWorkGET.getInstance(getCountryCodeHandler, API.getCountryList(mDomain), API.DATA_COUNTRY_LIST, 0);
            getCountryCodeHandler.setNetWorkGET(countryNetWorkGET);
            countryNetWorkGET.start();

            GetDataHandler getVideoListHandler = new GetDataHandler();
            NetWorkGET videoListNetWorkGET = NetWorkGET.getInstance(getVideoListHandler,
                    API.getContentList(mDomain, MODEL_VIDEO, 0, Config.getServerLanguageCode(this, mDefaultLang), 0, null),
                    API.DATA_VIDEO_LIST, 0);
            getVideoListHandler.setNetWorkGET(videoListNetWorkGET);
            videoListNetWorkGET.start();

            GetDataHandler getProductCategoryIdHandler = new GetDataHandler();
            NetWorkGET productCategoryIdNetWorkGET = NetWorkGET.getInstance(getProductCategoryIdHandler,
                    API.getIds(mDomain, "category", MODEL_PRODUCT), API.DATA_IDS_CATEGORY_PRODUCT, 0);
            getProductCategoryIdHandler.setNetWorkGET(productCategoryIdNetWorkGET);
            productCategoryIdNetWorkGET.start();

            GetDataHandler getCatalogCategoryIdHandler = new GetDataHandler();
            NetWorkGET catalogCategoryIdNetWorkGET = NetWorkGET.getInstance(getCatalogCategoryIdHandler,
                    API.getIds(mDomain, "category", MODEL_CATALOG), API.DATA_IDS_CATEGORY_CATALOG, 0);
            getCatalogCategoryIdHandler.setNetWorkGET(catalogCategoryIdNetWorkGET);
            catalogCategoryIdNetWorkGET.start();

            GetDataHandler getVideoCategoryIdHandler = new GetDataHandler();
            NetWorkGET videoCategoryIdNetWorkGET = NetWorkGET.getInstance(getVideoCategoryIdHandler,
                    API.getIds(mDomain, "category", MODEL_VIDEO), API.DATA_IDS_CATEGORY_VIDEO, 0);
            getVideoCategoryIdHandler.setNetWorkGET(videoCategoryIdNetWorkGET);
            videoCategoryIdNetWorkGET.start();

            GetDataHandler getQACategoryIdHandler = new GetDataHandler();
            NetWorkGET qaCategoryIdNetWorkGET = NetWorkGET.getInstance(getQACategoryIdHandler,
                    API.getIds(mDomain, "category", MODEL_QA), API.DATA_IDS_CATEGORY_QA, 0);
            getQACategoryIdHandler.setNetWorkGET(qaCategoryIdNetWorkGET);
            qaCategoryIdNetWorkGET.start();

            GetDataHandler getMsgCategoryIdHandler = new GetDataHandler();
            NetWorkGET msgCategoryIdNetWorkGET = NetWorkGET.getInstance(getMsgCategoryIdHandler,
                    API.getIds(mDomain, "category", MODEL_MSG), API.DATA_IDS_CATEGORY_MSG, 0);
            getMsgCategoryIdHandler.setNetWorkGET(msgCategoryIdNetWorkGET);
            msgCategoryIdNetWorkGET.start();

            GetDataHandler getProductContentIdHandler = new GetDataHandler();
            NetWorkGET productContentIdNetWorkGET = NetWorkGET.getInstance(getProductContentIdHandler,
                    API.getIds(mDomain, "content", MODEL_PRODUCT), API.DATA_IDS_PRODUCTION, 0);
            getProductContentIdHandler.setNetWorkGET(productContentIdNetWorkGET);
            productContentIdNetWorkGET.start();

            GetDataHandler getCatalogContentIdHandler = new GetDataHandler();
            NetWorkGET catalogContentIdNetWorkGET = NetWorkGET.getInstance(getCatalogContentIdHandler,
                    API.getIds(mDomain, "content", MODEL_CATALOG), API.DATA_IDS_CATALOG, 0);
            getCatalogContentIdHandler.setNetWorkGET(catalogContentIdNetWorkGET);
            catalogContentIdNetWorkGET.start();

            GetDataHandler getVideoContentIdHandler = new GetDataHandler();
            NetWorkGET videoContentIdNetWorkGET = NetWorkGET.getInstance(getVideoContentIdHandler,
                    API.getIds(mDomain, "content", MODEL_VIDEO), API.DATA_IDS_VIDEO, 0);
            getVideoContentIdHandler.setNetWorkGET(videoContentIdNetWorkGET);
            videoContentIdNetWorkGET.start();

            GetDataHandler getQAContentIdHandler = new GetDataHandler();
            NetWorkGET qaContentIdNetWorkGET = NetWorkGET.getInstance(getQAContentIdHandler,
                    API.getIds(mDomain, "content", MODEL_QA), API.DATA_IDS_QA, 0);
            getQAContentIdHandler.setNetWorkGET(qaContentIdNetWorkGET);
            qaContentIdNetWorkGET.start();

            GetDataHandler getMsgContentIdHandler = new GetDataHandler();
            NetWorkGET msgContentIdNetWorkGET = NetWorkGET.getInstance(getMsgContentIdHandler,
                    API.getIds(mDomain, "content", MODEL_MSG), API.DATA_IDS_MSG, 0);
            getMsgContentIdHandler.setNetWorkGET(msgContentIdNetWorkGET);
            msgContentIdNetWorkGET.start();
        } else {
            Log.d(TAG, "資料已經下載過，只下載新聞和全站設定");
            // Without a full update, only the five requests started above remain, so the
            // completion threshold drops to 5.
            mThreadNum = 5;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the network settings screen opened by
        // showNetAlert.
        sendFirbaseEventData("Loading", null);
    }

    /**
     * 沒網路提示
     */
    @Override
    public void showNetAlert() {
        Log.d(TAG, "沒網路提示");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must either open settings or skip.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.not_net));
        builder.setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 引導用戶至設置頁面
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                // Opens the system settings screen for a result with RESULT_CODE_GET_NET. This
                // dialog does not itself retry the download.
                startActivityForResult(intent, RESULT_CODE_GET_NET);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Skipping without a network takes the siteid of the first stored SiteData row. Without
                // one, mSiteid stays as it is and MainActivity shows the app name.
                SiteData siteData = SiteData.queryFirst(SiteData.getDao(UpdateActivity.this));
                if (siteData != null) {
                    mSiteid = siteData.siteid;
                }
                dialog.dismiss();
                enterMain();
            }
        });
        builder.show();
    }

    /**
     * 請求權限回傳
     * 1. 需要 FCM 的功能而請求權限時，接收回傳結果
     *
     * @param requestCode 請求權限時的 code
     * @param permissions 所有權限
     * @param grantResults 所有權限的狀態
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is checked below, but the grant check that follows runs for any request
        // code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult start");
        // Request code 2 is the READ_PHONE_STATE request made in isReadPhonePermission.
        // Registration is retried here only if the permission was granted and no registration task
        // is running. A denial is left to the dialog below, since asking again may be refused at once.
        if (requestCode == REQUEST_CODE_READ_PHONE_STATE && !isRegistThreadLive && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    mFcmToken = instanceIdResult.getToken();
                    Log.i("FCM", "mFcmToken=" + mFcmToken);
                    registerInBackground();
                }
            });
        }

        // An empty permissions array (an interrupted request) still releases the waiting progress
        // loop, without registering.
        if (permissions.length == 0) {
            isRequestReturn = true;
        } else {
            boolean isAllGranted = true;
            // Determine whether all permissions have been granted
            if(grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
            }

            // On a denial the dialog's button sends the registration without a device id and only
            // then sets isRequestReturn, so the progress loop keeps waiting until the user
            // answers.
            if(!isAllGranted) {
                alertPermisionDenied();
                sendFirbaseEventData("Android 權限要求", "拒絕取得設備資料");
            } else {
                // On a grant the token is fetched and registration runs again. isRequestReturn is
                // set at once, not after the POST, so the screen may leave before registration
                // finishes.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        mFcmToken = instanceIdResult.getToken();
                        Log.i("FCM", "mFcmToken=" + mFcmToken);
                        registerInBackground();
                    }
                });
                sendFirbaseEventData("Android 權限要求", "允許取得設備資料");
                isRequestReturn = true;
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // 9999 is the request code passed to the Play services error dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9999).show();
            } else {
                android.util.Log.i(getPackageName(), getString(R.string.non_googleplay));
            }
            // Any non-success result returns false, and FCM registration is then skipped. The flow is
            // released here, as no permission or registration result will come.
            isRequestReturn = true;
            return false;
        }
        return true;
    }

    /**
     * 在背景把 FCM 註冊資料送到伺服器
     */
    private void registerInBackground() {
        Log.d(TAG, "registerInBackground start");
        // The task runs doInBackground off the UI thread. isRegistThreadLive is true from the
        // start of doInBackground until onPostExecute runs on the UI thread, and that flag stops
        // onRequestPermissionsResult from starting a second registration meanwhile.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.d(TAG, "registerInBackground, doInBackground");
                isRegistThreadLive = true;

                // Runtime permissions apply from API 23. Below it the permission is granted at
                // install, so the flow is released and the device id is sent directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    // If the permission is missing, isReadPhonePermission either asks for it, with
                    // registration retried in onRequestPermissionsResult, or gives up and releases
                    // the flow. Nothing is sent from here in that case.
                    if (isReadPhonePermission()) {
                        sendRegistrationDataToServer(mFcmToken, true);
                    }
                } else {
                    isRequestReturn = true;
                    sendRegistrationDataToServer(mFcmToken, true);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String deviceToken) {
                Log.d(TAG, "registerInBackground, onPostExecute");
                isRegistThreadLive = false;
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "registerInBackground, onCancelled");
                super.onCancelled();
            }
        }.execute(null, null, null);
    }

    /**
     * Returns true only when READ_PHONE_STATE is already granted, and then also releases the
     * waiting flow. Both other branches return false.
     */
    private boolean isReadPhonePermission() {
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.READ_PHONE_STATE")) {

                Log.d(TAG, "用戶拒絕過這個權限了");
                isRequestReturn = true;
            } else {

                // No explanation needed, we can request the permission.
                Log.d(TAG, "申請授權");
                ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE");
                // The answer arrives in onRequestPermissionsResult under
                // REQUEST_CODE_READ_PHONE_STATE.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.READ_PHONE_STATE"},
                        REQUEST_CODE_READ_PHONE_STATE);
            }
            return false;
        } else {
            Log.d(TAG, "PERMISSION_GRANTED");
            isRequestReturn = true;
            return true;
        }
    }

    /**
     * The only way out of this non-cancelable warning is its button. The button sends the
     * registration with no device id and releases the progress loop.
     */
    private void alertPermisionDenied() {
        new AlertDialog.Builder(UpdateActivity.this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.notify_wrong))
                .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRegistrationDataToServer(mFcmToken, false);
                        isRequestReturn = true;
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Callers pass true for devicePermission only after READ_PHONE_STATE is known to be granted or
     * the SDK is below 23. That is why reading the device id here is not checked again.
     */
    @SuppressLint("MissingPermission")
    private void sendRegistrationDataToServer(final String fcmToken, final boolean devicePermission) {
        // Posting to the progress bar runs this body on the UI thread, so the GetDataHandler built
        // inside belongs to the main looper, like every other handler in this screen.
        mPbUpdate.post(new Runnable() {
            @Override
            public void run() {
                SiteData siteData = SiteData.queryFirst(SiteData.getDao(UpdateActivity.this), mSiteid);
                Map<String, Object> params = new HashMap<String, Object>();
                // The registration is tied to the row for mSiteid, which getServerData has already
                // checked against the built-in site id.
                params.put("site", String.valueOf(siteData.siteid));
                if (devicePermission) {
                    String deviceId = "";
                    // From Android 10 (API Q) the ANDROID_ID setting is sent as device_id. Earlier
                    // versions send the TelephonyManager device id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        Log.d(TAG, "sendRegistrationDataToServer deviceid=" + deviceId);
                        params.put("device_id", deviceId);
                    } else {
                        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
                        deviceId = tm.getDeviceId();
                        Log.d(TAG, "sendRegistrationDataToServer deviceid=" + deviceId);
                        params.put("device_id", deviceId);
                    }
                }
                params.put("fcm_token", fcmToken);
                // The member id is sent as text with whatever value Config holds.
                params.put("userid", String.valueOf(Config.getInstance(UpdateActivity.this).getMemberId()));
                GetDataHandler getDataHandler = new GetDataHandler();
                // Registration goes to the notify domain resource, not to mDomain. Its completion
                // carries DATA_REGIST_NOTIFICATION, and GetDataHandler then stores the token.
                NetWorkPOST netWorkPOST = NetWorkPOST.getInstance(getDataHandler, API.getNotificationRegist(UpdateActivity.this.getString(R.string.notify_domain)),
                        params, API.DATA_REGIST_NOTIFICATION, 0);
                getDataHandler.setNetWorkPOST(netWorkPOST);
                netWorkPOST.start();
            }
        });
    }

    /**
     * Only moves the target. The progress thread notices the change on its next 10 ms pass.
     */
    private void setPercent(int percent) {
        mPercent = percent;
    }

    /**
     * One instance per request. It receives the fetch result, hands the JSON to ParseData, and
     * counts the finished request toward mThreadNum. Every instance is created on the main thread,
     * so handleMessage runs there too.
     */
    public class GetDataHandler extends Handler {

        private NetWorkGET mNetWorkGET;
        private NetWorkPOST mNetWorkPOST;
        private ParseData mParseData;

        public GetDataHandler() {
        }

        public void setNetWorkGET(NetWorkGET netWorkGET) {
            mNetWorkGET = netWorkGET;
            Log.d(TAG, "GetDataHandler setNetWorkGET start");
        }

        public void setNetWorkPOST(NetWorkPOST netWorkPOST) {
            mNetWorkPOST = netWorkPOST;
            Log.d(TAG, "GetDataHandler setNetWorkPOST start");
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "GetDataHandler msg=" + msg);
            JSONObject jsonObj = null;
            int dataId = 0;
            int dataType = 0;
            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    Log.d(TAG, "GET_JSON_FINISHEHED");
                    try {
                        // A handler holds either a GET or a POST source, and the GET is checked
                        // first. If the body is not valid JSON, jsonObj stays null and dataType
                        // and dataId stay 0, and ParseData is still started with those values.
                        if (mNetWorkGET != null) {
                            jsonObj = new JSONObject(mNetWorkGET.getJsonStr());
                            dataType = mNetWorkGET.getDataType();
                            dataId = mNetWorkGET.getDataId();
                        } else if (mNetWorkPOST != null) {
                            jsonObj = new JSONObject(mNetWorkPOST.getJsonStr());
                            dataType = mNetWorkPOST.getDataType();
                            dataId = mNetWorkPOST.getDataId();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "handleMessage JSONException e=" + e.toString());
                    }

                    // Each fetched response adds one point, capped at 99, so that only the
                    // completion check can reach 100. For example, 98 becomes 99, and after that
                    // it no longer grows here.
                    if (mPercent < 99) {
                        mPercent++;
                    }
                    if (mPercent < 99) {
                        setPercent(mPercent);
                    }
                    // ParseData is given this handler along with the parsed object, type and id.
                    // mParseData keeps only the latest parse, so the completion step can read its
                    // data type.
                    mParseData = new ParseData(UpdateActivity.this, this, jsonObj, dataType, dataId);
                    mParseData.start();
                    break;
                // 取得或解析失敗也算作一個完成的執行緒
                case GET_JSON_NULL:
                    // These cases have no break between them, so each failure logs its own tag and
                    // the ones below it, then runs the same completion step as a finished parse.
                    Log.e(TAG, "GET_JSON_NULL");
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE");
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED");
                    // 100 / mThreadNum is integer division, so with 27 the step is 3 and with 5 it
                    // is 20. The step is skipped if it would reach 99: at 95 the value becomes 98,
                    // but at 96 it stays at 96.
                    if (mPercent + Math.floor(100 / mThreadNum) < 99) {
                        mPercent += Math.floor(100 / mThreadNum);
                    }
                    // Every path through this block counts as one finished request, whether it
                    // parsed or failed.
                    mThreadFinishNum++;
                    setPercent(mPercent);
                    // Without a parse (a fetch error) a GET's own type is used, so a failed main-data
                    // request still goes on to getServerData with the stored site.
                    dataType = 0;
                    if(mParseData != null) {
                        dataType = mParseData.getDataType();
                    } else if (mNetWorkGET != null) {
                        dataType = mNetWorkGET.getDataType();
                    }

                    // dataType 1 is the main-data request started in setData. Its completion
                    // starts the remaining downloads in getServerData. FCM registration is
                    // scheduled 5 seconds later, and that registration adds one more request to
                    // the count. A site refused by getServerData (server_error) registers nothing, and
                    // a screen already destroyed starts nothing more.
                    if(dataType == API.DATA_MAIN && isProgressChange) {
                        getServerData();
                        if (isProgressChange && checkPlayServices()) {
                            mPbUpdate.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mThreadNum++;
                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(UpdateActivity.this, new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            mFcmToken = instanceIdResult.getToken();
                                            Log.i("FCM", "mFcmToken=" + mFcmToken);
                                            registerInBackground();
                                        }
                                    });
                                }
                            }, 5000);
                        }
                    } else if(dataType == API.DATA_REGIST_NOTIFICATION) {
                        Config.getInstance(UpdateActivity.this).setFCMToken(mFcmToken);
                    }

                    // Reaching the count overrides the 99 cap. The progress thread then climbs to
                    // 100 and, once isRequestReturn is set, ends the screen.
                    if (mThreadFinishNum >= mThreadNum) {
                        setPercent(100);
                    }
                    Log.d(TAG, "mPercent=" + mPercent);
                    Log.d(TAG, "mThreadFinishNum=" + mThreadFinishNum);
                    Log.d(TAG, "mThreadNum=" + mThreadNum);
                    Log.d(TAG, "mCurrentPercent=" + mCurrentPercent);
                    Thread.currentThread().interrupt();
                    System.gc();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Shows the server_error warning but does not leave the screen. getServerData clears
     * isProgressChange before calling this, so the progress loop stops short of MainActivity.
     */
    private void showError() {
        Log.d(TAG, "showError start");
        dismissProgressDialog();
        String serverError = getString(R.string.server_error);
        WarningAlert.showWarningAlert(UpdateActivity.this, getString(R.string.warning), serverError);
    }

    private void enterMain() {
        Log.d(TAG, "enterMain start");
        Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this screen and anything below it from the
        // task, so MainActivity starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification bundle from the launching intent is handed on unchanged.
        intent.putExtra("notify_bundle", mNotifyBundle);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_out);
        finish();

        Thread dummy = mProgressThread;
        dummy.interrupted();
        mProgressThread = null;
        dummy = mLoadingTvThread;
        dummy.interrupted();
        // Clearing this flag ends the dots loop at its next 500 ms check.
        isLoadingTvShow = false;
        mLoadingTvThread = null;
        System.gc();
    }

    @Override
    protected void onDestroy() {
        // This is the same cleanup as in enterMain, so the dots loop also stops if the activity is
        // destroyed first. Clearing isProgressChange ends the progress loop at its next check.
        Thread dummy = mProgressThread;
        dummy.interrupted();
        isProgressChange = false;
        mProgressThread = null;
        dummy = mLoadingTvThread;
        dummy.interrupted();
        isLoadingTvShow = false;
        mLoadingTvThread = null;
        System.gc();
        super.onDestroy();
    }

}
