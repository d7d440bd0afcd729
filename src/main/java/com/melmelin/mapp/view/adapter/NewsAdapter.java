/*
 * Feeds News items into a grid-style AdapterView: each cell shows a 16:9 thumbnail, an optional
 * hot mark, the title, a reformatted date and an HTML description, and taps go to an
 * ItemClickListener. The constructor copies the caller's list into a Vector and drops the entry
 * that matches the cover News by id. ItemFilter rebuilds from the full original list on each
 * query, and publishResults swaps the result in. initView sizes each newly inflated cell from the
 * screen width, and getItemHeight reads from the most recently bound cell, so it needs getView to
 * have run at least once.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.util.List;
import java.util.Vector;

public  class NewsAdapter extends BaseAdapter implements Filterable{
    private final String TAG=getClass().getSimpleName();
    private Context mContext;
    /**
     * Item kept out of the unfiltered list by id; may be null.
     */
    private News mCoverNews;
    private List<News> mNewsList;
    private List<News> mOriginalNewsList;
    private ImageLoader mImageLoader;
    /**
     * Holder of the most recently bound cell; getItemHeight reads its thumbnail size.
     */
    private ViewTag mViewTag;
    private ItemClickListener mItemClickListener;

    public interface ItemClickListener{
        void onItemClick(News news);
    }

    private NewsAdapter(){}

    private NewsAdapter(Context context, List<News> newsList, News coverNews, ItemClickListener itemClickListener){

        mContext=context;
        mItemClickListener=itemClickListener;
        mOriginalNewsList=newsList;
        mCoverNews=coverNews;
        mNewsList=new Vector<News>();
        mNewsList.addAll(mOriginalNewsList);

        mImageLoader=ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));

        /*Delete coverNews from List*/
        for(int i =0; i<mNewsList.size(); i++){
            if(mCoverNews==null){
                break;
            }
            if(mCoverNews.id==mNewsList.get(i).id){
                mNewsList.remove(i);
                break;
            }
        }

    }


    @Override
    public int getCount() {
        return mNewsList.size();
    }

    @Override
    public News getItem(int position) {
        return mNewsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_news, null);

            mViewTag=new ViewTag();
            initView(convertView);
            convertView.setTag(mViewTag);
        }else{
            mViewTag=(ViewTag)convertView.getTag();
        }

        final News news=mNewsList.get(position);

        /*init MarkImageView*/
        mViewTag.imgMark.setVisibility(View.VISIBLE);
        // The mark is set in both branches because a recycled cell may still carry the previous
        // item's visibility.
        if(news.hot_prod){
            mViewTag.imgMark.setVisibility(View.VISIBLE);
            mViewTag.imgMark.setImageResource(R.mipmap.mark_hot);
        }else{
            mViewTag.imgMark.setVisibility(View.GONE);
        }

        mViewTag.titleTv.setText(news.title);
        // These replacements rewrite the News object's own field, so later binds see text that is
        // already trimmed. For example, "A-B-00:00:00" first becomes "A-B" and then "A B".
        if(news.inputtime.contains("-00:00:00")){
            news.inputtime=news.inputtime.replace("-00:00:00", "");
        }

        if(news.inputtime.contains("-")){
            news.inputtime=news.inputtime.replace("-", " ");
        }
        mViewTag.dateTv.setText(news.inputtime);
        mViewTag.descTv.setText(Html.fromHtml(news.content));

        /*init ImageView*/
        Log.d(TAG, "news.thumb="+news.thumb);
        mImageLoader.displayImage(news.thumb, mViewTag.imgPhoto,
                InitImageLoader.getOptions(R.mipmap.no_data_w));

        /*Set Shadow to the latest item*/
        Log.d(TAG, "getView mNewsList.size()="+mNewsList.size());
        Log.d(TAG, "getView position="+position);
        /*位于最后且位于第一列时*/
        if(position==(mNewsList.size()-1) && position%2==0){
            mViewTag.shadowBarImg.setVisibility(View.INVISIBLE);
        }else{
            if(mViewTag.shadowBarImg.getVisibility()!=View.VISIBLE){
                mViewTag.shadowBarImg.setVisibility(View.VISIBLE);
            }
        }

        /*Set ClickListener*/
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // news is final for each bind and the listener is replaced every time, so a
                // recycled cell reports the item it currently shows.
                mItemClickListener.onItemClick(news);
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new ItemFilter();
    }

    public static NewsAdapter getInstance(Context context, List<News> newsList, News coverNews, NewsAdapter.ItemClickListener itemClickListener){
        return  new NewsAdapter(context, newsList, coverNews, itemClickListener);
    }


    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Case-insensitive substring match on title or content against the full original list;
            // an empty constraint matches every entry.
            final  String filterString=constraint.toString().toLowerCase();
            final List<News>list=mOriginalNewsList;
            final List<News> newList=new Vector<News>();

            Log.d(TAG, "filterString="+filterString);
            for(News news : list){
                if(news.title.toLowerCase().contains(filterString) ||
                        news.content.toLowerCase().contains(filterString)){
                    newList.add(news);
                }
            }


            // The cover is removed only for an empty query, which keeps the unfiltered list in
            // line with the constructor's; a non-empty search can return it.
            if (constraint.length() == 0 && mCoverNews != null) {
                /*remove Cover News*/
                for(int i =0; i<newList.size(); i++){
                    if(mCoverNews.id==newList.get(i).id){
                        newList.remove(i);
                    }
                }
            }


            Log.d(TAG, "newList.size()="+newList.size());
            FilterResults results = new FilterResults();
            results.count = newList.size();
            results.values = newList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d(TAG, "publishResults start");

            // The cast holds because performFiltering always builds a Vector; notifyDataSetChanged
            // then makes the view redraw from the new list.
            mNewsList=(Vector<News>)results.values;
            notifyDataSetChanged();
        }

    }

    private void initView(View convertView){
        mViewTag.imgPhoto=(ImageView)convertView.findViewById(R.id.imgPhoto);
        mViewTag.titleTv=(TextView)convertView.findViewById(R.id.titleTv);
        mViewTag.imgMark=(ImageView)convertView.findViewById(R.id.imgMark);
        mViewTag.dateTv=(TextView)convertView.findViewById(R.id.dateTv);
        mViewTag.descTv=(TextView)convertView.findViewById(R.id.descTv);
        mViewTag.shadowBarImg=(ImageView)convertView.findViewById(R.id.shadowBarImg);


        // The column count is the screen width divided by the item width, truncated: 1080 px over
        // 500 px gives 2. With a 40 px bg_margin, the thumbnail is then (1080 - 40) / 2 = 520 px
        // wide. Its height is 520 / 16 * 9 = 32 * 9 = 288 px, because the integer division runs
        // before the multiply.
        int numCloum=mContext.getResources().getDisplayMetrics().widthPixels/
                mContext.getResources().getDimensionPixelOffset(R.dimen.news_item_width);

        int bgMargin=mContext.getResources().getDimensionPixelSize(R.dimen.bg_margin);

        mViewTag.imgPhoto.getLayoutParams().width=
                (mContext.getResources().getDisplayMetrics().widthPixels-bgMargin)/numCloum;
        mViewTag.imgPhoto.getLayoutParams().height=mViewTag.imgPhoto.getLayoutParams().width/16*9;

        mViewTag.titleTv.setTextSize(((BaseActivity)mContext).getTextSize(1));
        mViewTag.dateTv.setTextSize(((BaseActivity)mContext).getTextSize(2));
        mViewTag.descTv.setTextSize(((BaseActivity)mContext).getTextSize(2));


        // Style 1 gives white text and a black thumbnail background; this runs only when a cell is
        // inflated.
        if(BaseActivity.mStyle==1){
            mViewTag.titleTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
            mViewTag.dateTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
            mViewTag.descTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
            mViewTag.imgPhoto.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
        }

        // The description's height is 4.5 times the size-2 text converted from sp to pixels. For
        // example, 14 sp at a display scale of 2 is 28 px, which gives 126 px.
        float dimension=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                ((BaseActivity)mContext).getTextSize(2),
                mContext.getResources().getDisplayMetrics());

        mViewTag.descTv.getLayoutParams().height=(int)(dimension*4.5);

    }

    private class ViewTag {
        ImageView imgPhoto;
        TextView titleTv;
        ImageView imgMark;
        TextView dateTv;
        TextView descTv;
        ImageView shadowBarImg;
    }

    /**
     * Returns the thumbnail height of the last bound cell; cells inflated at the same screen width
     * share initView's sizing, so they all give this value. mViewTag is null until getView has run
     * once.
     */
    public int getItemHeight(){
        return mViewTag.imgPhoto.getLayoutParams().height;
    }
}
