/*
 * Displays one product that the caller passes in as a serialized Product; initVars reads it and
 * setData renders it. Pictures go to a pager, and the body HTML goes to a WebView through
 * WebActivity. Related products are looked up in the local database for the current site and shown
 * in a horizontal list. The inquiry and favourite buttons are hidden or marked according to the
 * site settings and the local order and collection records, and the favourite button toggles the
 * product in and out of the collection on each tap.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.view.adapter.ProductVpAdapter;
import com.melmelin.mapp.view.adapter.RelativeProductRvAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one product passed in the intent as a serialized Product: pictures, text, related products,
 * and the inquiry and favourite buttons.
 */
public class ProductDetailActivity extends BaseActivity {

    /**
     * Extra key under which callers put the Product.
     */
    public static final String INTENT_PROD = "prod";
    /**
     * Set in initVars and read by setData and both listeners, so the extra has to be present.
     */
    private Product mProduct;
    private View mContentView;
    private FrameLayout mOutFrmLayout, mFrmInquiry, mFrmCollection;
    private LinearLayout mOutLinear;
    private ViewPager mProdVp;
    private TextView mTitleTv, mModelTv, mSummaryTv, mRelativeTv;
    private WebView mContentWv;
    private RecyclerView mRelativeRv;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();
        // 返回键
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        mContentView = getLayoutInflater().inflate(R.layout.contain_product_detail, null);
        mOutFrmLayout.addView(mContentView, 0);

        mOutLinear = (LinearLayout) mContentView.findViewById(R.id.outLinear);
        mProdVp = (ViewPager) mContentView.findViewById(R.id.prodVp);
        mTitleTv = (TextView) mContentView.findViewById(R.id.titleTv);
        mModelTv = (TextView) mContentView.findViewById(R.id.modelTv);
        mSummaryTv = (TextView) mContentView.findViewById(R.id.summaryTv);
        mContentWv = (WebView) mContentView.findViewById(R.id.contentWv);
        mRelativeTv = (TextView) mContentView.findViewById(R.id.relativeTv);
        mRelativeRv = (RecyclerView) mContentView.findViewById(R.id.relativeRv);
        mFrmInquiry = (FrameLayout) mContentView.findViewById(R.id.frmInquiry);
        mFrmCollection = (FrameLayout) mContentView.findViewById(R.id.frmCollection);

        // Size slots: 0 for the title, 2 for the model, 1 for the summary and the related heading.
        mTitleTv.setTextSize(getTextSize(0));
        mModelTv.setTextSize(getTextSize(2));
        mSummaryTv.setTextSize(getTextSize(1));
        mRelativeTv.setTextSize(getTextSize(1));

        // Style 1 changes the background and three texts to white; the model line keeps its
        // colour.
        if (mStyle == 1) {
            mOutLinear.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mTitleTv.setTextColor(getResources().getColor(R.color.tx_white));
            mSummaryTv.setTextColor(getResources().getColor(R.color.tx_white));
            mRelativeTv.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {
        Intent it = getIntent();
        mProduct = (Product) it.getSerializableExtra(INTENT_PROD);

        // 取得app bar title
        String appBarTitle = it.getStringExtra(APP_BAR_TITLE);
        // An empty title extra counts as absent, and the generic product title is used.
        if (appBarTitle != null && appBarTitle.length() > 0) {
            setAppBarTitle(appBarTitle);
        } else {
            setAppBarTitle(getString(R.string.product));
        }
    }

    // 設定目前在 GA 的哪個畫面
    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("產品介紹內頁", null);
    }

    @Override
    protected void setData() {
        // 產品圖, 沒有多圖時用縮圖
        ArrayList<String> imgList = new ArrayList<String>();
        if (mProduct.multiimg != null) imgList.addAll(mProduct.multiimg);
        if (imgList.size() == 0) imgList.add(mProduct.thumb);
        mProdVp.setAdapter(ProductVpAdapter.getInstance(this, imgList));

        mTitleTv.setText(mProduct.title);
        mModelTv.setText(mProduct.prod_model);
        mSummaryTv.setText(mProduct.summary);
        WebActivity.loadDataToWv(this, mContentWv, mProduct.content);

        // 相關產品, 只列出本機有的
        List<Product> relativeList = new ArrayList<Product>();
        // related_prod holds ids as strings; each is parsed as an int, so an entry that is not a
        // number throws NumberFormatException.
        if (mProduct.related_prod != null) {
            Dao<Product, Integer> dao = Product.getDao(this);
            for (String id : mProduct.related_prod) {
                // Ids not found in the local table for this site are skipped, so the list can be
                // shorter than related_prod.
                Product prod = Product.queryById(dao, mSiteid, Integer.parseInt(id));
                if (prod != null) relativeList.add(prod);
            }
        }
        // When nothing matched locally, both the heading and the list are hidden.
        if (relativeList.size() > 0) {
            mRelativeRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mRelativeRv.setAdapter(RelativeProductRvAdapter.getInstance(this, relativeList));
        } else {
            mRelativeTv.setVisibility(View.GONE);
            mRelativeRv.setVisibility(View.GONE);
        }

        // 詢價及收藏紐
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
        // With no site data row, both buttons stay visible; a button is hidden only when the row
        // exists and turns that feature off.
        if (siteData != null && !siteData.inquiry_enable) {
            mFrmInquiry.setVisibility(View.GONE);
        } else {
            // Any saved order line for this product shows the inquiry button in its clicked state.
            List<OrderDetail> orderDetails = OrderDetail.queryByPid(OrderDetail.getDao(this), mSiteid, mProduct.id);
            if (orderDetails != null && orderDetails.size() > 0) {
                showClickedUI(mFrmInquiry, false);
            }
        }
        if (siteData != null && !siteData.collection_enable) {
            mFrmCollection.setVisibility(View.GONE);
        } else if (CollectionContent.queryByPid(CollectionContent.getDao(this), mSiteid, mProduct.id) != null) {
            showClickedUI(mFrmCollection, false);
        }
    }

    @Override
    protected void setListener() {
        mFrmInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Product.onInquireClick(ProductDetailActivity.this, v, mProduct);
            }
        });
        mFrmCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The collection table is checked on every tap instead of trusting the button's
                // look, so the toggle follows what is stored: if absent it adds and marks the
                // button, if present it removes and clears it.
                if (CollectionContent.queryByPid(CollectionContent.getDao(ProductDetailActivity.this), mSiteid, mProduct.id) == null) {
                    Product.addCollectionItem(ProductDetailActivity.this, mProduct);
                    showClickedUI(v, true);
                } else {
                    Product.removeCollectionItem(ProductDetailActivity.this, mSiteid, mProduct.id);
                    showNonClickedUI(v, true);
                }
            }
        });
    }
}
