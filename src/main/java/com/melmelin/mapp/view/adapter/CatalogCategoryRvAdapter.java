/*
 * Shows a list of Category records either as grid cards or as list rows with an HTML summary. The
 * layout is chosen by the mViewType passed in, not by RecyclerView's viewType. The holder sizes
 * the card or thumbnail once in its constructor, and onBindViewHolder fills the title, image or
 * glass background, and summary. A Filter narrows the displayed list by text while keeping the
 * original list, and each pass searches the original again. Tapping a row opens either another
 * category level or the catalog list, depending on is_child.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CatalogActivity;
import com.melmelin.mapp.view.activity.CatalogCategoryActivity;

import java.util.List;
import java.util.Vector;

public class CatalogCategoryRvAdapter extends RecyclerView.Adapter implements Filterable {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private List<Category> mCategoryVector;
    /**
     * This is the full list that every filter pass starts from. mCategoryVector is what is
     * displayed, and filter results replace it.
     */
    private List<Category> mOrignalCategoryVector;
    private ImageLoader mImageLoader;
    private ItemFilter mItemFilter;
    private int mThumbWidth = 0;
    private int mThumbHeight = 0;
    // 1: horizontal card item, 2: list item with summary
    private int mViewType = 1;

    /**
     * When true, rows get a glass background instead of loading the category image. Setting it
     * does not refresh rows that are already bound.
     */
    private boolean is_glass = false;

    public CatalogCategoryRvAdapter(Context context, List<Category> categoryVector, int viewType, int thumbWidth, int thumbHeight) {
        mContext = context;
        mOrignalCategoryVector = categoryVector;
        mCategoryVector = mOrignalCategoryVector;
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;
        mViewType = viewType;
        mItemFilter = new ItemFilter();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Layout follows mViewType, not the RecyclerView viewType; a value other than VIEW_GRID or
        // VIEW_LIST leaves view null.
        switch (mViewType) {
            case CatalogActivity.VIEW_GRID:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_catalog_rv, parent, false);
                break;
            case CatalogActivity.VIEW_LIST:
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_catalog_list, parent, false);
                break;
        }

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Category category = mCategoryVector.get(position);
        // Glass mode uses outCdv, which the holder only looks up in VIEW_GRID, so this style
        // requires the grid layout.
        if (is_glass) {//如果顯示磨砂樣式
            ((ItemViewHolder) holder).title.setBackgroundColor(0);
            ((ItemViewHolder) holder).outCdv.setBackgroundResource(R.mipmap.glass_bg);
            ((ItemViewHolder) holder).title.setPadding(35, 0, 30, 35);
        } else {
            mImageLoader.displayImage(category.img, ((ItemViewHolder) holder).thumb,
                    InitImageLoader.getOptions(R.mipmap.no_data));
        }

        // The title is hidden for a null or empty name and made VISIBLE again otherwise, because
        // holders are recycled.
        if (category.cat_name != null && category.cat_name.length() > 0) {
            ((ItemViewHolder) holder).title.setVisibility(View.VISIBLE);
            ((ItemViewHolder) holder).title.setText(category.cat_name);
        } else {
            ((ItemViewHolder) holder).title.setVisibility(View.GONE);
        }

        // Only list mode has a divider and a summary. The first row hides the divider, and content
        // is rendered from HTML.
        switch (mViewType) {
            case CatalogActivity.VIEW_LIST:
                if (position == 0) {
                    ((ItemViewHolder) holder).lineImg.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) holder).lineImg.setVisibility(View.VISIBLE);
                }
                ((ItemViewHolder) holder).summery.setText(Html.fromHtml(category.content));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mCategoryVector.size();
    }

    public static CatalogCategoryRvAdapter getInstance(Context c, List<Category> categoryVector,
                                                       int viewType, int width, int height) {
        return new CatalogCategoryRvAdapter(c, categoryVector, viewType, width, height);
    }


    public Category getItem(int position) {
        return mCategoryVector.get(position);
    }

    public void setIs_glass(boolean is_glass) {
        this.is_glass = is_glass;
    }

    /**
     * Returns the filter created in the constructor; a new one is built only if the field is null.
     */
    @Override
    public Filter getFilter() {
        if (mItemFilter == null) {
            mItemFilter = new ItemFilter();
        }
        return mItemFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring search over cat_name and content, so both
            // must be non-null. For example, "ab" keeps "Abc" but drops "xyz". An empty constraint
            // matches every category and so restores the full list.
            String filterString = constraint.toString().toLowerCase();
            Filter.FilterResults results = new Filter.FilterResults();
            final List<Category> list = mOrignalCategoryVector;
            int count = list.size();

            Vector<Category> nlist = new Vector<Category>();

            for (int i = 0; i < count; i++) {
                Category category = list.get(i);
                if (category.cat_name.toLowerCase().contains(filterString)
                        || category.content.toLowerCase().contains(filterString))
                    nlist.add(category);
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The displayed list becomes the new Vector while mOrignalCategoryVector stays as it
            // was, so the next filter searches the full set again.
            mCategoryVector = (Vector<Category>) results.values;
            CatalogCategoryRvAdapter.this.notifyDataSetChanged();
        }

    }

    /**
     * Each holder is its own click listener and resolves its category from the current adapter
     * position at click time.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView thumb;
        private LinearLayout moreFuncLinear;
        private CardView outCdv;
        private ImageView lineImg;
        private TextView summery;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.title);
            thumb = (ImageView) itemView.findViewById(R.id.imgThumb);
            moreFuncLinear = (LinearLayout) itemView.findViewById(R.id.moreFuncLinear);
            // The more-functions bar is always hidden in this adapter.
            moreFuncLinear.setVisibility(View.GONE);
            switch (mViewType) {
                case CatalogActivity.VIEW_GRID:
                    outCdv = (CardView) itemView.findViewById(R.id.imgCdv);
                    // The grid card takes its width from the constructor and its height from
                    // thumbHeight minus bg_margin top and bottom. For example, 500 − 2 × 16 gives
                    // 468.
                    outCdv.getLayoutParams().width = mThumbWidth;
                    outCdv.getLayoutParams().height = (int) (mThumbHeight
                            - mContext.getResources().getDimension(R.dimen.bg_margin) * 2);
                    title.setTextSize(((BaseActivity) mContext).getTextSize(2));
                    break;
                case CatalogActivity.VIEW_LIST:
                    lineImg = (ImageView) itemView.findViewById(R.id.lineImg);
                    summery = (TextView) itemView.findViewById(R.id.summery);
                    title.setTextSize(((BaseActivity) mContext).getTextSize(1));
                    summery.setTextSize(((BaseActivity) mContext).getTextSize(1));
                    // The list thumbnail is the shelf height minus two margins, and its width is
                    // 3/5 of that with integer division. For example, 468 gives 468/5*3 = 279.
                    thumb.getLayoutParams().height = (int) (BaseActivity.getBookSelfHeight(mContext)
                            - mContext.getResources().getDimension(R.dimen.bg_margin) * 2);
                    thumb.getLayoutParams().width = (thumb.getLayoutParams().height / 5) * 3;
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            Category category = getItem(getAdapterPosition());
            Intent intent = new Intent();
            // Child categories open another category level, passed by id and name. Other
            // categories open the catalog list with the whole category serialized.
            if (category.is_child) {
                intent.setClass(mContext, CatalogCategoryActivity.class);
                intent.putExtra("catId", category.id);
                intent.putExtra("catName", category.cat_name);
            } else {
                intent.setClass(mContext, CatalogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", category.cat_name);
                bundle.putSerializable("category", category);
                intent.putExtras(bundle);
            }

            // The transition override comes right after startActivity so that it applies to this
            // launch.
            mContext.startActivity(intent);
             ((BaseActivity) mContext).overridePendingTransition(
                     R.anim.activity_enter, R.anim.activity_out);
        }
    }

}
