/*
 * Supplies ViewPager pages, one per image URL, each built from vp_item_prod with its image loaded
 * by the shared loader. Each page's inflated view also serves as its key object, which is why
 * isViewFromObject compares by identity and destroyItem removes that object directly.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.util.InitImageLoader;

import java.util.ArrayList;

/**
 * ViewPager adapter
 */
public class ProductVpAdapter extends PagerAdapter {
	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private ImageLoader mImageLoader;
	private ArrayList<String> mImgList;

	public static ProductVpAdapter getInstance(Context context, ArrayList<String> img_list) {
		return new ProductVpAdapter(context, img_list);
	}

	private ProductVpAdapter(Context context, ArrayList<String> img_list) {
		mContext = context;
		mImgList = img_list;

		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(InitImageLoader.getImgConfig(mContext));
	}

	@Override
	public int getCount() {
		// Reads the caller's list directly, so the page count follows whatever that list holds
		// when the pager asks.
		return mImgList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.vp_item_prod, null);
		ImageView imgBanner = (ImageView) v.findViewById(R.id.imgBanner);
		// 設定圖
		mImageLoader.displayImage(mImgList.get(position), imgBanner);

		// A PagerAdapter must attach the page itself; the view returned next is the key later
		// passed to isViewFromObject and destroyItem.
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
