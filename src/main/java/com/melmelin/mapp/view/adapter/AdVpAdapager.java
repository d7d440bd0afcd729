/*
 * Shows a list of Ad records in a ViewPager, one banner image per page. instantiateItem inflates
 * vp_item_ad, loads ad.thumb into it through the ImageLoader, adds the page to the container and
 * returns the page view itself as its key. isViewFromObject and destroyItem both rely on that key
 * being the view. Pages whose meta_title contains "http" open that link in WebActivity when
 * tapped.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Ad;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import java.util.List;

public class AdVpAdapager extends PagerAdapter {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private List<Ad> mAdDataList;
    private ImageLoader mImageLoader;

    private AdVpAdapager(Context mContext, List<Ad> pages) {
        this.mContext = mContext;
        this.mAdDataList = pages;
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
    }

    /**
     * Builds a new adapter on every call. The constructor is private, so this is the only way to
     * create one.
     */
    public static AdVpAdapager getInstance(Context c, List<Ad> data) {
        return new AdVpAdapager(c, data);
    }

    @Override
    public int getCount() {
        return mAdDataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the inflated layout itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.vp_item_ad, null);
        ImageView banner = (ImageView) layout.findViewById(R.id.imgBanner);
        final Ad ad = mAdDataList.get(position);
        mImageLoader.displayImage(ad.thumb, banner,
                InitImageLoader.getOptions(R.mipmap.no_data));
        container.addView(layout);

        // The click handler is attached only when meta_title looks like a link, so other banners
        // do nothing when tapped. meta_title is passed as the URL and title as the app bar text.
        if (ad.meta_title != null && ad.meta_title.contains("http")) {
            layout.setOnClickListener(new View.OnClickListener() {
                // mContext must be a BaseActivity, or the event call throws ClassCastException
                // before WebActivity starts.
                @Override
                public void onClick(View v) {
                    ((BaseActivity) mContext).sendFirbaseEventData("首頁精選", "上方廣告連結");
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", ad.meta_title);
                    intent.putExtra("app_bar_title", ad.title);
                    mContext.startActivity(intent);
                }
            });
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        // object is the layout returned by instantiateItem, so it can be removed as a View.
        view.removeView((View) object);
    }
}
