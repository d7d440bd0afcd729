/*
 * Shows catalogs, or the subcategories of a catalog category, in a RecyclerView laid out as a grid
 * or a list. The screen is chosen from intent extras: history, collection, download, keyword
 * search, child category, or the plain catalog list. Each loader queries ORMLite DAOs in an
 * AsyncTask, writes shared fields such as mCatalogVector or mCategoryVector, then binds an adapter
 * and dismisses the progress dialog on the UI thread. Picture downloads start from an adapter
 * callback, pass through NetWorkGET and ParseData, which report back to GetDataHandler.
 * DownloadedReceiver counts the resulting broadcasts and refreshes the list once the batch is
 * done.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.adapter.CatalogCategoryRvAdapter;
import com.melmelin.mapp.view.adapter.CatalogRvAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two adapter callbacks. onResetAdapter reruns the onRestart refresh, and
 * onDownloadPic starts the picture-download chain for one catalog.
 */
public class CatalogActivity extends BaseActivity implements CatalogRvAdapter.ResetAdapter, CatalogRvAdapter.DownloadPic {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Read from the TAG_DATA_TYPE extra. Bundle.getInt returns 0 when the key is absent, and 0
     * matches none of these, so setData falls through to the category or plain catalog branch.
     */
    public static final int DATA_HISTORY = 1;
    public static final int DATA_COLLECTION = 2;
    public static final int DATA_DOWNLOAD = 3;
    public static final int DATA_SERACH = 4;

    //view style
    public static final int VIEW_GRID = 1;
    /**
     * Stored through Config.getCatalogViewStyle so the choice persists. The style button always
     * shows the icon of the other mode, the one a tap switches to.
     */
    public static final int VIEW_LIST = 2;

    //intent tag
    public static final String TAG_TITLE = "title";
    /**
     * Expects a Serializable Category. Its is_child flag decides between the subcategory screen
     * and a filtered catalog list.
     */
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_DATA_TYPE = "dataType";
    /**
     * The keyword filter in setMainCatalogData applies only when no category extra was passed.
     */
    public static final String TAG_KW = "search_kw";

    /** 取得圖片下載狀態廣播*/
    public class DownloadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A PDF broadcast refreshes at once, because one file completes the download. Picture
            // broadcasts refresh only when the count reaches picTotal.
            boolean isLastPic = false;
            if(intent.getAction().equals("download_pdf_success")){
                isLastPic = true;
            }
            else if(intent.getAction().equals("download_pic_success")){
                broadcastCount++;
                // picTotal is set by GetDataHandler before the downloads start. For example, 3
                // small and 3 large pictures make picTotal 6, so the sixth broadcast refreshes the
                // list. The counter then goes back to 0 for the next batch.
                if(broadcastCount == picTotal){
                    isLastPic = true;
                    broadcastCount = 0;
                }
            }

            // The adapter is null when no catalog list is bound, for example on the subcategory
            // screen or the no-data screen. In that case the broadcast changes nothing.
            if(isLastPic && mCatalogRvAdapter != null){
                mCatalogRvAdapter.notifyDataSetChanged();
            }
        }
    }

    /** 執行緒訊息處理*/
    public class GetDataHandler extends Handler {
        /**
         * Filled through the setters below and read only when a DATA_PIC parse finishes. A vector
         * that stays null counts as zero pictures.
         */
        private Vector<String> mPicVector, mPicVectorSmall;
        public void setPicVectorSmall(Vector<String> vector){
            this.mPicVectorSmall = vector;
        }
        public void setPicVector(Vector<String> vector){
            this.mPicVector = vector;
        }
        /**
         * This setter and the next write the activity's own list fields, not fields of the
         * handler.
         */
        public void setCategoryData(Vector<Category> vector){
            mCategoryVector = vector;
        }
        public void setCatalogData(Vector<Catalog> vector){mCatalogVector = vector;}

        @Override
        public void handleMessage(Message msg) {
            // Every message carries its payload in the Bundle under the keys dataType, jsonObj and
            // dataId.
            Bundle bundle = msg.getData();
            JSONObject jsonObject;
            int dataType = bundle.getInt("dataType");

            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    try {
                        // If the text is not valid JSON, jsonObject becomes null and is still
                        // handed to ParseData.
                        jsonObject = new JSONObject(bundle.getString("jsonObj"));
                    } catch (JSONException e) {
                        jsonObject = null;
                        Log.e(TAG, "JSONException e="+e.toString());
                    }

                    //Background thread
                    mParseData = new ParseData(CatalogActivity.this, mGetDataHandler, jsonObject, dataType, bundle.getInt("dataId"));
                    mParseData.start();
                    break;

                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    // A network failure or an empty reply only closes the dialog. No retry is
                    // made.
                    dismissProgressDialog();
                    break;

                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    dismissProgressDialog();
                    break;

                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id="+bundle.get("dataId"));
                    // Parse results are chained: a DATA_PIC_SMALL result starts the DATA_PIC request,
                    // and only a DATA_PIC result starts the picture downloads.
                    if (dataType == API.DATA_PIC_SMALL){
                        getServerPicData(API.DATA_PIC);
                    }
                    else if (dataType == API.DATA_PIC){
                        //download small and large images
                        int smallsize = 0 ,size = 0;
                        if(mPicVectorSmall != null){smallsize = mPicVectorSmall.size();}
                        if(mPicVector != null){size = mPicVector.size();}
                        // Needed by DownloadedReceiver to know when the last picture broadcast of
                        // this batch has arrived. For example, 4 small and 10 large paths give
                        // picTotal 14.
                        picTotal = smallsize + size;
                        // mDownloadCatalog was stored by onDownloadPic before the request began.
                        Catalog.downloadPic(CatalogActivity.this, mDownloadCatalog, mPicVectorSmall, mPicVector);
                    }
                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id="+bundle.get("dataId"));
                    dismissProgressDialog();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private View mContentView;
    private FrameLayout mOutFrmLayout;
    private DrawerLayout mDrawerLayout;
    private ImageView mStyleImg, mDelAllImg;

    private Bundle mBundle;
    private int mDataType, mViewStyle;
    private String mKw;
    private Category mCategory;

    private GetDataHandler mGetDataHandler;
    private NetWorkGET mNetWorkGET;
    private ParseData mParseData;

    private RecyclerView mCatalogRv;
    private TextView mNoDataTx;
    private CatalogRvAdapter mCatalogRvAdapter;
    private CatalogCategoryRvAdapter mCatalogCategoryRvAdapter;
    /**
     * mItemW and mItemH are the cell size in pixels that setData computes and passes to both
     * adapters. picTotal is the number of picture broadcasts expected for the current batch.
     */
    private int mItemW, mItemH, picTotal;
    /**
     * Declared as List even though Vector instances are assigned to it. Written by background
     * loaders and by the handler setters.
     */
    private List<Category> mCategoryVector;
    private List<Catalog> mCatalogVector;
    private List<CollectionContent> mCollectionCatalogList;
    private Catalog mDownloadCatalog;
    private DownloadedReceiver mDownloadedReceiver;

    /**
     * Grid column counts for portrait and landscape. Both setData and onConfigurationChanged pick
     * between them.
     */
    private final int COLUMN_P = 3, COLUMN_L = 5;
    /**
     * broadcastCount is shared with DownloadedReceiver and counts the picture broadcasts received
     * so far in the current batch.
     */
    private int columNum = COLUMN_P, broadcastCount = 0;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        // The progress dialog stays up until one of the loaders, the history branch or an error
        // message dismisses it.
        showProgressDialog();

        setAppBarUI();
        setSearchUI();

        // mSearchImg, mToolbar, mSearchEdit, mStyle and mSiteid come from BaseActivity. This
        // activity only uses them.
        mSearchImg.setVisibility(View.VISIBLE);

        mStyleImg = (ImageView) findViewById(R.id.styleImg);
        mStyleImg.setVisibility(View.VISIBLE);

        mDelAllImg = (ImageView) findViewById(R.id.delAllImg);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        // Inflated without a parent, so the view gets default FrameLayout params from addView.
        // That is what makes the MarginLayoutParams cast below work.
        mContentView = this.getLayoutInflater().inflate(R.layout.bookshelf_list, null);
        mOutFrmLayout.addView(mContentView, 0);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        FrameLayout.MarginLayoutParams params = (FrameLayout.MarginLayoutParams) mContentView.getLayoutParams();
        // The top margin equals the app bar height, so the list starts below the toolbar. The
        // other sides use the background margin.
        params.setMargins((int) getResources().getDimension(R.dimen.bg_margin), (int) getResources().getDimension(R.dimen.app_bar_size), (int) getResources().getDimension(R.dimen.bg_margin), (int) getResources().getDimension(R.dimen.bg_margin));

        // Sets the toggle icon early. setData sets it again each time it runs.
        mViewStyle = Config.getInstance(this).getCatalogViewStyle();
        switch (mViewStyle){
            case VIEW_GRID:
                mStyleImg.setImageResource(R.mipmap.ic_action_list);
                break;
            case VIEW_LIST:
                mStyleImg.setImageResource(R.mipmap.ic_action_grid);
                break;
        }

        // The RecyclerView is looked up on the whole window, while the empty-state text is looked
        // up inside the inflated content view.
        mCatalogRv = (RecyclerView) findViewById(R.id.outRv);

        mNoDataTx = (TextView) mContentView.findViewById(R.id.noDataTv);
        mNoDataTx.setTextSize(getTextSize(1));

        // Style 1 uses the main colour background and white empty-state text.
        if(mStyle == 1){
            mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mNoDataTx.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {
        // Created without a Looper argument, so it binds to the looper of the thread that runs
        // initVars. handleMessage runs on that thread.
        mGetDataHandler = new GetDataHandler();

        // The extras must be present. They supply the title, the data type, the search keyword and
        // the category.
        mBundle = getIntent().getExtras();
        setAppBarTitle(mBundle.getString(TAG_TITLE));
        mDataType = mBundle.getInt(TAG_DATA_TYPE);
        mKw = mBundle.getString(TAG_KW);

        IntentFilter intentPdf = new IntentFilter("download_pdf_success");
        IntentFilter intentPic = new IntentFilter("download_pic_success");
        mDownloadedReceiver = new DownloadedReceiver();
        // One receiver is registered under both actions. onDestroy unregisters it once.
        registerReceiver(mDownloadedReceiver, intentPdf);
        registerReceiver(mDownloadedReceiver, intentPic);

        mCategory = (Category) mBundle.getSerializable(TAG_CATEGORY);
    }

    @Override
    protected void setData() {
        // The style is read again here because styleClicker changes it in Config and then calls
        // setData to rebuild the layout.
        mViewStyle = Config.getInstance(this).getCatalogViewStyle();
        // Any orientation other than landscape or portrait keeps the previous column count.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columNum = COLUMN_L;
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columNum = COLUMN_P;
        }

        switch (mViewStyle){
            case VIEW_GRID:
                mStyleImg.setImageResource(R.mipmap.ic_action_list);
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(columNum, StaggeredGridLayoutManager.VERTICAL);
                mCatalogRv.setLayoutManager(staggeredGridLayoutManager);
                mViewStyle = VIEW_GRID;
                // Cell width is the screen width minus both side margins, split across the
                // columns. For example, with 1080 px and a 16 px margin in portrait: (1080 - 32) /
                // 3 = 349.
                mItemW = (int) ((getResources().getDisplayMetrics().widthPixels - 2 * getResources().getDimension(R.dimen.bg_margin)) / columNum);
                // Integer division runs first. With the example width, 349 / 3 = 116, and 116 * 5
                // = 580 px tall, roughly a 3:5 cover.
                mItemH = mItemW / 3 * 5;
                break;
            case VIEW_LIST:
                mStyleImg.setImageResource(R.mipmap.ic_action_grid);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mCatalogRv.setLayoutManager(linearLayoutManager);
                mViewStyle = VIEW_LIST;
                mItemH = getBookSelfHeight(this);
                // List rows take their height from getBookSelfHeight, and the width is 3/5 of it.
                // A height of 500 gives 500 / 5 * 3 = 300.
                mItemW = getBookSelfHeight(this) / 5 * 3;
                break;
        }

        // The data type is checked before the category. The history branch only shows the delete
        // icon and closes the dialog, and loads no rows itself.
        if(mDataType != 0 && mDataType == DATA_HISTORY){

            mDelAllImg.setVisibility(View.VISIBLE);
            dismissProgressDialog();

        }
        else if(mDataType != 0 && mDataType == DATA_COLLECTION){

            mDelAllImg.setVisibility(View.VISIBLE);
            setCollectionData();

        }
        else if(mDataType != 0 && mDataType == DATA_DOWNLOAD){

            mDelAllImg.setVisibility(View.VISIBLE);
            setDownloadData();

        }
        else if(mDataType != 0 && mDataType == DATA_SERACH){

            // A search reuses the catalog loader. The keyword filter there runs only when
            // mCategory is null.
            setMainCatalogData();

        }
        else if(mCategory != null && mCategory.is_child){

            // A category marked is_child shows its subcategories instead of catalogs.
            setMainCategoryData();

        }
        else {

            setMainCatalogData();

        }
    }

    @Override
    protected void setListener() {
        mStyleImg.setOnClickListener(styleClicker);
        mDelAllImg.setOnClickListener(delAllClicker);

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(mCatalogRvAdapter != null){
                    // The filter runs on every keystroke. Until a catalog adapter is bound, typing
                    // has no effect on the list.
                    mCatalogRvAdapter.getFilter().filter(s);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onDestroy() {
        // Matches the two registerReceiver calls in initVars. The receiver was registered once, so
        // a single unregister is enough.
        unregisterReceiver(mDownloadedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Returning to the download screen reloads from the database and disk, because files may
        // have been removed in the meantime. Other screens only redraw their current adapter.
        if(mDataType != 0 && mDataType == DATA_DOWNLOAD){
            setDownloadData();
        }
        else if(mCatalogRvAdapter != null){
            mCatalogRvAdapter.notifyDataSetChanged();
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends an analytics event per screen. History and search send none.
        if(mDataType != 0 && mDataType == DATA_HISTORY){

        }
        else if(mDataType != 0 && mDataType == DATA_COLLECTION){
            sendFirbaseEventData("個人收藏-電子型錄", null);
        }
        else if(mDataType != 0 && mDataType == DATA_DOWNLOAD){
            sendFirbaseEventData("下載管理-電子型錄", null);
        }
        else if(mDataType != 0 && mDataType == DATA_SERACH){

        }
        else if(mCategory != null && mCategory.is_child){
            sendFirbaseEventData("電子型錄分類列表", null);
        }
        else {
            sendFirbaseEventData("電子型錄列表", null);
        }
    }

    private View.OnClickListener styleClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the stored style, then setData rebuilds the layout manager and cell size, and
            // runs the data branch again.
            if(Config.getInstance(CatalogActivity.this).getCatalogViewStyle() == VIEW_GRID){
                Config.getInstance(CatalogActivity.this).setCatalogViewStyle(VIEW_LIST);
                sendFirbaseEventData("電子型錄", "切換列表模式");
            }
            else if(Config.getInstance(CatalogActivity.this).getCatalogViewStyle() == VIEW_LIST){
                Config.getInstance(CatalogActivity.this).setCatalogViewStyle(VIEW_GRID);
                sendFirbaseEventData("電子型錄", "切換方塊模式");
            }
            setData();
        }
    };

    private View.OnClickListener delAllClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CatalogActivity.this);
            myAlertDialog.setTitle(getString(R.string.warning));
            myAlertDialog.setMessage(getString(R.string.chk_del_all_data));
            // A null listener means Cancel only closes the dialog.
            myAlertDialog.setNegativeButton(getString(R.string.cancel), null);
            myAlertDialog.setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Dao<CollectionContent, Integer> collectionDao;
                    // History has no bulk delete here, so the confirm button does nothing on that
                    // screen.
                    switch (mDataType){
                        case DATA_HISTORY:

                            break;
                        case DATA_COLLECTION:
                            sendFirbaseEventData("個人收藏", "刪除全部型錄");
                            collectionDao = CollectionContent.getDao(CatalogActivity.this);
                            // Removes every catalog collection row for this site, then reloads.
                            // The reload leads to the no-data view.
                            CollectionContent.deleteByModel(collectionDao, mSiteid, MODEL_CATALOG);
                            setCollectionData();
                            break;
                        case DATA_DOWNLOAD:
                            sendFirbaseEventData("下載管理", "刪除全部型錄");

                            // Files on disk are removed before the database rows. The loop needs
                            // each row's catalog to find its folder.
                            Dao<DownloadContent, Integer> downloadDao = DownloadContent.getDao(CatalogActivity.this);
                            List<DownloadContent> downloadList = DownloadContent.query(downloadDao, mSiteid);
                            for (DownloadContent downloadContent : downloadList){
                                Catalog catalog = downloadContent.catalog;

                                if(catalog == null){
                                    continue;
                                }

                                // Each downloaded catalog lives under catalog/<id>. A PDF catalog
                                // keeps its files directly there. A picture catalog keeps
                                // subfolders, such as the b folder checked in setDownloadData, and
                                // each of those is emptied first.
                                File sdfile = new File(Config.getFilePath("catalog/" + catalog.id));
                                File[] filesList = sdfile.listFiles();
                                if (sdfile.exists() && filesList.length > 0){
                                    for(int j=0; j<filesList.length; j++){
                                        if(catalog.uppdf != null && catalog.uppdf.length() > 0){

                                            File file = new File(filesList[j].getPath());
                                            file.delete();

                                        }
                                        else if(catalog.pic != null && catalog.pic.length() > 0){

                                            File listFile = new File(filesList[j].getPath());
                                            File[] listList = listFile.listFiles();
                                            if (listFile.exists() && listList.length > 0){
                                                for(int k=0; k<listList.length; k++){
                                                    File file = new File(listList[k].getPath());
                                                    file.delete();
                                                }
                                                // java.io.File.delete only removes empty
                                                // directories. That is why files go first, then the
                                                // subfolder, then the catalog folder.
                                                listFile.delete();
                                            }

                                        }
                                    }
                                    sdfile.delete();
                                }
                            }

                            // The rows are deleted after all files, and the list is then rebuilt
                            // from what remains.
                            DownloadContent.deleteByModel(downloadDao, mSiteid, MODEL_CATALOG);
                            setDownloadData();

                            break;
                    }
                }
            });
            myAlertDialog.show();
        }
    };

    @Override
    public void onResetAdapter() {
        // Called by the adapter when its data changes. It reuses the onRestart refresh, which also
        // runs super.onRestart.
        onRestart();
    }

    @Override
    public void onDownloadPic(Catalog catalog) {
        if(isNetConnect()){
            // Stored so getServerPicData can build the request and the handler can later pass the
            // catalog to Catalog.downloadPic. The chain starts at the DATA_PIC step, so no
            // small-picture request is made from here.
            mDownloadCatalog = catalog;
            getServerPicData(API.DATA_PIC);
        }
        else{
            showNetAlert();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the activity handles the rotation itself. Only the column count changes here.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columNum = COLUMN_L;
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columNum = COLUMN_P;
        }
        // Only the grid needs a new layout manager for the new column count. A list layout does
        // not depend on columns.
        if(mViewStyle == VIEW_GRID){
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(columNum, StaggeredGridLayoutManager.VERTICAL);
            mCatalogRv.setLayoutManager(staggeredGridLayoutManager);
        }
    }

    @Override
    protected void onSearchGA(){
        // Adds a screen-specific search event after the base handling. History and search screens
        // add none.
        super.onSearchGA();
        if(mDataType != 0 && mDataType == DATA_HISTORY){

        }
        else if(mDataType != 0 && mDataType == DATA_COLLECTION){
            sendFirbaseEventData("個人收藏", "搜尋型錄");
        }
        else if(mDataType != 0 && mDataType == DATA_DOWNLOAD){
            sendFirbaseEventData("下載管理", "搜尋型錄");
        }
        else if(mDataType != 0 && mDataType == DATA_SERACH){

        }
        else if(mCategory != null && mCategory.is_child){
            sendFirbaseEventData("電子型錄", "類別搜尋");
        }
        else {
            sendFirbaseEventData("電子型錄", "列表搜尋");
        }
    }

    private void getServerPicData(int dataType){
        // These picture requests always send 0 as the id, so parse results carry dataId 0.
        int dataId=0;

        // Without a catalog there is no picture address, so nothing is requested.
        if(mDownloadCatalog == null){
            return;
        }

        switch (dataType){
            case API.DATA_PIC_SMALL:
                mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mDownloadCatalog.pic), dataType, dataId);
                break;
            case API.DATA_PIC:
                // The DATA_PIC request fetches the same picture address with the b type parameter,
                // and the DATA_PIC_SMALL request fetches the plain address.
                mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mDownloadCatalog.pic + "?pic_type=b"), dataType, dataId);
                break;
        }
        // The reply comes back to mGetDataHandler as a GET_JSON message, which then starts
        // ParseData.
        mNetWorkGET.start();
    }



    private void setMainCatalogData(){
        // The database query runs in doInBackground. onPostExecute then binds the adapter on the
        // UI thread, using the field written in the background.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // With no category, every catalog for the site and the current language is loaded.
                // The language falls back to mDefaultLang through Config.
                if (mCategory == null) {
                    Dao<Catalog, Integer> dao = Catalog.getDao(CatalogActivity.this);
                    mCatalogVector = Catalog.query(dao, mSiteid, Config.getInstance(CatalogActivity.this).getLanguageCode(mDefaultLang), 0L);
                    // A search keeps the catalogs whose title or summary holds the word, as the
                    // list filter matches them.
                    if (mKw != null && mCatalogVector != null) {
                        List<Catalog> listFinal = new ArrayList<Catalog>();
                        for (Catalog catalog : mCatalogVector) {
                            // The match ignores case. For example, a keyword of Bag matches a
                            // title of Handbag.
                            if (catalog.title.toLowerCase().contains(mKw.toLowerCase()) || catalog.summary.toLowerCase().contains(mKw.toLowerCase())) {
                                listFinal.add(catalog);
                            }
                        }
                        mCatalogVector = listFinal;
                    }
                }else {
                    // A non-child category keeps only the catalogs whose multi_cat has an entry
                    // for that category's id. The query runs only while no catalog adapter exists,
                    // so a later setData keeps the earlier list.
                    if(!mCategory.is_child && mCatalogRvAdapter==null){
                        Dao<Catalog, Integer> dao = Catalog.getDao(CatalogActivity.this);
                        List<Catalog> list = Catalog.query(dao, mSiteid, Config.getInstance(CatalogActivity.this).getLanguageCode(mDefaultLang), 0L);
                        if (list != null && list.size() >0){
                            List<Catalog> listFinal=new ArrayList<Catalog>();
                            for(Catalog catalog : list){
                                if(catalog.multi_cat.get(mCategory.id) != null){
                                    listFinal.add(catalog);
                                }
                            }
                            // If the query returns nothing, mCatalogVector is left unchanged, and
                            // onPostExecute shows the no-data view when it is still null or empty.
                            mCatalogVector = listFinal;
                        }
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(mCatalogVector != null && mCatalogVector.size()>0){
                    mCatalogRvAdapter = CatalogRvAdapter.getInstance(CatalogActivity.this, mCatalogVector, mViewStyle, mItemW, mItemH);
                    // Registers this activity as the adapter's DownloadPic callback, so a download
                    // tap reaches onDownloadPic.
                    mCatalogRvAdapter.setDownloadPicParent(CatalogActivity.this);
                    mCatalogRv.setAdapter(mCatalogRvAdapter);
                }else {
                    showNoData();
                }
                dismissProgressDialog();
            }
        }.execute(null, null, null);
    }

    private void setMainCategoryData(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Queries child categories of mCategory only on the first load. After the adapter
                // exists, a rerun rebinds the list it already has.
                if (mCatalogCategoryRvAdapter == null) {
                    List<Category> list = Category.queryByParent(
                            Category.getDao(CatalogActivity.this),
                            mSiteid,
                            MODEL_CATALOG,
                            mCategory.id,
                            Config.getInstance(CatalogActivity.this).getLanguageCode(mDefaultLang),
                            0L);
                    if (list != null && list.size() > 0){
                        // An empty result leaves mCategoryVector unchanged, so a first load with
                        // no children shows the no-data view.
                        mCategoryVector = list;
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(mCategoryVector != null && mCategoryVector.size()>0){
                    mCatalogCategoryRvAdapter = CatalogCategoryRvAdapter.getInstance(CatalogActivity.this, mCategoryVector, mViewStyle, mItemW, mItemH);
                    mCatalogRv.setAdapter(mCatalogCategoryRvAdapter);
                }else {
                    showNoData();
                }
                dismissProgressDialog();
            }
        }.execute(null, null, null);
    }

    private void setCollectionData(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Dao<CollectionContent, Integer> dao = CollectionContent.getDao(CatalogActivity.this);
                // Loads all catalog collection rows for the site. The language filter runs later,
                // in onPostExecute.
                mCollectionCatalogList = CollectionContent.queryByModel(dao, mSiteid, MODEL_CATALOG);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                List<Catalog> catalogVector = new Vector<Catalog>();
                if(mCollectionCatalogList != null && mCollectionCatalogList.size()>0){
                    for(int i=0; i<mCollectionCatalogList.size(); i++){
                        Catalog catalog = mCollectionCatalogList.get(i).catalog;
                        // Keeps only the collected catalogs in the current language. Rows whose
                        // catalog is null are skipped.
                        if(catalog != null && catalog.lang.equals(Config.getInstance(CatalogActivity.this).getLanguageCode(mDefaultLang))){
                            catalogVector.add(catalog);
                        }
                    }
                    // An adapter is bound whenever collection rows exist. That holds even when
                    // none of them match the language, in which case the list is empty rather than
                    // showing the no-data text.
                    mCatalogRvAdapter = CatalogRvAdapter.getInstance(CatalogActivity.this, catalogVector, mViewStyle, mItemW, mItemH);
                    mCatalogRvAdapter.setDownloadPicParent(CatalogActivity.this);
                    mCatalogRv.setAdapter(mCatalogRvAdapter);
                }else {
                    showNoData();
                }
                dismissProgressDialog();
            }
        }.execute(null, null, null);
    }

    private void setDownloadData(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Dao<DownloadContent, Integer> dao = DownloadContent.getDao(CatalogActivity.this);
                List<DownloadContent> downloadContentList = DownloadContent.queryByModel(dao, mSiteid, MODEL_CATALOG);
                // Starts from a fresh vector on each run, so catalogs removed since the last load
                // drop out of the list.
                mCatalogVector = new Vector<Catalog>();
                if(downloadContentList.size()>0){
                    for(int i=0; i<downloadContentList.size(); i++){
                        Catalog catalog = downloadContentList.get(i).catalog;

                        if(catalog != null && catalog.lang.equals(Config.getInstance(CatalogActivity.this).getLanguageCode(mDefaultLang))){
                            if(catalog.uppdf != null && catalog.uppdf.length() > 0){
                                String dirPath = "catalog/" + catalog.id;
                                // The file name is the part of the PDF address after the last
                                // slash. For example, files/x/a.pdf is checked as
                                // catalog/<id>/a.pdf under Config.getFilePath.
                                String filename = catalog.uppdf.substring(catalog.uppdf.lastIndexOf("/")+1);
                                File sdfile = new File(Config.getFilePath(dirPath) + "/" + filename);
                                if(sdfile.exists()){
                                    mCatalogVector.add(catalog);
                                }
                                else {
                                    // A row whose PDF is no longer on disk is deleted, which keeps
                                    // the download table in step with the files.
                                    DownloadContent downloadContent = DownloadContent.query(dao, mSiteid, catalog.id);
                                    if(downloadContent != null){
                                        DownloadContent.deleteById(dao, mSiteid, catalog.id);
                                    }
                                }
                            }
                            else if(catalog.pic != null && catalog.pic.length() > 0){
                                // A picture catalog counts as downloaded when its b folder holds
                                // at least one file. Otherwise its row is removed, as for a PDF.
                                String dirPath = "catalog/" + catalog.id + "/b";
                                File sdfile = new File(Config.getFilePath(dirPath));
                                File[] filesList = sdfile.listFiles();
                                if (sdfile.exists() && filesList.length > 0){
                                    mCatalogVector.add(catalog);
                                }
                                else {
                                    DownloadContent downloadContent = DownloadContent.query(dao, mSiteid, catalog.id);
                                    if(downloadContent != null){
                                        DownloadContent.deleteById(dao, mSiteid, catalog.id);
                                    }
                                }

                            }
                        }
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // mCatalogVector is always non-null here, because doInBackground assigns a new
                // Vector before any check.
                if(mCatalogVector.size() > 0){
                    mCatalogRvAdapter = CatalogRvAdapter.getInstance(CatalogActivity.this, mCatalogVector, mViewStyle, mItemW, mItemH);
                    mCatalogRvAdapter.setDownloadPicParent(CatalogActivity.this);
                    mCatalogRv.setAdapter(mCatalogRvAdapter);
                }else {
                    showNoData();
                }
                dismissProgressDialog();
            }
        }.execute(null, null, null);
    }

    private void showNoData(){
        // Hides the list and shows the empty-state text. The two views are swapped, not cleared.
        mCatalogRv.setVisibility(View.GONE);
        mNoDataTx.setVisibility(View.VISIBLE);
    }

}
