/*
 * Builds the outer shelf list: each row is one Category with a title, a divider, an "all" label
 * and a horizontal child RecyclerView. onBindViewHolder looks up the row's Category.id in one of
 * two maps. Non-child categories get their catalogs through a CatalogRvAdapter, and child
 * categories get their sub-categories through a CatalogCategoryRvAdapter. Rows with nothing to
 * show collapse to a zero-height child list. Tapping "all" opens CatalogActivity with the
 * category. The host Context must be a BaseActivity that also implements
 * CatalogRvAdapter.DownloadPic.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CatalogActivity;

import java.util.List;
import java.util.TreeMap;

public class BookselfOutAdapter extends RecyclerView.Adapter {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private List<Category> mCategoryVector;
    private ImageLoader mImageLoader;
    /**
     * Keyed by Category.id, this holds the sub-categories shown for rows whose category is_child.
     */
    private TreeMap<Integer, List<Category>> mCategoryMap;
    /**
     * Keyed by Category.id, this holds the catalogs shown for rows whose category is not a child.
     */
    private TreeMap<Integer, List<Catalog>> mCatalogMap;

    public BookselfOutAdapter(Context context, List<Category> categoryVector,
                              TreeMap<Integer, List<Category>> categoryTm,
                              TreeMap<Integer, List<Catalog>> catalogMap) {
        mContext = context;
        mCategoryMap = categoryTm;
        mCatalogMap = catalogMap;
        mCategoryVector = categoryVector;
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_category_out_rv, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Category category = mCategoryVector.get(position);
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.categoryTitle.setText(category.cat_name);

        // Only the first row gets a top margin of app_bar_size, so it starts below the app bar.
        // Other rows reset the margin to zero because holders are recycled.
        ViewGroup.MarginLayoutParams outLinearParams = (ViewGroup.MarginLayoutParams) itemViewHolder.outLinear.getLayoutParams();
        if (position == 0) {
            outLinearParams.setMargins(0, (int) mContext.getResources().getDimension(R.dimen.app_bar_size), 0, 0);
            // The first row hides its line; the other rows show it again, as a recycled first-row
            // holder keeps it hidden.
            itemViewHolder.lineImg.setVisibility(View.GONE);
        } else {
            outLinearParams.setMargins(0, 0, 0, 0);
            itemViewHolder.lineImg.setVisibility(View.VISIBLE);
        }

        List<Catalog> catalogs = mCatalogMap.get(category.id);
        List<Category> categories = mCategoryMap.get(category.id);

        // These are reset before branching because a recycled holder may still carry the previous
        // row's child adapter, click listener or hidden "all" label.
        itemViewHolder.allViewTx.setVisibility(View.VISIBLE);
        itemViewHolder.categoryChildRV.setAdapter(null);
        itemViewHolder.allViewTx.setOnClickListener(null);
        // Non-child categories show their catalogs and child categories show their sub-categories.
        // A row whose matching list is missing or empty falls through to the collapsed case.
        if (!category.is_child && catalogs != null && catalogs.size() > 0) {
            // The child list is one shelf tall, and each item is 3/5 as wide as tall using integer
            // division. For example, a shelf height of 503 gives 503/5*3 = 300.
            itemViewHolder.categoryChildRV.getLayoutParams().height = BaseActivity.getBookSelfHeight(mContext);
            CatalogRvAdapter catalogRvAdapter = CatalogRvAdapter.getInstance(mContext, catalogs,
                    CatalogActivity.VIEW_GRID, BaseActivity.getBookSelfHeight(mContext) / 5 * 3,
                    BaseActivity.getBookSelfHeight(mContext));
            // This cast requires mContext to implement CatalogRvAdapter.DownloadPic, or it throws.
            catalogRvAdapter.setDownloadPicParent((CatalogRvAdapter.DownloadPic) mContext);
            itemViewHolder.categoryChildRV.setAdapter(catalogRvAdapter);
            // setText above already wrote the name, so this appends the category's item_count
            // rather than the list size, e.g. "Fiction (12)".
            itemViewHolder.categoryTitle.append(" (" + category.item_count + ")");
            // Both branches open CatalogActivity with the category serialized in the bundle. Only
            // the sub-category branch reports an event first.
            itemViewHolder.allViewTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, CatalogActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", category.cat_name);
                    bundle.putSerializable("category", category);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });
        } else if (category.is_child && categories != null && categories.size() > 0) {
            itemViewHolder.categoryChildRV.getLayoutParams().height = BaseActivity.getBookSelfHeight(mContext);
            CatalogCategoryRvAdapter catalogCategoryRvAdapter = CatalogCategoryRvAdapter.getInstance(mContext, categories,
                    CatalogActivity.VIEW_GRID, BaseActivity.getBookSelfHeight(mContext) / 5 * 3,
                    BaseActivity.getBookSelfHeight(mContext));
            itemViewHolder.categoryChildRV.setAdapter(catalogCategoryRvAdapter);
            itemViewHolder.categoryTitle.append(" (" + category.item_count + ")");
            itemViewHolder.allViewTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "展開分類內容列表");
                    Intent intent = new Intent();
                    intent.setClass(mContext, CatalogActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", category.cat_name);
                    bundle.putSerializable("category", category);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });
        } else {
            // Height 0 hides the child list, and the title always reads "(0)" here, whatever
            // item_count holds.
            itemViewHolder.allViewTx.setVisibility(View.GONE);
            itemViewHolder.categoryChildRV.getLayoutParams().height = 0;
            itemViewHolder.categoryTitle.append(" (" + 0 + ")");
        }

    }

    @Override
    public int getItemCount() {
        return mCategoryVector.size();
    }

    public static BookselfOutAdapter getInstance(Context c, List<Category> categoryVector,
                                                 TreeMap<Integer, List<Category>> categoryTm,
                                                 TreeMap<Integer, List<Catalog>> catalogMap) {
        return new BookselfOutAdapter(c, categoryVector, categoryTm, catalogMap);
    }

    public Category getItem(int position) {
        return mCategoryVector.get(position);
    }


    /**
     * The holder is an inner class so it can read mContext. That context must be a BaseActivity
     * for the getTextSize calls.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView categoryTitle;
        private RecyclerView categoryChildRV;
        private LinearLayout outLinear;
        private ImageView lineImg;
        private TextView allViewTx;

        public ItemViewHolder(View itemView) {
            super(itemView);
            outLinear = (LinearLayout) itemView.findViewById(R.id.outLinear);
            categoryTitle = (TextView) itemView.findViewById(R.id.categoryTitle);
            categoryTitle.setTextSize(((BaseActivity) mContext).getTextSize(1));
            categoryChildRV = (RecyclerView) itemView.findViewById(R.id.categoryChildRV);
            // Each row's child list scrolls its items sideways.
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            categoryChildRV.setLayoutManager(layoutManager);
            lineImg = (ImageView) itemView.findViewById(R.id.lineImg);
            // The divider spans the screen width minus bg_margin on each side. For example, 1080
            // px minus 2 × 16 px gives 1048 px.
            lineImg.getLayoutParams().width = (int) (mContext.getResources().getDisplayMetrics().widthPixels
                    - (mContext.getResources().getDimension(R.dimen.bg_margin) * 2));

            allViewTx = (TextView) itemView.findViewById(R.id.allViewTx);
            allViewTx.setTextSize(((BaseActivity) mContext).getTextSize(2));
        }
    }

}
