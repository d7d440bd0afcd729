/*
 * A home-screen fragment built from several sections. At the top is a looping ad banner whose list
 * arrives from the network. Below it are a featured video card, a two-column news grid, and
 * horizontal product and catalog rows, each read from the ORM database in its own AsyncTask. Each
 * network request (GET or POST) gets its own ThreadHandler; a finished download starts a ParseData
 * on that handler, and the parse result is dispatched by data type to update the banner, swap
 * thumbnails, start a catalog picture download or open a notified product or news item. initView
 * must run before initVars, because initVars hides mVideoLinear, and resetVideo later reads that
 * visibility.
 */
package com.melmelin.mapp.view.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Ad;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.NotifyHistory;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Thumb;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CatalogActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.NewsDetailActivity;
import com.melmelin.mapp.view.activity.NotifyHistoryActivity;
import com.melmelin.mapp.view.activity.ProductDetailActivity;
import com.melmelin.mapp.view.activity.VideoOnlyActivity;
import com.melmelin.mapp.view.activity.VideoYoutubeActivity;
import com.melmelin.mapp.view.adapter.AdVpAdapager;
import com.melmelin.mapp.view.adapter.CatalogRvAdapter;
import com.melmelin.mapp.view.adapter.NewsRvAdapter;
import com.melmelin.mapp.view.adapter.ProductRvAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three adapter callbacks, so the product, news and catalog adapters report item
 * taps, collection and inquire taps, and catalog picture downloads back to this fragment.
 */
public class IndextFragment extends BaseFragment implements ProductRvAdapter.ItemClickListener, NewsRvAdapter.ItemClickListener, CatalogRvAdapter.DownloadPic {
    /**
     * Tag used on every log line written by this fragment and by its inner ThreadHandler and
     * TimeThread.
     */
    private final String TAG = this.getClass().getSimpleName();
    private static IndextFragment mIndextFragment;
    /**
     * Milliseconds that TimeThread sleeps between automatic banner advances, so each ad shows for
     * about five seconds.
     */
    private final int COUNT_TIME = 5000;
    /**
     * Column count of the staggered news grid; the news query asks for twice this many rows, so at
     * most 4 items fill two rows of two.
     */
    private final int NEWS_COLUM_NUM = 2;
    /**
     * Upper limit passed to the catalog query, so the catalog row shows at most 10 catalogs.
     */
    private final int CATALOG_ROW_NUM = 10;
    /**
     * Upper limit passed to the product query, so the product row shows at most 10 products.
     */
    private final int PRODUCT_ROW_NUM = 10;
    private TimeThread mTimeThread;
    /**
     * Loop flag for TimeThread; onDestroy clears it so the thread leaves its loop after the
     * current sleep.
     */
    private boolean isCount = true;
    /**
     * True between a touch down and a touch up on the banner; while it is set, TimeThread skips
     * its advance so the banner does not move under the finger.
     */
    private boolean isPress = false;
    private ImageLoader mImageLoader;
    private LinearLayout mDotLinearLayout;
    private LinearLayout mNewsLinear, mProdLinear, mCatalogLinear, mVideoLinear;
    private RecyclerView mNewsRv, mProdRv, mCatalogRv;
    private NewsRvAdapter mNewsRvAdapter;
    private ProductRvAdapter mProductRvAdapter;
    private CatalogRvAdapter mCatalogRvAdapter;
    private ViewPager mAdViewPager;
    private ImageView mVideoImg, mPlayImg;
    private CardView mAdCV;
    private AdVpAdapager mAdVpAdapager;
    /**
     * Scroll position recorded at the last scroll change that was acted on; changes under 20 px do
     * not update it, so small moves add up until they pass the threshold.
     */
    private int mOldY = 0;
    private ScrollView mOutSroll;
    /**
     * Page count of the padded ad list, which includes the two copies added at the ends by setAd;
     * for 3 ads this is 5.
     */
    private int mBannerSize;
    private ThreadHandler mAdThreadHandler;
    private List<Ad> mAdList;
    /**
     * News items keyed by their original thumbnail URL, so a replacement thumbnail from the server
     * can be matched back by URL; items that share a URL keep only the last one in the map.
     */
    private TreeMap<String, News> mNewsMap;
    private List<News> mNewsList;
    private List<Catalog> mCatalogList;
    private List<Product> mProdList;
    /**
     * Products keyed by their original thumbnail URL, used the same way as mNewsMap by
     * replaceProdThumb.
     */
    private TreeMap<String, Product> mProdMap;
    private Video mVideo;
    private TextView mVideoTitleTv, mVideoDescTv, mVideoTv, mNewsTv, mCatalogTv, mProdTv;
    private RippleView mVideoRpCollection, mVideoRpDownload, mVideoRpShare;
    /**
     * Thumbnail replacements written through the ThreadHandler setters and read by
     * replaceProdThumb and replaceNewsThumb.
     */
    private ArrayList<Thumb> mNewsThumbArray, mProdThumbArray;
    /**
     * Product and news targets of a push notification, set either by a local lookup in
     * setNotifyData or through the ThreadHandler setters after a network lookup.
     */
    private Product mNotifyProd;
    private News mNotifyNews;
    private NotifyHistory mNotifyHistory;
    private DownloadManager downloadManager;
    /**
     * Root view kept across onCreateView calls, so the layout is inflated only the first time and
     * later calls hand back the same view tree.
     */
    private FrameLayout mFrameLayout;

    /**
     * Returns a new fragment on every call; the static field above is not touched.
     */
    public static IndextFragment getInstance() {
        return new IndextFragment();
    }

    /**
     * Null until resetCatalogRvAdapter has found at least one catalog.
     */
    public CatalogRvAdapter getCatalogRvAdapter() {
        return this.mCatalogRvAdapter;
    }

    /**
     * Small and large picture URL lists for the catalog being downloaded, written through the
     * ThreadHandler setters.
     */
    private Vector<String> mPicVectorSmall, mPicVector;
    /**
     * Total picture count for the current catalog download, for example 12 small plus 12 large
     * gives 24; a null list counts as 0.
     */
    private int mPicTotal = 0;
    private Catalog mDownloadCatalog;
    private SiteData mSiteData;

    public int getmPicTotal() {
        return mPicTotal;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call wraps the inflated layout in a FrameLayout. Later calls reuse it, so the
        // views found in initView stay valid.
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(getActivity());
            View view = inflater.inflate(R.layout.fragment_index, null);
            mFrameLayout.addView(view);
        }
        return mFrameLayout;
    }

    @Override
    protected void initView(View view) {
        ((BaseActivity) getActivity()).showProgressDialog();
        mAdCV = (CardView) view.findViewById(R.id.adCV);
        mAdViewPager = (ViewPager) view.findViewById(R.id.adViewPager);
        mDotLinearLayout = (LinearLayout) view.findViewById(R.id.lldot);
        mOutSroll = (ScrollView) view.findViewById(R.id.outSroll);
        mNewsRv = (RecyclerView) view.findViewById(R.id.newsRv);
        mProdRv = (RecyclerView) view.findViewById(R.id.prodRv);
        mCatalogRv = (RecyclerView) view.findViewById(R.id.catalogRv);
        mVideoLinear = (LinearLayout) view.findViewById(R.id.videoLinear);
        mNewsLinear = (LinearLayout) view.findViewById(R.id.newsLinear);
        mProdLinear = (LinearLayout) view.findViewById(R.id.prodLinear);
        mCatalogLinear = (LinearLayout) view.findViewById(R.id.catalogLinear);


        mVideoTitleTv = (TextView) view.findViewById(R.id.titleTv);
        mVideoDescTv = (TextView) view.findViewById(R.id.descTv);
        mVideoTv = (TextView) view.findViewById(R.id.videoTv);
        mNewsTv = (TextView) view.findViewById(R.id.newsTv);
        mCatalogTv = (TextView) view.findViewById(R.id.catalogTv);
        mProdTv = (TextView) view.findViewById(R.id.prodTv);

        // Style 1 switches every section heading and the video texts to white.
        if (((BaseActivity) getActivity()).mStyle == 1) {
            mVideoDescTv.setTextColor(getResources().getColor(android.R.color.white));
            mVideoTitleTv.setTextColor(getResources().getColor(android.R.color.white));
            mVideoTv.setTextColor(getResources().getColor(android.R.color.white));
            mNewsTv.setTextColor(getResources().getColor(android.R.color.white));
            mCatalogTv.setTextColor(getResources().getColor(android.R.color.white));
            mProdTv.setTextColor(getResources().getColor(android.R.color.white));
        }

        mVideoImg = (ImageView) view.findViewById(R.id.imgPhoto);
        mPlayImg = (ImageView) view.findViewById(R.id.playImg);
        // The play icon is a square a quarter of the screen width, for example 270 px on a 1080 px
        // wide screen.
        mPlayImg.getLayoutParams().width = getActivity().getResources().getDisplayMetrics().widthPixels / 4;
        mPlayImg.getLayoutParams().height = getActivity().getResources().getDisplayMetrics().widthPixels / 4;
        mVideoRpCollection = (RippleView) view.findViewById(R.id.rpCollection);
        mVideoRpDownload = (RippleView) view.findViewById(R.id.rpDownload);
        mVideoRpShare = (RippleView) view.findViewById(R.id.rpShare);
        // The banner is 16:9 of the screen width, with integer division done first: 1080 / 16 =
        // 67, and 67 * 9 = 603 px.
        mAdViewPager.getLayoutParams().height = ((getResources().getDisplayMetrics().widthPixels / 16) * 9);
        reSetText();
        setTextSize();
    }

    @Override
    protected void initVars() {
        // Site settings decide whether the video section is shown and whether members-only limits
        // apply on taps.
        Dao<SiteData, Integer> siteDataDao = SiteData.getDao(getActivity());
        mSiteData = SiteData.queryFirst(siteDataDao, ((BaseActivity) getActivity()).mSiteid);
        // The video section is hidden when there are no site settings, when the flag is null, or
        // when it is false; resetVideo then skips loading the video.
        if (mSiteData == null || mSiteData.video_enable == null || !mSiteData.video_enable) {
            mVideoLinear.setVisibility(View.GONE);
        }
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(getContext()));
        // Starts as an empty list, so an offline resetAd reaches setAd with no ads and hides the
        // banner.
        mAdList = new Vector<Ad>();
    }

    @Override
    protected void setListener() {
        // The play tap does nothing without a video. When limits are on and the video lists member
        // groups, the signed-in member must belong to one of them, or a warning is shown instead.
        mPlayImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVideo == null) return;
                ((BaseActivity) getActivity()).sendFirbaseEventData("企業影片", "精選影片觀看");
                if (mSiteData.limit_watch_enable) {
                    if (mVideo.member_auth != null && mVideo.member_auth.size() > 0) {
                        Member member = Config.getInstance(getActivity()).getMember();
                        if (member == null || !mVideo.member_auth.contains(member.group_id)) {
                            WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_watch));
                            return;
                        }
                    }
                }
                // A null local file means no downloaded copy, so the video streams by its YouTube
                // id; otherwise the local player opens with the video id.
                File file = Video.getVideoFile(mVideo.id);
                if (file == null) {
                    Intent intent = new Intent(getActivity(), VideoYoutubeActivity.class);
                    intent.putExtra("youtube_id", mVideo.youtubeid);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), VideoOnlyActivity.class);
                    intent.putExtra("video_id", mVideo.id);
                    startActivity(intent);
                }
            }
        });

        // Toggles the saved state: if no saved record exists for this video in this site, it is
        // added; otherwise it is removed.
        mVideoRpCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dao<CollectionContent, Integer> dao = CollectionContent.getDao(getActivity());
                CollectionContent collectionContent = CollectionContent.queryByPid(dao, ((BaseActivity) getActivity()).mSiteid, mVideo.id);
                if (collectionContent == null) {
                    onVideoCollectionClick(view, mVideo, true);
                } else {
                    onVideoCollectionClick(view, mVideo, false);
                }
            }
        });

        // Sharing runs 100 ms after the tap, goes through the same member-group check as playback,
        // and sends the title followed by " - " and the YouTube link as plain text.
        mVideoRpShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideo == null) return;
                        if (mSiteData.limit_watch_enable) {
                            if (mVideo.member_auth != null && mVideo.member_auth.size() > 0) {
                                Member member = Config.getInstance(getActivity()).getMember();
                                if (member == null || !mVideo.member_auth.contains(member.group_id)) {
                                    WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_share));
                                    return;
                                }
                            }
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, mVideo.title);
                        intent.putExtra(Intent.EXTRA_TEXT, mVideo.title + " - " + API.getYoutubeVideo(mVideo.youtubeid).toString());
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));
                        ((BaseActivity) getActivity()).sendFirbaseEventData("企業影片", "首頁影片連結分享");
                    }
                }, 100);

            }
        });

        // Toggles the download: with no local file it starts a download, and with one it removes
        // it, after the same member-group check as playback.
        mVideoRpDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSiteData.limit_watch_enable) {
                    if (mVideo.member_auth != null && mVideo.member_auth.size() > 0) {
                        Member member = Config.getInstance(getActivity()).getMember();
                        if (member == null || !mVideo.member_auth.contains(member.group_id)) {
                            WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_download));
                            return;
                        }
                    }
                }
                File videoFile = Video.getVideoFile(mVideo.id);
                if (videoFile == null) {
                    Video.onDownloadClick(getActivity(), view, mVideo, true);
                    ((BaseActivity) getActivity()).sendFirbaseEventData("企業影片", "首頁影片下載");
                } else {
                    Video.onDownloadClick(getActivity(), view, mVideo, false);
                    ((BaseActivity) getActivity()).sendFirbaseEventData("企業影片", "首頁影片移除下載");
                }
            }
        });

        mAdViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                if (getActivity() == null) return;
                for (int i = 0; i < mDotLinearLayout.getChildCount(); i++) {
                    if (i == position) {
                        ((ImageView) mDotLinearLayout.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
                    } else {
                        ((ImageView) mDotLinearLayout.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.dot_non));
                    }

                    if (position == 0) {
                        ((ImageView) mDotLinearLayout.getChildAt(mDotLinearLayout.getChildCount() - 2)).setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
                    } else if (position == mDotLinearLayout.getChildCount() - 1) {
                        ((ImageView) mDotLinearLayout.getChildAt(1)).setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
                    }

                }

                // Jump from the padding pages at both ends to the matching real page
                mAdViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 300 ms delay lets the swipe settle before the jump, and the jump has
                        // no animation because it goes to a page that shows the same ad. With 3
                        // ads (mBannerSize 5), page 0 jumps to 3 and page 4 jumps to 1.
                        if (position == 0) {
                            mAdViewPager.setCurrentItem(mBannerSize - 2, false);
                        } else if (position == mBannerSize - 1) {
                            mAdViewPager.setCurrentItem(1, false);
                        }
                    }
                }, 300);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Returns false so the ViewPager still receives the touch and can be swiped; the listener
        // only tracks press state for TimeThread.
        mAdViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isPress = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    isPress = false;
                }
                return false;
            }
        });

        mOutSroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollDelta = Math.abs(mOutSroll.getScrollY() - mOldY);
                // Moves of under 20 px are ignored and leave mOldY unchanged. For example, going
                // from 100 to 115 (delta 15) is skipped, but going on to 125 (delta 25 from 100)
                // is handled.
                if (scrollDelta == 0 || scrollDelta < 20) {
                    return;
                }
                // Scrolling down past the app bar height hides the bar background, and scrolling
                // down past the banner height hides the bar itself; any upward scroll shows both
                // again.
                int maxScrollY = getResources().getDimensionPixelSize(R.dimen.app_bar_size);
                int adHeight = mAdViewPager.getHeight();
                if (mOutSroll.getScrollY() > mOldY && mOutSroll.getScrollY() > maxScrollY) {
                    ((BaseActivity) getActivity()).hideAppBarBg();
                }
                if (mOutSroll.getScrollY() > mOldY && mOutSroll.getScrollY() > adHeight) {
                    ((BaseActivity) getActivity()).hideAppBar();
                }
                if (mOutSroll.getScrollY() < mOldY) {
                    ((BaseActivity) getActivity()).showAppBar();
                }
                if (mOutSroll.getScrollY() < mOldY) {
                    ((BaseActivity) getActivity()).showAppBarBg();
                }
                mOldY = mOutSroll.getScrollY();
            }
        });
    }

    @Override
    protected void setData() {
        // Only the ad step uses the network; the four other sections each read the database in
        // their own AsyncTask, so they may finish in any order.
        resetAd();
        resetVideo();
        resetNewsRvAdapter();
        resetProductRvAdapter();
        resetCatalogRvAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any pending notification bundle is handled on each resume, and setNotifyData clears it
        // so it is handled once.
        setNotifyData();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag and interrupting the sleep makes TimeThread leave its loop at once
        // through the InterruptedException branch.
        isCount = false;
        if (mTimeThread != null) {
            mTimeThread.interrupt();
            mTimeThread = null;
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    public void onCollectionClick(View view, Product product, boolean isAddCollection) {
        if (isAddCollection) {
            Product.addCollectionItem(getActivity(), product);
            ((BaseActivity) getActivity()).showClickedUI(view, true);
        } else {
            Product.removeCollectionItem(getActivity(), ((BaseActivity) getActivity()).mSiteid, product.id);
            ((BaseActivity) getActivity()).showNonClickedUI(view, true);
        }
    }

    @Override
    public void onInquireClick(View view, Product product) {
        // Hands the inquiry to Product, together with the tapped view.
        Product.onInquireClick(getActivity(), view, product);
    }

    @Override
    public void onItemClick(Product product) {
        ((BaseActivity) getActivity()).sendFirbaseEventData("首頁精選", "精選產品");
        if (mSiteData != null && mSiteData.limit_watch_enable) {
            if (product.member_auth != null && product.member_auth.size() > 0) {
                Member member = Config.getInstance(getActivity()).getMember();
                if (member == null || !product.member_auth.contains(member.group_id)) {
                    WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_watch));
                    return;
                }
            }
        }
        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        intent.putExtra("prod", product);
        startActivity(intent);
    }

    @Override
    public void onItemClick(News news) {
        ((BaseActivity) getActivity()).sendFirbaseEventData("首頁精選", "最新消息");
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra("app_bar_title", news.title);
        intent.putExtra("news", news);
        startActivity(intent);
    }

    /**
     * The download needs the network at the start. getServerPicData(API.DATA_PIC) fetches the large
     * picture list of the chosen catalog, and the reply goes through ThreadHandler's
     * PARSE_JSON_FINISHEHED case.
     */
    @Override
    public void onDownloadPic(Catalog mDownloadCatalog) {
        // The catalog is stored first, because the request and its later parse result both read
        // mDownloadCatalog. The request starts at DATA_PIC, so mPicVectorSmall keeps whatever an
        // earlier result left there.
        if (((BaseActivity) getActivity()).isNetConnect()) {
            this.mDownloadCatalog = mDownloadCatalog;
            getServerPicData(API.DATA_PIC);
        } else {
            ((BaseActivity) getActivity()).showNetAlert();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * One handler is created per request, on the thread that calls the fragment method, and it
     * holds either a GET or a POST. Its setters write straight into the fragment's fields, so
     * results parsed for it reach setAd, the thumbnail swaps and the detail openers.
     */
    public class ThreadHandler extends Handler {
        private NetWorkGET mNetWorkGET;
        private NetWorkPOST mNetWorkPOST;
        private ParseData mParseData;

        /**
         * Only one of the GET or POST setters is used for each handler.
         */
        public void setNetWorkGET(NetWorkGET mNetWorkGET) {
            this.mNetWorkGET = mNetWorkGET;
        }

        public void setNetWorkPOST(NetWorkPOST mNetWorkPOST) {
            this.mNetWorkPOST = mNetWorkPOST;
        }

        /**
         * Replaces the fragment's ad list outright. setAd then pads this new list.
         */
        public void setAdData(List<Ad> mAdData) {
            IndextFragment.this.mAdList = mAdData;
        }

        /**
         * Writes the small picture URLs of the catalog download into the fragment.
         */
        public void setPicVectorSmall(Vector<String> mPicVectorSmall) {
            IndextFragment.this.mPicVectorSmall = mPicVectorSmall;
        }

        /**
         * Writes the large picture URLs of the catalog download into the fragment.
         */
        public void setPicVector(Vector<String> mPicVector) {
            IndextFragment.this.mPicVector = mPicVector;
        }

        /**
         * Writes the product thumbnail replacements that replaceProdThumb reads.
         */
        public void setProdThumbArray(ArrayList<Thumb> mProdThumbArray) {
            IndextFragment.this.mProdThumbArray = mProdThumbArray;
        }

        /**
         * Writes the news thumbnail replacements that replaceNewsThumb reads.
         */
        public void setNewsThumbArray(ArrayList<Thumb> mNewsThumbArray) {
            IndextFragment.this.mNewsThumbArray = mNewsThumbArray;
        }

        /**
         * Writes the notified product that enterProdDetail opens.
         */
        public void setNotifyProd(Product notifyProd) {
            IndextFragment.this.mNotifyProd = notifyProd;
        }

        /**
         * Writes the notified news item that enterNewsDetail opens.
         */
        public void setNotifyNews(News notifyNews) {
            IndextFragment.this.mNotifyNews = notifyNews;
        }

        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            int requestDataType, id;
            switch (msg.what) {
                case BaseActivity.GET_JSON_FINISHEHED:
                    try {
                        // The GET reply is used when a GET is set; with neither set, jsonObject
                        // stays null and the data type and id stay 0.
                        if (mNetWorkGET != null) {
                            jsonObject = new JSONObject(mNetWorkGET.getJsonStr());
                        } else if (mNetWorkPOST != null) {
                            jsonObject = new JSONObject(mNetWorkPOST.getJsonStr());
                        }
                    } catch (JSONException e) {
                        jsonObject = null;
                        Log.e(TAG, "JSONException e=" + e.toString());
                    }
                    requestDataType = 0;
                    id = 0;
                    if (mNetWorkGET != null) {
                        requestDataType = mNetWorkGET.getDataType();
                        id = mNetWorkGET.getDataId();
                    } else if (mNetWorkPOST != null) {
                        requestDataType = mNetWorkPOST.getDataType();
                        id = mNetWorkPOST.getDataId();
                    }
                    // The ParseData is kept in a field because the PARSE_JSON_FINISHEHED case
                    // reads its data type. That case therefore needs this handler to have run
                    // GET_JSON_FINISHEHED first.
                    mParseData = new ParseData(getActivity(), this, jsonObject, requestDataType, id);
                    mParseData.start();
                    break;
                // A failed or empty download of any request type hides the banner and dismisses
                // the progress dialog.
                case BaseActivity.GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    hideAd();
                    break;
                case BaseActivity.GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    hideAd();
                    break;
                case BaseActivity.PARSE_JSON_FINISHEHED:
                    // The data type here is the code passed to NetWorkGET or NetWorkPOST when the
                    // request started, in resetAd, getServerPicData, getThumb or setNotifyData.
                    int dataType = mParseData.getDataType();
                    // Each data type leads to its own next step: show the banner, chain to the
                    // large-picture request, start the catalog download, swap thumbnails, or open
                    // the notified item.
                    if (dataType == API.DATA_AD_LIST) {
                        setAd();
                    } else if (dataType == API.DATA_PIC_SMALL) {
                        getServerPicData(API.DATA_PIC);
                    } else if (dataType == API.DATA_PIC) {
                        // Same total as the offline path of getServerPicData, for example 0 small
                        // (null) plus 20 large gives 20.
                        int smallSize = 0, bigSize = 0;
                        if (mPicVectorSmall != null) {
                            smallSize = mPicVectorSmall.size();
                        }
                        if (mPicVector != null) {
                            bigSize = mPicVector.size();
                        }
                        mPicTotal = smallSize + bigSize;
                        Catalog.downloadPic(getActivity(), mDownloadCatalog, mPicVectorSmall, mPicVector);
                    } else if (dataType == API.DATA_PRODUCT_THUMB) {
                        replaceProdThumb();
                    } else if (dataType == API.DATA_NEWS_THUMB) {
                        replaceNewsThumb();
                    } else if (dataType == API.DATA_PRODUCT) {
                        enterProdDetail();
                    } else if (dataType == API.DATA_NEWS) {
                        enterNewsDetail();
                    }
                    break;
                // A failed parse of any request type hides the banner as well.
                case BaseActivity.PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE");
                    hideAd();
                    break;
                default:
                    break;
            }
            // Passed on to the base Handler after every case, including unknown codes.
            super.handleMessage(msg);
        }
    }

    /**
     * Sets the app bar title to the app name.
     */
    public void reSetText() {
        ((BaseActivity) getActivity()).setAppBarTitle(getString(R.string.app_name));
    }

    /**
     * Every section heading uses text size level 1 from the activity.
     */
    public void setTextSize() {
        mNewsTv.setTextSize(((BaseActivity) getActivity()).getTextSize(1));
        mProdTv.setTextSize(((BaseActivity) getActivity()).getTextSize(1));
        mCatalogTv.setTextSize(((BaseActivity) getActivity()).getTextSize(1));
        mVideoTv.setTextSize(((BaseActivity) getActivity()).getTextSize(1));
    }

    public Video getVideo() {
        return mVideo;
    }

    /**
     * Online, it fetches the ad content list, tagged DATA_AD_LIST so the parse result leads to
     * setAd. Offline, it calls setAd at once with the list held.
     */
    public void resetAd() {
        if (((MainActivity) getActivity()).isNetConnect()) {
            mAdThreadHandler = new ThreadHandler();
            NetWorkGET mNetWorkGET = NetWorkGET.getInstance(mAdThreadHandler, API.getContentList(((MainActivity) getActivity()).mDomain, BaseActivity.MODEL_AD, 0, Config.getServerLanguageCode(getActivity(), ((BaseActivity) getActivity()).mDefaultLang), 0, null), API.DATA_AD_LIST, 0);
            mAdThreadHandler.setNetWorkGET(mNetWorkGET);
            mNetWorkGET.start();
        } else {
            setAd();
        }
    }

    /**
     * The database query runs off the UI thread, and the views change only in onPostExecute. An
     * empty or null result hides the whole catalog section.
     */
    public void resetCatalogRvAdapter() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Dao<Catalog, Integer> dao = Catalog.getDao(getActivity());
                mCatalogList = Catalog.query(dao, ((BaseActivity) getActivity()).mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang), CATALOG_ROW_NUM);
                return "";
            }

            @Override
            protected void onPostExecute(String x) {
                super.onPostExecute(x);
                if (mCatalogList != null && mCatalogList.size() > 0) {
                    mCatalogLinear.setVisibility(View.VISIBLE);
                    // Item width is the bookshelf height divided by 5 and then multiplied by 3 in
                    // integers, for example 503 gives 100 * 3 = 300.
                    mCatalogRvAdapter = CatalogRvAdapter.getInstance(getActivity(), mCatalogList, CatalogActivity.VIEW_GRID, BaseActivity.getBookSelfHeight(getActivity()) / 5 * 3, BaseActivity.getBookSelfHeight(getActivity()));
                    // Registers this fragment so a catalog's download tap reaches onDownloadPic.
                    mCatalogRvAdapter.setDownloadPicParent(IndextFragment.this);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    mCatalogRv.setLayoutManager(layoutManager);
                    mCatalogRv.setAdapter(mCatalogRvAdapter);
                } else {
                    mCatalogLinear.setVisibility(View.GONE);
                }
            }
        }.execute(new Void[]{null, null, null});
    }

    public void resetProductRvAdapter() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Dao<Product, Integer> dao = Product.getDao(getActivity());
                mProdList = Product.query(dao, ((BaseActivity) getActivity()).mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang), PRODUCT_ROW_NUM);
                return "";
            }

            @Override
            protected void onPostExecute(String x) {
                super.onPostExecute(x);
                // Each product is keyed by its current thumbnail URL before showProdData builds
                // the row, so later thumbnail swaps can find it.
                ArrayList<String> thumbArray = new ArrayList<String>();
                mProdMap = new TreeMap<>();
                mProdLinear.setVisibility(View.VISIBLE);
                for (Product prod : mProdList) {
                    thumbArray.add(prod.thumb);
                    mProdMap.put(prod.thumb, prod);
                }
                showProdData();
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Builds a new adapter on every call, which is how replaceProdThumb shows the swapped
     * thumbnails. An empty list hides the product section.
     */
    private void showProdData() {
        if (mProdList != null && mProdList.size() > 0) {
            mProdLinear.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mProdRv.setLayoutManager(layoutManager);
            mProductRvAdapter = ProductRvAdapter.getInstance(getActivity(), mProdList, this);
            mProdRv.setAdapter(mProductRvAdapter);
        } else {
            mProdLinear.setVisibility(View.GONE);
        }
    }

    /**
     * A section hidden by initVars is not loaded at all.
     */
    public void resetVideo() {
        if (mVideoLinear.getVisibility() != View.VISIBLE) return;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Dao<Video, Integer> dao = Video.getDao(getActivity());
                mVideo = Video.queryFirst(dao, ((BaseActivity) getActivity()).mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));
                return "";
            }

            @Override
            protected void onPostExecute(String x) {
                super.onPostExecute(x);
                showVideoData();
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Shows the YouTube thumbnail at full width and 16:9 height, for example 1080 wide gives 1080
     * / 16 * 9 = 603. A missing video or YouTube id hides the section.
     */
    private void showVideoData() {
        if (mVideo != null && mVideo.youtubeid != null) {
            mImageLoader.displayImage(API.getYoutubeThumb(mVideo.youtubeid).toString(), mVideoImg);
            mVideoImg.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
            mVideoImg.getLayoutParams().height = (mVideoImg.getLayoutParams().width / 16) * 9;
            mVideoTitleTv.setText(mVideo.title);
            // The description is stored as HTML and rendered as styled text.
            mVideoDescTv.setText(Html.fromHtml(mVideo.content));
            Dao<CollectionContent, Integer> dao = CollectionContent.getDao(getActivity());
            CollectionContent collectionContent = CollectionContent.queryByPid(dao, ((BaseActivity) getActivity()).mSiteid, mVideo.id);
            if (collectionContent == null) {
                showVideoCollectionNonClickedUI(false);
            } else {
                showVideoCollectionClickedUI(true);
            }
            resetVideoDownloadBt(false);
        } else {
            mVideoLinear.setVisibility(View.GONE);
        }
    }

    /**
     * The news query is limited to NEWS_COLUM_NUM * 2, which is 4 items.
     */
    public void resetNewsRvAdapter() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Dao<News, Integer> dao = News.getDao(getActivity());
                mNewsList = News.query(dao, ((BaseActivity) getActivity()).mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang), NEWS_COLUM_NUM * 2);
                return "";
            }

            @Override
            protected void onPostExecute(String x) {
                super.onPostExecute(x);
                // Keys each news item by its current thumbnail URL, as with the products.
                mNewsMap = new TreeMap<>();
                ArrayList<String> thumbArray = new ArrayList<String>();
                for (News news : mNewsList) {
                    thumbArray.add(news.thumb);
                    mNewsMap.put(news.thumb, news);
                }
                showNewsData();
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Builds a new adapter on each call, in a two-column vertical staggered grid; an empty list
     * hides the news section.
     */
    private void showNewsData() {
        if (mNewsList != null && mNewsList.size() > 0) {
            mNewsLinear.setVisibility(View.VISIBLE);
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(NEWS_COLUM_NUM, StaggeredGridLayoutManager.VERTICAL);
            mNewsRv.setLayoutManager(layoutManager);
            mNewsRvAdapter = NewsRvAdapter.getInstance(getActivity(), mNewsList, this);
            mNewsRv.setAdapter(mNewsRvAdapter);
        } else {
            mNewsLinear.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the banner card, jumps the page to the top without smooth scrolling, and dismisses
     * the progress dialog opened in initView.
     */
    private void hideAd() {
        mAdCV.setVisibility(View.GONE);
        mOutSroll.setSmoothScrollingEnabled(false);
        mOutSroll.scrollTo(0, 0);
        mOutSroll.setSmoothScrollingEnabled(true);
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).dismissProgressDialog();
        }
    }

    /**
     * Pads the list in place with the last ad at the front and the first ad at the end. [A,B,C]
     * becomes [A,B,C,A] and then [C,A,B,C,A], so mBannerSize is 5. Each call pads whatever list is
     * held at that moment.
     */
    private void setAd() {
        if (getActivity() == null) return;
        if (mAdList == null || mAdList.size() <= 0) {
            hideAd();
            return;
        }
        mDotLinearLayout.removeAllViews();
        // Pad the list with the first ad at the end and the last ad at the front for looping
        mAdList.add(mAdList.get(0));
        mAdList.add(0, mAdList.get(mAdList.size() - 2));
        mBannerSize = mAdList.size();
        // One dot is added per page. The two end dots are hidden because their pages only repeat
        // real ads.
        for (int i = 0; i < mAdList.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setPadding(5, 5, 5, 5);
            imageView.setImageResource(R.drawable.dot_non);
            mDotLinearLayout.addView(imageView);
        }

        mDotLinearLayout.getChildAt(0).setVisibility(View.GONE);
        mDotLinearLayout.getChildAt(mDotLinearLayout.getChildCount() - 1).setVisibility(View.GONE);

        mAdVpAdapager = AdVpAdapager.getInstance(getActivity(), mAdList);
        mAdViewPager.setAdapter(mAdVpAdapager);
        // Starts on page 1, the first real ad, and lights its dot.
        mAdViewPager.setCurrentItem(1, false);
        ((ImageView) mDotLinearLayout.getChildAt(1)).setImageResource(R.drawable.dot_choosed);
        // Auto-advance needs more than 3 padded pages, which means at least two real ads. A single
        // ad becomes [A,A,A] and never scrolls. The null check keeps a second thread from
        // starting.
        if (mAdList != null && mAdList.size() > 3) {
            mAdViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTimeThread == null) {
                        mTimeThread = new TimeThread();
                        mTimeThread.start();
                    }
                }
            }, 1000);
        }
        mOutSroll.setSmoothScrollingEnabled(false);
        mOutSroll.scrollTo(0, 0);
        mOutSroll.setSmoothScrollingEnabled(true);
        ((BaseActivity) getActivity()).dismissProgressDialog();
    }

    /**
     * The bundle is read and cleared at once, so it is handled once. Missing keys open the
     * notification history instead. Non-numeric ids make Integer.parseInt throw
     * NumberFormatException.
     */
    public void setNotifyData() {
        Bundle bundle = ((MainActivity) getActivity()).getNotifyBundle();
        ((MainActivity) getActivity()).setNotifyBundle(null);
        if (bundle == null) return;
        String modelId = bundle.getString("modelid");
        String contentGid = bundle.getString("content_gid");
        String contentId = bundle.getString("content_id");
        String descriptionLink = bundle.getString("description_link");
        if (modelId == null || contentGid == null || contentId == null) {
            Intent intent = new Intent(getActivity(), NotifyHistoryActivity.class);
            startActivity(intent);
            return;
        }
        int model = Integer.parseInt(modelId);
        int gid = Integer.parseInt(contentGid);
        int id = Integer.parseInt(contentId);
        // A product is looked up first by group id in the current language and then by id. A local
        // hit opens at once; otherwise it is fetched by group id, and the DATA_PRODUCT parse
        // result opens it.
        if (model == BaseActivity.MODEL_PRODUCT) {
            Dao<Product, Integer> dao = Product.getDao(getActivity());
            mNotifyProd = Product.queryByGid(dao, ((BaseActivity) getActivity()).mSiteid, gid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));
            if (mNotifyProd == null) mNotifyProd = Product.queryById(dao, ((BaseActivity) getActivity()).mSiteid, id);
            if (mNotifyProd != null) {
                enterProdDetail();
            } else {
                ThreadHandler threadHandler = new ThreadHandler();
                NetWorkGET mNetWorkGET = NetWorkGET.getInstance(threadHandler, API.getContentByGid(((MainActivity) getActivity()).mDomain, model, gid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang)), API.DATA_PRODUCT, 0);
                threadHandler.setNetWorkGET(mNetWorkGET);
                mNetWorkGET.start();
            }
        } else if (model == BaseActivity.MODEL_NEWS) {
            // News follows the same lookup order as products: by group id in the current language,
            // then by id, then a network fetch tagged DATA_NEWS.
            Dao<News, Integer> dao = News.getDao(getActivity());
            mNotifyNews = News.queryByGid(dao, ((BaseActivity) getActivity()).mSiteid, gid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));
            if (mNotifyNews == null) mNotifyNews = News.queryById(dao, ((BaseActivity) getActivity()).mSiteid, id);
            if (mNotifyNews != null) {
                enterNewsDetail();
            } else {
                ThreadHandler threadHandler = new ThreadHandler();
                NetWorkGET mNetWorkGET = NetWorkGET.getInstance(threadHandler, API.getContentByGid(((MainActivity) getActivity()).mDomain, model, gid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang)), API.DATA_NEWS, 0);
                threadHandler.setNetWorkGET(mNetWorkGET);
                mNetWorkGET.start();
            }
        } else {
            // Any model other than product or news opens the notification history.
            Intent intent = new Intent(getActivity(), NotifyHistoryActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Nothing opens when there is no target, or when the item's language differs from the current
     * language.
     */
    private void enterProdDetail() {
        if (mNotifyProd == null) return;
        if (!mNotifyProd.lang.equals(Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang))) {
            return;
        }
        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        intent.putExtra("prod", mNotifyProd);
        intent.putExtra("app_bar_title", mNotifyProd.title);
        startActivity(intent);
    }

    /**
     * Same rules as enterProdDetail: no target or a different language means nothing opens.
     */
    private void enterNewsDetail() {
        if (mNotifyNews == null) return;
        if (!mNotifyNews.lang.equals(Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang))) {
            return;
        }
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra("app_bar_title", mNotifyNews.title);
        intent.putExtra("news", mNotifyNews);
        startActivity(intent);
    }

    /**
     * Loops while isCount is set. It sleeps COUNT_TIME between steps, and an interrupt ends the
     * loop. The advance is posted to the ViewPager because views may only change on the UI thread.
     * The animated step onto a padding page makes the page-change listener jump back into the real
     * range.
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (isCount) {
                if (isAlive()) {
                    try {
                        sleep(COUNT_TIME);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "TimeThread InterruptedException e=" + e.toString());
                        break;
                    }
                    if (!isPress) {
                        mAdViewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                mAdViewPager.setCurrentItem(mAdViewPager.getCurrentItem() + 1);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Child 1 of the collection button is the saved look and child 0 is the unsaved look. With
     * animation, child 0 is hidden 100 ms after child 1 starts animating in.
     */
    public void showVideoCollectionClickedUI(boolean isAnimate) {
        if (mVideoRpCollection == null) return;
        mVideoRpCollection.getChildAt(1).setVisibility(View.VISIBLE);
        if (isAnimate) {
            android.view.animation.Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.item_bt_show);
            mVideoRpCollection.getChildAt(1).startAnimation(animation);
            mVideoRpCollection.getChildAt(0).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoRpCollection.getChildAt(0).setVisibility(View.GONE);
                }
            }, 100);
        } else {
            mVideoRpCollection.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Switches the collection button back to the unsaved look at once; with animation, the saved
     * icon also plays the hide animation.
     */
    public void showVideoCollectionNonClickedUI(boolean isAnimate) {
        if (mVideoRpCollection == null) return;
        mVideoRpCollection.getChildAt(1).setVisibility(View.GONE);
        mVideoRpCollection.getChildAt(0).setVisibility(View.VISIBLE);
        if (isAnimate) {
            android.view.animation.Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.item_bt_hide);
            mVideoRpCollection.getChildAt(1).startAnimation(animation);
        }
    }

    /**
     * Child 2 of the download button is the downloaded look; children 0 and 1 are hidden.
     */
    public void showVideoDownloadedUI(boolean isAnimate) {
        if (mVideoRpDownload == null) return;
        mVideoRpDownload.getChildAt(2).setVisibility(View.VISIBLE);
        mVideoRpDownload.getChildAt(1).setVisibility(View.GONE);
        mVideoRpDownload.getChildAt(0).setVisibility(View.GONE);
    }

    /**
     * Both branches show child 0 and hide children 1 and 2. The animated branch also plays the
     * hide animation on child 2.
     */
    public void showVideoDownloadNonUI(boolean isAnimate) {
        if (mVideoRpDownload == null) return;
        if (isAnimate) {
            mVideoRpDownload.getChildAt(2).setVisibility(View.GONE);
            mVideoRpDownload.getChildAt(1).setVisibility(View.GONE);
            mVideoRpDownload.getChildAt(0).setVisibility(View.VISIBLE);
            android.view.animation.Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.item_bt_hide);
            mVideoRpDownload.getChildAt(2).startAnimation(animation);
        } else {
            mVideoRpDownload.getChildAt(2).setVisibility(View.GONE);
            mVideoRpDownload.getChildAt(1).setVisibility(View.GONE);
            mVideoRpDownload.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves or removes the video record and switches the collection button with animation.
     */
    public void onVideoCollectionClick(View view, Video video, boolean isAddCollection) {
        if (isAddCollection) {
            Video.addCollectionItem(getActivity(), video);
            showVideoCollectionClickedUI(true);
            ((BaseActivity) getActivity()).sendFirbaseEventData("企業影片", "首頁影片加入收藏");
        } else {
            Video.removeCollectionItem(getActivity(), ((BaseActivity) getActivity()).mSiteid, video.id);
            showVideoCollectionNonClickedUI(true);
            ((BaseActivity) getActivity()).sendFirbaseEventData("企業影片", "首頁影片移除收藏");
        }
    }

    /**
     * Chooses the download button look from whether a local file exists for the current video id;
     * without a video it does nothing.
     */
    public void resetVideoDownloadBt(boolean isAnimate) {
        if (mVideo == null) return;
        File videoDir = new File(Config.getFilePath("video"));
        boolean isVideoExit = Video.isVideoExit(mVideo.id);
        if (isVideoExit) {
            showVideoDownloadedUI(isAnimate);
        } else {
            showVideoDownloadNonUI(isAnimate);
        }
    }

    /**
     * Online, DATA_PIC_SMALL fetches the catalog pic URL as given and DATA_PIC adds "?pic_type=b".
     * Any other code leaves mNetWorkGET null. Offline, DATA_PIC_SMALL falls through to DATA_PIC,
     * which starts the download with whatever picture vectors are already held.
     */
    private void getServerPicData(int threadCode) {
        if (((MainActivity) getActivity()).isNetConnect()) {
            // Online requests need a stored catalog, and return without a request when there is
            // none.
            if (mDownloadCatalog == null) return;
            ThreadHandler threadHandler = new ThreadHandler();
            NetWorkGET mNetWorkGET = null;
            switch (threadCode) {
                case API.DATA_PIC_SMALL:
                    mNetWorkGET = NetWorkGET.getInstance(threadHandler, Uri.parse(mDownloadCatalog.pic), threadCode, 0);
                    break;
                case API.DATA_PIC:
                    mNetWorkGET = NetWorkGET.getInstance(threadHandler, Uri.parse(mDownloadCatalog.pic + "?pic_type=b"), threadCode, 0);
                    break;
                default:
                    break;
            }
            threadHandler.setNetWorkGET(mNetWorkGET);
            // The handler holds the request before it starts, so the reply finds it in
            // GET_JSON_FINISHEHED.
            mNetWorkGET.start();
        } else {
            switch (threadCode) {
                case API.DATA_PIC_SMALL:
                    getServerPicData(API.DATA_PIC);
                    break;
                case API.DATA_PIC:
                    int smallSize = 0, bigSize = 0;
                    if (mPicVectorSmall != null) {
                        smallSize = mPicVectorSmall.size();
                    }
                    if (mPicVector != null) {
                        bigSize = mPicVector.size();
                    }
                    // The offline total uses vectors left from an earlier download, for example 5
                    // small plus 0 large (null) gives 5.
                    mPicTotal = smallSize + bigSize;
                    Catalog.downloadPic(getActivity(), mDownloadCatalog, mPicVectorSmall, mPicVector);
                    break;
            }
        }
    }

    /**
     * Posts all thumbnail URLs as one "url[]" list, tagged with thumbCode so the parse result
     * reaches the matching swap. Offline, it tries to open any pending notified product or news
     * item instead.
     */
    private void getThumb(ArrayList<String> thumbArray, int thumbCode) {
        if (((MainActivity) getActivity()).isNetConnect()) {
            Map<String, Object> params = new TreeMap<String, Object>();
            params.put("url[]", thumbArray);
            ThreadHandler threadHandler = new ThreadHandler();
            NetWorkPOST mNetWorkPOST = NetWorkPOST.getInstance(threadHandler, API.getThumb(((MainActivity) getActivity()).mDomain), params, thumbCode, 0);
            threadHandler.setNetWorkPOST(mNetWorkPOST);
            mNetWorkPOST.start();
        } else {
            enterProdDetail();
            enterNewsDetail();
        }
    }

    /**
     * Each returned Thumb is matched by its original URL, and the product's thumbnail is swapped
     * in place. For example, a Thumb with original "a.jpg" replaces the thumb of the product keyed
     * "a.jpg". The row is then rebuilt even when nothing matched.
     */
    private void replaceProdThumb() {
        if (mProdMap.size() > 0 && mProdThumbArray.size() > 0) {
            for (Thumb thumb : mProdThumbArray) {
                Product prod = mProdMap.get(thumb.original);
                if (prod != null) {
                    prod.thumb = thumb.thumb;
                }
            }
        }
        showProdData();
    }

    /**
     * Same swap for news: each Thumb matched by its original URL updates that item's thumbnail,
     * and the grid is rebuilt afterwards.
     */
    private void replaceNewsThumb() {
        if (mNewsMap.size() > 0 && mNewsThumbArray.size() > 0) {
            for (Thumb thumb : mNewsThumbArray) {
                News news = mNewsMap.get(thumb.original);
                if (news != null) {
                    news.thumb = thumb.thumb;
                }
            }
        }
        showNewsData();
    }
}
