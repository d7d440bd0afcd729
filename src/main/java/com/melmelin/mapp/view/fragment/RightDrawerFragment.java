/*
 * Fragment that fills a drawer panel with a vertical column of social-link icons for the current
 * site. setData loads the SiteData row for BaseActivity.mSiteid and, for each non-empty link
 * field, calls setIcon, which adds a square ImageView to mScrollLinear and wires it through
 * setListener. Tapping an icon sends an analytics event, opens WebActivity with that link as the
 * "url" extra, and closes the right drawer. initView must have found mScrollLinear before setData
 * runs, since setIcon adds views to it.
 */
package com.melmelin.mapp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.WebActivity;

public class RightDrawerFragment extends BaseFragment
{
    private final String TAG = getClass().getSimpleName();

    private static RightDrawerFragment mRightDrawerFragment;

    private FrameLayout mFrameLayout;

    private LinearLayout mScrollLinear;

    private SiteData mSiteData;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only on the first call; later calls return the same FrameLayout,
        // so the fragment keeps its view hierarchy, including any icons already added.
        if(mFrameLayout == null){
            mFrameLayout = new FrameLayout(getActivity());
            View view = inflater.inflate(R.layout.fragment_right_drawer, null);
            mFrameLayout.addView(view);
        }
        return mFrameLayout;
    }

    @Override
    protected void initVars() {

    }

    @Override
    protected void initView(View view) {
        // setIcon adds every icon to this container, so it must be assigned before setData is
        // called.
        mScrollLinear = (LinearLayout) view.findViewById(R.id.scrollLinear);
    }

    @Override
    protected void setListener()
    {

    }

    @Override
    protected void setData()
    {
        Log.d(TAG, "setData start");
        Dao<SiteData, Integer> dao = SiteData.getDao(getActivity());
        BaseActivity activity = (BaseActivity) getActivity();
        // The query uses the static site id held on BaseActivity. The returned row and each link
        // field must be non-null, because length() is called on them directly.
        mSiteData = SiteData.queryFirst(dao, BaseActivity.mSiteid);
        // An empty string adds no icon. The order of these checks sets the top-to-bottom order of
        // the icons, from facebook through qq.
        if(mSiteData.facebook.length() > 0) {
            setIcon("facebook", mSiteData.facebook);
        }
        if(mSiteData.twitter.length() > 0) {
            setIcon("twitter", mSiteData.twitter);
        }
        if(mSiteData.youtube.length() > 0) {
            setIcon("youtube", mSiteData.youtube);
        }
        if(mSiteData.google_plus.length() > 0) {
            setIcon("google_plus", mSiteData.google_plus);
        }
        if(mSiteData.linkedin.length() > 0) {
            setIcon("linkedin", mSiteData.linkedin);
        }
        if(mSiteData.skype.length() > 0) {
            setIcon("skype", mSiteData.skype);
        }
        if(mSiteData.wechat.length() > 0) {
            setIcon("wechat", mSiteData.wechat);
        }
        if(mSiteData.pinterest.length() > 0) {
            setIcon("pinterest", mSiteData.pinterest);
        }
        if(mSiteData.line.length() > 0) {
            setIcon("line", mSiteData.line);
        }
        if(mSiteData.b2b_mit.length() > 0) {
            setIcon("b2b_mit", mSiteData.b2b_mit);
        }
        if(mSiteData.whatsapp.length() > 0) {
            setIcon("whatsapp", mSiteData.whatsapp);
        }
        if(mSiteData.qq.length() > 0) {
            setIcon("qq", mSiteData.qq);
        }
    }

    /**
     * getInstance
     * Get instance of RightDrawerFragment
     * @return RightDrawerFragment
     */
    public static RightDrawerFragment getInstance(){
        // This static method has no instance TAG, so it logs under a fixed tag.
        Log.d("DrawerFragment", "getInstance start");
        // Returns the static instance when one is set; otherwise it returns a new fragment, which
        // this method does not store.
        if(mRightDrawerFragment  == null){
            return new RightDrawerFragment();
        }
        return mRightDrawerFragment;
    }

    /**
     * setListener
     * Open the url in WebActivity when the view is clicked
     * @param imgView
     * @param urlStr
     */
    private void setListener(View imgView, final String urlStr)
    {
        // The listener captures urlStr, so each icon opens its own link. The host activity must be
        // a BaseActivity, because of the casts used for the analytics event and closeRightDrawer.
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).sendFirbaseEventData(
                        "企業資訊", "開啟相關連結網頁");
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", urlStr);
                startActivity(intent);
                ((BaseActivity) getActivity()).closeRightDrawer();
            }
        });
    }

    /**
     * setIcon
     * Set social media icon on drawer layout
     * @param iconName
     * @param url
     */
    private void setIcon(String iconName, final String url)
    {
        Log.d(TAG, "setIcon start, iconName=" + iconName);
        ImageView imgView = new ImageView(getActivity());
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Only these twelve names map to a drawable. Any other name still adds an ImageView with a
        // click listener, but with no image.
        if(iconName.equals("facebook")){
            imgView.setImageResource(R.mipmap.ic_fb);
        }
        else if(iconName.equals("twitter")) {
            imgView.setImageResource(R.mipmap.ic_twitter);
        }
        else if(iconName.equals("youtube")){
            imgView.setImageResource(R.mipmap.ic_youtube);
        }
        else if(iconName.equals("google_plus")){
            imgView.setImageResource(R.mipmap.ic_google_plus);
        }
        else if(iconName.equals("linkedin")){
            imgView.setImageResource(R.mipmap.ic_linkedin);
        }
        else if(iconName.equals("skype")){
            imgView.setImageResource(R.mipmap.ic_skype);
        }
        else if(iconName.equals("wechat")){
            imgView.setImageResource(R.mipmap.ic_wechat);
        }
        else if(iconName.equals("pinterest")){
            imgView.setImageResource(R.mipmap.ic_pinterest);
        }
        else if(iconName.equals("line")){
            imgView.setImageResource(R.mipmap.ic_line);
        }
        else if(iconName.equals("b2b_mit")){
            imgView.setImageResource(R.mipmap.ic_b2b_mit);
        }
        else if(iconName.equals("whatsapp")){
            imgView.setImageResource(R.mipmap.ic_whatsapp);
        }
        else if(iconName.equals("qq")){
            imgView.setImageResource(R.mipmap.ic_qq);
        }
        // getDimension returns pixels as a float, and the cast truncates it; for example, 48.75
        // becomes 48. Both width and height use this value, so the icon is square.
        final int size = (int)getResources().getDimension(R.dimen.drawer_link_icon_size);
        Log.d(TAG, "size=" + size);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, size);
        // The 100 top margin is in raw pixels rather than a dimension resource, so the gap between
        // icons does not scale with screen density.
        param.setMargins(0, 100, 0, 0);
        mScrollLinear.addView(imgView, param);
        // The click target is the same ImageView that was just added, so tapping an icon opens the
        // url passed in for it.
        setListener(imgView, url);
    }

}
