/*
 * Supplies ViewPager pages that each show one full-size picture which can be zoomed by gesture
 * through PhotoViewAttacher. Each page is inflated on demand, added to the container and returned
 * as its own key, so isViewFromObject compares identity and destroyItem removes the same view. The
 * attacher is created before the image loads and refreshed once the bitmap arrives.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmelin.mapp.R;
import com.melmelin.mapp.util.InitImageLoader;

import java.util.Vector;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PicVpAdapter extends PagerAdapter {

    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Full-size picture URLs, one per page; getCount and instantiateItem read only this list.
     */
    private Vector<String> mPicVector;
    private Vector<String> mPicSmallVector;
    private int mPos;
    private ImageLoader mImageLoader;

    private PicVpAdapter(Context mContext, Vector<String> picSmallVector, Vector<String> picVector) {

        this.mContext = mContext;
        mPicSmallVector = picSmallVector;
        mPicVector = picVector;
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }

    public static PicVpAdapter getInstance(Context context, Vector<String> picSmallVector, Vector<String> picVector) {
        return new PicVpAdapter(context, picSmallVector, picVector);
    }

    public int getCurrentPos(){
        return mPos;
    }


    @Override
    public int getCount() {
        return mPicVector.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a plain identity check
        // matches a page to its view.
        return view == object;
    }

    //創建view
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the view is attached to the container below with match-parent
        // size.
        View view = inflater.inflate(R.layout.vp_item_pic, null);
        final ImageView imgBanner = (ImageView)view.findViewById(R.id.imgBanner);
        // A one-element array lets the anonymous listener replace the attacher, because a local
        // captured by an inner class must be effectively final; creating it now makes the
        // placeholder zoomable right away.
        final PhotoViewAttacher photoViewAttacher[] = {new PhotoViewAttacher(imgBanner)};
        mImageLoader.displayImage(mPicVector.get(position), imgBanner, InitImageLoader.getOptions(R.mipmap.no_data), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Once the bitmap is in place, update() makes the attacher recompute its zoom for
                // the new image's size.
                if(photoViewAttacher[0] !=null){
                    photoViewAttacher[0].update();
                }else{
                    photoViewAttacher[0] = new PhotoViewAttacher(imgBanner);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });



        // The page must be added to the container before its key is returned, as PagerAdapter
        // requires.
        container.addView(view , ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
