/*
 * Shows one level of catalog categories from the local database as a vertical list of shelves,
 * each holding its subcategories or up to one row of catalogs. The base activity's hooks build the
 * views, register a download broadcast receiver and load the data. setCategory then hands that
 * data to a BookselfOutAdapter, or calls showNoData when there is none. When the adapter asks for
 * a catalog's pictures, a NetWorkGET thread and a ParseData thread report back through
 * GetDataHandler, and the receiver refreshes the list once every expected picture broadcast has
 * arrived. The two maps, picTotal and mDownloadCatalog are shared between the activity, the
 * handler and the receiver.
 */
package com.melmelin.mapp.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.adapter.BookselfOutAdapter;
import com.melmelin.mapp.view.adapter.CatalogRvAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter callbacks so the shelf adapter can ask the activity to refresh the list
 * or to fetch a catalog's pictures.
 */
public class CatalogCategoryActivity extends BaseActivity implements CatalogRvAdapter.ResetAdapter, CatalogRvAdapter.DownloadPic{
    /**
     * Intent extra keys: the parent category id to list, and the title for the app bar.
     */
    public static final String TAG_CAT_ID = "catId";
    public static final String TAG_CAT_NAME = "catName";

    private final String TAG = getClass().getSimpleName();

    private View mContentView;
    private TextView mNoDataTv;
    private RecyclerView mOutRv;
    private FrameLayout mOutFrmLayout;

    private GetDataHandler mGetDataHandler;
    private NetWorkGET mNetWorkGET;
    private BookselfOutAdapter mBookselfOutAdapter;
    private ParseData mParseData;

    private List<Category> mCategoryList;
    /**
     * Catalogs per category id, for categories without children; filled in setData and through the
     * handler's putCatalogMap.
     */
    private TreeMap<Integer, List<Catalog>> mCatalogMap;
    /**
     * Subcategories per category id, for categories flagged is_child; also filled through the
     * handler's putCategoryMap.
     */
    private TreeMap<Integer, List<Category>> mCategoryMap;
    private Vector<Category> mCategoryVector;

    /**
     * Catalog whose pictures are being fetched; set in onDownloadPic and read by getServerPicData
     * and the handler, so only one download is tracked at a time.
     */
    private Catalog mDownloadCatalog;

    private DownloadedReceiver mDownloadedReceiver;
    /**
     * Number of picture-success broadcasts expected for the current download, small plus big
     * pictures, computed when the big-picture list finishes parsing.
     */
    private int picTotal;

    private final int ROW_NUM_P = 5;                //直向一行有5本
    private final int ROW_NUM_L = 10;               //橫向一行有10本
    /**
     * Items kept per shelf; chosen from the orientation in setData and also passed to the category
     * queries as a limit.
     */
    private int mRowMum = ROW_NUM_P;
    
    /**
     * Counts picture broadcasts until the count reaches picTotal, then goes back to zero.
     */
    private int broadcastCount = 0;
    /**
     * Set once setCategory has run, so a later parse error does not build the list again.
     */
    private boolean is_get_data = false;

    @Override
    protected void initView() {
        // activity_index supplies the app bar, search box and drawer; the shelf list layout is
        // inserted beneath them at index 0 of outFrmLayout.
        setContentView(R.layout.activity_index);

        // The progress dialog stays up until setCategory or showNoData dismisses it.
        showProgressDialog();
        setAppBarUI();
        setSearchUI();

        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        mContentView = getLayoutInflater().inflate(R.layout.bookshelf_list, null);
        mOutFrmLayout.addView(mContentView, 0);

        mNoDataTv = (TextView) findViewById(R.id.noDataTv);
        mNoDataTv.setTextSize(getTextSize(1));

        mOutRv = (RecyclerView) findViewById(R.id.outRv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mOutRv.setLayoutManager(linearLayoutManager);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // Style 1 uses white text on the main colour and drops the drawer's background drawable;
        // other styles only switch the no-data text to gray. The two-argument getColor is only
        // called on API 23 and up.
        if (mStyle == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Api 23 update
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white, null));
            }
            else{
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
            }
            mDrawerLayout.setBackgroundResource(0);
            mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Api 23 update
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_gray, null));
            }
            else{
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_gray));
            }
        }
    }

    @Override
    protected void initVars() {
        mCategoryList = new ArrayList<>();
        mGetDataHandler = new GetDataHandler();
        mCatalogMap = new TreeMap<>();
        mCategoryMap = new TreeMap<>();

        // One receiver serves both actions and is unregistered in onDestroy, so each registration
        // here relies on that teardown.
        IntentFilter downloadintentFilter = new IntentFilter("download_pdf_success");
        IntentFilter downloadintentFilterPic = new IntentFilter("download_pic_success");
        mDownloadedReceiver = new DownloadedReceiver();
        registerReceiver(mDownloadedReceiver, downloadintentFilter);
        registerReceiver(mDownloadedReceiver, downloadintentFilterPic);

        // A missing or empty name falls back to the generic catalog title.
        String titleName = getIntent().getStringExtra(TAG_CAT_NAME);
        if (titleName != null && titleName.length() > 0) {
            setAppBarTitle(titleName);
        }
        else{
            setAppBarTitle(getString(R.string.catalog));
        }
    }

    @Override
    protected void setData() {
        // With no id passed (0), the list shows the children of the first catalog-model category
        // instead; if there is none, mCategoryList keeps its current value.
        int parentId = getIntent().getIntExtra(TAG_CAT_ID, 0);

        // The orientation decides how many items a shelf holds: 5 in portrait, 10 in landscape;
        // any other value leaves mRowMum as it was.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) { //橫向
            mRowMum = ROW_NUM_L;
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) { //直向
            mRowMum = ROW_NUM_P;
        }

        if (parentId != 0) {
            mCategoryList = Category.queryByParent(Category.getDao(this), mSiteid, MODEL_CATALOG, parentId, Config.getInstance(this).getLanguageCode(mDefaultLang), mRowMum);
        }
        else{
            Category firstCat = Category.queryFirstByModel(Category.getDao(this), mSiteid, MODEL_CATALOG, Config.getInstance(this).getLanguageCode(mDefaultLang));
            if (firstCat != null) {
                mCategoryList = Category.queryByParent(Category.getDao(this), mSiteid, MODEL_CATALOG, firstCat.id, Config.getInstance(this).getLanguageCode(mDefaultLang), mRowMum);
            }
        }

        // Each category with a positive id gets one map entry: its subcategories if it has
        // children, otherwise the catalogs that match it. put replaces any earlier list for the
        // same id, which matters when setData runs again after a configuration change.
        if (mCategoryList.size() > 0) {
            for (Category category: mCategoryList) {
                if (category.id > 0) {
                    if (category.is_child) {
                        List<Category> subCategoryList = Category.queryByParent(Category.getDao(this), mSiteid, MODEL_CATALOG, category.id, Config.getInstance(this).getLanguageCode(mDefaultLang), mRowMum);
                        if (subCategoryList != null && subCategoryList.size() > 0) {
                            // Copies the query result into a new list before storing it.
                            List<Category> mSubCategoryList = new ArrayList<>();
                            for (int i=0; i<subCategoryList.size(); i++) {
                                mSubCategoryList.add(subCategoryList.get(i));
                            }
                            mCategoryMap.put(category.id, mSubCategoryList);
                        }
                    }
                    else {
                        // Loads every catalog for the site and language, then keeps those whose
                        // multi_cat has this category id; the same query runs once for each
                        // childless category.
                        List<Catalog> catalogList = Catalog.query(Catalog.getDao(this), mSiteid, Config.getInstance(this).getLanguageCode(mDefaultLang), 0L);
                        if (catalogList != null && catalogList.size() > 0) {
                            List<Catalog> categoryCatalogList = new ArrayList<>();
                            for (int i=0; i<catalogList.size(); i++) {
                                Catalog catalog = catalogList.get(i);
                                // Stops at one row: in portrait, if 12 catalogs match, only the
                                // first 5 are kept.
                                if (categoryCatalogList.size() >= mRowMum) {
                                    break;
                                }

                                if (catalog.multi_cat.size() > 0) {
                                    if (catalog.multi_cat.get(category.id) != null) {
                                        categoryCatalogList.add(catalog);
                                    }
                                }
                            }
                            // Stored even when no catalog matched, so the category gets an empty
                            // list rather than no entry.
                            mCatalogMap.put(category.id, categoryCatalogList);
                        }
                    }

                }
            }
        }

        setCategory();
    }

    @Override
    protected void setListener() {
        // A search opens CatalogActivity in search mode, with the typed text as both title and
        // keyword, then hides the keyboard; empty input only shows the hint toast. Returning false
        // lets the editor's default action handling continue.
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 按下完成鍵
                if(v.getText().length() > 0){
                    Intent intent = new Intent(CatalogCategoryActivity.this, CatalogActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("dataType", CatalogActivity.DATA_SERACH);
                    bundle.putString("title", v.getText().toString());
                    bundle.putString("search_kw", v.getText().toString());
                    intent.putExtras(bundle);
                    startActivity(intent);

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                }
                else{
                    Toast.makeText(CatalogCategoryActivity.this, getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        // Refreshes before super.onResume so the shelves pick up downloads that finished while the
        // activity was in the background.
        if (mBookselfOutAdapter != null) {
            mBookselfOutAdapter.notifyDataSetChanged();
        }
        super.onResume();
        sendFirbaseEventData("電子型錄分類", null);
    }

    @Override
    public void onResetAdapter() {
        if (mBookselfOutAdapter != null) {
            mBookselfOutAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDownloadedReceiver);
        super.onDestroy();
    }

    @Override
    public void onDownloadPic(Catalog catalog) {
        if (isNetConnect()) {
            // Stored for getServerPicData and later for GetDataHandler, which passes it to
            // Catalog.downloadPic.
            mDownloadCatalog = catalog;
            // Downloads from the list always start with the big-picture request, DATA_PIC.
            getServerPicData(API.DATA_PIC);
        }
        else{
            showNetAlert();
        }
    }

    /**
     * 配置改變時重新載入資料
     * @param newConfig 新的配置
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setData reads the orientation again, so the shelf size switches between 5 and 10 and
        // setCategory installs a new adapter.
        super.onConfigurationChanged(newConfig);
        setData();
    }

    @Override
    protected void onSearchGA() {
        super.onSearchGA();
        sendFirbaseEventData("電子型錄", "分類列表搜尋");
    }

    private void getServerPicData(int dataType){
        // Without a stored catalog, nothing is requested. The small request uses the picture URL
        // as it is; the big request adds pic_type=b to the same URL. Both send their results to
        // mGetDataHandler.
        if (mDownloadCatalog != null) {
            switch (dataType) {
                case API.DATA_PIC_SMALL:
                    mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mDownloadCatalog.pic), dataType, 0);
                    break;
                case API.DATA_PIC:
                    mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mDownloadCatalog.pic + "?pic_type=b"), dataType, 0);
                    break;
            }
            mNetWorkGET.start();
        }
    }

    private void setCategory(){
        // Marked before the adapter is built, so GetDataHandler.getData does not call this a
        // second time.
        is_get_data = true;
        if (mCategoryList != null && mCategoryList.size() > 0) {
            // The adapter is given the category list and both maps built in setData.
            mBookselfOutAdapter = BookselfOutAdapter.getInstance(this, mCategoryList, mCategoryMap, mCatalogMap);
            mOutRv.setAdapter(mBookselfOutAdapter);
        }
        else {
            showNoData();
        }
        dismissProgressDialog();
    }

    private void showNoData(){
        // With no categories, falls back to the flat catalog list. If any catalogs exist for the
        // site and language, CatalogActivity opens and this activity finishes; otherwise the
        // no-data text shows, padded down by the app bar height so it sits below the bar.
        List<Catalog> catalogList = Catalog.query(Catalog.getDao(this), mSiteid, Config.getInstance(this).getLanguageCode(mDefaultLang), 0L);
        if (catalogList != null && catalogList.size() != 0) {
            Intent intent = new Intent(this, CatalogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.catalog));
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
        else{
            mNoDataTv.setVisibility(View.VISIBLE);
            mNoDataTv.setPadding(0, (int) getResources().getDimension(R.dimen.app_bar_size), 0, 0);
            mOutRv.setVisibility(View.GONE);
        }

        dismissProgressDialog();
    }

    public class DownloadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean is_downloaded = false;
            // A finished PDF refreshes the list at once. Picture broadcasts are counted and
            // refresh only on the one that makes the count equal picTotal: with picTotal 5, the
            // fifth broadcast refreshes and resets the count.
            if (intent.getAction().equals("download_pdf_success")) {
                is_downloaded = true;
            }
            else if (intent.getAction().equals("download_pic_success")) {
                broadcastCount++;
                if (broadcastCount == picTotal) {
                    is_downloaded = true;
                    broadcastCount = 0;
                }
            }

            if (is_downloaded && mBookselfOutAdapter != null) {
                mBookselfOutAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles messages on the thread that created it, taking results from NetWorkGET and ParseData
     * and starting the next step.
     */
    public class GetDataHandler extends Handler {
        /**
         * Small and big picture URL lists, set through the setters below and read when the big
         * list finishes parsing.
         */
        private Vector<String> mPicVectorSmall, mPicVector;
        private int mCategoryPos = 0;

        public void setPicVectorSmall(Vector<String> mPicVectorSmall) {
            this.mPicVectorSmall = mPicVectorSmall;
        }

        public void setPicVector(Vector<String> mPicVector) {
            this.mPicVector = mPicVector;
        }

        /**
         * These setters write into the activity's own fields, so data delivered here is what
         * setCategory and the shelf adapter use.
         */
        public void setCategoryData(Vector<Category> mCategoryVector) {
            CatalogCategoryActivity.this.mCategoryVector = mCategoryVector;
        }

        public void putCategoryMap(int key, Vector<Category> mCategoryVector) {
            CatalogCategoryActivity.this.mCategoryMap.put(key, mCategoryVector);
        }

        public void putCatalogMap(int key, Vector<Catalog> mCatalogVector) {
            CatalogCategoryActivity.this.mCatalogMap.put(key, mCatalogVector);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int dataType = b.getInt("dataType");
            switch (msg.what){
                case GET_JSON_FINISHEHED:
                    // If the string is not valid JSON, jobj stays null and is still passed to
                    // ParseData.
                    JSONObject jobj = null;
                    try {
                        jobj = new JSONObject(b.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.toString());
                    }
                    // Parsing runs on its own thread and reports back to this same handler with
                    // the data type and id.
                    mParseData = new ParseData(CatalogCategoryActivity.this, mGetDataHandler, jobj, dataType, b.getInt("dataId"));

                    mParseData.start();
                    break;
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    // A network failure or an empty response only closes the progress dialog; the
                    // list stays as it was.
                    dismissProgressDialog();
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    dismissProgressDialog();
                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + b.get("dataId"));
                    // Data type 9, or type 4 with a nonzero id, goes to getData; any other parse
                    // failure falls back to showNoData.
                    if(dataType == 9 || (dataType == 4 && b.getInt("dataId") != 0)) {
                        getData();
                    }
                    else{
                        showNoData();
                    }
                    break;
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + b.get("dataId"));
                    // The picture download takes two steps: after the small list parses, the big
                    // list is requested, and only after that does the download start.
                    if(dataType == API.DATA_PIC_SMALL){
                    	getServerPicData(API.DATA_PIC);
                    }
                    else if(dataType == API.DATA_PIC){
                        int smallSize = 0, bigSize = 0;
                        if (mPicVectorSmall != null) {
                            smallSize = mPicVectorSmall.size();
                        }
                        if (mPicVector != null) {
                            bigSize = mPicVector.size();
                        }
                        // For example, 2 small and 3 big pictures give picTotal 5, the number of
                        // broadcasts DownloadedReceiver waits for; a list that was never set
                        // counts as 0.
                        picTotal = smallSize+bigSize;
                        Catalog.downloadPic(CatalogCategoryActivity.this, mDownloadCatalog, mPicVectorSmall, mPicVector);
                    }
                    break;
            }

            super.handleMessage(msg);
        }

        private void getData(){
            // mCategoryPos goes up on each call; setCategory runs only if it has not run yet.
            mCategoryPos++;
            if (!is_get_data) {
                setCategory();
            }
        }
    }
}
