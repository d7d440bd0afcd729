/*
 * Shows a product grid headed by a block of up to three featured products, and animates that block
 * and the activity's app bar as the grid scrolls. setData sizes the header from the screen width
 * and text size, builds the live header row (resetGridHead with setPromoteView), snapshots it into
 * a bitmap view (setImgTop) and reserves matching space in the grid with a blank header view.
 * onScroll turns the grid's position into a pixel offset and switches between the live row and the
 * snapshot, sliding or shrinking the snapshot and hiding or showing the app bar. Product taps,
 * inquiry and collection toggles check the site's settings and the local database before acting,
 * and filter rebuilds the header around a keyword search.
 */
package com.melmelin.mapp.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.HeaderGridView;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.MarqueeTextview;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.ProductActivity;
import com.melmelin.mapp.view.activity.ProductDetailActivity;
import com.melmelin.mapp.view.adapter.ProductAdapter;

import java.util.List;
import java.util.Vector;

public class ProductFragment extends BaseFragment implements ProductAdapter.ItemClickListener {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Indexes into mTopProductList for the three featured slots; setPromoteView also uses the same
     * value to choose between the large square slot and the two stacked small slots.
     */
    private final int TOP_VIEW_POS_LARGE = 0;   // 上面四格
    private final int TOP_VIEW_POS_SMALL_TOP = 1;   // 上面兩格
    private final int TOP_VIEW_POS_SMALL_BOTTOM = 2; //下面兩格

    /**
     * Set in setData; getGridScrollY adds it to every offset, so with the grid at its top the
     * scroll value equals mHeadHeight, not zero.
     */
    private int mHeadHeight = 0; // 上方大圖的高度 = 上方文字導覽os_bar高度 + mtopviewheight
    /**
     * Scroll value from the previous onScroll call; the sign of its difference from the current
     * value gives the scroll direction.
     */
    private int mOldY = 0;
    /**
     * True while the snapshot is slid up by the app bar height; moveTopViewToTop and
     * moveTopViewToOriginal check it so each slide starts only once per change of state.
     */
    private boolean isTopViewTop = false; // 判斷是否滾動到最頂
    /**
     * Set by moveTopViewHide and cleared by moveTopViewShow; while true, the slide animations add
     * a zero-alpha step so the hidden snapshot stays invisible.
     */
    private boolean isTopViewHide = false; // 判斷是否隱藏圖
    /**
     * Read and cleared only in moveTopViewShow, where a true value also forces the snapshot back
     * to its original position.
     */
    private boolean isFilter = false;
    /**
     * True once onScroll's delayed task has made the snapshot transparent; onScroll redraws the
     * snapshot only when it is both transparent and flagged hidden.
     */
    boolean isTopBgHide = true;
    /**
     * mTopProductList feeds the featured header slots and mProductsList the grid; both come from
     * getInstance and may be null.
     */
    private List<Product> mTopProductList, mProductsList;
    private LinearLayout mlinearLayoutTop;
    private HeaderGridView mProductsGrid;
    private ProductAdapter mProductAdapter;
    private ImageLoader mImageLoader;
    /**
     * Header geometry filled in setData: deciceWidth is the screen width minus one bg_margin on
     * each side, itemWidth a third of that; -1 means not yet computed.
     */
    int deciceWidth = -1, itemWidth = -1;
    /**
     * txSize is the activity's text size in sp, txPx the same size converted to pixels for height
     * sums.
     */
    float txSize = -1L, txPx = -1L;
    int topViewHeight = -1;
    /**
     * mFrameLayout wraps the inflated layout and is kept across onCreateView calls; mOutFragment
     * is the layout's outer frame that stacks the snapshot, the grid and the live header row.
     */
    private FrameLayout mFrameLayout, mOutFragment;
    /**
     * mBgTop holds the bitmap snapshot of the header row; the other three are the large featured
     * view and the two small ones.
     */
    private View mBgTop, mPromoteView, mHotView01, mHotView02;
    int bgMargin = -1;
    /**
     * Blank grid header that reserves room under the overlaid header; its height depends on
     * whether the featured block is shown.
     */
    View mBlandView = null;

    public ProductFragment() {
    }

    /**
     * Keeps both list references as passed and is reached only through getInstance. With the
     * public constructor both lists stay null, and setData then shows the no-data message.
     */
    @SuppressLint("ValidFragment")
    private ProductFragment(List<Product> topProductsList, List<Product> productsList) {
        this.mTopProductList = topProductsList;
        this.mProductsList = productsList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame is built once, so later onCreateView calls return the same view tree with its
        // header, grid and adapter already in place.
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(getActivity());

            View fragmentView = inflater.inflate(R.layout.fragment_header_grid, null);
            mFrameLayout.addView(fragmentView);
        }
        return mFrameLayout;
    }

    @Override
    protected void initView(View v) {
        mProductsGrid = (HeaderGridView) v.findViewById(R.id.headerGrid);
        mOutFragment = (FrameLayout) v.findViewById(R.id.outFragment);
        if (BaseActivity.mStyle == 1)
            mOutFragment.setBackgroundColor(getResources().getColor(R.color.main_color_1));
    }

    @Override
    protected void initVars() {
        // ImageLoader is a process-wide singleton; it is initialised here with the app's
        // configuration before setPromoteView calls displayImage on it.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(this.getContext()));
    }

    @Override
    protected void setListener() {
        mProductsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            }
        });

        mProductsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // setData builds the header row; until then scrolling changes nothing.
                if (mlinearLayoutTop == null) return;
                // Offset includes mHeadHeight, so every threshold below is measured from the same
                // base as mHeadHeight itself.
                int scrollY = getGridScrollY();

                // Near the top, or while the snapshot is not visible, the live row is shown and
                // the snapshot is made transparent 100 ms later, which also sets isTopBgHide.
                if (scrollY <= mHeadHeight || mBgTop.getVisibility() != View.VISIBLE) {
                    mlinearLayoutTop.setVisibility(View.VISIBLE);
                    mBgTop.postDelayed(new Runnable() {
                        public void run() {
                            mBgTop.setAlpha(0);
                            isTopBgHide = true;
                        }
                    }, 100);
                } else {
                    // Past the header, a snapshot that is both transparent and flagged hidden is
                    // redrawn from the row's current state, then made opaque while the row goes
                    // invisible.
                    if (mBgTop.getAlpha() == 0 && isTopBgHide) {
                        mBgTop = setImgTop(mBgTop);
                    }
                    mlinearLayoutTop.setVisibility(View.INVISIBLE);
                    mBgTop.setAlpha(1);
                    isTopBgHide = false;
                }

                // A negative difference means scrolling back toward the top, so the app bar and
                // its background return at once; a zero difference changes neither.
                if (scrollY - mOldY < 0) {
                    ((BaseActivity) getActivity()).showAppBarBg();
                    ((BaseActivity) getActivity()).showAppBar();
                } else if (scrollY - mOldY > 0) {
                    // 在AppBar高度之下，開始將背景圖上移
                    if (scrollY > mHeadHeight + mAppBarHeight && mBgTop.getVisibility() == View.VISIBLE) {
                        ((BaseActivity) getActivity()).hideAppBarBg();
                        // With mHeadHeight 933 and mAppBarHeight 150, any scroll value above 1083
                        // slides the snapshot up by 150 px, and above 1233 the app bar itself
                        // hides.
                        moveTopViewToTop();
                    }
                    // 在兩倍AppBar高度之下，開始隱藏AppBar
                    if (scrollY > mHeadHeight + mAppBarHeight * 2) {
                        ((BaseActivity) getActivity()).hideAppBar();
                    }
                }

                //在AppBar高度之上，開始顯示AppBar和移動圖片到原點
                if (scrollY < mHeadHeight + mAppBarHeight) {
                    ((BaseActivity) getActivity()).showAppBarBg();
                    // moveTopViewToOriginal returns at once unless the snapshot was raised, so
                    // calling it on every scroll event below the threshold starts at most one
                    // animation.
                    moveTopViewToOriginal();
                }
                if (scrollY < mHeadHeight + mAppBarHeight * 2) {
                    ((BaseActivity) getActivity()).showAppBar();
                }

                // 1.5 倍上方高度之上，隱藏圖片
                if (scrollY > mHeadHeight * 1.5)
                    moveTopViewHide();
                // 1.5 倍上方高度之下，顯示圖片
                if (scrollY < mHeadHeight * 1.5 && mBgTop.getVisibility() == View.VISIBLE)
                    moveTopViewShow();
                // Stored last so the next event compares against this position.
                mOldY = scrollY;
            }
        });
    }

    @Override
    protected void setData() {
        // The no-data path runs only when both lists are empty or null; a single non-empty list
        // still builds the full screen.
        if ((mTopProductList == null || mTopProductList.size() <= 0) && (mProductsList == null || mProductsList.size() <= 0)) {
            showNoData();
            return;
        }
        bgMargin = getResources().getDimensionPixelSize(R.dimen.bg_margin);
        // Example: a 1080 px wide screen with bg_margin 15 gives deciceWidth 1050 and itemWidth
        // 350 (integer division).
        deciceWidth = getResources().getDisplayMetrics().widthPixels - (bgMargin * 2);
        itemWidth = deciceWidth / 3;

        txSize = ((BaseActivity) getActivity()).getTextSize(1);
        txPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, txSize, getResources().getDisplayMetrics());
        // Two item widths plus 1.7 text lines plus one margin: with itemWidth 350, txPx 40 and
        // margin 15 this is 700 + 68 + 15 = 783, and mHeadHeight adds the app bar, e.g. 783 + 150
        // = 933.
        topViewHeight = (int) ((2 * itemWidth) + (txPx * 1.7) + bgMargin);
        mHeadHeight = topViewHeight + mAppBarHeight;

        // The header row is built only while the outer frame holds at most one child; with no
        // featured products it becomes an empty bar one app bar tall.
        if (mOutFragment.getChildCount() <= 1) {
            mlinearLayoutTop = resetGridHead(mTopProductList == null || mTopProductList.size() <= 0);
        }
        // 建立大圖
        mBgTop = setImgTop(mBgTop);
        // Added only when the grid has no header yet, so repeated setData calls keep a single
        // spacer.
        if (mProductsGrid.getHeaderViewCount() == 0) {
            mBlandView = resetBlandView(true);
            mProductsGrid.addHeaderView(mBlandView);
        }

        // With two or more children the child at index 0 is removed before the snapshot is
        // inserted at that index below.
        if (mOutFragment.getChildCount() >= 2) {
            mOutFragment.removeView(mOutFragment.getChildAt(0));
        }

        if (mProductAdapter == null) {
            // Column count is the screen width divided by the item_width dimension, e.g. 1080 /
            // 300 = 3; this dimension is separate from the itemWidth field.
            int spanCount = getResources().getDisplayMetrics().widthPixels / getResources().getDimensionPixelOffset(R.dimen.item_width);
            mProductsGrid.setNumColumns(spanCount);
            // The fragment is passed as the adapter's listener, so grid items report clicks,
            // inquiries and collection toggles to the callbacks below.
            mProductAdapter = ProductAdapter.getInstance(getActivity(), mProductsList, mTopProductList, this);
            mProductAdapter.setNumCloum(spanCount);
            mProductsGrid.setAdapter(mProductAdapter);
        } else {
            // Later calls keep the adapter and its column count and only refresh the data shown.
            mProductAdapter.notifyDataSetChanged();
        }

        // Index 0 puts the bitmap snapshot beneath the other children, and the live header row is
        // added last so it draws on top. A header row kept from an earlier view is taken off first.
        mOutFragment.addView(mBgTop, 0);
        mOutFragment.removeView(mlinearLayoutTop);
        mOutFragment.addView(mlinearLayoutTop);
    }

    @Override
    public void onCollectionClick(View v, Product item, boolean collection) {
        // collection is true when the item is not yet saved; it is then added and its view marked,
        // otherwise it is removed by site id and product id and unmarked.
        if (collection) {
            Product.addCollectionItem(getActivity(), item);
            ((BaseActivity) getActivity()).showClickedUI(v, true);
        } else {
            Product.removeCollectionItem(getActivity(), BaseActivity.mSiteid, item.id);
            ((BaseActivity) getActivity()).showNonClickedUI(v, true);
        }
    }

    @Override
    public void onInquireClick(View v, Product item) {
        Product.onInquireClick(this.getActivity(), v, item);
    }

    @Override
    public void onItemClick(Product item) {
        // Viewing can be limited per site: with limit_watch_enable set and a non-empty member_auth
        // list, only a logged-in member whose group_id is listed may open the detail page; anyone
        // else gets a warning and stays here.
        Dao<SiteData, Integer> siteDao = SiteData.getDao(getActivity());
        SiteData siteData = SiteData.queryFirst(siteDao, ((BaseActivity) getActivity()).mSiteid);

        if (siteData != null && siteData.limit_watch_enable) {
            // A product with a null or empty member_auth list opens for everyone, as does every
            // product when no SiteData row is found.
            if (item.member_auth != null && item.member_auth.size() > 0) {
                Member currentMember = Config.getInstance(getActivity()).getMember();
                if (currentMember == null || !item.member_auth.contains(currentMember.group_id)) {
                    WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_watch));
                    return;
                }
            }
        }

        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        // The product travels as the "prod" extra, so Product must be Parcelable or Serializable
        // for this putExtra overload.
        intent.putExtra("prod", item);
        startActivity(intent);
    }

    public void showNoData() {
        // Existing children are hidden, not removed, then a centred message is added, padded down
        // by one app bar height so it sits below the bar.
        for (int i = 0; i < mOutFragment.getChildCount(); i++) {
            mOutFragment.getChildAt(i).setVisibility(View.GONE);
        }
        TextView tv = new TextView(getActivity());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setTextSize(((BaseActivity) getActivity()).getTextSize(1));
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.no_data));
        tv.setPadding(0, (int) getResources().getDimension(R.dimen.app_bar_size), 0, 0);
        if (BaseActivity.mStyle == 1) tv.setTextColor(getResources().getColor(R.color.tx_white));
        else tv.setTextColor(getResources().getColor(R.color.tx_gray));
        mOutFragment.addView(tv);
    }

    public void onBackPressed(Activity act) {
        act.finish();
        // Called after finish so the custom enter and exit animations replace the default
        // transition.
        act.overridePendingTransition(R.anim.activity_in, R.anim.activity_exit);
    }

    public void onReStart() {
        super.onStart();
    }

    /**
     * Only way to supply the lists; the featured list is accepted as a Vector but stored as a
     * List.
     */
    public static ProductFragment getInstance(Vector<Product> topProducts, List<Product> products) {
        return new ProductFragment(topProducts, products);
    }

    /**
     * With needGrid false the spacer is one app bar tall; with true it repeats setData's header
     * sum from resources, e.g. 783 + 150 = 933 px, so it does not depend on the fields being
     * filled.
     */
    private View resetBlandView(boolean needGrid) {
        View view = new View(getActivity());
        int appBarItemSize = getResources().getDimensionPixelSize(R.dimen.app_bar_size);
        int gridH = appBarItemSize;
        if (needGrid) {
            int margin = getResources().getDimensionPixelSize(R.dimen.bg_margin);
            int deciceWidth = getResources().getDisplayMetrics().widthPixels - (margin * 2);
            int itemWidth = deciceWidth / 3;
            float txSize = ((BaseActivity) getActivity()).getTextSize(1);
            float txPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, txSize, getResources().getDisplayMetrics());
            gridH = (int) ((2 * itemWidth) + (txPx * 1.7) + margin) + appBarItemSize;
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(gridH, gridH));
        return view;
    }

    /**
     * Builds the live header row: a horizontal bar padded down by the app bar, holding the large
     * featured view and a vertical column with the two small ones; with noData true it is an empty
     * bar one app bar tall.
     */
    private LinearLayout resetGridHead(boolean noData) {
        mlinearLayoutTop = new LinearLayout(getActivity());
        if (BaseActivity.mStyle == 1)
            mlinearLayoutTop.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        else
            mlinearLayoutTop.setBackgroundResource(R.mipmap.bg);
        mlinearLayoutTop.setOrientation(LinearLayout.HORIZONTAL);
        mlinearLayoutTop.requestLayout();
        mlinearLayoutTop.setPadding(0, mAppBarHeight, 0, 0);
        if (!noData) {
            // Sized from deciceWidth and mHeadHeight, so setData must compute those before calling
            // this.
            mlinearLayoutTop.setLayoutParams(new ViewGroup.LayoutParams(deciceWidth, mHeadHeight));

            LinearLayout mlinearLayoutHot = new LinearLayout(getActivity());
            mlinearLayoutHot.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The left margin separates the small column from the large view.
            params.setMargins(bgMargin, 0, 0, 0);
            mlinearLayoutHot.setLayoutParams(params);

            mPromoteView = setPromoteView(TOP_VIEW_POS_LARGE);
            mHotView01 = setPromoteView(TOP_VIEW_POS_SMALL_TOP);
            mHotView02 = setPromoteView(TOP_VIEW_POS_SMALL_BOTTOM);
            mlinearLayoutHot.addView(mHotView01);
            mlinearLayoutHot.addView(mHotView02);

            mlinearLayoutTop.addView(mPromoteView);
            mlinearLayoutTop.addView(mlinearLayoutHot);
        } else {
            mlinearLayoutTop.setLayoutParams(new ViewGroup.LayoutParams(deciceWidth, mAppBarHeight));
        }
        // Hides small slots the list cannot fill: one product hides both, two hide only the bottom
        // one. For such slots setPromoteView returns an item with no data or listeners, and the
        // null checks cover the no-featured case where the views were never built.
        if (mTopProductList != null && mTopProductList.size() <= 1) {
            if (mHotView01 != null) mHotView01.setVisibility(View.GONE);
            if (mHotView02 != null) mHotView02.setVisibility(View.GONE);
        } else if (mTopProductList != null && mTopProductList.size() <= 2) {
            if (mHotView02 != null) mHotView02.setVisibility(View.GONE);
        }
        return mlinearLayoutTop;
    }

    /**
     * A non-empty keyword shrinks the spacer to one app bar and takes both the snapshot and the
     * live row off the frame, so results start right below the bar; an empty or null keyword
     * restores the full spacer and re-adds the snapshot beneath and the row on top, in setData's
     * order.
     */
    public void filter(String keyword) {
        // After the no-data message there is no header nor list to filter.
        if (mBgTop == null) return;
        // Transparent in both branches; onScroll makes it opaque again once the grid scrolls past
        // the header.
        mBgTop.setAlpha(0);
        if (keyword != null && keyword.length() > 0) {
            mProductsGrid.removeHeaderView(mBlandView);
            mBlandView = resetBlandView(false);
            mProductsGrid.addHeaderView(mBlandView);
            mOutFragment.removeView(mBgTop);
            mOutFragment.removeView(mlinearLayoutTop);
        } else {
            /**使用filter大圖消失，當請空搜尋後，要把圖顯示出來，所以讓header View存在，但把上面的東西移掉*/
            mProductsGrid.removeHeaderView(mBlandView);
            mBlandView = resetBlandView(true);
            mProductsGrid.addHeaderView(mBlandView);
            mOutFragment.removeView(mBgTop);
            mOutFragment.removeView(mlinearLayoutTop);
            mOutFragment.addView(mBgTop, 0);
            mOutFragment.addView(mlinearLayoutTop);
        }

        mProductsGrid.smoothScrollToPosition(AbsListView.INVALID_POSITION);
        // Filtering goes through the adapter's Filter, which publishes results asynchronously,
        // after the header changes above are already applied.
        if (mProductAdapter != null) mProductAdapter.getFilter().filter(keyword);
    }

    /**
     * hot2_prod takes priority over hot_prod: a product with both shows the promote mark, one with
     * neither hides the mark. Size is written into the view's existing layout params, which the
     * inflated layout must supply.
     */
    private void setMark(ImageView view, Product item) {
        view.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.item_mark_size);
        view.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.item_mark_size);
        view.setVisibility(View.VISIBLE);
        if (item.hot2_prod) {
            view.setImageResource(R.mipmap.mark_promote);
        } else if (item.hot_prod) {
            view.setImageResource(R.mipmap.mark_hot);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    // 折疊圖片視圖至頂部
    private void moveTopViewToTop() {
        // Slides the snapshot up by mAppBarHeight over 300 ms; fillAfter keeps it drawn there
        // afterwards, since an animation does not move the view's real position. A hidden snapshot
        // gets a zero-length 0-to-0 alpha step so it stays invisible while moving.
        if (isTopViewTop)
            return;
        isTopViewTop = true;


        // 平移
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0 - mAppBarHeight);
        animation.setDuration(300);

        // 綜合動作
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);

        set.addAnimation(animation);

        // 添加動作
        if (isTopViewHide) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0f);
            alphaAnimation.setDuration(0);
            set.addAnimation(alphaAnimation);
        }

        mBgTop.startAnimation(set);
    }

    // 還原圖片視圖至視野
    private void moveTopViewToOriginal() {
        // Reverse of moveTopViewToTop: starts at -mAppBarHeight and returns to 0 over 300 ms, with
        // the same alpha step when hidden.
        if (!isTopViewTop)
            return;
        isTopViewTop = false;
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0 - mAppBarHeight, 0.0f);
        animation.setDuration(300);

        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);

        set.addAnimation(animation);

        if (isTopViewHide) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0f);
            alphaAnimation.setDuration(0);
            set.addAnimation(alphaAnimation);
        }

        mBgTop.startAnimation(set);
    }

    // 顯示圖片視圖
    private void moveTopViewShow() {
        // A zero-length translation holds the raised offset while top_view_original plays, and the
        // snapshot stays transparent for 100 ms before alpha returns to 1. With isFilter set it
        // then marks the snapshot raised so moveTopViewToOriginal actually runs.
        if (!isTopViewHide || mBgTop.getVisibility() != View.VISIBLE) // 圖片沒有被隱藏或head已隱藏
            return;
        isTopViewHide = false;
        // 平移
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0 - mAppBarHeight, 0 - mAppBarHeight);
        animation.setDuration(0);

        mBgTop.setAlpha(0);
        mBgTop.postDelayed(new Runnable() {
            public void run() {
                mBgTop.setAlpha(1);
            }
        }, 100);
        Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.top_view_original);
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        set.addAnimation(animation);
        set.addAnimation(animation2);

        mBgTop.startAnimation(set);
        if (isFilter) {
            isFilter = false;
            isTopViewTop = true;
            moveTopViewToOriginal();
        }
    }

    // 隱藏圖片視圖
    private void moveTopViewHide() {
        // Holds the raised offset with a zero-length translation and plays top_view_smaller;
        // fillAfter leaves the snapshot in that animation's end state until another set replaces
        // it.
        if (isTopViewHide)    // 圖片已經被隱藏
            return;
        isTopViewHide = true;

        // 平移
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0 - mAppBarHeight, 0 - mAppBarHeight);
        animation.setDuration(0);

        // 綜合動作
        Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.top_view_smaller);
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        set.addAnimation(animation);
        set.addAnimation(animation2);

        mBgTop.startAnimation(set);
    }

    // 取得ScrollY的值
    public int getGridScrollY() {
        // With no children it returns 0, which lies below mHeadHeight and so counts as the top in
        // onScroll.
        View c = mProductsGrid.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = mProductsGrid.getFirstVisiblePosition();
        int top = c.getTop();
        // First visible position times the first child's height, plus how far that child is cut
        // off, plus mHeadHeight: position 4, height 400 and top -120 give 120 + 1600 +
        // mHeadHeight.
        return -top + firstVisiblePosition * c.getHeight() + mHeadHeight;
    }

    private View setPromoteView(final int POS) {
        LinearLayout.LayoutParams param;
        // Each small slot gets half of topViewHeight less one density unit, e.g. (783 - 3) / 2 =
        // 390 at density 3.
        float itemH = (topViewHeight - getResources().getDisplayMetrics().density) / 2;
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_products, null);
        param = null;
        if (mTopProductList != null && mTopProductList.size() > 0) {
            // A slot beyond the list's size returns the bare inflated item with no data, layout
            // params or listeners.
            if (POS < mTopProductList.size()) {
                final Product prod = mTopProductList.get(POS);
                ImageView photo = (ImageView) v.findViewById(R.id.imgPhoto);
                MarqueeTextview title = (MarqueeTextview) v.findViewById(R.id.titleTv);
                title.setTextSize(((BaseActivity) getActivity()).getTextSize(1));
                if (BaseActivity.mStyle == 1) title.setTextColor(getResources().getColor(R.color.tx_white));
                // With itemWidth 350, density 3, bg_margin 15, txPx 40 and itemH 390: large image
                // 697 px square, small images 332 wide and 390 - 68 - 15 = 307 tall.
                int bigImgWH = (int) ((2 * itemWidth) - getResources().getDisplayMetrics().density);
                int smallImgW = (int) ((itemWidth - bgMargin) - getResources().getDisplayMetrics().density);
                int smallImgH = (int) (itemH - (txPx * 1.7) - bgMargin);
                switch (POS) {
                    case TOP_VIEW_POS_LARGE: // 最大
                        photo.getLayoutParams().width = bigImgWH;
                        photo.getLayoutParams().height = bigImgWH;
                        // The large slot spans two item widths and the full header height; small
                        // slots take one width less the column margin and half the height.
                        param = new LinearLayout.LayoutParams(itemWidth * 2, topViewHeight);
                        break;
                    case TOP_VIEW_POS_SMALL_TOP:
                    case TOP_VIEW_POS_SMALL_BOTTOM:
                        photo.getLayoutParams().width = smallImgW;
                        photo.getLayoutParams().height = smallImgH;
                        param = new LinearLayout.LayoutParams(itemWidth - bgMargin, (int) itemH);
                        break;
                }
                v.setLayoutParams(param);


                // Same member-group check as onItemClick, applied to this featured product.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dao<SiteData, Integer> siteDao = SiteData.getDao(getActivity());
                        SiteData siteData = SiteData.queryFirst(siteDao, ((BaseActivity) getActivity()).mSiteid);

                        if (siteData != null && siteData.limit_watch_enable) {
                            if (prod.member_auth != null && prod.member_auth.size() > 0) {
                                Member currentMember = Config.getInstance(getActivity()).getMember();
                                if (currentMember == null || !prod.member_auth.contains(currentMember.group_id)) {
                                    WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_watch));
                                    return;
                                }
                            }
                        }

                        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                        intent.putExtra("prod", prod);
                        startActivity(intent);
                    }
                });

                FrameLayout frmInquiry = (FrameLayout) v.findViewById(R.id.frmInquiry);
                Dao<SiteData, Integer> siteDao = SiteData.getDao(getActivity());
                SiteData siteData = SiteData.queryFirst(siteDao, ((BaseActivity) getActivity()).mSiteid);
                // The inquiry button is hidden only when a SiteData row exists and disables
                // inquiries; otherwise its marked state comes from saved OrderDetail rows for this
                // site and product.
                if (siteData != null && !siteData.inquiry_enable) {
                    frmInquiry.setVisibility(View.GONE);
                } else {
                    List<OrderDetail> listInquirySaved = OrderDetail.queryByPid(OrderDetail.getDao(getActivity()), BaseActivity.mSiteid, prod.id);
                    if (listInquirySaved != null && listInquirySaved.size() > 0) {
                        ((BaseActivity) getActivity()).showClickedUI(frmInquiry, false);
                    } else {
                        ((BaseActivity) getActivity()).showNonClickedUI(frmInquiry, false);
                    }
                    frmInquiry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onInquireClick(view, prod);
                        }
                    });
                }

                final FrameLayout frmCollection = (FrameLayout) v.findViewById(R.id.frmCollection);
                // The click handler queries the database again at click time instead of reusing
                // dbCollection, so the toggle follows changes made after the view was built.
                if (siteData != null && !siteData.collection_enable) {
                    frmCollection.setVisibility(View.GONE);
                } else {
                    CollectionContent dbCollection = CollectionContent.queryByPid(CollectionContent.getDao(getActivity()), BaseActivity.mSiteid, prod.id);
                    if (dbCollection != null)
                        ((BaseActivity) getActivity()).showClickedUI(frmCollection, false);
                    else
                        ((BaseActivity) getActivity()).showNonClickedUI(frmCollection, false);
                    frmCollection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CollectionContent savedCollection = CollectionContent.queryByPid(CollectionContent.getDao(getActivity()), BaseActivity.mSiteid, prod.id);
                            if (savedCollection == null)
                                onCollectionClick(view, prod, true);
                            else
                                onCollectionClick(view, prod, false);
                        }
                    });
                }

                final ImageView mark = (ImageView) v.findViewById(R.id.imgMark);
                ImageSize targetSize = new ImageSize(photo.getLayoutParams().width, photo.getLayoutParams().height);
                ImageViewAware imageViewAware = new ImageViewAware(photo);
                // The image is decoded to the slot's target size, with no_data as the placeholder
                // and ReleaseBitmap as the loading listener.
                mImageLoader.displayImage(prod.thumb, imageViewAware, InitImageLoader.getOptions(R.mipmap.no_data), targetSize, ProductActivity.ReleaseBitmap.getInstance(), null);
                title.setText(prod.title);
                setMark(mark, prod);
            }
        }
        return v;
    }

    private View setImgTop(View mImgHead) {
        // An existing container is emptied and reused, so the same view object keeps its place in
        // the frame; mlinearLayoutTop must already exist.
        if (mImgHead == null) {
            mImgHead = new LinearLayout(getActivity());
        } else {
            ((LinearLayout) mImgHead).removeAllViews();
        }
        ImageView img = new ImageView(getActivity());
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The row is measured unspecified, laid out at its measured size less one bg_margin in
        // width, and drawn into an RGB_565 bitmap shown centre-cropped. A row measuring zero width
        // or height leaves the container empty.
        mlinearLayoutTop.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int wid = (mlinearLayoutTop.getMeasuredWidth() - bgMargin);
        if (wid > 0 && mlinearLayoutTop.getMeasuredHeight() > 0) {
            // 將上方區塊繪製成點陣圖作為背景
            Bitmap b = Bitmap.createBitmap(wid, mlinearLayoutTop.getMeasuredHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(b);
            mlinearLayoutTop.layout(0, 0, wid, mlinearLayoutTop.getMeasuredHeight());
            mlinearLayoutTop.draw(canvas);
            img.setImageBitmap(b);
            ((LinearLayout) mImgHead).addView(img);
            System.gc();
        }
        return mImgHead;
    }
}
