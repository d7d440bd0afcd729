package com.melmelin.mapp.view.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.HeaderGridView;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.NewsDetailActivity;
import com.melmelin.mapp.view.adapter.NewsAdapter;

import java.util.List;

/**
 * 功能:消息
 */
public class NewsFragment extends BaseFragment implements NewsAdapter.ItemClickListener{

    private final String TAG = getClass().getSimpleName();

    //消息列表
    private HeaderGridView mNewsGrid;
    //消息列表Adapter
    private NewsAdapter mNewsAdapter;

    //最新消息
    private News mTopNew;
    //消息列表
    private List<News> mNewsList;
    //LinearLayout
    private LinearLayout mlinearLayoutTop;
    //头部View
    private View mTopView;
    //头部背景
    private View mBgTop;

    //Image
    private ImageLoader mImageLoader;

    //头部高度
    private int mHeadHeight = 0;
    //GridView滚动Y值
    private int mOldY = 0;

    //头部移到titleBar到顶部
    private boolean isTopViewTop = false;
    //头部背景已最小化隐藏
    private boolean isTopViewHide = false;
    //按了TitleBar过滤按钮
    private boolean isFilter = false;

    //头部背景是否隐藏
    boolean isTopBgHide = true;

    //新闻下载完毕，得到屏幕宽度deciceWidth,topViewHeight，头部重新刷新
    //屏幕宽度
    int deciceWidth = -1;
    //背景图片Margin
    int bgMargin = -1;
    //TextSize-main
    float txMainSize = -1;
    //TextSize-main-pixel
    float txMainPx = -1;
    //TextSize-sub
    float txSubSize = -1;
    //TextSize-sub-pixel
    float txSubPx = -1;
    //头部HeadView高度
    int topViewHeight = -1;

    //FrameLayout
    private FrameLayout mOutFragment;
    //背景
    private FrameLayout mFrameLayout;

    /**
     * Leaves mTopNew and mNewsList null, so a fragment built this way has no header card and no
     * list data.
     */
    public NewsFragment(){

    }

    /**
     * The lint suppression covers this non-default constructor; the values live only in fields and
     * are not put in an arguments Bundle.
     */
    @SuppressLint("ValidFragment")
    public NewsFragment(News topNew, List<News> newsList){
        mTopNew = topNew;
        mNewsList = newsList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //布局挂到背景
        if(mFrameLayout==null) {
            // Built only once and returned again on later calls, so the inflated layout and
            // everything added to it later are kept across view recreation.
            mFrameLayout = new FrameLayout(getActivity());
            // With a null parent the root's layout_ attributes are not applied; the FrameLayout
            // supplies its own default params when the view is added.
            View view = inflater.inflate(R.layout.fragment_headgrid, null);
            mFrameLayout.addView(view);
        }
        return mFrameLayout;
    }

    @Override
    protected void initView(View view) {
        mNewsGrid = (HeaderGridView) view.findViewById(R.id.headGrid);
        mOutFragment = (FrameLayout) view.findViewById(R.id.outFragment);
        // Style 1 swaps the layout background for a solid main colour; setTopView and setData
        // check the same flag for their colours.
        if(BaseActivity.mStyle==1){
            mOutFragment.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        }
    }

    @Override
    protected void initVars(){
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(getActivity()));
    }

    @Override
    protected void setListener() {
        // Needs mNewsGrid, which initView looks up.
        mNewsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG,"onScrollStateChanged start, scrollState="+scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d(TAG,"onScroll start ");

                //还没初始化完成
                if(mlinearLayoutTop==null){
                    return;
                }

                //得到滚动Y轴值
                int scrollY = getGridScrollY();

                //超过头部高度，并且背景是可见的
                if(scrollY>mHeadHeight&&mBgTop.getVisibility()==View.VISIBLE){
                    //背景全透明时候，用截图
                    if(mBgTop.getAlpha()==0&&isTopBgHide){
                        mBgTop = setImgTop(mBgTop);
                    }
                    //隐藏文字区
                    mlinearLayoutTop.setVisibility(View.INVISIBLE);
                    //显示头部背景
                    mBgTop.setAlpha(1);
                    isTopBgHide = false;
                }else{
                    //显示文字区
                    mlinearLayoutTop.setVisibility(View.VISIBLE);
                    //100毫秒后隐藏头部背景
                    mBgTop.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBgTop.setAlpha(0);
                            isTopBgHide = true;
                        }
                    },100);
                }

                //处理向上滚动
                if(scrollY-mOldY<0){
                    //显示头部（包括TabLayout）
                    ((BaseActivity)getActivity()).showAppBarBg();
                    ((BaseActivity)getActivity()).showAppBar();
                }else if(scrollY-mOldY>0){
                    //超过头部TitleBar高度，隐藏头部TitleBar
                    if(scrollY>mHeadHeight+mAppBarHeight&&mBgTop.getVisibility()==View.VISIBLE){
                        //隐藏TitleBar
                        ((BaseActivity)getActivity()).hideAppBarBg();
                        //头部View黏在头部顶部
                        moveTopViewToTop();
                    }
                    //超过2个高度，隐藏头部（包括TabLayout）
                    if(scrollY>mHeadHeight+mAppBarHeight*2){
                        ((BaseActivity)getActivity()).hideAppBar();
                    }
                }
                //低于高度，显示头部
                if(scrollY<mHeadHeight+mAppBarHeight){
                    ((BaseActivity)getActivity()).showAppBarBg();
                    // Guarded by isTopViewTop, so this only animates when the snapshot is pinned;
                    // repeated scroll events below the band do nothing.
                    moveTopViewToOriginal();
                }
                //低于高度，显示头部
                if(scrollY<mHeadHeight+mAppBarHeight*2){
                    ((BaseActivity)getActivity()).showAppBar();
                }

                //当移到1.5个头部高度时，动画隐藏头部背景
                if(scrollY>1.5*mHeadHeight){
                    // With mHeadHeight 1248 this fires past 1872; moveTopViewHide returns early
                    // once isTopViewHide is set.
                    moveTopViewHide();
                }

                //当从1.5个头部高度向上移动，并且头部背景可见时，移出头部背景的隐藏
                if(scrollY<1.5*mHeadHeight&&mBgTop.getVisibility()==View.VISIBLE){
                    // moveTopViewShow returns unless the snapshot is minimized, so it only runs
                    // once when scrolling back below 1.5 header heights.
                    moveTopViewShow();
                }

                //记录上一次Y值
                mOldY = scrollY;
            }
        });

    }

    @Override
    protected void setData(){
        Log.d(TAG,"setData start");

        //背景图片左右Margin
        bgMargin = getResources().getDimensionPixelSize(R.dimen.bg_margin);
        //TitleText文本
        txMainSize = ((BaseActivity)getActivity()).getTextSize(1);
        // getTextSize returns an sp value that setTopView passes to setTextSize as is; the pixel
        // form is only used to estimate the header's height.
        txMainPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, txMainSize, getResources().getDisplayMetrics());
        txSubSize = ((BaseActivity)getActivity()).getTextSize(2);
        txSubPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, txSubSize, getResources().getDisplayMetrics());

        //屏幕宽度
        deciceWidth = getResources().getDisplayMetrics().widthPixels;
        //TopView高度
        topViewHeight =(int) (deciceWidth/5*3 + 3.0*txMainPx + 6.0*txSubPx + 5*bgMargin + getResources().getDimensionPixelSize(R.dimen.news_shadowbar_height));
        //头部高度(头部高度 = TopView高度 + 上标题栏高度)
        mHeadHeight = topViewHeight+mAppBarHeight;

        // Putting the snapshot at index 0 below adds a child, so a container that started with one
        // child skips this block on later calls and keeps the existing header.
        if(mOutFragment.getChildCount()<=1){
            //LinearLayout
            mlinearLayoutTop = new LinearLayout(getActivity());
            if(BaseActivity.mStyle==1){
                mlinearLayoutTop.setBackgroundResource(0);
                mlinearLayoutTop.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            }else{
                mlinearLayoutTop.setBackgroundResource(R.mipmap.bg);
            }
            mlinearLayoutTop.setOrientation(LinearLayout.HORIZONTAL);
            // Height is topViewHeight plus mAppBarHeight; the top padding below reserves that
            // extra band under the app bar so the card sits just beneath it.
            mlinearLayoutTop.setLayoutParams(new ViewGroup.LayoutParams(deciceWidth, mHeadHeight));
            mlinearLayoutTop.requestLayout();
            //头部上PaddingTop
            mlinearLayoutTop.setPadding(0,mAppBarHeight,0,0);
            //TopView
            mTopView = setTopView();
            //加到LinearLayout
            if(mTopView!=null){
                mlinearLayoutTop.addView(mTopView);
            }
            //没有头部消息，隐藏
            if(mTopNew==null){
                // With no top news the whole outer container, snapshot included, is hidden.
                mOutFragment.setVisibility(View.GONE);
            }
        }

        //头部View
        if(mNewsGrid.getHeaderViewCount()==0){
            // Added only once, so repeated setData calls do not stack headers.
            mNewsGrid.addHeaderView(mlinearLayoutTop);
        }
        //删除旧的头部背景View
        if(mOutFragment.getChildCount()>=2){
            // The old snapshot container is removed before it is re-added below; adding a view
            // that still has a parent throws IllegalStateException, and setImgTop reuses the same
            // instance.
            mOutFragment.removeView(mOutFragment.getChildAt(0));
        }
        //Adapter新闻适配器
        if(mNewsAdapter==null){
            // Created once; later calls only notify, so the adapter keeps the list and top news it
            // got the first time.
            mNewsAdapter = NewsAdapter.getInstance(getActivity(), mNewsList, mTopNew, this);
            mNewsGrid.setAdapter(mNewsAdapter);
        }else{
            mNewsAdapter.notifyDataSetChanged();
        }

        //置顶位图
        mBgTop = setImgTop(mBgTop);
        //第一个Add到FrameLayout
        mOutFragment.addView(mBgTop, 0);

        Log.d(TAG,"mBgTop="+mBgTop);
        Log.d(TAG,"mlinearLayoutTop="+mlinearLayoutTop);
    }

    /**
     * 查看详情
     * @param news
     */
    @Override
    public void onItemClick(News news) {
        //验证是否授权查看
        Dao<SiteData, Integer> dao = SiteData.getDao(getActivity());
        //验证会员
        SiteData siteData = SiteData.queryFirst(dao, BaseActivity.mSiteid);
        // Access is checked only when the site turns on limited viewing and the item lists member
        // groups. For example, with member_auth holding groups 2 and 5, a member in group 5 gets
        // through, while a missing member or one in group 3 sees the warning and nothing opens.
        if(siteData!=null&&siteData.limit_watch_enable&&news.member_auth!=null&&news.member_auth.size()>0){
            boolean bRet = false;
            Member member = Config.getInstance(getActivity()).getMember();
            if(member!=null&&news.member_auth.contains(member.group_id)){
                bRet = true;
            }
            if(!bRet){
            //没有权限提示
            WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_watch));
            return;
            }
        }

        //内容详情Activity
        Intent intent = new Intent(getActivity(),NewsDetailActivity.class);
        // The title doubles as the detail screen's app bar title; the whole News object goes in as
        // an extra.
        intent.putExtra("app_bar_title", news.title);
        intent.putExtra("news",news);
        startActivity(intent);
    }

    /**
     * 新建消息列表
     * @param topNew 头部置顶消息
     * @param newsList 消息列表
     * @return 消息列表
     */
    public static NewsFragment getInstance(News topNew, List<News> newsList){
        return new NewsFragment(topNew, newsList);
    }

    public void filter(String str){
        Log.d(TAG,"filter start, filterString="+str);
        // Null or empty text restores the header to full height and opacity. Any other text
        // collapses it to mAppBarHeight, makes it transparent, minimizes the snapshot and sets
        // isFilter. Both branches need mlinearLayoutTop from setData.
        if(str==null||str.length()<=0){//清空
            if(mBgTop!=null) mBgTop.setVisibility(View.VISIBLE);
            mlinearLayoutTop.getLayoutParams().height = topViewHeight+mAppBarHeight;
            mlinearLayoutTop.setAlpha(1);
        }else{
            Log.d(TAG,"mBgTop="+mBgTop);
            Log.d(TAG,"mlinearLayoutTop="+mlinearLayoutTop);
            if(mBgTop!=null) mBgTop.setVisibility(View.GONE);
            mlinearLayoutTop.getLayoutParams().height = mAppBarHeight;
            mlinearLayoutTop.setAlpha(0);
            moveTopViewHide();
            // Read by moveTopViewShow, which then also unpins the snapshot when the header is
            // shown again.
            isFilter = true;
        }
        mNewsGrid.smoothScrollToPosition(-1);
        // Android's Filter.filter runs asynchronously, so the list updates after this returns.
        if(mNewsAdapter!=null) mNewsAdapter.getFilter().filter(str);
    }

    /**
     * 头部View
     */
    private View setTopView(){
        View topView = null;
        // Returns null when there is no top news; setData then adds nothing to the header.
        if(mTopNew!=null) {
            Log.d(TAG,"setTopView start");
            //新闻Item布局
            topView = LayoutInflater.from(getActivity()).inflate(R.layout.item_news, null);
            //条目Item布局控件赋值
            ImageView mImgPhoto = (ImageView) topView.findViewById(R.id.imgPhoto);
            TextView mTitleTv = (TextView) topView.findViewById(R.id.titleTv);
            mTitleTv.setTextSize(txMainSize);
            TextView mDateTv = (TextView) topView.findViewById(R.id.dateTv);
            mDateTv.setTextSize(txSubSize);
            TextView mDescTv = (TextView) topView.findViewById(R.id.descTv);
            mDescTv.setTextSize(txSubSize);
            //显示箭头
            ImageView mImgMore = (ImageView) topView.findViewById(R.id.imgMore);
            mImgMore.setVisibility(View.VISIBLE);
            //隐藏阴影条
            ImageView shadowBarImg = (ImageView)topView.findViewById(R.id.shadowBarImg);
            shadowBarImg.setVisibility(View.GONE);

            mTitleTv.setText(mTopNew.title);
            //时间数据格式化，inputtime格式为2016-06-08-11:44:22
            //去掉零值时间，比如2016-06-08-00:00:00变成2016-06-08
            if(mTopNew.inputtime.contains("-00:00:00")){
                // These replacements change the shared News object in place; after one pass no
                // dashes are left, so later calls leave the text as it is.
                mTopNew.inputtime = mTopNew.inputtime.replace("-00:00:00","");
            }
            //替换"-"分隔符，比如2016-06-08变成2016 06 08
            if(mTopNew.inputtime.contains("-")){
                mTopNew.inputtime = mTopNew.inputtime.replace("-", " ");
            }
            mDateTv.setText(mTopNew.inputtime);
            // The content is rendered as HTML rather than shown as raw text.
            mDescTv.setText(Html.fromHtml(mTopNew.content));
            mImageLoader.displayImage(mTopNew.thumb, mImgPhoto, InitImageLoader.getOptions(R.mipmap.no_data));

            //图片高度为宽度的3/5
            mImgPhoto.getLayoutParams().width = deciceWidth;
            // Same truncating formula as in topViewHeight, so the image fits the space reserved
            // for it: 1080 gives 648.
            mImgPhoto.getLayoutParams().height = deciceWidth/5*3;

            //设置布局
            LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(deciceWidth, topViewHeight);
            topView.setLayoutParams(params);
            // Tapping the card goes through the same access check as list items.
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //查看详情
                    onItemClick(mTopNew);
                }
            });

            //头部消息有数据
            Log.d(TAG,"mTopNew != null");
            ImageView markImg= (ImageView) topView.findViewById(R.id.imgMark);
            mTitleTv.setText(mTopNew.title);
            setMark(markImg, mTopNew);
            if(BaseActivity.mStyle==1){
                mTitleTv.setTextColor(getResources().getColor(R.color.tx_white));
                mDateTv.setTextColor(getResources().getColor(R.color.tx_white));
                mDescTv.setTextColor(getResources().getColor(R.color.tx_white));
                mImgPhoto.setBackgroundColor(getResources().getColor(android.R.color.black));
            }
        }
        return topView;
    }

    /**
     * 显示标志
     */
    private void setMark(ImageView imgView, News news){
        imgView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.item_mark_size);
        imgView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.item_mark_size);
        imgView.setVisibility(View.VISIBLE);
        // Visible only for hot items; otherwise the view is set to GONE so it takes no space.
        if(news.hot_prod){
            //热门
            imgView.setImageResource(R.mipmap.mark_hot);
            return;
        }else{
            imgView.setVisibility(View.GONE);
        }
    }

    /**
     * 得到截图
     * @return
     */
    private View setImgTop(View view){
        LinearLayout linearLayout = null;
        // The first call creates the container. Later calls clear and refill the same instance,
        // which is why callers assign the return value back to mBgTop. The cast assumes the
        // container was made here.
        if(view==null){
            linearLayout = new LinearLayout(getActivity());
            //必须副值出来，不然不能保存引用地址
            view = linearLayout;
            linearLayout.setOrientation(LinearLayout.VERTICAL);
        }else{
            linearLayout = (LinearLayout) view;
            linearLayout.removeAllViews();
        }
        //图片
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A spec of 0 is UNSPECIFIED, so the header reports its own desired size; layout then
        // places it at the origin so draw has valid bounds.
        mlinearLayoutTop.measure(0,0);
        int width = mlinearLayoutTop.getMeasuredWidth();
        // An empty header (no top news) may measure zero wide and leaves the container empty.
        if(width<=0) return view;
        Bitmap bitmap = Bitmap.createBitmap (width,
                mlinearLayoutTop.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas (bitmap);
        mlinearLayoutTop.layout(0, 0, width, mlinearLayoutTop.getMeasuredHeight());
        mlinearLayoutTop.draw(canvas);
        imageView.setImageBitmap(bitmap);
        linearLayout.addView(imageView);
        // Asks for a collection after making a full-header ARGB_8888 bitmap, which takes 4 bytes
        // per pixel, so 1080×1248 is about 5.4 MB.
        System.gc();
        return view;
    }

    private void moveTopViewToTop(){
        // isTopViewTop makes the pin start once per change, though onScroll calls this on every
        // event above the band.
        if(!isTopViewTop){
            Log.d(TAG,"moveTopViewToTop start");
            isTopViewTop = true;
        }else{
            return;
        }
        //向上移动
        TranslateAnimation trans = new TranslateAnimation(0, 0, 0, 0-mAppBarHeight);
        trans.setDuration(300);

        AnimationSet set = new AnimationSet(false);

        // Fill-after keeps the snapshot shifted up by mAppBarHeight after the 300 ms slide.
        set.setFillAfter(true);
        set.addAnimation(trans);
        //已最小化
        if(isTopViewHide){
            // A new animation replaces the running set, including the minimize scale, so when
            // minimized a zero-length 0-to-0 alpha keeps the snapshot hidden during the slide.
            AlphaAnimation alph= new AlphaAnimation(0f, 0f);
            alph.setDuration(0);
            set.addAnimation(alph);
        }
        mBgTop.startAnimation(set);
    }

    private void moveTopViewToOriginal(){
        if(isTopViewTop){
            Log.d(TAG,"moveTopViewToOriginal start");
            isTopViewTop = false;
        }else{
            return;
        }
        //向下移动
        TranslateAnimation trans = new TranslateAnimation(0,
                0, 0-mAppBarHeight, 0);
        trans.setDuration(300);

        AnimationSet set = new AnimationSet(false);

        set.setFillAfter(true);
        set.addAnimation(trans);

        //已最小化
        if(isTopViewHide){
            AlphaAnimation alph= new AlphaAnimation(0f, 0f);
            alph.setDuration(0);
            set.addAnimation(alph);
        }
        mBgTop.startAnimation(set);

    }

    private void moveTopViewShow(){
        // Only restores a minimized snapshot that is still visible; filter sets it to GONE, which
        // blocks this path.
        if(!isTopViewHide||mBgTop.getVisibility()!=View.VISIBLE){
            return;
        }
        Log.d(TAG,"moveTopViewShow start, isFilter="+isFilter);
        isTopViewHide = false;

        //向上移动0
        TranslateAnimation trans = new TranslateAnimation(0, 0, 0-mAppBarHeight, 0-mAppBarHeight);
        trans.setDuration(0);

        // The snapshot stays transparent for 100 ms while the restore animation begins.
        mBgTop.setAlpha(0);
        mBgTop.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBgTop.setAlpha(1);
            }
        }, 100);
        Animation scaleOriginal = AnimationUtils.loadAnimation(getActivity(),R.anim.top_view_original);

        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        set.addAnimation(trans);
        set.addAnimation(scaleOriginal);

        mBgTop.startAnimation(set);

        //最大化
        if(isFilter){
            isFilter = false;
            // Forces the pinned flag so moveTopViewToOriginal passes its guard and slides the
            // snapshot back down after a filter.
            isTopViewTop = true;
            moveTopViewToOriginal();
        }
    }

    private void moveTopViewHide(){
        if(isTopViewHide){
            return;
        }
        Log.d(TAG,"moveTopViewHide start");
        isTopViewHide = true;

        //向上移动0
        TranslateAnimation trans = new TranslateAnimation(0,
                0, 0-mAppBarHeight, 0-mAppBarHeight);
        trans.setDuration(0);

        Animation scaleMin = AnimationUtils.loadAnimation(getActivity(),R.anim.top_view_smaller);

        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        set.addAnimation(trans);
        set.addAnimation(scaleMin);

        mBgTop.startAnimation(set);
    }

    /**
     * 得到GridView的Y滚动高度
     * @return
     */
    public int getGridScrollY() {
        // Child 0 is the first visible view, so an empty grid returns 0.
        View c = mNewsGrid.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = mNewsGrid.getFirstVisiblePosition();
        int top = c.getTop();
        // Treats every row as tall as the first visible child and adds mHeadHeight. With position
        // 2, height 400, top -100 and mHeadHeight 1248: 100 + 800 + 1248 = 2148.
        return -top + firstVisiblePosition
                * c.getHeight() + mHeadHeight;
    }

}
