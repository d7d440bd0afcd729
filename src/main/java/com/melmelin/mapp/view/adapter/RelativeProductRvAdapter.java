/*
 * Shows related products in a RecyclerView. Each cell holds a thumbnail loaded by Universal Image
 * Loader and the product title. Cells are square images sized so that three fit across the screen
 * width, computed once per holder. The adapter reads mProdList directly, so a position in the list
 * is the same as a position on screen.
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
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;

import java.util.List;

public class RelativeProductRvAdapter extends RecyclerView.Adapter {
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<Product> mProdList;

    private int mPos;

    public RelativeProductRvAdapter(Context context, List<Product> prodList) {
        Log.d(TAG, "PicRvAdapter start");

        mContext = context;
        mProdList = prodList;

        // ImageLoader is a process-wide singleton, and init is called with the app's config each
        // time an adapter is built.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }

    public static RelativeProductRvAdapter getInstance(Context context, List<Product> prodList) {
        return new RelativeProductRvAdapter(context, prodList);
    }

    public int getCurrentPos() {
        return mPos;
    }

    public List<Product> getProdList() {
        return mProdList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(
                        R.layout.item_products_relative,
                        parent,
                        false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Product product = mProdList.get(position);

        // The cast holds because onCreateViewHolder only creates ItemViewHolder. The display
        // options are built with R.mipmap.no_data.
        mImageLoader.displayImage(product.thumb, ((ItemViewHolder) holder).imgPhoto, InitImageLoader.getOptions(R.mipmap.no_data));
        ((ItemViewHolder) holder).nameTv.setText(product.title);
    }

    @Override
    public int getItemCount() {
        return mProdList.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout itemFrm;
        private ImageView imgPhoto;
        private TextView nameTv;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            itemFrm = (FrameLayout) itemView.findViewById(R.id.itemFrm);
            imgPhoto = (ImageView) itemView.findViewById(R.id.imgPhoto);
            nameTv = (TextView) itemView.findViewById(R.id.nameTv);

            int widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;
            float margin = mContext.getResources().getDimension(R.dimen.bg_margin) * 4;

            // Four bg_margin widths are taken from the screen width and the rest is split in
            // three. The int cast applies to the float difference before the integer division.
            // With a 1080 px screen and a 16 px margin: 1080 - 64 = 1016, and 1016 / 3 = 338 px.
            int imgSize = (int) (widthPixels - margin) / 3;

            imgPhoto.getLayoutParams().width = imgSize;
            imgPhoto.getLayoutParams().height = imgSize;

            // Only the frame's width is set to match the image; its height is left to the layout.
            itemFrm.getLayoutParams().width = imgSize;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick start");
        }
    }

}
