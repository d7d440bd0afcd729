/*
 * Lists the stored notification history for the current site in a ListView, with the search box
 * filtering the adapter as the user types. setData reads the database in an AsyncTask and hands
 * the result to showData on the main thread. showData sets up the adapter or the no-data view and
 * closes the progress dialog shown in initView. A Google App Indexing client is built in onCreate,
 * connected with a view action in onStart, and ended and disconnected in onStop. ReleaseBitmap is
 * a shared image-loader listener that keeps each loaded bitmap until cleanBitmapList recycles it.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.melmelin.mapp.model.NotifyHistory;
import com.melmelin.mapp.view.adapter.NotifyAdapter;

import java.util.ArrayList;
import java.util.List;

public class NotifyHistoryActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();
    private FrameLayout mOutFrmLayout;
    private View mContentView;
    private ListView mLv;
    private TextView mNoDataTv;
    private LinearLayout mOutLinear;
    private NotifyAdapter mNotifyAdapter;
    private List<NotifyHistory> mNotifyHistoryList;

    private int mOldY=0;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        showProgressDialog();
        setAppBarUI();
        // 取得app bar title
        Intent it = getIntent();
        String appBarTitle = it.getStringExtra("app_bar_title");
        if(appBarTitle!=null && appBarTitle.length()>0){
            setAppBarTitle(appBarTitle);
        } else {
            setAppBarTitle(getString(R.string.lay_notify_history));
        }
        // Search UI
        setSearchUI();
        // The search icon is shown explicitly on this screen after setSearchUI.
        mSearchImg.setVisibility(View.VISIBLE);
        // 返回键
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout=(FrameLayout)findViewById(R.id.outFrmLayout);
        // Inflated without a parent and placed at index 0 of the outer frame, beneath its existing
        // children.
        mContentView=getLayoutInflater().inflate(R.layout.contain_list,null);
        mOutFrmLayout.addView(mContentView,0);

        mOutLinear=(LinearLayout)findViewById(R.id.outLinear);
        mNoDataTv=(TextView)findViewById(R.id.noDataTv);

        mLv=(ListView)findViewById(R.id.msgLv);

        if(mStyle==1){
            mOutLinear.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {

    }

    @Override
    protected void setData() {
        // The query runs on a worker thread and writes mNotifyHistoryList before onPostExecute
        // reads it. onPostExecute runs on the main thread, so showData touches views only there.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... urls) {
                Dao<NotifyHistory, Integer> dao = NotifyHistory.getDao(NotifyHistoryActivity.this);
                mNotifyHistoryList = NotifyHistory.query(dao,mSiteid);

                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(result.equals("skip")){
                    return;
                }else {
                    showData();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    protected void setListener() {
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering goes through the adapter's Filter and is ignored until showData has
                // created the adapter.
                if(mNotifyAdapter!=null){
                    mNotifyAdapter.getFilter().filter(String.valueOf(s));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    // 設定目前在 GA 的哪個畫面
    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("訊息管理列表",null);
    }

    @Override
    protected void onSearchGA() {
        // Sends this screen's search event after the base class handling.
        super.onSearchGA();
        sendFirbaseEventData("訊息管理","列表搜尋");
    }

    private void showData(){
        // A null or empty result shows the no-data view instead of the list.
        if(mNotifyHistoryList!=null && mNotifyHistoryList.size()>0){
            mNotifyAdapter=NotifyAdapter.getInstance(this,mNotifyHistoryList);
            mLv.setAdapter(mNotifyAdapter);

            dismissProgressDialog();
        }else {
            showNoData();
            dismissProgressDialog();
        }
    }
    private void showNoData(){
        mLv.setVisibility(View.GONE);
        mNoDataTv.setVisibility(View.VISIBLE);

        dismissProgressDialog();
    }

    /**
     * Builds the App Indexing client after the base setup, because onStart and onStop rely on it
     * existing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App Indexing API client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    private GoogleApiClient client;

    /**
     * Note: Do not confuse this class with the
     * com.google.firebase.appindexing.Action class.
     */
    public Action getIndexApiAction() {
        // Builds a new completed view action on each call, so start and end each get their own
        // equal action.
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

        // Connects before starting the action that uses the client.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The action is ended while the client is still connected, and only then is the client
        // disconnected.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * One shared instance collects bitmaps delivered by the image loader so they can be recycled
     * together. The private constructor leaves getInstance as the only way to obtain it.
     */
    public static class ReleaseBitmap implements ImageLoadingListener{

        private static ReleaseBitmap mReleaseBitmap;
        private List<Bitmap> mBitmapList;

        private ReleaseBitmap(){
            mBitmapList = new ArrayList<>();
        }
        public static ReleaseBitmap getInstance(){
            // Created lazily on first request and kept in a static field from then on.
            if(mReleaseBitmap==null){
                mReleaseBitmap = new ReleaseBitmap();
            }

            return mReleaseBitmap;
        }

        public void cleanBitmapList(){
            // Recycles each non-null bitmap not yet recycled, then empties the list, so a second
            // call finds nothing to do.
            if(mBitmapList.size()>0){
                for(Bitmap bitmap : mBitmapList){
                    if(bitmap!=null && !bitmap.isRecycled()){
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
            //記下圖片，之後由 cleanBitmapList 回收
            mBitmapList.add(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }
}
