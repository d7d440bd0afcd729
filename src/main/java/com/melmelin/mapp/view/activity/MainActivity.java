/*
 * Builds the main screen. It sets the app bar title from the site record, creates a ViewPager in
 * code and adds it to the outer frame, and fills the pager from MainFragmentPagerAdapter starting
 * at page 1. Page changes wrap around at the edge pages, and a search submit opens ProductActivity
 * with the typed keyword. One receiver listens for three download broadcasts and refreshes the
 * video button or the catalog list of the current IndextFragment. setData and setListener use the
 * pager that initView creates, so initView must run before them.
 */
package com.melmelin.mapp.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.view.adapter.MainFragmentPagerAdapter;
import com.melmelin.mapp.view.fragment.IndextFragment;

import java.util.List;

public class MainActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private ViewPager mMainViewPager;
    private MainFragmentPagerAdapter mMainFragmentPagerAdapter;
    private FrameLayout mOutFrmLayout;
    private Fragment mCurrentFragment;
    private DownloadedReceiver mDownloadedReceiver;
    /**
     * Counts picture-download broadcasts that arrive while the current page is an IndextFragment.
     * It goes back to 0 once it reaches that fragment's picture total.
     */
    private int broadcastCount = 0;
    /**
     * Holds the bundle passed by the launching intent under "notify_bundle", or null when there is
     * none. Other code can read or replace it through the getter and setter.
     */
    private Bundle mNotifyBundle;

    public interface onFragmentEvent {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();
        setSearchUI();
        setDrawerUI();
        mSearchImg.setVisibility(View.VISIBLE);

        // The site row is queried before mSiteid is checked. Its company_name is used only when
        // mSiteid is greater than 0; otherwise the app name is the title.
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(MainActivity.this), mSiteid);
        if (mSiteid > 0) {
            setAppBarTitle(siteData.company_name);
        } else {
            setAppBarTitle(getString(R.string.app_name));
        }

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);

        mMainViewPager = new ViewPager(MainActivity.this);
        // The pager is built in code, so it gets a view id here. Fragment pager adapters in the
        // support library refuse a container that has no id.
        mMainViewPager.setId(1);
        // Index 0 puts the pager under every other child of the frame layout.
        mOutFrmLayout.addView(mMainViewPager, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void initVars() {
        mNotifyBundle = getIntent().getBundleExtra("notify_bundle");
        unlockDrawer();

        // Each filter carries one action, and the same receiver is registered once per filter. The
        // single unregisterReceiver in onDestroy removes all three registrations.
        IntentFilter videoFilter = new IntentFilter();
        videoFilter.addAction("download_video_success");
        IntentFilter pdfFilter = new IntentFilter();
        pdfFilter.addAction("download_pdf_success");
        IntentFilter picFilter = new IntentFilter();
        picFilter.addAction("download_pic_success");
        mDownloadedReceiver = new DownloadedReceiver();
        registerReceiver(mDownloadedReceiver, videoFilter);
        registerReceiver(mDownloadedReceiver, pdfFilter);
        registerReceiver(mDownloadedReceiver, picFilter);
    }

    @Override
    protected void setData() {
        mMainFragmentPagerAdapter = MainFragmentPagerAdapter.getInstance(getSupportFragmentManager(), this);
        mMainViewPager.setAdapter(mMainFragmentPagerAdapter);
        // Item 0 is a wrap-around edge page, so the first real page is item 1. Passing false skips
        // the scroll animation.
        mMainViewPager.setCurrentItem(1, false);
    }

    @Override
    protected void setListener() {
        mMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Wrap around at the edge pages for an endless pager
                mMainViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // For example, with getCount() of 5 the real pages are 1 to 3. Landing on
                        // 0 jumps to 3 and landing on 4 jumps to 1. The 300 ms delay lets the
                        // swipe settle before the jump.
                        if (position == 0 ) {
                            mMainViewPager.setCurrentItem(mMainFragmentPagerAdapter.getCount() - 2, false);
                        } else if (position == mMainFragmentPagerAdapter.getCount() - 1) {
                            mMainViewPager.setCurrentItem(1, false);
                        }
                    }
                }, 300);

                // Restores an app bar or app bar background that was hidden before the page
                // change.
                if (! isAppBarShow) showAppBar();
                if (! isAppBarBgShow) showAppBarBg();

                // The fragment is read after the selection, so it refers to the newly selected
                // page.
                mCurrentFragment = mMainFragmentPagerAdapter.getCurrentFragment();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled here. Returning false lets the editor carry
                // out its default handling as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager imm = (InputMethodManager)mSearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);

                    Intent intent = new Intent(MainActivity.this, ProductActivity.class);
                    intent.putExtra("app_bar_title", getString(R.string.product));
                    intent.putExtra(ProductActivity.TAG_DATA_TYPE, ProductActivity.DATA_PRODUCT);
                    intent.putExtra(ProductActivity.INTENT_KW, mSearchEdit.getText().toString());
                    startActivity(intent);

                    // Fires the cancel image's click handler after the product screen has been
                    // started.
                    mCancleImg.callOnClick();
                }
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("首頁", null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The refresh waits 500 ms after restart. It then reapplies text sizes and resets the ads,
        // texts, video and three list adapters, but only when the current page is an
        // IndextFragment.
        mMainViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTextSize();
                Fragment fragment = mMainFragmentPagerAdapter.getCurrentFragment();
                if (fragment != null) {
                    if (fragment instanceof IndextFragment) {
                        IndextFragment indextFragment = (IndextFragment) fragment;
                        indextFragment.resetAd();
                        indextFragment.reSetText();
                        indextFragment.setTextSize();
                        indextFragment.resetVideo();
                        indextFragment.resetNewsRvAdapter();
                        indextFragment.resetProductRvAdapter();
                        indextFragment.resetCatalogRvAdapter();
                    }
                }
            }
        }, 500);
    }

    @Override
    protected void drawerStateChanged() {
        if (mDrawerFragment != null) {
            mDrawerFragment.resetLogin();
        }
        // The cart badge shows the number of OrderDetail rows for this site, or 0 when the query
        // returns null or an empty list.
        List<OrderDetail> orderDetails = OrderDetail.query(OrderDetail.getDao(this), mSiteid);
        if (orderDetails != null && orderDetails.size() > 0) {
            mDrawerFragment.setCartTv(orderDetails.size());
        } else {
            mDrawerFragment.setCartTv(0);
        }
    }

    @Override
    protected void setTextSize() {
        getAppBarTitleTv().setTextSize(getTextSize(0));
        // The adapter is null until setData creates it, so text size changes made before then only
        // touch the title.
        if (mMainFragmentPagerAdapter != null) mMainFragmentPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDownloadedReceiver);
    }

    @Override
    public void onBackPressed() {
        // When the package is "com.melmelin.mba", back opens MBAMainActivity and finishes this
        // activity instead of doing the default back action.
        if (getPackageName().equals("com.melmelin.mba")){
            startActivity(new Intent(this, MBAMainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public Bundle getNotifyBundle() {
        return mNotifyBundle;
    }

    public void setNotifyBundle(Bundle notifyBundle) {
        mNotifyBundle = notifyBundle;
    }

    public class DownloadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isVideo = false;
            boolean isCatalog = false;
            // Each action selects what to refresh: video sets isVideo and pdf sets isCatalog.
            if(intent.getAction().equals("download_video_success")) {
                isVideo = true;
            } else if(intent.getAction().equals("download_pdf_success")) {
                isCatalog = true;
            } else if(intent.getAction().equals("download_pic_success")) {
                // Refresh the catalog only once all pictures have been downloaded
                Fragment fragment = mMainFragmentPagerAdapter.getCurrentFragment();
                if (fragment != null && fragment instanceof IndextFragment) {
                    // For example, with a picture total of 3, the third counted broadcast resets
                    // the count to 0 and refreshes the catalog. Broadcasts that arrive while
                    // another fragment is current are not counted.
                    broadcastCount++;
                    if (broadcastCount == ((IndextFragment) fragment).getmPicTotal()) {
                        broadcastCount = 0;
                        isCatalog = true;
                    }
                }
            }

            // The current fragment is read again, so both refreshes act on the page shown when the
            // broadcast arrives.
            Fragment fragment = mMainFragmentPagerAdapter.getCurrentFragment();
            if (isVideo) {
                if (fragment != null && fragment instanceof IndextFragment) {
                    ((IndextFragment) fragment).resetVideoDownloadBt(true);
                }
            }

            if (isCatalog) {
                if (fragment != null && fragment instanceof IndextFragment) {
                    ((IndextFragment) fragment).getCatalogRvAdapter().notifyDataSetChanged();
                }
            }

        }
    }
}
