/*
 * Shows the stored push notification history as a searchable list of rows. The constructor copies
 * every given entry into a separate display list, and getCount, getItem and getView read only that
 * display list. Each search runs the filter over the full original list and then swaps the matches
 * in as the new display list before redrawing. A row view is reused through a holder kept in its
 * tag, so the layout's views are looked up only when a row is first inflated. The context must be
 * a BaseActivity, because initView casts it to read text sizes.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.NotifyHistory;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.NotifyHistoryActivity;

import java.util.List;
import java.util.Vector;

/**
 * 推播訊息清單
 */
public class NotifyAdapter extends BaseAdapter implements Filterable {

    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * This list is replaced by every published filter result, so it may hold fewer entries than
     * the original list.
     */
    private List<NotifyHistory>mNotifyHistoryList;//顯示中資料
    /**
     * The caller's list is kept by reference and never changed here, so each new search still sees
     * every entry, including ones the caller adds later.
     */
    private List<NotifyHistory>mOriginalNotifyHistoryList;//所有資料
    private ImageLoader mImageLoader;
    /**
     * Holds the holder of the row being bound; getView reassigns it on every call before any field
     * is read.
     */
    private ViewTag mViewTag;
    private int mNumCloum;

    private NotifyAdapter(){

    }

    /**
     * The display list starts as a full copy so the unfiltered list shows before any search; the
     * shared image loader is initialised with the app's config here.
     */
    private NotifyAdapter(Context context, List<NotifyHistory>list){
        Log.d(TAG, "NotifyAdapter start");
        this.mContext = context;
        mOriginalNotifyHistoryList = list;
        mNotifyHistoryList = new Vector<>();
        mNotifyHistoryList.addAll(mOriginalNotifyHistoryList);
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }


    @Override
    public int getCount() {
        return mNotifyHistoryList.size();
    }

    @Override
    public NotifyHistory getItem(int position) {
        return mNotifyHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means a new row: inflate it, fill a new holder and store it as the
        // tag; otherwise reuse the holder stored on the recycled row.
        if(convertView==null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notify, null);
            mViewTag = new ViewTag();
            initView(convertView);
            convertView.setTag(mViewTag);
        }else{
            mViewTag = (ViewTag)convertView.getTag();
        }
        final NotifyHistory notifyHistory = mNotifyHistoryList.get(position);
        mViewTag.titleTv.setText(notifyHistory.title);
        mViewTag.contentTv.setText(notifyHistory.message);
        mViewTag.dateTv.setText(notifyHistory.pushtime);
        Log.d(TAG, "notifyHistory.img_link="+notifyHistory.img_link);

        // The image is shown and loaded only when a link is present; a row without a link hides
        // imgPhoto, which a recycled row may still show.
        if(notifyHistory.img_link!=null&&notifyHistory.img_link.length()>0){
            //有圖片
            mViewTag.imgPhoto.setVisibility(View.VISIBLE);
            // The image request size is the full screen width by 300 px, e.g. 1080 x 300 on a 1080
            // px wide screen, and the loader uses it as the target size for the bitmap.
            int photoWdith = mContext.getResources().getDisplayMetrics().widthPixels;
            int photoHeight = 300;
            ImageSize imgSize = new ImageSize(photoWdith, photoHeight);
            ImageViewAware img = new ImageViewAware(mViewTag.imgPhoto);
            mImageLoader.displayImage(notifyHistory.img_link, img, InitImageLoader.getOptions(R.mipmap.no_data), imgSize , NotifyHistoryActivity.ReleaseBitmap.getInstance(), null);
        }else{
            mViewTag.imgPhoto.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {

        // A new ItemFilter is built on each call; it keeps no state, since the lists it reads and
        // writes belong to the adapter.
        Filter filter = new ItemFilter();
        return filter;
    }

    //Filter當search 推播訊息時
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both the query and the fields are lowercased, so matching is a case-insensitive
            // substring test; an empty query matches every entry and restores the full list.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            List<NotifyHistory> list = mOriginalNotifyHistoryList;

            final List<NotifyHistory> newList = new Vector<>();

            String filterableString;

            Log.d(TAG, "filterString=" + filterString);

            // An entry matches if its title contains the query, otherwise its message is tested;
            // the continue keeps an entry from being added twice when both match, e.g. query
            // "sale" matches title "Big Sale" and the message is skipped.
            for (NotifyHistory notifyHistory:
                    list) {
                filterableString = notifyHistory.title;
                if (filterableString.toLowerCase().contains(filterString)) {
                    newList.add(notifyHistory);
                    continue;
                }

                filterableString = notifyHistory.message;
                if (filterableString.toLowerCase().contains(filterString)) {
                    newList.add(notifyHistory);
                    continue;
                }
            }

            Log.d(TAG, "newList.size()=" + newList.size());
            results.values = newList;
            results.count = newList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d(TAG, "publishResults start");


            // Per the Filter contract this runs on the UI thread after performFiltering, so the
            // display list is swapped and redrawn there.
            mNotifyHistoryList = (List<NotifyHistory>)results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Per-row view holder stored as the row view's tag.
     */
    private class ViewTag{
        LinearLayout layoutOut;
        ImageView imgPhoto;
        TextView dateTv;
        TextView titleTv;
        TextView contentTv;
    }

    public static NotifyAdapter getInstance(Context context, List<NotifyHistory>list){
        return new NotifyAdapter(context, list);
    }

    /**
     * Runs only for newly inflated rows, so sizes and colours are set once per row view. The title
     * and date use getTextSize(2) and the content uses getTextSize(1); when mStyle is 1, the title
     * and content text turn white.
     */
    private void initView(View view){
        mViewTag.layoutOut = (LinearLayout)view.findViewById(R.id.layoutOut);
        mViewTag.imgPhoto = (ImageView)view.findViewById(R.id.imgPhoto);
        mViewTag.dateTv = (TextView)view.findViewById(R.id.dateTv);
        mViewTag.titleTv = (TextView)view.findViewById(R.id.titleTv);
        mViewTag.contentTv = (TextView)view.findViewById(R.id.contentTv);
        mViewTag.titleTv.setTextSize(((BaseActivity)mContext).getTextSize(2));
        mViewTag.dateTv.setTextSize(((BaseActivity)mContext).getTextSize(2));
        mViewTag.contentTv.setTextSize(((BaseActivity)mContext).getTextSize(1));
        if(BaseActivity.mStyle==1){
            mViewTag.titleTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
            mViewTag.contentTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
        }
    }

    public void setNumCloum(int numCloum){
        mNumCloum = numCloum;
    }

}
