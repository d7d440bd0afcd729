/*
 * Shows the cached news list for the current site and language, optionally narrowed to one
 * category, inside a NewsFragment. setData reads items from the local database, then either shows
 * them at once or first posts their thumb URLs to the server. The reply arrives on ThreadHandler,
 * which passes raw JSON to a ParseData thread. For the thumb request, each error or parse-end
 * message leads to setList. The progress dialog opened in initView is closed by setList or
 * showNoData, and typing in the search box filters the fragment once it exists.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.Thumb;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.fragment.NewsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();
    private FrameLayout mOutFrmLayout,mContentFrm;
    private TextView mNoDataTv;
    private NewsFragment mNewsFragment;
    /**
     * Items the fragment shows: all cached items, or only those of catId when catId is above 0.
     */
    private List<News> mNewsList;
    private ThreadHandler mThreadHandler;
    private ParseData mParseData;
    private ArrayList<Thumb> mThumbArray;
    private NetWorkPOST mNetWorkPOST;
    /**
     * Maps each thumb URL sent to the server to its news item, so replaceThumb can write the
     * returned thumb back into the same object that mNewsList holds.
     */
    private TreeMap<String,News> mNewsMap;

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
            setAppBarTitle(getString(R.string.news));
        }
        // Search UI
        setSearchUI();
        // 返回键
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout=(FrameLayout)findViewById(R.id.outFrmLayout);
        // Created in code as the fragment container and given id 1 so the replace in setList can
        // target it. Adding it at index 0 puts it beneath the outer frame's other children.
        mContentFrm = new FrameLayout(this);
        mContentFrm.setId(1);
        mOutFrmLayout.addView(mContentFrm,0);
        mNoDataTv=(TextView)findViewById(R.id.noDataTv);
        if(mStyle==1){
            mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {
        mThreadHandler=new ThreadHandler();
    }

    @Override
    protected void setData() {
        Log.d(TAG,"setData start");
        Intent it = getIntent();
        int catId = it.getIntExtra("catid", 0);
        Dao<News,Integer> newsDao = News.getDao(this);
        String languageCode = Config.getInstance(this).getLanguageCode(mDefaultLang);
        mNewsList = News.query(newsDao,mSiteid,languageCode,0L);
        Log.d(TAG,"mNewsList.size()="+mNewsList.size());
        List<News> newsList = new ArrayList<>();
        ArrayList<String> thumbUrlList = new ArrayList<>();
        mNewsMap = new TreeMap<>();

        // Thumb URLs are collected only from items with a non-null multi_cat entry for catId, even
        // when catId is 0 and the full list is kept. For duplicate thumb URLs the map keeps the
        // last item, while the URL list keeps every copy.
        for(News news : mNewsList){

            if(news.multi_cat.get(catId)!=null){
                newsList.add(news);

                mNewsMap.put(news.thumb,news);
                thumbUrlList.add(news.thumb);
            }
        }
        // 若帶入的 catId 不為 0 則搭配 catId 來顯示消息列表
        if(catId>0) {
            mNewsList=newsList;
        }

        // With no thumbs to fetch or no network connection the list is shown at once; otherwise
        // setList waits for the thumb reply on mThreadHandler.
        if(thumbUrlList.size() > 0 && isNetConnect()){
            getThumb(thumbUrlList);
        } else {
            setList();
        }
    }

    @Override
    protected void setListener() {
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before setList has created the fragment, text changes are ignored.
                if(mNewsFragment!=null){
                    mNewsFragment.filter(String.valueOf(s));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so this screen leaves with the exit animation and the screen beneath
        // gets no enter animation.
        overridePendingTransition(0, R.anim.activity_exit);
    }
    // 設定目前在 GA 的哪個畫面
    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("最新消息列表",null);
    }
    private void setList(){
        Log.d(TAG,"setList start, mNewsList.size()="+mNewsList.size());
        // An empty or null list goes to the no-data view instead of a fragment; both paths close
        // the progress dialog.
        if(mNewsList!=null && mNewsList.size()>0){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The fragment gets the first item and the whole list, and the class-name tag
            // identifies it in the fragment manager.
            mNewsFragment = NewsFragment.getInstance(mNewsList.get(0),mNewsList);
            fragmentTransaction.replace(mContentFrm.getId(),mNewsFragment, NewsFragment.class.getSimpleName());
            fragmentTransaction.commit();

            dismissProgressDialog();
        }else{
            showNoData();
        }
    }
    private void showNoData(){
        Log.d(TAG,"showNoData start");
        mNoDataTv.setVisibility(View.VISIBLE);
        mContentFrm.setVisibility(View.GONE);

        dismissProgressDialog();
    }
    private void replaceThumb(){
        // Each returned Thumb is matched to its item by the original URL, and that item's thumb is
        // replaced. For example, a Thumb with original A and thumb B sets thumb B on the item
        // keyed by A. The list is shown even when nothing was replaced.
        if(mNewsMap!=null && mThumbArray!=null){
            if(mNewsMap.size()>0 && mThumbArray.size()>0){
                for(Thumb thumb : mThumbArray){
                    mNewsMap.get(thumb.original).thumb=thumb.thumb;
                }
            }
        }

        setList();
    }
    private void getThumb(ArrayList<String> urlList){
        Map<String,Object> params = new TreeMap<>();
        // All URLs go in one request under the array-style key url[]. The DATA_NEWS_THUMB type is
        // what handleMessage later checks to route the reply.
        params.put("url[]",urlList);
        mNetWorkPOST = NetWorkPOST.getInstance(
                mThreadHandler,
                API.getThumb(mDomain),
                params,
                API.DATA_NEWS_THUMB,
                0);
        mNetWorkPOST.start();
    }
    /**
     * Handles results on the thread that created it: 0 passes the raw JSON to a parser thread, 1
     * and 2 show the list with the stored thumbs, and 3 or 4 end parsing.
     */
    public class ThreadHandler extends Handler {

        /**
         * Stores the parsed thumbs for replaceThumb to apply.
         */
        public void setThumbArray(ArrayList<Thumb> array){
            mThumbArray=array;
        }

        @Override
        public void handleMessage(Message msg) {

            int dataId;
            Bundle msgData=msg.getData();
            // Read for every message, so each case below can tell the thumb request apart from
            // other data types.
            int dataType=msgData.getInt("dataType");
            JSONObject json = null;
            String jsonStr;

            switch (msg.what) {

                case GET_JSON_FINISHEHED:
                    jsonStr = msgData.getString("jsonObj");
                    dataId = msgData.getInt("dataId");

                    // A string that does not parse leaves json null. ParseData is started with
                    // whatever json holds and posts its outcome back to this handler.
                    try {
                        json = new JSONObject(jsonStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.toString());
                    }

                    mParseData = new ParseData(NewsActivity.this,
                            mThreadHandler,
                            json,
                            dataType,
                            dataId);
                    mParseData.start();

                    break;
                case GET_JSON_ERROE:
                    Log.e(TAG,"GET_JSON_ERROE");
                    // Only the thumb request falls back to showing the list; other failed requests
                    // are just logged.
                    if(dataType==API.DATA_NEWS_THUMB) setList();
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG,"GET_JSON_NULL");
                    if(dataType==API.DATA_NEWS_THUMB) setList();
                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG,"PARSE_JSON_ERROE"+", id="+msgData.get("dataId"));

                    msgData.getString("msg");
                    // 解析失敗時仍繼續往下顯示列表
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id="+msgData.get("dataId"));

                    // Only the thumb request leads on to the list; a 1 or 2 result for it shows
                    // the list with the stored thumbs.
                    if(dataType==API.DATA_NEWS_THUMB){
                        replaceThumb();
                    }

                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
