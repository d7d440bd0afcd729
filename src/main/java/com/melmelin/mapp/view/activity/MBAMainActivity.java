/*
 * Shows a list of companies that the app caches locally, with a category drawer, a search box,
 * swipe selection and removal of one company's stored content. When the device is online, setData
 * starts a background fetch of categories. GetDataHandler receives each JSON result, hands it to a
 * ParseData thread, and on parse completion either requests the company list or calls showData.
 * Offline, showData runs at once on what is already stored. showData builds the adapter from the
 * database, and the search, scroll, delete and swipe callbacks all work through that adapter.
 * mIsSearchCompany is shared by the search filter and the scroll listener.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.QA;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.SwipeLayout;
import com.melmelin.mapp.view.adapter.MBAHeadersRVAdapter;
import com.melmelin.mapp.view.fragment.MBADrawerFragment;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MBAMainActivity extends BaseActivity implements MBADrawerFragment.OnMBACategoryClick, MBAHeadersRVAdapter.OnItemClick, SwipeLayout.Selecter{
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private View mContentView;
    private FrameLayout mMainFrameLayout;
    private RecyclerView mCompanyRv;
    private TextView mNoDataTv;
    private FrameLayout mSearchFrm;
    private ImageView mCancelImg;
    private EditText mSearchEdit;

    private GetDataHandler mGetDataHandler;
    private NetWorkGET mNetWorkGET;
    private MBADrawerFragment mMBADrawerFragment;
    private ParseData mParseData;

    /**
     * Rows read from the MBACompany table by resetCompanyList; replaced on every reload, not
     * edited in place.
     */
    private List<MBACompany> mCompanyList;
    /**
     * Null until resetCompanyList finds at least one company. Search, delete and swipe callbacks
     * reach it without a null check, so they rely on the list having loaded.
     */
    private MBAHeadersRVAdapter mMBAHeadersRVAdapter;
    /**
     * Scroll offset from the previous onScrolled call, used to tell scrolling down from scrolling
     * up.
     */
    private int mOldY = 0;
    /**
     * True while the search text is non-empty. The scroll listener then keeps the app bar hidden
     * and leaves the search bar visible.
     */
    private boolean mIsSearchCompany = false;


    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);

        // The progress dialog opened here is dismissed only by resetCompanyList or showNoData,
        // once data has been shown.
        showProgressDialog();
        setAppBarUI();
        setAppBarTitle(getString(R.string.app_name));
        getFabFramLayout().setVisibility(View.GONE);

        mMainFrameLayout = (FrameLayout) findViewById(R.id.outFrmLayout);

        // The content layout goes in at index 0, so it sits beneath any other children of the
        // outer frame.
        mContentView = getLayoutInflater().inflate(R.layout.contain_mba_main, null);
        mMainFrameLayout.addView(mContentView, 0);

        // These lookups work only because the inflated content view has already been added to the
        // activity's hierarchy.
        mCompanyRv = (RecyclerView) findViewById(R.id.companyRv);
        mSearchFrm = (FrameLayout) findViewById(R.id.searchFrm);
        mSearchEdit = (EditText) findViewById(R.id.searchMbaEdit);
        mNoDataTv = (TextView) findViewById(R.id.noDataTv);
        mCancelImg = (ImageView) findViewById(R.id.cancelImg);

        mMainFrameLayout.setBackgroundColor(Color.WHITE);

        LinearLayoutManager ll = new LinearLayoutManager(MBAMainActivity.this);
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        mCompanyRv.setLayoutManager(ll);
    }

    @Override
    protected void initVars() {
        // Created here so the handler exists before setData passes it to the network thread.
        mGetDataHandler = new GetDataHandler();
    }

    @Override
    protected void setData() {
        if(isNetConnect()){
            // First step of a two-request chain. The category result reaches GetDataHandler, which
            // then requests the company list.
            mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, API.getMBACategory(getString(R.string.mba_domain), getString(R.string.default_lang)), API.DATA_MBA_CATEGORY, 0);
            mNetWorkGET.start();
        }else{
            // Offline, this skips both requests and shows whatever earlier sessions stored in the
            // database.
            showData();
        }
    }

    @Override
    protected void setListener() {
        mCancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher with an empty string, which resets the
                // filter and the search flag.
                mSearchEdit.setText("");
            }
        });

        mSearchEdit.addTextChangedListener(mMbaTextWatcher);

        mCompanyRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pixel distance from the list top, estimated by getListScrollY, not a value the
                // RecyclerView reports.
                int scrollY = getListScrollY();
                LinearLayoutManager ll = (LinearLayoutManager) mCompanyRv.getLayoutManager();
                int firstItemPos = ll.findFirstVisibleItemPosition();
                // The floating search bar appears once ten or more rows have scrolled past the
                // top. Above that point, hideSearchMBABar puts the adapter's own search back in
                // view.
                if(firstItemPos >= 10){
                    showSearchMBABar();
                }else{
                    hideSearchMBABar();
                }
                int appbarHeight =  getResources().getDimensionPixelSize(R.dimen.app_bar_size);

                // A positive delta means the content moved up. The bar hides in two stages: the
                // background past one bar height, the whole bar past two. With a 168 px bar, an
                // offset of 200 hides only the background, and 400 hides both.
                if((scrollY-mOldY) > 0){

                    if(scrollY > appbarHeight){
                        hideAppBarBg();
                    }

                    if(scrollY > (appbarHeight*2)){
                        hideAppBar();
                    }
                }



                // These show checks run whatever the scroll direction, so returning near the top
                // restores the bar. While a search is active they are skipped.
                if(scrollY < appbarHeight && !mIsSearchCompany){
                    showAppBarBg();
                }

                if(scrollY < (appbarHeight*2) && !mIsSearchCompany){
                    showAppBar();
                }

                mOldY = scrollY;
            }
        });
    }

    @Override
    protected void setDrawer() {
        Log.d(TAG, "setDrawer start");
        TypedArray ta = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        ta.recycle();

        // Integer division comes first: 1080 px / 10 = 108, times 9 gives a 972 px drawer.
        mDrawerFrameLayout.getLayoutParams().width = ( getResources().getDisplayMetrics().widthPixels / 10 ) * 9;

        mDrawerLayout.setScrimColor(Color.parseColor("#aa000000"));

        // The drawer fragment gets this activity as its callback, so category taps arrive in
        // onMBACategoryClick.
        mMBADrawerFragment = MBADrawerFragment.getInstance(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.drawerFrameLayout, mMBADrawerFragment).commit();
    }

    @Override
    public void onMBACategoryClick(int parentId) {
        // Reloads the list for the tapped category. An empty result swaps in the no-data view and
        // leaves the old adapter untouched.
        resetCompanyList(String.valueOf(parentId));
    }

    @Override
    public void onDelete(final MBACompany mba) {
        Log.d(TAG, "onDelete start");
        // Nothing is deleted until the user confirms. Cancel or a back press only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.check_del))
                .setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        // The database rows and files are removed off the main thread. The
                        // progress dialog stays up until onPostExecute.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                // Every table is cleared by the company's siteid, so the cached
                                // site data, catalogs, products, messages, orders and so on all go
                                // together.
                                Dao<SiteData, Integer> siteDataDao = SiteData.getDao(MBAMainActivity.this);
                                SiteData.deleteById(siteDataDao, mba.siteid);

                                Dao<Category, Integer> categoryDao = Category.getDao(MBAMainActivity.this);
                                Category.deleteBySiteId(categoryDao, mba.siteid);

                                Dao<Product, Integer> productDao = Product.getDao(MBAMainActivity.this);
                                Product.deleteBySiteId(productDao, mba.siteid);

                                Dao<Video, Integer> videoDao = Video.getDao(MBAMainActivity.this);
                                Video.deleteBySiteId(videoDao, mba.siteid);

                                Dao<Catalog, Integer> catalogDao = Catalog.getDao(MBAMainActivity.this);
                                Catalog.deleteBySiteId(catalogDao, mba.siteid);

                                Dao<QA, Integer> qaDao = QA.getDao(MBAMainActivity.this);
                                QA.deleteBySiteId(qaDao, mba.siteid);

                                Dao<News, Integer> newsDao = News.getDao(MBAMainActivity.this);
                                News.deleteBySiteId(newsDao, mba.siteid);

                                Msg.deleteBySiteId(Msg.getDao(MBAMainActivity.this), mba.siteid);

                                Dao<OrderDetail, Integer> orderDetailDao = OrderDetail.getDao(MBAMainActivity.this);
                                OrderDetail.deleteBySiteId(orderDetailDao, mba.siteid);

                                Dao<CollectionContent, Integer> collectionContentDao = CollectionContent.getDao(MBAMainActivity.this);
                                CollectionContent.deleteBySiteId(collectionContentDao, mba.siteid);

                                // model 8: downloaded catalogs
                                Dao<DownloadContent, Integer> dcDao = DownloadContent.getDao(MBAMainActivity.this);
                                // Downloaded catalogs are looked up before their files are
                                // deleted, because the directory path comes from each catalog's
                                // id.
                                List<DownloadContent> catalogDownloadList = DownloadContent.queryByModel(dcDao, mba.siteid, MODEL_CATALOG);
                                Log.d(TAG, "catalogDownloadList=" + catalogDownloadList);
                                if(catalogDownloadList != null && catalogDownloadList.size() > 0){
                                    for(DownloadContent dc : catalogDownloadList){
                                        Catalog catalog = dc.catalog;
                                        Log.d(TAG, "catalog id=" + catalog.id);
                                        // A PDF catalog keeps its files directly in one directory.
                                        // The files go first, because File.delete fails on a
                                        // directory that is not empty.
                                        if(catalog.uppdf != null && catalog.uppdf.length() > 0){ //有PDF
                                            File pdfPicDir = new File(Config.getFilePath("catalog/" + catalog.id));
                                            Log.d(TAG, "刪除pdf:" + pdfPicDir.getPath());
                                            File[] pdfFiles = pdfPicDir.listFiles();

                                            // exists() is checked before length, so a missing
                                            // directory never reaches the length check on a null
                                            // listing.
                                            if(pdfPicDir.exists() && pdfFiles.length > 0){

                                                for(int i = 0; i<pdfFiles.length; i++){
                                                    File pdfPic = new File(pdfFiles[i].getPath());
                                                    pdfPic.delete();
                                                }
                                                pdfPicDir.delete();
                                            }
                                        }else if(catalog.pic != null && catalog.pic.length() > 0){ //沒有PDF
                                            File picDir = new File(Config.getFilePath("catalog/" + catalog.id));
                                            Log.d(TAG, "刪除照片檔:" + picDir.getPath());
                                            File[] picDirFiles = picDir.listFiles(); //多頁目錄

                                            if(picDir.exists() && picDirFiles.length > 0){

                                                for(int i = 0; i<picDirFiles.length; i++){
                                                    File subPicDir = new File(picDirFiles[i].getPath());
                                                    File[] subPicDirFiles = subPicDir.listFiles();

                                                    if(subPicDir.exists() && subPicDirFiles.length > 0){

                                                        for(int j = 0; j<subPicDirFiles.length; j++){
                                                            File pic = new File(subPicDirFiles[j].getPath());
                                                            pic.delete();
                                                        }
                                                        subPicDir.delete();
                                                    }
                                                }
                                                picDir.delete();
                                            }
                                        }
                                        // The download record is removed whether or not any files
                                        // were found, so the catalog no longer counts as
                                        // downloaded.
                                        DownloadContent.deleteById(dcDao, mba.siteid, catalog.id);
                                    }
                                }

                                // model 19: downloaded videos
                                Dao<DownloadContent, Integer> videoDcDao = DownloadContent.getDao(MBAMainActivity.this);
                                List<DownloadContent> videoContentList = DownloadContent.queryByModel(videoDcDao, mba.siteid, MODEL_VIDEO);
                                if(videoContentList != null && videoContentList.size() > 0){
                                    for(DownloadContent dc:videoContentList){
                                        Video video = dc.video;

                                        // Each downloaded video's file is removed if present, then
                                        // its download record, matched by siteid and video id.
                                        File videoFile = Video.getVideoFile(video.id);
                                        if(videoFile != null && videoFile.exists()){
                                            videoFile.delete();
                                        }

                                        DownloadContent.deleteById(videoDcDao, mba.siteid, video.id);
                                    }
                                }
                                // Flags this siteid as needing an update, so its content is
                                // fetched again on next use.
                                Config.getInstance(MBAMainActivity.this).setUpdate(true, mba.siteid);
                                return "";
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                // Only rebinds the adapter; mCompanyList is not re-queried. The
                                // company row itself stays in the list.
                                mMBAHeadersRVAdapter.notifyDataSetChanged();
                                dismissProgressDialog();
                            }
                        }.execute(null, null, null);
                    }
                }).show();
    }

    @Override
    public void onSwipeLayoutSelect(int position) {
        Log.d(TAG, "onSwipeLayoutSelect start, pos=" + position);
        MBACompany company = mMBAHeadersRVAdapter.getItem(position);

        SiteData siteData = SiteData.queryFirst(SiteData.getDao(MBAMainActivity.this), company.siteid);

        // A company listed in either store, with no local SiteData, goes to the download screen.
        // Every other case, whether listed with data already stored or not listed at all, opens
        // UpdateActivity with the same four extras.
        if(company.google_play.length() > 0 || company.app_store.length() > 0 ){ //已上架
            if(siteData == null){ //還沒下載過
                Intent intent = new Intent(MBAMainActivity.this, MBADownloadActivity.class);
                intent.putExtra("mba_company", company);
                startActivity(intent);
            }else{ //已下載
                Intent intent = new Intent(MBAMainActivity.this, UpdateActivity.class);
                intent.putExtra("domain", company.domain);
                intent.putExtra("siteid", company.siteid);
                intent.putExtra("default_lang", company.default_lang);
                intent.putExtra("mba", true);
                startActivity(intent);
            }
        }else{
            Intent intent = new Intent(MBAMainActivity.this, UpdateActivity.class);
            intent.putExtra("domain", company.domain);
            intent.putExtra("siteid", company.siteid);
            intent.putExtra("default_lang", company.default_lang);
            intent.putExtra("mba", true);
            startActivity(intent);
        }
    }

    /**
     * Also handed to the adapter in resetCompanyList, so typing in either search field drives the
     * same filterCompany path.
     */
    private TextWatcher mMbaTextWatcher = new TextWatcher(){
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterCompany(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void filterCompany(CharSequence charSequence){
        showSearchMBABar();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCompanyRv.getLayoutParams();
        // While searching, the list's top margin is three times bg_margin (8 px gives 24 px); it
        // goes back to one bg_margin when the text is cleared.
        if(charSequence.length() > 0){
            mIsSearchCompany = true;
            params.topMargin = (int) (getResources().getDimension(R.dimen.bg_margin) * 3);
        }else{
            mIsSearchCompany = false;
            params.topMargin = (int) getResources().getDimension(R.dimen.bg_margin);
        }

        // Android's Filter runs the matching on a worker thread and publishes the results to the
        // adapter later, so the list updates after this call returns.
        mMBAHeadersRVAdapter.getFilter().filter(charSequence);
    }

    private void showSearchMBABar(){
        // Acts only on the transition from hidden, so the adapter's search row is hidden once and
        // focus moves to the bar.
        if(mSearchFrm.getVisibility() == View.GONE){
            mSearchFrm.setVisibility(View.VISIBLE);
            if(mMBAHeadersRVAdapter != null){
                mMBAHeadersRVAdapter.hideSearch();
            }
            mSearchFrm.requestFocus();
        }
    }

    private void hideSearchMBABar(){
        // Stays visible while a search is active, even when the list scrolls back near the top.
        if(mSearchFrm.getVisibility() == View.VISIBLE && !mIsSearchCompany){
            mSearchFrm.setVisibility(View.GONE);
            mMBAHeadersRVAdapter.showSearch();
        }
    }

    public void sameSearch(CharSequence charSequence){
        // Copies text typed elsewhere into this field and puts the cursor at its end. The copy
        // fires the watcher, so filtering follows. Empty text is ignored.
        if(charSequence.length() > 0){
            mSearchEdit.setText(charSequence);
            mSearchEdit.setSelection(mSearchEdit.getText().toString().length());
        }
    }

    public FrameLayout getSearchFrm(){
        return mSearchFrm;
    }

    @Override
    public EditText getSearchEdit(){
        return mSearchEdit;
    }


    public int getListScrollY() {
        View c = mCompanyRv.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = ((LinearLayoutManager) mCompanyRv.getLayoutManager()).findFirstVisibleItemPosition();
        int top = c.getTop();

        // Estimates the offset, assuming all rows share the first visible child's height. Position
        // 3, top -40 and height 200 give 40 + 600 = 640.
        return -top + firstVisiblePosition * c.getHeight();
    }

    /**
     * Created in initVars, so it is bound to the looper of the thread that ran initVars. The
     * network and parse threads post their results here as messages carrying dataType and dataId.
     */
    public class GetDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg){
            Bundle b = msg.getData();
            int dataType = b.getInt("dataType");
            switch(msg.what){
                case GET_JSON_FINISHEHED: // JSON received
                    // Convert JSONObject String to JSONObject
                    JSONObject jObj = null;
                    try {
                        // If the string is not valid JSON, the error is logged and jObj stays null
                        // when ParseData is started.
                        jObj = new JSONObject(b.getString("jsonObj"));
                    }catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.toString());
                    }
                    // A parse thread is started for each received JSON. Its result comes back to
                    // this same handler as PARSE_JSON_FINISHEHED or PARSE_JSON_ERROE.
                    mParseData = new ParseData(MBAMainActivity.this, mGetDataHandler, jObj, dataType, b.getInt("dataId"));
                    mParseData.start();
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + b.get("dataId"));
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + b.get("dataId"));
                    // The fetch is chained. The category list must finish before the company list
                    // is requested, and the list is built only after the company list.
                    if(dataType == API.DATA_MBA_CATEGORY){
                        mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, API.getMBACompanyList(getString(R.string.mba_domain), "all", getString(R.string.default_lang)), API.DATA_MBA_COMPANY, 0);
                        mNetWorkGET.start();
                    }else if(dataType == API.DATA_MBA_COMPANY){
                        showData();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void showData(){
        // The drawer is set up and unlocked only here, so it opens only after both requests finish
        // or, offline, straight away.
        setDrawerUI();
        unlockDrawer();
        // A null id loads the full company list rather than one category.
        resetCompanyList(null);
    }

    private void resetCompanyList(String tradId){
        Dao<MBACompany, Integer> mbaDao = MBACompany.getDao(MBAMainActivity.this);
        if(tradId == null){
            // The unfiltered load passes 0L to MBACompany.query, while a category id goes to
            // queryByTrad.
            mCompanyList = MBACompany.query(mbaDao, 0L);
        }else{
            mCompanyList = MBACompany.queryByTrad(mbaDao, tradId);
        }

        if(mCompanyList.size() <= 0){
            showNoData();
            return;
        }else{
            mCompanyRv.setVisibility(View.VISIBLE);
            mNoDataTv.setVisibility(View.GONE);
        }

        // A new adapter is built on every reload, so any earlier adapter and its filter state are
        // dropped.
        mMBAHeadersRVAdapter = MBAHeadersRVAdapter.getInstance(MBAMainActivity.this,  mCompanyList, mMbaTextWatcher);
        mCompanyRv.setAdapter(mMBAHeadersRVAdapter);

        dismissProgressDialog();
    }

    private void showNoData(){
        // Dismisses the progress dialog as well, so an empty result doesn't leave the loading
        // spinner on screen.
        mCompanyRv.setVisibility(View.GONE);
        mNoDataTv.setVisibility(View.VISIBLE);
        dismissProgressDialog();
    }
}
