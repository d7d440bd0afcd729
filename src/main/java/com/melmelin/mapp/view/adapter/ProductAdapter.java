/*
 * Feeds a grid of product cells from a full product list, hiding the products whose ids appear in
 * a cover list and letting a text filter replace the visible list. The constructor builds the
 * visible list as the full list minus covered ids. getView binds a recycled cell to one product,
 * reads inquiry and collection state from the database on each bind, and forwards clicks to an
 * ItemClickListener. ItemFilter rebuilds the visible list from the full list on each query.
 * setNumCloum has to be called before cells are first created, because each cell's width is
 * computed from it.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.MarqueeTextview;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.ProductActivity;

import java.util.List;
import java.util.Vector;

/**
 * 產品資訊adapter
 */
public class ProductAdapter extends BaseAdapter implements Filterable {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    /**
     * Holder of the cell being bound right now. getView reassigns it on every call, and initView
     * writes into it, so initView may only run right after a fresh ViewTag has been assigned here.
     */
    private ViewTag mViewTag;
    private ImageLoader mImageLoader;
    /**
     * Replaced as a whole by publishResults with the filter's output. getCount, getItem and
     * getView all read from it.
     */
    private List<Product> mProductList; // 顯示畫面註記的產品列表
    /**
     * Never edited by the adapter; every filter pass searches it, so a cleared query brings back
     * all products except covered ones.
     */
    private List<Product> mOriginalProductList; // 全部產品列表
    /**
     * May be null; both the constructor and an empty filter query check for that before removing
     * entries by id.
     */
    private List<Product> mCoverProductList; // 遮罩產品列表
    private ItemClickListener mItemClickListener;
    /**
     * Column count used by initView to size the photo. It stays 0 until setNumCloum is called.
     */
    private int mNumCloum;

    /**
     * The only way to build the adapter, since the constructor is private.
     */
    public static ProductAdapter getInstance(Context context, List<Product> productList, List<Product> coverProductList, ItemClickListener itemClickListener) {
        return new ProductAdapter(context, productList, coverProductList, itemClickListener);
    }

    /**
     * Copies the full list into a new Vector, so removing covered products here does not touch the
     * caller's list. productList must not be null, since its size is logged before anything else.
     */
    private ProductAdapter(Context context, List<Product> productList, List<Product> coverProductList, ItemClickListener itemClickListener) {
        Log.d(TAG, "ProductAdapter start");
        Log.d(TAG, "productList=" + productList);
        Log.d(TAG, "productList.size=" + productList.size());
        Log.d(TAG, "coverProductList=" + coverProductList);
        mContext = context;
        mItemClickListener = itemClickListener;
        mOriginalProductList = productList;
        mCoverProductList = coverProductList;
        mProductList = new Vector<>();

        // 把全部產品註記
        mProductList.addAll(mOriginalProductList);
        // 把遮罩的再移除
        if (coverProductList != null && coverProductList.size() > 0) {
            for (Product coverProduct : coverProductList) {
                for (int i = 0; i < mProductList.size(); i++) {
                    if (coverProduct.id == mProductList.get(i).id) {
                        mProductList.remove(i);
                    }
                }
            }
        }

        // The loader is a shared singleton and is configured with the app's settings here, before
        // any getView call uses it.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }

    @Override
    public int getCount() {
        return mProductList.size();
    }

    @Override
    public Product getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A ViewTag is inflated and cached only when no recycled view is passed; otherwise the tag
     * stored on the view is reused. Mark, title, photo, inquiry state, collection state and all
     * listeners are set on every call, because a recycled view still carries the previous
     * product's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_products, null);
            mViewTag = new ViewTag();
            initView(convertView);
            convertView.setTag(mViewTag);
        } else {
            mViewTag = (ViewTag) convertView.getTag();
        }
        final Product product = mProductList.get(position);

        // 設定hot, promote
        mViewTag.imgMark.setVisibility(View.VISIBLE);
        // Hot wins over promote: a product flagged both shows the hot mark, and a product with
        // neither flag hides the mark.
        if (product.hot_prod) {
            mViewTag.imgMark.setVisibility(View.VISIBLE);
            mViewTag.imgMark.setImageResource(R.mipmap.mark_hot);
        } else if (product.hot2_prod) {
            mViewTag.imgMark.setVisibility(View.VISIBLE);
            mViewTag.imgMark.setImageResource(R.mipmap.mark_promote);
        } else
            mViewTag.imgMark.setVisibility(View.GONE);

        // 產品名稱
        mViewTag.titleTv.setText(product.title);

        // 設定照片長寬
        ImageSize imageSize = new ImageSize(mViewTag.imgPhoto.getLayoutParams().width, mViewTag.imgPhoto.getLayoutParams().height);
        // 設定照片
        ImageViewAware imageViewAware = new ImageViewAware(mViewTag.imgPhoto);
        // The decode size taken above is the square side initView set on the photo's layout
        // params, so images load at cell size instead of full resolution.
        Log.d(TAG, "product.thumb=" + product.thumb);
        // 1.參數值:照片網址,照片view,設定載入時的圖示,設定長寬,設定圖片釋放, loading事件設定
        mImageLoader.displayImage(product.thumb, imageViewAware, InitImageLoader.getOptions(R.mipmap.no_data), imageSize,
                ProductActivity.ReleaseBitmap.getInstance(), null);

        // 點擊產品
        mViewTag.layoutOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // product is a final local captured per bind, so this listener reports the product
                // bound at that time, not a later product bound to the same recycled view.
                mItemClickListener.onItemClick(product);
            }
        });

        // 詢價單
        List<OrderDetail> orderDetails;
        // Any stored order detail for this product and site shows the inquiry frame as clicked; a
        // null or empty result shows it as not clicked.
        orderDetails = OrderDetail.queryByPid(OrderDetail.getDao(mContext), BaseActivity.mSiteid, product.id);
        if (orderDetails != null && orderDetails.size() > 0)
            ((BaseActivity) mContext).showClickedUI(mViewTag.frmInquiry, false);
        else
            ((BaseActivity) mContext).showNonClickedUI(mViewTag.frmInquiry, false);

        // 點擊詢價按鈕
        mViewTag.frmInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame itself is passed, so the listener can update its look after handling
                // the inquiry.
                mItemClickListener.onInquireClick(v, product);
            }
        });

        // 收藏
        CollectionContent collectionContent = CollectionContent.queryByPid(CollectionContent.getDao(mContext), BaseActivity.mSiteid, product.id);
        // Null means not collected; the click handler below uses the same null test.
        if (collectionContent != null)
            ((BaseActivity) mContext).showClickedUI(mViewTag.frmCollection, false);
        else
            ((BaseActivity) mContext).showNonClickedUI(mViewTag.frmCollection, false);

        // 點擊收藏按鈕
        mViewTag.frmCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            // click後執行
            public void onClick(View v) {
                // Collection state is queried again at click time instead of reusing
                // collectionContent from the bind, so a change made after the cell was bound is
                // still seen.
                Log.d(TAG, "onCollectionClick start");
                // 如果未收藏, 通知要收藏
                if (CollectionContent.queryByPid(CollectionContent.getDao(mContext), BaseActivity.mSiteid, product.id) == null) {
                    mItemClickListener.onCollectionClick(v, product, true);
                // 如果收藏中的情況, 通知要移除
                } else {
                    mItemClickListener.onCollectionClick(v, product, false);
                }
            }
        });

        return convertView;
    }

    /**
     * Returns a new ItemFilter each time. Each pass reads only the adapter's fields, so separate
     * instances share no state of their own.
     */
    @Override
    public Filter getFilter() {
        return new ItemFilter();
    }

    /**
     * 產品資訊viewHolder
     */
    private class ViewTag {
        /**
         * These views are looked up once in initView and reused on every rebind of the same cell.
         */
        LinearLayout layoutOut; // 主layout
        ImageView imgPhoto; // 產品照片
        MarqueeTextview titleTv; // 產品名稱
        ImageView imgMark; // 標記圖示
        FrameLayout frmInquiry; // 詢價框
        ImageView imgInquiry; // 詢價圖示
        ImageView imgInquiried; // 詢價過圖示
        FrameLayout frmCollection; // 收藏框
        ImageView imgCollection; // 收藏圖示
        ImageView imgCollectioned; // 收藏過圖示
    }

    /**
     * 初始化view
     *
     * @param view
     */
    private void initView(View view) {
        mViewTag.layoutOut = (LinearLayout) view.findViewById(R.id.layoutOut);
        mViewTag.imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
        mViewTag.titleTv = (MarqueeTextview) view.findViewById(R.id.titleTv);
        mViewTag.imgMark = (ImageView) view.findViewById(R.id.imgMark);
        mViewTag.frmInquiry = (FrameLayout) view.findViewById(R.id.frmInquiry);
        mViewTag.imgInquiry = (ImageView) view.findViewById(R.id.imgInquiry);
        mViewTag.imgInquiried = (ImageView) view.findViewById(R.id.imgInquiried);
        mViewTag.frmCollection = (FrameLayout) view.findViewById(R.id.frmCollection);
        mViewTag.imgCollection = (ImageView) view.findViewById(R.id.imgCollection);
        mViewTag.imgCollectioned = (ImageView) view.findViewById(R.id.imgCollectioned);

        // 縮圖寬度
        int imageSize = (int) ((mContext.getResources().getDisplayMetrics().widthPixels - (mNumCloum * 1) * mContext.getResources().getDisplayMetrics().density -
                (mNumCloum - 1 + 2) * mContext.getResources().getDimensionPixelSize(R.dimen.bg_margin)) / mNumCloum);
        // The side is the screen width minus one dp per column and (columns + 1) bg_margin gaps,
        // split evenly across columns. Example: 1080 px wide, density 3, 3 columns and bg_margin
        // 10 px give (1080 - 9 - 40) / 3 = 343 px after truncation.
        mViewTag.imgPhoto.getLayoutParams().width = imageSize;
        // Height equals width, so the photo is square. The text size, title colour and frame
        // visibility set below are applied once per created cell, not per bind; with no SiteData
        // row both frames stay shown.
        mViewTag.imgPhoto.getLayoutParams().height = imageSize;

        // 設定字體大小
        mViewTag.titleTv.setTextSize(((BaseActivity) mContext).getTextSize(1));

        // 設定標題顏色
        if(BaseActivity.mStyle == 1)
            mViewTag.titleTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));

        // 取得site data
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(mContext), ((BaseActivity)mContext).mSiteid);
        // 是否啟用收藏
        if (siteData != null && !siteData.collection_enable)
            mViewTag.frmCollection.setVisibility(View.GONE);
        // 是否啟用詢價單
        if (siteData != null && !siteData.inquiry_enable)
            mViewTag.frmInquiry.setVisibility(View.GONE);
    }

    /**
     * 設置列
     *
     * @param numColum
     */
    public void setNumCloum(int numColum) {
        // Call this before the first getView creates a cell; cells already created keep the width
        // computed from the old value.
        mNumCloum = numColum;
    }

    /**
     * 搜索過濾器
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android runs this on a worker thread. A product matches when the query is a
            // case-insensitive substring of its title or model, so an empty query matches every
            // product. Covered products are removed only for an empty query, which means a real
            // search can show them.
            String filterString = constraint.toString().toLowerCase();
            Vector<Product> newList = new Vector<>();

            Log.d(TAG, "filterString=" + filterString);

            // 搜索title, model
            for (Product product : mOriginalProductList) {
                if (product.title.toLowerCase().contains(filterString) || product.prod_model.toLowerCase().contains(filterString)) {
                    newList.add(product);
                }
            }
            // search欄沒內容時要清除遮罩產品
            if(constraint.length() == 0 && mCoverProductList != null){
                for (Product coverProduct : mCoverProductList) {
                    for (int i = 0; i < newList.size(); i++) {
                        if (coverProduct.id == newList.get(i).id) {
                            newList.remove(i);
                        }
                    }
                }
            }

            Log.d(TAG, "newList.size()=" + newList.size());

            FilterResults results = new FilterResults();
            results.count = newList.size();
            results.values = newList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d(TAG, "publishResults start");
            // Android runs this on the UI thread. The cast holds because performFiltering always
            // stores a Vector, and notifyDataSetChanged redraws the grid from the new list.
            mProductList = (Vector<Product>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * 點擊監聽器
     */
    public interface ItemClickListener {
        /**
         * 點擊item
         *
         * @param product
         */
        void onItemClick(Product product);

        /**
         * 點擊詢價
         *
         * @param view
         * @param product
         */
        void onInquireClick(View view, Product product);

        /**
         * 收藏
         *
         * @param view
         * @param product
         * @param isCollected 是否要收藏
         */
        void onCollectionClick(View view, Product product, boolean isCollected);
    }
}
