/*
 * Binds News items into a RecyclerView as compact cards: each card shows a thumbnail, an optional
 * hot mark, the title and a reformatted date, and taps on the card's layoutOut go to an
 * ItemClickListener. The caller's list is copied into a Vector at construction, and
 * onBindViewHolder and getItemCount read that copy. ItemViewHolder fixes each card's layout once,
 * when it is created: half the screen wide, a 16:9 image, and the description, more-button and
 * shadow hidden. onBindViewHolder fills in content and text sizes on every bind.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.util.List;
import java.util.Vector;

public class NewsRvAdapter extends RecyclerView.Adapter{

    private final String TAG=getClass().getSimpleName();

    private Context mContext;
    private List<News> mNewsList;
    private List<News> mOriginalNewsList;
    private ImageLoader mImageLoader;
    private ItemClickListener mItemClickListener;

    public interface ItemClickListener{
        void onItemClick(News news);
    }

    private NewsRvAdapter(Context context, List<News>newsList, ItemClickListener itemClickListener){
        Log.d("NewsRvAdapter", "new NewsRvAdapter, newsList.size()="+newsList.size());

        mContext=context;
        mItemClickListener=itemClickListener;
        mOriginalNewsList=newsList;
        mNewsList=new Vector<News>();
        mNewsList.addAll(mOriginalNewsList);

        mImageLoader=ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every viewType gets the same item_news layout; all per-card sizing happens in the
        // ItemViewHolder constructor.
        View itemView= LayoutInflater.from(mContext).inflate(R.layout.item_news, null);

        ItemViewHolder itemViewHolder=new ItemViewHolder(itemView);

        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final News news=mNewsList.get(position);
        ItemViewHolder itemViewHolder=(ItemViewHolder)holder;


        /*init MarkImageView*/
        itemViewHolder.imgMark.setVisibility(View.VISIBLE);
        // Visibility is set in both branches because a recycled holder keeps the previous item's
        // state.
        if(news.hot_prod){
            itemViewHolder.imgMark.setVisibility(View.VISIBLE);
            itemViewHolder.imgMark.setImageResource(R.mipmap.mark_hot);
        }else{
            itemViewHolder.imgMark.setVisibility(View.GONE);
        }

        itemViewHolder.titleTv.setText(news.title);
        // Rewrites the News field in place: "A-B-00:00:00" becomes "A-B" and then "A B", so later
        // binds of the same item find nothing left to replace.
        if(news.inputtime.contains("-00:00:00")){
            news.inputtime=news.inputtime.replace("-00:00:00", "");
        }

        if(news.inputtime.contains("-")){
            news.inputtime=news.inputtime.replace("-", " ");
        }
        itemViewHolder.dateTv.setText(news.inputtime);
        itemViewHolder.descTv.setText(Html.fromHtml(news.content));

        /*init ImageView*/
        Log.d(TAG, "news.thumb="+news.thumb);
        mImageLoader.displayImage(news.thumb, itemViewHolder.imgPhoto,
                InitImageLoader.getOptions(R.mipmap.no_data_w));

        /*Set ClickListener*/
        itemViewHolder.layoutOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // news is final for each bind and the listener is reset on every bind, so a
                // recycled card reports the item it now shows.
                mItemClickListener.onItemClick(news);
            }
        });


        // All three texts use size index 2 and are reapplied on every bind, so any new value from
        // getTextSize appears as cards rebind.
        itemViewHolder.dateTv.setTextSize(((BaseActivity)mContext).getTextSize(2));
        itemViewHolder.descTv.setTextSize(((BaseActivity)mContext).getTextSize(2));
        itemViewHolder.titleTv.setTextSize(((BaseActivity)mContext).getTextSize(2));

        // The height is 4.5 times the size-2 text in pixels: 14 sp at a scale of 2 gives 28 px, so
        // 126 px.
        float dimension=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                ((BaseActivity)mContext).getTextSize(2),
                mContext.getResources().getDisplayMetrics());

        itemViewHolder.descTv.getLayoutParams().height=(int)(dimension*4.5);

    }

    @Override
    public int getItemCount() {
        return mNewsList.size();
    }


    public static NewsRvAdapter getInstance(Context context, List<News>newsList, ItemClickListener itemClickListener){
        Log.d("NewsRvAdapter", "getInstance start");

        return new NewsRvAdapter(context, newsList, itemClickListener);
    }


    //***************** ItemViewHolder *************************************
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout layoutOut;
        ImageView imgPhoto;

        TextView titleTv;
        ImageView imgMark;
        ImageView imgMore;
        ImageView imgShare;
        TextView dateTv;
        TextView descTv;
        ImageView shadowBarImg;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // The holder also listens on itemView, but its onClick only logs; item selection goes
            // through the layoutOut listener set in onBindViewHolder.
            itemView.setOnClickListener(this);

            layoutOut=(LinearLayout)itemView.findViewById(R.id.layoutOut);
            imgPhoto=(ImageView)itemView.findViewById(R.id.imgPhoto);

            titleTv=(TextView)itemView.findViewById(R.id.titleTv);
            imgMark=(ImageView)itemView.findViewById(R.id.imgMark);
            imgMore=(ImageView)itemView.findViewById(R.id.imgMore);
            dateTv=(TextView)itemView.findViewById(R.id.dateTv);
            descTv=(TextView)itemView.findViewById(R.id.descTv);

            // Style 1 gives white text and a black image background, fixed for the holder's
            // lifetime because this runs only at creation.
            int theme= ((BaseActivity)mContext).mStyle;
            if(theme==1){
                titleTv.setTextColor(mContext.getResources().getColor(android.R.color.white));
                dateTv.setTextColor(mContext.getResources().getColor(android.R.color.white));
                descTv.setTextColor(mContext.getResources().getColor(android.R.color.white));
                imgPhoto.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
            }

            /*item_news hidden items*/
            shadowBarImg=(ImageView)itemView.findViewById(R.id.shadowBarImg);
            shadowBarImg.setVisibility(View.GONE);
            imgMore.setVisibility(View.GONE);
            descTv.setVisibility(View.GONE);
            //Change Layout LayoutParams
            layoutOut.setBackgroundResource(R.drawable.dotted_border);

            // Each card is half the screen wide, with margins of half bg_margin on every side; a
            // 1080 px screen and a 40 px margin give a 540 px card with 20 px margins.
            int bgMargin=(int)mContext.getResources().getDimension(R.dimen.bg_margin);
            LinearLayout.LayoutParams layoutParams=
                    new LinearLayout.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels/2, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int)(bgMargin*0.5), (int)(bgMargin*0.5), (int)(bgMargin*0.5), (int)(bgMargin*0.5));
            layoutOut.setLayoutParams(layoutParams);

            //set ImageView Width and Height
            imgPhoto.getLayoutParams().width=mContext.getResources().getDisplayMetrics().widthPixels/2;
            imgPhoto.getLayoutParams().height=imgPhoto.getLayoutParams().width/16*9;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick start");
        }
    }
}
