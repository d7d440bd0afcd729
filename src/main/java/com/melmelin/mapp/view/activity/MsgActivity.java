/*
 * Lists the messages of the current site and language from the local Msg table, optionally
 * narrowed to one category. When online, it swaps their thumbnails for server-supplied ones before
 * showing them. setData queries in an AsyncTask; with a category filter and a connection, it posts
 * the thumbnail urls through NetWorkPOST and leaves the display to ThreadHandler. ThreadHandler
 * runs ParseData on fetched JSON, then for data type 25 calls replaceThumb and showData. Typing in
 * search filters the adapter, and tapping an item opens its link in a browser or in WebActivity. A
 * GoogleApiClient is built in onCreate and reports the app-index view between onStart and onStop.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.model.Thumb;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.adapter.MsgAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgActivity extends BaseActivity implements MsgAdapter.ItemClickListener {
    
    private final String TAG = getClass().getSimpleName();

    public static final String TAG_DATA_TYPE = "dataType";
    public static final String TAG_CAT_ID = "cat_id";
    public static final String INTENT_KW = "kw";

    private View mContentView;
    private ListView mLv;
    private LinearLayout mOutLinear;
    private TextView mNoDataTv;
    /**
     * Filled through ThreadHandler.setThumbArray. Each Thumb pairs an original url with its
     * replacement.
     */
    private ArrayList<Thumb> mThumbArray;
    /**
     * Maps each message's original thumbnail url to that message. When two messages share a url,
     * only the last one stays in the map.
     */
    private TreeMap<String, Msg> mMsgMap;
    private List<Msg> mMsgList;
    /**
     * Read from the "cat_id" extra; the default of 0 turns category filtering off.
     */
    private int mCatid;
    
    private int mDataType;
    private MsgAdapter mMsgAdapter;
    private ParseData mParseData;
    private NetWorkPOST mNetWorkPOST;
    private ThreadHandler mThreadHandler;
    private FrameLayout mOutFrmLayout;
    private int mOldY = 0;
    private GoogleApiClient client;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        showProgressDialog();
        setAppBarUI();
        // Callers send the list's name (its category name) under "dataType".
        String appBarTitle = getIntent().getStringExtra(TAG_DATA_TYPE);
        if (null == appBarTitle || appBarTitle.length() <= 0) {
            appBarTitle = getString(R.string.product);
        }
        setAppBarTitle(appBarTitle);

        setSearchUI();
        mSearchImg.setVisibility(View.VISIBLE);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        mContentView = getLayoutInflater().inflate(R.layout.contain_list, null);
        mOutFrmLayout.addView(mContentView, 0);

        mOutLinear = (LinearLayout) findViewById(R.id.outLinear);
        mNoDataTv = (TextView) findViewById(R.id.noDataTv);
        mLv = (ListView) findViewById(R.id.msgLv);

        // Style 1 uses the main color as the background with white no-data text.
        if (mStyle == 1) {
            mOutLinear.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {
        mThreadHandler = new ThreadHandler();
        mCatid = getIntent().getIntExtra(TAG_CAT_ID, 0);
        mDataType = getIntent().getIntExtra(TAG_DATA_TYPE, 0);
    }

    @Override
    protected void setData() {
        Log.d(TAG, "setData start, mDataType=" + mDataType);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Dao<Msg, Integer> msgDao = Msg.getDao(MsgActivity.this);
                // This runs on a background thread; the list holds the site's messages in the
                // configured language, falling back to mDefaultLang.
                mMsgList = Msg.query(msgDao, mSiteid, Config.getInstance(MsgActivity.this).getLanguageCode(mDefaultLang));

                if (mCatid > 0) {
                    if (mMsgList != null && mMsgList.size() > 0) {
                        List<Msg> msgs = new ArrayList<>();
                        ArrayList<String> thumb = new ArrayList<>();
                        mMsgMap = new TreeMap<>();
                        for(Msg msg : mMsgList) {
                            // A non-null entry for mCatid in multi_cat marks the message as
                            // belonging to the requested category. Only those messages are kept,
                            // and their thumbnails are collected for the request.
                            if (msg.multi_cat.get(mCatid) != null) {
                                msgs.add(msg);
                                thumb.add(msg.thumb);
                                mMsgMap.put(msg.thumb, msg);
                            }
                        }
                        mMsgList = msgs;
                        // Data is shown once the thumbnails have been fetched
                        if (thumb.size() > 0 && isNetConnect()) {
                            getThumb(thumb);
                            // "skip" stops onPostExecute from showing the list, because the
                            // handler shows it once the thumbnail request ends. Without a
                            // category, a match or a connection, "" is returned and the list
                            // appears with its original thumbnails.
                            return "skip";
                        }
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(! result.equals("skip")) showData();
            }
        }.execute(null, null, null);
    }

    @Override
    protected void setListener() {
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mMsgAdapter != null) {
                    // Filtering goes through the adapter's own filter. Text typed before showData
                    // creates the adapter is ignored.
                    mMsgAdapter.getFilter().filter(String.valueOf(s));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("訊息管理列表", null);
    }

    @Override
    protected void onSearchGA() {
        super.onSearchGA();
        sendFirbaseEventData("訊息管理", "列表搜尋");
    }

    private void showData(){
        // A null or empty list shows the no-data text instead of the list. Both paths close the
        // progress dialog.
        if (mMsgList != null && mMsgList.size() > 0) {
            mMsgAdapter = MsgAdapter.getInstance(this, mMsgList, this);
            mLv.setAdapter(mMsgAdapter);
            dismissProgressDialog();
        } else {
            showNoData();
            dismissProgressDialog();
        }
    }

    private void showNoData() {
        Log.d(TAG, "showNoData start");
        mLv.setVisibility(View.GONE);
        mNoDataTv.setVisibility(View.VISIBLE);
        dismissProgressDialog();
    }

    private void getThumb(ArrayList<String> url) {
        Map<String, Object> map = new TreeMap<>();
        map.put("url[]", url);
        // The url list is posted under the "url[]" key. The same 25 is the data type that
        // handleMessage checks, so the reply is recognised as this thumbnail request.
        mNetWorkPOST = NetWorkPOST.getInstance(mThreadHandler, API.getThumb(mDomain), map, 25, 0);
        mNetWorkPOST.start();
    }

    private void replaceThumb() {
        // For example, a Thumb whose original equals a message's old thumb url replaces that
        // message's thumb with Thumb.thumb. Thumbs whose original matches no message are skipped.
        if (mMsgMap != null && mThumbArray != null && mMsgMap.size() > 0 && mThumbArray.size() > 0) {
            for (Thumb thumb : mThumbArray) {
                Msg msg = mMsgMap.get(thumb.original);
                if (msg != null) {
                    msg.thumb = thumb.thumb;
                }
            }
        }
    }

    private void showError(String msg) {
        Log.d(TAG, "showError start");
        dismissProgressDialog();
        WarningAlert.showWarningAlert(this, getString(R.string.warning), msg);
    }

    public class ThreadHandler extends Handler {

        public void setThumbArray(ArrayList<Thumb> array) {
            mThumbArray = array;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The data type set by the sender tells replies apart; only type 25 affects this
            // screen.
            int dataType = bundle.getInt("dataType");
            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    JSONObject object = null;
                    try {
                        // When parsing fails, the object stays null and is still passed to
                        // ParseData.
                        object = new JSONObject(bundle.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.toString());
                    }
                    mParseData = new ParseData(MsgActivity.this, mThreadHandler, object, dataType, bundle.getInt("dataId"));
                    mParseData.start();
                    break;
                // These two cases have no break, so they run on into the finished case. A failed
                // type 25 request therefore still replaces whatever thumbnails are known and shows
                // the list.
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + bundle.get("dataId"));
                    bundle.getString("msg");
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + bundle.get("dataId"));
                    if (dataType == 25) {
                        replaceThumb();
                        showData();
                    }
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    // An empty reply for the thumbnail request shows the list with its original
                    // thumbnails.
                    if (dataType == 25) showData();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is built here because onStart needs it for connect and the app-index start
        // call.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Product Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        // Starting the view action here pairs with its end call in onStop, which comes before
        // disconnect.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    public void onItemClick(Msg msg) {
        String url = (msg.redirect !=null && msg.redirect.length() > 0)? msg.redirect : msg.url;
        if(! url.contains("http://") && ! url.contains("https://")){
            String domain = getString(R.string.domain).replace("/api/", "");
            // For example, "news/1" and "/news/1" both become the domain followed by "/news/1", so
            // exactly one slash joins the two.
            if(url.startsWith("/")) {
                url = domain + url;
            } else {
                url = domain + "/" + url;
            }
        }

        // Only a non-empty redirect with redirect_blank set goes to an external VIEW intent. Every
        // other link, including a redirect without that flag, opens in WebActivity with the
        // message title.
        if((msg.redirect !=null && msg.redirect.length() > 0) && msg.redirect_blank) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri data = Uri.parse(url);
            intent.setData(data);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("app_bar_title", msg.title);
            intent.putExtra("url", url);

            startActivity(intent);
        }
    }

    /**
     * Image loader listener that keeps each bitmap it is told has finished loading, so
     * cleanBitmapList can recycle them all later. A single shared instance is created lazily on
     * first getInstance.
     */
    public static class ReleaseBitmap implements ImageLoadingListener {

        private List<Bitmap> mBitmapList;
        private static ReleaseBitmap mReleaseBitmap;

        private ReleaseBitmap() {
            mBitmapList = new ArrayList<>();
        }

        public static ReleaseBitmap getInstance() {
            if (mReleaseBitmap == null) mReleaseBitmap = new ReleaseBitmap();
            return mReleaseBitmap;
        }

        /**
         * Recycles every stored bitmap that is non-null and not yet recycled. The list is then
         * cleared, so a bitmap is never recycled twice through it.
         */
        public void cleanBitmapList() {
            if (mBitmapList.size() > 0) {
                for (Bitmap bitmap : mBitmapList) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            mBitmapList.clear();
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Each completed load is added, including repeats of the same uri.
            mBitmapList.add(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }
}
