/*
 * Feeds a list of Msg items into an AdapterView, showing each row's title, its HTML-rendered
 * content and a thumbnail loaded through the shared ImageLoader, and passes row taps to an
 * ItemClickListener. The caller's list is kept as mOriginalMsgList, while rows are drawn from
 * mMsgList, which starts as a Vector copy. ItemFilter builds a new Vector from the original list
 * on each query, and publishResults swaps that Vector into mMsgList before notifying observers.
 * Instances come only from getInstance, and the Context must be a BaseActivity because view setup
 * casts it to read text sizes.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.text.Html;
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
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.MsgActivity;

import java.util.List;
import java.util.Vector;

public class MsgAdapter extends BaseAdapter implements Filterable{

    private final String TAG=this.getClass().getSimpleName();
    private Context mContext;
    /**
     * Rows counted, returned and drawn; each filter result replaces this list as a whole rather
     * than editing it.
     */
    private List<Msg> mMsgList;
    /**
     * The caller's list, held by reference; every filter pass starts from it, so a narrow query
     * never loses entries for later ones.
     */
    private List<Msg> mOriginalMsgList;
    /**
     * Entries removed by id from the result when the filter text is empty.
     */
    private List<Msg> mCoverMsgList;
    private ImageLoader mImageLoader;
    /**
     * Holder of the row being bound; getView reassigns it on every call, so it describes only the
     * current row during that call.
     */
    private ViewTag mViewTag;
    private ItemClickListener mItemClickListener;
    private int mNumCloum;

    private MsgAdapter(){}


    public interface ItemClickListener{
        void onItemClick(Msg msg);
    }

    private MsgAdapter(Context context, List<Msg> msgList, ItemClickListener itemClickListener){
        Log.d(TAG, "MsgAdapter start");
        Log.d(TAG, "MsgList="+msgList);
        Log.d(TAG, "MsgList.size="+msgList.size());


        mContext=context;
        mItemClickListener=itemClickListener;
        mOriginalMsgList=msgList;
        // A separate Vector lets publishResults replace mMsgList without touching the caller's
        // list.
        mMsgList=new Vector<Msg>();
        mMsgList.addAll(mOriginalMsgList);

        mImageLoader=ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));

    }

    @Override
    public int getCount() {
        return mMsgList.size();
    }

    @Override
    public Msg getItem(int position) {
        return mMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means a new row, so it is inflated and its child views are looked up
        // once and cached in the tag. Recycled rows reuse that holder, so initView's sizes and
        // colours are applied only when a row is created.
        if(convertView==null){
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_msg, null);
            mViewTag=new ViewTag();
            initView(convertView);
            convertView.setTag(mViewTag);
        }else{
            mViewTag=(ViewTag)convertView.getTag();
        }

        final Msg msg=mMsgList.get(position);
        mViewTag.titleTv.setText(msg.title);
        mViewTag.contentTv.setText(Html.fromHtml(msg.content));


        // The thumbnail's layout width and height become the target size the loader decodes to.
        // MsgActivity.ReleaseBitmap's instance is passed as the loading listener, with no progress
        // listener.
        ImageSize imageSize=new ImageSize(mViewTag.imgPhoto.getLayoutParams().width,
                                            mViewTag.imgPhoto.getLayoutParams().height);
        ImageViewAware imageViewAware=new ImageViewAware(mViewTag.imgPhoto);

        Log.d(TAG, "Msg.thumb="+msg.thumb);
        mImageLoader.displayImage(msg.thumb, imageViewAware,
                InitImageLoader.getOptions(R.mipmap.no_data),
                imageSize,
                MsgActivity.ReleaseBitmap.getInstance(), null);

        /*click*/
        mViewTag.layoutOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // msg is captured for each bind and the listener is replaced on every bind, so a
                // recycled row reports the item it currently shows.
                mItemClickListener.onItemClick(msg);
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new ItemFilter();
    }

    public static MsgAdapter getInstance(Context context, List<Msg>msgList, ItemClickListener itemClickListener){
        return  new MsgAdapter(context, msgList, itemClickListener);
    }


    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is a case-insensitive substring test on the title only, against the full
            // original list. For example, "ab" keeps the titles "Abc" and "cab", and an empty
            // constraint keeps every entry.
            final  String filterString=constraint.toString().toLowerCase();
            final List<Msg>list=mOriginalMsgList;
            final List<Msg> newList=new Vector<Msg>();

            Log.d(TAG, "filterString="+filterString);
            for(Msg msg : list){
                if(msg.title.toLowerCase().contains(filterString)){
                    newList.add(msg);
                }
            }


            // Cover entries are dropped only for the empty query, so any non-empty search text can
            // still match them.
            if (constraint.length() == 0 && mCoverMsgList != null) {
                /*remove Cover Msgs*/
                for(Msg msg : mCoverMsgList){
                    for(int i =0; i<newList.size(); i++){
                        if(msg.id==newList.get(i).id){
                            newList.remove(i);
                        }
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

            // The cast holds because performFiltering always stores a Vector; observers then
            // redraw from the new list.
            mMsgList=(Vector<Msg>)results.values;
            notifyDataSetChanged();
        }

    }

    private void initView(View convertView){
        mViewTag.layoutOut=(LinearLayout)convertView.findViewById(R.id.layoutOut);
        mViewTag.imgPhoto=(ImageView)convertView.findViewById(R.id.imgPhoto);
        mViewTag.titleTv=(TextView)convertView.findViewById(R.id.titleTv);
        mViewTag.contentTv=(TextView)convertView.findViewById(R.id.contentTv);
        // The title takes text size index 1 and the content index 2; style 1 switches both to
        // white, and all of this is fixed when the row is inflated.
        mViewTag.titleTv.setTextSize(((BaseActivity)mContext).getTextSize(1));
        mViewTag.contentTv.setTextSize(((BaseActivity)mContext).getTextSize(2));

        if(BaseActivity.mStyle==1){
            mViewTag.titleTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
            mViewTag.contentTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
        }

    }

    private class ViewTag {
        LinearLayout layoutOut;
        ImageView imgPhoto;
        TextView titleTv;
        TextView contentTv;

    }

    public void setNumCloum(int numCloum){
        mNumCloum=numCloum;
    }


}
