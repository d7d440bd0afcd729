/*
 * Shows companies as swipeable banner rows with a title and an image, filterable by name. The
 * constructor copies the list, initialises the shared ImageLoader and derives mDelH from the
 * screen width. mDelH sizes each row's image and delete frame and the swipe holder width. Each
 * bind sets margins by position and wires a search box on the row at position 10 only. It also
 * switches the download indicator and swipe width by whether a local SiteData exists for the
 * company's site. Text input and delete taps are forwarded to MBAMainActivity, so the context must
 * be both that activity and a BaseActivity.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.SwipeLayout;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.MBAMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MBAHeadersRVAdapter extends RecyclerView.Adapter implements Filterable {
    private final String TAG = getClass().getSimpleName();

    /**
     * Cast to BaseActivity in the holder constructor and to MBAMainActivity for search and delete
     * calls.
     */
    private Context mContext;
    private List<MBACompany> mOriginalCompanyList;
    private List<MBACompany> mMBACompanyList;
    /**
     * The searchLinear of the most recently bound row, overwritten on every bind; showSearch and
     * hideSearch act only on it.
     */
    private LinearLayout mSearchLinear;
    private TextWatcher mMbaTextWatcher;
    private ImageLoader mImageLoader;
    /**
     * Pixel size shared by rows: for a 1080-pixel screen it is 1080*500/1024 = 527 after integer
     * division.
     */
    private int mDelH = 0;

    public MBAHeadersRVAdapter(Context context, List<MBACompany> originalCompanyList, TextWatcher mbaTextWatcher) {
        Log.d(TAG, "CategoryRVAdapter start");

        mContext = context;
        mOriginalCompanyList = originalCompanyList;
        mMbaTextWatcher = mbaTextWatcher;
        mMBACompanyList = new ArrayList<>();
        mMBACompanyList.addAll(mOriginalCompanyList);
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
        // Multiplying before dividing keeps integer precision; dividing first would give
        // 1080/1024*500 = 500.
        mDelH = (mContext.getResources().getDisplayMetrics().widthPixels*500)/1024;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder start");

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mba_company, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder start,position="+position);
        ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

        // The layout params are edited in place, so each bind must set both margins to undo values
        // left by an earlier position.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemViewHolder.layoutOut.getLayoutParams();

        // With a single item, position 0 is also the last one, and this first branch wins.
        if(position == 0 ){
            layoutParams.topMargin = (int) mContext.getResources().getDimension(R.dimen.app_bar_size);//app bar
            layoutParams.bottomMargin = (int) mContext.getResources().getDimension(R.dimen.bg_margin);
        }else if(position == mMBACompanyList.size()-1){
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
        }else{
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = (int) mContext.getResources().getDimension(R.dimen.bg_margin);
        }

        final EditText searchEdit = itemViewHolder.searchMbaEdit;
        // The tags record the bound position; showSearch and hideSearch read the tag of
        // mSearchLinear to decide.
        itemViewHolder.searchLinear.setTag(position);
        itemViewHolder.searchMbaEdit.setTag(position);
        mSearchLinear = itemViewHolder.searchLinear;

        // Only the row at position 10 carries the search box. The listener of an earlier bind is
        // taken off first, so each holder's edit field keeps at most one.
        itemViewHolder.searchMbaEdit.removeTextChangedListener(itemViewHolder.searchWatcher);
        if(position == 10){
            // The assignment inside the call stores the watcher on the holder so the next bind can
            // remove it.
            itemViewHolder.searchMbaEdit.addTextChangedListener(itemViewHolder.searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The first keystroke hides the edit field and passes the text to the
                    // activity's sameSearch.
                    searchEdit.setVisibility(View.GONE);
                    ((MBAMainActivity)mContext).sameSearch(s);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // mSearchLinear was just set to this row's layout, so showSearch checks this row's tag
            // of 10.
            showSearch();
        }else{
            hideSearch();
        }

        itemViewHolder.companySwipeLayout.refresh();

        final MBACompany mbaCompany = mMBACompanyList.get(position);
        itemViewHolder.title.setText(mbaCompany.name);
        mImageLoader.displayImage(mbaCompany.company_banner, itemViewHolder.companyImg, InitImageLoader.getOptions(R.mipmap.noimage_mba));

        // A SiteData row for the company's siteid selects the second child of downloadFrm and a
        // holder width of mDelH; without one the first child shows and the width is 0.
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(mContext), mbaCompany.siteid);
        itemViewHolder.companySwipeLayout.setPos(position);

        if(siteData!=null){
            Log.d(TAG, "siteData.siteid="+siteData.siteid);
            itemViewHolder.downloadFrm.getChildAt(0).setVisibility(View.GONE);
            itemViewHolder.downloadFrm.getChildAt(1).setVisibility(View.VISIBLE);
            itemViewHolder.companySwipeLayout.setHolderWidth(mDelH);
        }else{
            Log.d(TAG, "siteData=null");
            itemViewHolder.downloadFrm.getChildAt(0).setVisibility(View.VISIBLE);
            itemViewHolder.downloadFrm.getChildAt(1).setVisibility(View.GONE);
            itemViewHolder.companySwipeLayout.setHolderWidth(0);
        }

        itemViewHolder.companySwipeLayout.refreshDrawableState();
        // A listener is made on every bind and captures this bind's company, so a recycled row
        // reports the company it now shows.
        itemViewHolder.deleteFrm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MBAMainActivity)mContext).onDelete(mbaCompany);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMBACompanyList.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener  {

        private LinearLayout layoutOut;
        private LinearLayout searchLinear;
        private EditText searchMbaEdit;
        private TextWatcher searchWatcher;
        private LinearLayout companyLinear;
        private TextView title;
        private ImageView companyImg;
        private SwipeLayout companySwipeLayout;

        private FrameLayout downloadFrm;
        private FrameLayout deleteFrm;

        public ItemViewHolder(View itemView) {
            super(itemView);
            Log.d(TAG, "ItemViewHolder start");
            // The whole row receives taps.
            itemView.setOnClickListener(this);

            layoutOut = (LinearLayout)itemView.findViewById(R.id.layoutOut);

            searchLinear = (LinearLayout)itemView.findViewById(R.id.searchLinear);
            title = (TextView) itemView.findViewById(R.id.title);
            title.setTextSize(((BaseActivity)mContext).getTextSize(1));

            companyImg = itemView.findViewById(R.id.companyImg);

            downloadFrm = itemView.findViewById(R.id.frmDownload);
            deleteFrm = itemView.findViewById(R.id.deleteFrm);

            searchMbaEdit = itemView.findViewById(R.id.searchMbaEdit);
            companyLinear = itemView.findViewById(R.id.companyLinear);
            companySwipeLayout = itemView.findViewById(R.id.companySwipeLayout);

            Log.d(TAG, "height="+mDelH);
            // Sizes are fixed once per holder: the swipe layout and image are mDelH tall, and the
            // delete frame is a mDelH square.
            companySwipeLayout.getLayoutParams().height = mDelH;
            companyImg.getLayoutParams().height = mDelH;
            deleteFrm.getLayoutParams().height = mDelH;
            deleteFrm.getLayoutParams().width = mDelH;
        }

        /**
         * The position is resolved at tap time, but the delayed Runnable only logs and opens
         * nothing.
         */
        public void onClick(View v) {
            Log.d(TAG, "onClick start");
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            final MBACompany mbaCompany = getItem(getAdapterPosition());
            Log.d(TAG, "mbaCompany.id="+mbaCompany.siteid);

            // 延遲300毫秒執行
            v.postDelayed(new Runnable() {
                public void run() {
                    Log.d(TAG, "go to startActivity");
                }
            }, 300);

        }

    }

    public static MBAHeadersRVAdapter getInstance(Context context, List<MBACompany> list, TextWatcher mbaTextWatcher) {
        return new MBAHeadersRVAdapter(context, list, mbaTextWatcher);
    }

    /**
     * Indexes the displayed, possibly filtered, list.
     */
    public MBACompany getItem(int i) {
        return mMBACompanyList.get(i);
    }

    @Override
    public Filter getFilter() {
        return new ItemFilter();
    }

    /**
     * Filters companies by name.
     */
    private class ItemFilter extends Filter {

        /**
         * Lowercased substring match against the original list; an empty constraint keeps every
         * company.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            List<MBACompany> nList = new Vector<MBACompany>();
            Log.d(TAG, "filterString="+filterString);
            for (MBACompany mbaCompany : mOriginalCompanyList) {
                if(mbaCompany.name.toLowerCase().contains(filterString)){
                    nList.add(mbaCompany);
                }
            }

            results.values = nList;
            results.count = nList.size();

            return results;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed list as a whole and redraws every row, which rebinds the
            // search box and margins by their new positions.
            mMBACompanyList = (List<MBACompany>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Does nothing before any row is bound or while the activity's search frame is visible; it
     * shows the box only when the last bound row is position 10.
     */
    public void showSearch(){
        if(mSearchLinear==null){
            return;
        }

        if (((MBAMainActivity) mContext).getSearchFrm() != null && ((MBAMainActivity) mContext).getSearchFrm().getVisibility() == View.VISIBLE) {
            return;
        }

        Log.d(TAG, "showSearch start, mSearchLinear.getTag()="+mSearchLinear.getTag());
        if( (int)mSearchLinear.getTag() == 10){
            mSearchLinear.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Hides the box only when the last bound row is not position 10, so the search row's box is
     * never hidden here.
     */
    public void hideSearch(){
        Log.d(TAG, "hideSearch start, mSearchLinear="+mSearchLinear);
        if(mSearchLinear==null){
            return;
        }

        if( (int)mSearchLinear.getTag() != 10){
            mSearchLinear.setVisibility(View.GONE);
        }
    }

    /**
     * Declares the same onDelete that the delete frame's listener calls on MBAMainActivity.
     */
    public interface OnItemClick{
        void onDelete(MBACompany mbaCompany);
    }

}
