/*
 * Lists the categories of one module, chosen by the "modelid" intent extra, in a vertical
 * RecyclerView. For the collection and download modes it builds a fixed list holding only names:
 * product, catalog and, when the site enables video, video. Other modules load child categories
 * from the database by site and language, using the given category id or the module's first
 * category as the parent. When the resulting list is empty, nextPage opens the module's content
 * screen directly and finishes this activity. For the product module, the search box starts a
 * keyword product search.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.adapter.CategoryRVAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryListActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Intent extra with the parent category id; 0 means none was given.
     */
    public static final String TAG_CAT_ID = "catid";

    /**
     * Read from "modelid" and defaults to MODEL_PRODUCT; it picks the list source in setData, the
     * analytics event and the nextPage target.
     */
    private int mModelId;
    private int mCatid;
    private RecyclerView mRV;
    private FrameLayout mOutFrmLayout;
    private List<Category> mCategoryList;
    private CategoryRVAdapter mCategoryRVAdapter;
    private TextView mNoDataTv;
    private String dataType;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        showProgressDialog();
        setAppBarUI();
        setSearchUI();
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        //設定內容頁面
        mRV = new RecyclerView(this);
        // Placed at index 0 at full size, beneath the layout's other children.
        mOutFrmLayout.addView(mRV, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup.MarginLayoutParams) mRV.getLayoutParams()).setMargins((int)getResources().getDimension(R.dimen.bg_margin),
                (int) getResources().getDimension(R.dimen.app_bar_size),
                (int)getResources().getDimension(R.dimen.bg_margin),
                (int)getResources().getDimension(R.dimen.bg_margin));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRV.setLayoutManager(mLayoutManager);

        mNoDataTv = (TextView) findViewById(R.id.noDataTv);

        // Style 1 switches to the main_color_1 background with tx_white no-data text.
        if(mStyle == 1){
            mOutFrmLayout.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {
        mModelId = getIntent().getIntExtra("modelid", MODEL_PRODUCT);
        setAppBarTitle(getIntent().getStringExtra("app_bar_title"));
        mCategoryList = new ArrayList<Category>();
        mCatid = getIntent().getIntExtra(TAG_CAT_ID, 0);
    }

    @Override
    protected void setData() {
        // These entries carry only cat_name, and their order is product, catalog, then video.
        if(mModelId == MODEL_COLLECTION){
            //個人收藏
            mCategoryList = new ArrayList<Category>();

            Category FavoriteListCat = new Category();
            FavoriteListCat.cat_name = getString(R.string.product);
            mCategoryList.add(FavoriteListCat);

            FavoriteListCat = new Category();
            FavoriteListCat.cat_name = getString(R.string.catalog);
            mCategoryList.add(FavoriteListCat);

            SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
            // With no site record, the video entry is left out.
            if(siteData != null){
                if(siteData.video_enable){
                    FavoriteListCat = new Category();
                    FavoriteListCat.cat_name = getString(R.string.video);
                    mCategoryList.add(FavoriteListCat);
                }
            }
        }else if(mModelId == MODEL_DOWNLOAD){
            //下載記錄
            mCategoryList = new ArrayList<Category>();

            Category downloadCat = new Category();
            downloadCat.cat_name = getString(R.string.catalog);
            mCategoryList.add(downloadCat);

            SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
            if(siteData != null){
                if(siteData.video_enable){
                    downloadCat = new Category();
                    downloadCat.cat_name = getString(R.string.video);
                    mCategoryList.add(downloadCat);
                }
            }
        }else{
            // The search icon appears only for the product module, which matches the search
            // listener set in setListener.
            if(mModelId==MODEL_PRODUCT) mSearchImg.setVisibility(View.VISIBLE);
            Dao<Category, Integer> categoryDao = Category.getDao(this);
            if(mCatid != 0){
                //一般分類內有群組分類
                Log.d(TAG, "群組分類");
                mCategoryList = Category.queryByParent(categoryDao, mSiteid, mModelId, mCatid, Config.getInstance(this).getLanguageCode(mDefaultLang), 0);
            }else{
                //服務模組全部分類
                Log.d(TAG, "模組全部分類");
                // The module's first category serves as the root, and its children are listed; if
                // there is none, the list is empty and setList falls through to nextPage.
                Category parentCategory = Category.queryFirstByModel(categoryDao, mSiteid, mModelId, Config.getInstance(this).getLanguageCode(mDefaultLang));
                if(parentCategory == null) {
                    mCategoryList = new ArrayList<Category>();
                } else {
                    mCategoryList = Category.queryByParent(categoryDao, mSiteid, mModelId, parentCategory.id, Config.getInstance(this).getLanguageCode(mDefaultLang), 0);
                }
            }
        }
        setList();
    }

    @Override
    protected void setListener() {
        if(mModelId == MODEL_PRODUCT){
            mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) mSearchEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);//隱藏小鍵盤
                        Intent intent = new Intent(CategoryListActivity.this, ProductActivity.class);
                        intent.putExtra("app_bar_title", getString(R.string.product));
                        intent.putExtra("dataType", ProductActivity.DATA_PRODUCT);
                        intent.putExtra("kw", mSearchEdit.getText().toString());
                        startActivity(intent);
                        // Triggers the cancel image's click handler, just as a tap would, after
                        // the search screen has been started.
                        mCancleImg.callOnClick();
                    }
                    // Returning false marks the action as not consumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Models not listed here send no analytics event.
        switch (mModelId){
            case MODEL_PRODUCT:
                sendFirbaseEventData("產品介紹分類", null);
                break;
            case MODEL_NEWS:
                sendFirbaseEventData("最新消息分類", null);
                break;
            case MODEL_MSG:
                sendFirbaseEventData("訊息管理分類", null);
                break;
            case MODEL_VIDEO:
                sendFirbaseEventData("企業影片分類", null);
                break;
            case MODEL_QA:
                sendFirbaseEventData("常見問題分類", null);
                break;
            case MODEL_COLLECTION:
                sendFirbaseEventData("個人收藏分類", null);
                break;
            case MODEL_DOWNLOAD:
                sendFirbaseEventData("下載管理分類", null);
                break;
        }
    }

    private void setList(){
        // A null or empty list skips the list and goes straight to nextPage, which finishes this
        // activity.
        if(mCategoryList != null && mCategoryList.size() > 0) {
            mCategoryRVAdapter = CategoryRVAdapter.getInstance(this, mCategoryList, mModelId);
            mRV.setAdapter(mCategoryRVAdapter);
        } else{
            nextPage();
        }
        // Runs on both branches, so the dialog also closes when nextPage is taken.
        dismissProgressDialog();
    }

    //如果沒分類就進入更細緻的部分
    private void nextPage(){
        Intent intent = null;
        List<Msg> msgList = null;
        List<Msg> tmpMsgList = null;
        Category category = null;

        switch (mModelId){
            case MODEL_PRODUCT:
                intent = new Intent(this, ProductActivity.class);
                intent.putExtra("app_bar_title", getString(R.string.product));
                intent.putExtra("dataType", ProductActivity.DATA_PRODUCT);
                // Products are filtered by category only when a category id was passed in.
                if(mCatid != 0) intent.putExtra("cat_id", mCatid);
                break;
            case MODEL_QA:
                intent = new Intent(this, QAActivity.class);
                intent.putExtra("app_bar_title", getString(R.string.qa));
                break;
            case MODEL_MSG:
                msgList = Msg.query(Msg.getDao(this), mSiteid, Config.getInstance(this).getLanguageCode(mDefaultLang));
                tmpMsgList = new ArrayList<Msg>();
                // Without a category id, the model's first category (the parent setData listed) is used.
                category = mCatid != 0 ? Category.queryById(Category.getDao(this), mSiteid, MODEL_MSG, mCatid, Config.getInstance(this).getLanguageCode(mDefaultLang))
                        : Category.queryFirstByModel(Category.getDao(this), mSiteid, MODEL_MSG, Config.getInstance(this).getLanguageCode(mDefaultLang));

                if (msgList != null && msgList.size() > 0){
                    for (Msg msg : msgList){
                        // A message is kept when its multi_cat holds a non-null entry under this
                        // category's id.
                        if (msg.multi_cat.get(category.id) != null) tmpMsgList.add(msg);
                    }
                }

                // If at least one message matches, MsgActivity is opened for the category;
                // otherwise the category itself is shown as a web page.
                if (tmpMsgList.size() > 0){
                    intent = new Intent();
                    intent.setClass(this, MsgActivity.class);
                    intent.putExtra("dataType", category.cat_name);
                    intent.putExtra("cat_id", category.id);
                }else{
                    String url = "";
                    // A non-empty redirect takes priority over the category's own url.
                    if(category.redirect != null && category.redirect.length() > 0) url = category.redirect;
                    else url = category.url;

                    // A relative address is joined to the domain string with "/api/" removed;
                    // whether the path is "news" or "/news", the result is the domain base
                    // followed by "/news".
                    if(!url.contains("http://") && !url.contains("https://")){
                        String domain = getString(R.string.domain).replace("/api/", "");
                        if(url.startsWith("/")) url = domain + url;
                        else url = domain + "/" + url;
                    }

                    // The page opens in an external viewer only when there is a non-empty redirect
                    // with redirect_blank set; otherwise it opens in WebActivity with the category
                    // name as its title.
                    if(category.redirect != null && category.redirect.length()>0 && category.redirect_blank){
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                    }else{
                        intent = new Intent(this, WebActivity.class);
                        intent.putExtra("app_bar_title", category.cat_name);
                        intent.putExtra("url", url);
                    }
                }
                break;
            case MODEL_NEWS:
                intent = new Intent(this, NewsActivity.class);
                intent.putExtra("app_bar_title", getString(R.string.news));
                break;
            case MODEL_VIDEO:
                intent = new Intent(this, VideoActivity.class);
                intent.putExtra("app_bar_title", getString(R.string.video));
                intent.putExtra("dataType", VideoActivity.DATA_VIDEO);
                break;
        }
        // This screen is finished after starting the next one, so going back skips this empty
        // list.
        startActivity(intent);
        finish();
    }
}
