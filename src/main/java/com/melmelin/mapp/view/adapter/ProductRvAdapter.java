/*
 * Binds products to RecyclerView cells that use the same item_products layout, but with a fixed
 * cell width taken from a dimension resource and with no filtering or cover list.
 * onCreateViewHolder inflates a cell, and its ItemViewHolder sizes the cell and applies the site
 * settings once. onBindViewHolder then sets mark, title, photo, inquiry state and collection state
 * for each product and forwards clicks to an ItemClickListener. Inquiry and collection state come
 * from database queries made on every bind.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
public class ProductRvAdapter extends RecyclerView.Adapter {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Holds the caller's list itself, so after the caller changes that list it must call a notify
     * method for the cells to match.
     */
    private List<Product> mProductList; // 顯示畫面註記的產品列表
    private ItemClickListener mItemClickListener;

    public static ProductRvAdapter getInstance(Context context, List<Product> productList, ItemClickListener itemClickListener) {
        return new ProductRvAdapter(context, productList, itemClickListener);
    }

    /**
     * With a null context the constructor returns early and leaves the list, listener and loader
     * null, so callers need to pass a non-null context for the adapter to work.
     */
    private ProductRvAdapter(Context context, List<Product> productList, ItemClickListener itemClickListener) {
        mContext = context;
        if(mContext == null)
            return;

        mItemClickListener = itemClickListener;

        mProductList = new Vector<>();
        mProductList = productList;

        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent; ItemViewHolder then sets the cell's margins and sizes in code.
        View itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.item_products, null);
        ItemViewHolder itemViewHolder = new ItemViewHolder(itemLayoutView);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Product product = mProductList.get(position);

        ItemViewHolder itemHolder = (ItemViewHolder)holder;

        // 設定hot, promote
        itemHolder.imgMark.setVisibility(View.VISIBLE);
        // Hot wins over promote; a product with neither flag hides the mark.
        if (product.hot_prod) {
            itemHolder.imgMark.setVisibility(View.VISIBLE);
            itemHolder.imgMark.setImageResource(R.mipmap.mark_hot);
        } else if (product.hot2_prod) {
            itemHolder.imgMark.setVisibility(View.VISIBLE);
            itemHolder.imgMark.setImageResource(R.mipmap.mark_promote);
        } else
            itemHolder.imgMark.setVisibility(View.GONE);

        // This per-bind size replaces the getTextSize(1) value the holder set when it was created.
        itemHolder.titleTv.setTextSize(((BaseActivity)mContext).getTextSize(2));

        // 產品名稱
        itemHolder.titleTv.setText(product.title);

        // 設定照片長寬
        ImageSize imageSize = new ImageSize(itemHolder.imgPhoto.getLayoutParams().width, itemHolder.imgPhoto.getLayoutParams().height);
        // 設定照片
        ImageViewAware imageViewAware = new ImageViewAware(itemHolder.imgPhoto);
        // The decode size taken above is the fixed item_width square set in ItemViewHolder, so
        // every image loads at the same cell size.
        Log.d(TAG, "product.thumb=" + product.thumb);
        // 1.參數值:照片網址,照片view,設定載入時的圖示,設定長寬,設定圖片釋放, loading事件設定
        mImageLoader.displayImage(product.thumb, imageViewAware, InitImageLoader.getOptions(R.mipmap.no_data), imageSize,
                ProductActivity.ReleaseBitmap.getInstance(), null);

        // 點擊產品
        itemHolder.layoutOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // product is a final local captured per bind, so a reused holder reports the
                // product it is currently bound to.
                mItemClickListener.onItemClick(product);
            }
        });

        // 詢價單
        List<OrderDetail> orderDetails;
        // Any stored order detail for this product and site shows the inquiry frame as clicked; a
        // null or empty result shows it as not clicked.
        orderDetails = OrderDetail.queryByPid(OrderDetail.getDao(mContext), BaseActivity.mSiteid, product.id);
        if (orderDetails != null && orderDetails.size() > 0)
            ((BaseActivity) mContext).showClickedUI(itemHolder.frmInquiry, false);
        else
            ((BaseActivity) mContext).showNonClickedUI(itemHolder.frmInquiry, false);

        // 點擊詢價按鈕
        itemHolder.frmInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onInquireClick(v, product);
            }
        });

        // 收藏
        CollectionContent collectionContent = CollectionContent.queryByPid(CollectionContent.getDao(mContext), BaseActivity.mSiteid, product.id);
        // A non-null collection record marks the product as collected; the click handler below
        // uses the same null test.
        if (collectionContent != null)
            ((BaseActivity) mContext).showClickedUI(itemHolder.frmCollection, false);
        else
            ((BaseActivity) mContext).showNonClickedUI(itemHolder.frmCollection, false);

        // 點擊收藏按鈕
        itemHolder.frmCollection.setOnClickListener(new View.OnClickListener() {
            // Collection state is queried again at click time, so a change made after this bind
            // decides whether the listener is asked to add or to remove.
            @Override
            // click後執行
            public void onClick(View v) {
                // 如果未收藏, 通知要收藏
                if (CollectionContent.queryByPid(CollectionContent.getDao(mContext), BaseActivity.mSiteid, product.id) == null) {
                    mItemClickListener.onCollectionClick(v, product, true);
                    // 如果收藏中的情況, 通知要移除
                } else {
                    mItemClickListener.onCollectionClick(v, product, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mProductList.size();
    }

    /**
     * Built once per cell by onCreateViewHolder. Its constructor does all per-cell sizing and site
     * setup, while onBindViewHolder sets the per-product data.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout layoutOut; // 主layout
        ImageView imgPhoto; // 產品照片
        TextView titleTv; // 產品名稱
        ImageView imgMark; // 標記圖示
        FrameLayout frmInquiry; // 詢價框
        ImageView imgInquiry; // 詢價圖示
        ImageView imgInquiried; // 詢價過圖示
        FrameLayout frmCollection; // 收藏框
        ImageView imgCollection; // 收藏圖示
        ImageView imgCollectioned; // 收藏過圖示

        public ItemViewHolder(View itemLayoutView){
            super(itemLayoutView);
            // This root listener only logs; product clicks are handled by the listener
            // onBindViewHolder sets on layoutOut.
            itemLayoutView.setOnClickListener(this);
            layoutOut = (LinearLayout) itemLayoutView.findViewById(R.id.layoutOut);
            imgPhoto = (ImageView) itemLayoutView.findViewById(R.id.imgPhoto);
            titleTv = (MarqueeTextview) itemLayoutView.findViewById(R.id.titleTv);
            imgMark = (ImageView) itemLayoutView.findViewById(R.id.imgMark);
            frmInquiry = (FrameLayout) itemLayoutView.findViewById(R.id.frmInquiry);
            imgInquiry = (ImageView) itemLayoutView.findViewById(R.id.imgInquiry);
            imgInquiried = (ImageView) itemLayoutView.findViewById(R.id.imgInquiried);
            frmCollection = (FrameLayout) itemLayoutView.findViewById(R.id.frmCollection);
            imgCollection = (ImageView) itemLayoutView.findViewById(R.id.imgCollection);
            imgCollectioned = (ImageView) itemLayoutView.findViewById(R.id.imgCollectioned);

            // 設定標題顏色
            if(BaseActivity.mStyle == 1)
                titleTv.setTextColor(mContext.getResources().getColor(android.R.color.white));

            // 設定出框邊界
            int marginSize = (int)mContext.getResources().getDimension(R.dimen.bg_margin);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Half a bg_margin on the left and on the right puts one full bg_margin between
            // neighbouring cells; bg_margin 10 px gives 5 px per side.
            layoutParams.setMargins((int)(0.5*marginSize), 0, (int)(0.5*marginSize), 0);
            layoutOut.setLayoutParams(layoutParams);

            // 底圖寬度使用自訂尺寸
            int imageSize = mContext.getResources().getDimensionPixelOffset(R.dimen.item_width);
            // 縮圖長寬
            imgPhoto.getLayoutParams().width = imageSize;
            // The photo is square. The title below is narrower than it by one and a half
            // bg_margin: item_width 300 px and bg_margin 10 px give 300 - 15 = 285 px.
            imgPhoto.getLayoutParams().height = imageSize;
            // 設定title寬度, 大小
            titleTv.getLayoutParams().width = (int) (imageSize - (marginSize * 1.5));
            // This size is replaced on every bind by getTextSize(2). The site switches read after
            // it are applied once per holder; with no SiteData row both frames stay shown.
            titleTv.setTextSize(((BaseActivity)mContext).getTextSize(1));

            // 取得site data
            SiteData siteData = SiteData.queryFirst(SiteData.getDao(mContext), ((BaseActivity)mContext).mSiteid);
            // 是否啟用收藏
            if (siteData != null && !siteData.collection_enable)
                frmCollection.setVisibility(View.GONE);
            // 是否啟用詢價單
            if (siteData != null && !siteData.inquiry_enable)
                frmInquiry.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            Log.d(TAG, "onClick start");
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
