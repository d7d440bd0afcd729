/*
 * Binds order detail product rows into a RecyclerView, each with a thumbnail, a name with an
 * optional attribute, a quantity and plus, minus and remove controls. The caller's list is used
 * directly, so the remove control shortens that same list. Plus and minus change the quantity on
 * the shared OrderDetail object, keep it at least 1, save it through the OrderDetail DAO and
 * update the count text. Remove deletes the stored record by id before dropping the row. The
 * context must be a BaseActivity, since the click handlers cast it to send analytics events.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.util.List;

public class OrderDetailRvAdapter extends RecyclerView.Adapter {

    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Held by reference, not copied, so removals made by the remove control are visible to the
     * caller and through getProdList.
     */
    private List<OrderDetail>mProdList;
    private ImageLoader mImageLoader;
    private int mPos;

    public OrderDetailRvAdapter(Context context, List<OrderDetail>prodList){
        Log.d(TAG, "PicRvAdapter start");
        mContext = context;
        mProdList = prodList;
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }

    public static OrderDetailRvAdapter getInstance(Context context, List<OrderDetail> prodList){
        return new OrderDetailRvAdapter(context, prodList);
    }

    public OrderDetail getItem(int pos){
        return mProdList.get(pos);
    }

    public int getCurrentPos(){
        return mPos;
    }

    public List<OrderDetail> getProdList(){
        return mProdList;
    }


    /**
     * Looks up the row's views once and sizes the thumbnail and its frame when the holder is
     * created.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout itemFrm;
        private ImageView imgPhoto;
        private ImageView imgCross;
        private TextView minTv;
        private TextView plusTv;
        private TextView numTv;
        private TextView nameTv;
        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemFrm = (FrameLayout)itemView.findViewById(R.id.itemFrm);
            imgPhoto = (ImageView) itemView.findViewById(R.id.imgPhoto);
            imgCross = (ImageView)itemView.findViewById(R.id.imgCross);
            plusTv = (TextView)itemView.findViewById(R.id.plusTv);
            minTv = (TextView)itemView.findViewById(R.id.minTv);
            numTv = (TextView)itemView.findViewById(R.id.numTv);
            nameTv = (TextView)itemView.findViewById(R.id.nameTv);
            //setPhotoSize
            int photoWidth = (int)(mContext.getResources().getDisplayMetrics().widthPixels
                    -mContext.getResources().getDimension(R.dimen.bg_margin)*4)/ 3;
            // photoWidth is the screen width minus four bg_margin gaps, divided by three, so three
            // square thumbnails and their margins fill one row; e.g. 1080 px with a 16 px margin
            // gives (1080 - 64) / 3 = 338.
            imgPhoto.getLayoutParams().width = photoWidth;
            imgPhoto.getLayoutParams().height = photoWidth;
            // The frame is set to the same width, so each item is exactly as wide as its square
            // thumbnail.
            itemFrm.getLayoutParams().width = photoWidth;

            if(BaseActivity.mStyle==1){
                plusTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
                minTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
                numTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
                nameTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
            }
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick start");
        }
    }

    /**
     * Changes the quantity on the list's own object, saves it by site id and record id, then
     * updates the shown count.
     */
    private void updateProduct(OrderDetail orderDetail, TextView numTv, boolean isMore){
        if(isMore){
            orderDetail.qty++;
        }else{
            orderDetail.qty--;
        }

        // The quantity never drops below 1: minus at 1 gives 0, which is reset to 1, and that
        // value is still saved; plus has no upper limit.
        if(orderDetail.qty<=1){
            orderDetail.qty = 1;
        }

        Log.d(TAG, "orderDetail.qty="+orderDetail.qty);

        OrderDetail.update(OrderDetail.getDao(mContext), BaseActivity.mSiteid, orderDetail.id, orderDetail);

        numTv.setText(String.valueOf(orderDetail.qty));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_products_del, parent, false);
        RecyclerView.ViewHolder viewHolder =  new ItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int pos) {
        final OrderDetail orderDetail = mProdList.get(pos);
        mImageLoader.displayImage(orderDetail.thumb, ((ItemViewHolder)viewHolder).imgPhoto, InitImageLoader.getOptions(R.mipmap.no_data));

        String title = orderDetail.pname;
        // The attribute is appended in brackets only when it is non-empty, e.g. pname "Tea" with
        // attr "500g" shows "Tea[500g]".
        if(orderDetail.attr!=null&&orderDetail.attr.length()>0){
            title = title +"["+orderDetail.attr+"]";
        }
        ((ItemViewHolder)viewHolder).nameTv.setText(title);

        ((ItemViewHolder)viewHolder).numTv.setText(String.valueOf(orderDetail.qty));

        ((ItemViewHolder)viewHolder).imgCross.setOnClickListener(new View.OnClickListener() {
            // Each bind sets new listeners, replacing the old ones, so they capture the
            // orderDetail and pos of the row's current item. This handler deletes the stored
            // record first, then removes the row from the list.
            @Override
            public void onClick(View v) {
                ((BaseActivity)mContext).sendFirbaseEventData("詢價表", "移除詢價產品");
                //刪除訂單明細
                OrderDetail.deleteById(OrderDetail.getDao(mContext), BaseActivity.mSiteid, orderDetail.id);

                // The size check keeps remove from going out of range, and notifyDataSetChanged
                // rebinds every row so the listeners capture the shifted positions.
                if(pos<mProdList.size()){
                    if(mProdList.get(pos)!=null){
                        mProdList.remove(pos);
                        notifyDataSetChanged();
                    }
                }
            }
        });

        ((ItemViewHolder)viewHolder).plusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)mContext).sendFirbaseEventData("詢價表","增加詢價產品數量");
                // Passing this holder's numTv lets updateProduct refresh the count without
                // rebinding the row.
                updateProduct(orderDetail, ((ItemViewHolder)viewHolder).numTv ,true);
            }
        });

        ((ItemViewHolder)viewHolder).minTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)mContext).sendFirbaseEventData("詢價表", "減少詢價產品數量");
                updateProduct(orderDetail, ((ItemViewHolder)viewHolder).numTv ,false);
            }
        });

    }

    @Override
    public int  getItemCount() {
        return mProdList.size();
    }

}
