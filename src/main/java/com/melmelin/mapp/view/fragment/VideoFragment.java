/*
 * Shows a grid or list of videos beneath an optional header card for a featured top video. setData
 * sizes and builds the header, attaches it to the HeaderGridView, creates the adapter once, and
 * paints a bitmap snapshot of the header into mBgTop, which sits behind the other children of
 * mOutFragment. On each scroll, the listener measures the scroll offset and swaps the live header
 * for that snapshot. It also shows or hides the activity's app bar and slides or shrinks the
 * snapshot with view animations. The flags isTopViewTop, isTopViewHide and isTopBgHide, plus
 * mOldY, carry state between scroll events so each animation starts only once per transition.
 * filter and onReStart rebuild the header, and the header's buttons gate playback and download on
 * member groups.
 */
package com.melmelin.mapp.view.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.HeaderGridView;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.VideoActivity;
import com.melmelin.mapp.view.activity.VideoOnlyActivity;
import com.melmelin.mapp.view.activity.VideoYoutubeActivity;
import com.melmelin.mapp.view.adapter.VideoAdapter;

import java.io.File;
import java.util.List;

/**
 * The host activity must be a VideoActivity, because setData casts to it to read the view style.
 * Everything else goes through BaseActivity.
 */
public class VideoFragment extends BaseFragment {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Site settings row for the current site, read in initVars. When it is null or its
	 * limit_watch_enable is false, play and download skip the member-group check.
	 */
	private SiteData mSiteData;
	private HeaderGridView mVideoGrid;
	private FrameLayout mOutFragment;
	private LinearLayout mlinearLayoutTop;
	private View mTopView, mBgTop;
	private FrameLayout mFrameLayout;
	private VideoAdapter mVideoAdapter;
	/**
	 * Equals topViewHeight plus mAppBarHeight, and every scroll threshold is measured from it. It
	 * stays 0 until setData runs.
	 */
	private int mHeadHeight = 0;
	/**
	 * mOldY holds the scroll offset from the previous onScroll call, used only to tell scroll
	 * direction.
	 */
	private int mOldY = 0, mViewStyle;
	/**
	 * isTopViewTop records that the snapshot has been slid up by the app bar height. isTopViewHide
	 * records that it has been shrunk away. Each move method checks these flags, so repeated
	 * scroll events do not restart its animation.
	 */
	private boolean isTopViewTop = false, isTopViewHide = false, isFilter = false;
	/**
	 * True while the snapshot is transparent. The next scroll past the header then re-renders it
	 * before showing it.
	 */
	boolean isTopBgHide = true;
	private ImageLoader mImageLoader;
	/**
	 * Download button of the header card, kept so resetVideoDownloadBt can update it later. It
	 * stays null when there is no top video.
	 */
	private RippleView mRpDownload;

	public VideoFragment() {}

	/**
	 * Both values are kept only in fields. An instance built by the no-argument constructor has
	 * both null, and setData then shows the no-data text.
	 */
	@SuppressLint("ValidFragment")
	public VideoFragment(Video mTopVideo, List<Video> mVideoList) {
		Log.d(TAG, "VideoFragment start");
		this.mTopVideo = mTopVideo;
		this.mVideoList = mVideoList;

	}

	/**
	 * 供 Fragment 建立 Layout 時使用
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView start");
		// Builds the frame once and returns the same instance on later calls. The grid, header and
		// snapshot therefore survive view recreation.
		if (mFrameLayout == null) {
			mFrameLayout = new FrameLayout(getActivity());
			View v = inflater.inflate(R.layout.fragment_headgrid, null);
			mFrameLayout.addView(v);
		}
		return mFrameLayout;
	}

	/**
	 * 用來 初始化 ui 控件
	 */
	@Override
	protected void initView(View v) {
		Log.d(TAG, "initView start");
		mVideoGrid = (HeaderGridView) v.findViewById(R.id.headGrid);
		mOutFragment = (FrameLayout) v.findViewById(R.id.outFragment);
	}

	/**
	 * 用來初始化變數
	 */
	@Override
	protected void initVars() {
		Log.d(TAG, "initVars start");
		// Initialises the shared ImageLoader with this app's config before setTopView asks it to
		// display the thumbnail.
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(InitImageLoader.getImgConfig(getActivity()));
		Dao<SiteData, Integer> siteDataDao = SiteData.getDao(getActivity());
		BaseActivity a = (BaseActivity) getActivity();
		// Loads the first SiteData row for the site id held statically on BaseActivity.
		mSiteData = SiteData.queryFirst(siteDataDao, BaseActivity.mSiteid);
	}

	/**
	 * 設置 view 的 listener
	 */
	@Override
	protected void setListener() {
		Log.d(TAG, "setListener start");
		mVideoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Stays inert until setData has built the header. On the no-data path it never is
				// built.
				if (mlinearLayoutTop == null) return;
				int scrollY = getGridScrollY();
				// Example with mHeadHeight 1000: at rest scrollY is 1000, so moving even 1 px down
				// takes this branch. The snapshot then replaces the live header.
				if (scrollY > mHeadHeight && mBgTop.getVisibility() == View.VISIBLE) {
					// Re-renders the snapshot only when it was hidden, so it picks up changes made
					// to the header since the last render.
					if (mBgTop.getAlpha() == 0 && isTopBgHide)
						mBgTop = setImgTop(mBgTop);
					mlinearLayoutTop.setVisibility(View.INVISIBLE);
					mBgTop.setAlpha(1);
					isTopBgHide = false;
				} else {
					mlinearLayoutTop.setVisibility(View.VISIBLE);
					
					// Fades the snapshot out only after 100 ms, giving the live header time to
					// become visible first. It also re-arms re-rendering for the next scroll.
					mBgTop.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBgTop.setAlpha(0);
							isTopBgHide = true;
						}
					}, 100);
				}
				// A smaller offset than last time means the content moved back toward the top, so
				// the app bar returns.
				if (scrollY - mOldY < 0) {// 往上滑
					((BaseActivity) getActivity()).showAppBarBg();
					((BaseActivity) getActivity()).showAppBar();
				} else if (scrollY - mOldY > 0) { // 往下滑
					if (scrollY > mHeadHeight + mAppBarHeight && mBgTop.getVisibility() == View.VISIBLE) {// 隐藏头部
						((BaseActivity) getActivity()).hideAppBarBg();
						moveTopViewToTop();
					}
					if (scrollY > mHeadHeight + mAppBarHeight * 2) {
						((BaseActivity) getActivity()).hideAppBar();
					}
				}

				// These checks run regardless of direction, so dropping back under either
				// threshold always restores the app bar background and the bar.
				if (scrollY < mHeadHeight + mAppBarHeight) {
					((BaseActivity) getActivity()).showAppBarBg();
					moveTopViewToOriginal();
				}

				if (scrollY < mHeadHeight + mAppBarHeight * 2) {
					((BaseActivity) getActivity()).showAppBar();
				}
				// Using the same example, the snapshot shrinks past 1500 (500 px scrolled) and
				// reappears below it. At exactly 1500 neither call runs.
				if (scrollY > mHeadHeight * 1.5)
					moveTopViewHide();

				if(scrollY < mHeadHeight * 1.5 && mBgTop.getVisibility() == View.VISIBLE)
					moveTopViewShow();
				
				mOldY = scrollY;
			}
		});
	}

	/**
	 * 用來設置 view 的內容資料
	 */

	private Video mTopVideo;
	private List<Video> mVideoList;
	/**
	 * These stay at -1 until setData computes them. resetGridHead and setTopView read them, so the
	 * header must be built only after that point.
	 */
	int deciceWidth = -1, bgMargin = -1;
	float txMainSize = -1, txMainPx = -1, txSubSize = -1, txSubPx = -1;
	int topViewHeight = -1;

	@Override
	protected void setData() {
		Log.d(TAG, "setData start");
		// With no top video and no list items, only the no-data text is shown. mlinearLayoutTop
		// stays null, which keeps the scroll listener idle.
		if (mTopVideo == null && (mVideoList == null || mVideoList.size() <= 0)) {
			showNoData();
			return;
		}

		bgMargin = getResources().getDimensionPixelSize(R.dimen.bg_margin);
		txMainSize = ((BaseActivity) getActivity()).getTextSize(1);
		txMainPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, txMainSize, getResources().getDisplayMetrics());
		txSubSize = ((BaseActivity) getActivity()).getTextSize(2);
		txSubPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, txSubSize, getResources().getDisplayMetrics());
		// (螢幕寬度) + (首圖寬度) +(標題高度) +(大圖和標題間隔) +(shadow高度)
		deciceWidth = getResources().getDisplayMetrics().widthPixels;
		// The 16:9 image height uses integer division: width 1080 gives 1080/16 = 67, times 9 =
		// 603. Then add three main-text and three sub-text heights, seven margins and the shadow
		// bar. With text 48 and 42 px, margin 10 and shadow 6, that is 603+144+126+70+6 = 949.
		topViewHeight = (int) ((deciceWidth / 16 * 9) + txMainPx * 3.0 + txSubPx * 3.0 + (bgMargin * 7) + getResources().getDimensionPixelSize(R.dimen.news_shadowbar_height));

		// The app bar height is added because resetGridHead pads the header's top by that amount.
		mHeadHeight = topViewHeight + mAppBarHeight;

		// The header is built only while mOutFragment holds at most one child, that is, before a
		// snapshot has been inserted at index 0. Later calls reuse the existing header.
		if (mOutFragment.getChildCount() <= 1) mlinearLayoutTop = resetGridHead(mTopVideo == null);

		if (mVideoGrid.getHeaderViewCount() == 0) mVideoGrid.addHeaderView(mlinearLayoutTop);

		// On repeat calls, this removes the previous snapshot at index 0 before a new one is
		// inserted below. The frame therefore holds at most one snapshot.
		if (mOutFragment.getChildCount() >= 2) mOutFragment.removeView(mOutFragment.getChildAt(0));

		// The adapter and column count are set only on the first call. Later calls just refresh
		// the existing adapter.
		if (mVideoAdapter == null) {

			Log.d(TAG, "mVideoList.size()=" + mVideoList.size());
			Log.d(TAG, "mTopVideo=" + mTopVideo);
			switch (((VideoActivity)getActivity()).getViewStyle()) {
			case VideoActivity.VIEW_GRID:
				mVideoGrid.setNumColumns(2);
				break;
			case VideoActivity.VIEW_LIST:
				mVideoGrid.setNumColumns(1);
				break;
			default:
				break;
			}
			mVideoAdapter = VideoAdapter.getInstance(getActivity(), ((VideoActivity)getActivity()).getViewStyle(), mVideoList, mTopVideo);
			mVideoGrid.setAdapter(mVideoAdapter);
		} else mVideoAdapter.notifyDataSetChanged();

		// 此View顯示在最後面
		mBgTop = setImgTop(mBgTop);
		// Index 0 places the snapshot beneath the grid in drawing order.
		mOutFragment.addView(mBgTop, 0);
		Log.d(TAG, "mBgTop=" + mBgTop);
		Log.d(TAG, "mlinearLayoutTop=" + mlinearLayoutTop);
	}

	/**
	 * 用來建立 Fragment
	 */
	public static VideoFragment getInstance(Video mTopVideo, List<Video> mVideoList) {
		Log.d("VideoFragment", "getInstance start");

		return new VideoFragment(mTopVideo, mVideoList);
	}

	// 無檔案時顯示
	public void showNoData() {
		Log.d(TAG, "showNoData start");
		// Existing children are hidden rather than removed before the centred message is added.
		for (int i = 0; i < mOutFragment.getChildCount(); i++) mOutFragment.getChildAt(i).setVisibility(View.GONE);

		TextView txNoData = new TextView(getActivity());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		txNoData.setLayoutParams(lp);
		txNoData.setTextSize(((BaseActivity) getActivity()).getTextSize(1));

		txNoData.setGravity(Gravity.CENTER);
		txNoData.setText(getString(R.string.no_data));
		// The top padding of one app-bar height keeps the message below the app bar.
		txNoData.setPadding(0, (int) getResources().getDimension(R.dimen.app_bar_size), 0, 0);
		if (BaseActivity.mStyle == 1) txNoData.setTextColor(getResources().getColor(R.color.tx_white));
		else txNoData.setTextColor(getResources().getColor(R.color.tx_gray));
		mOutFragment.addView(txNoData);
	}

	// return linearLayoutTop
	private LinearLayout resetGridHead(boolean noTopVideo) {
		Log.d(TAG, "resetGridHead start");
		mlinearLayoutTop = new LinearLayout(getActivity());
		mlinearLayoutTop.setBackgroundResource(R.mipmap.bg);
		mlinearLayoutTop.setOrientation(LinearLayout.HORIZONTAL);
		mlinearLayoutTop.requestLayout();
		mlinearLayoutTop.setPadding(0, mAppBarHeight, 0, 0);
		if (!noTopVideo) {
			mlinearLayoutTop.setLayoutParams(new ViewGroup.LayoutParams(deciceWidth, mHeadHeight));
			mTopView = setTopView();
			mlinearLayoutTop.addView(mTopView);
		} else mlinearLayoutTop.setLayoutParams(new ViewGroup.LayoutParams(deciceWidth, mAppBarHeight));

		return mlinearLayoutTop;
	}

	/**
	 * Reuses the given container after clearing it, or creates a vertical one when null. It then
	 * adds a single ImageView showing a picture of the current header.
	 */
	private View setImgTop(View view) {
		if (view == null) {
			view = new LinearLayout(getActivity());
			((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
		} else ((LinearLayout) view).removeAllViews();

		ImageView imgTop = new ImageView(getActivity());
		imgTop.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Measuring with 0 specs asks for the header's unconstrained size. Laying it out at that
		// size lets it draw into an off-screen canvas of the same dimensions. Bitmap.createBitmap
		// throws if either measured size is 0.
		mlinearLayoutTop.measure(0, 0);
		int w = mlinearLayoutTop.getMeasuredWidth();

		Bitmap bitmap = Bitmap.createBitmap(w, mlinearLayoutTop.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		mlinearLayoutTop.layout(0, 0, w, mlinearLayoutTop.getMeasuredHeight());
		mlinearLayoutTop.draw(canvas);
		imgTop.setImageBitmap(bitmap);
		((LinearLayout) view).addView(imgTop);

		System.gc();
		return view;
	}

	// 設置 TopView
	private View setTopView() {
		Log.d(TAG, "setTopView start");
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_video, null);
		ImageView imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);

		ImageView playImg = (ImageView) v.findViewById(R.id.playImg);
		// Makes the play icon a square of a quarter of the screen width, for example 270 px on a
		// 1080 px screen.
		playImg.getLayoutParams().width = getActivity().getResources().getDisplayMetrics().widthPixels / 4;
		playImg.getLayoutParams().height = getActivity().getResources().getDisplayMetrics().widthPixels / 4;
		TextView titleTv = (TextView) v.findViewById(R.id.titleTv);
		titleTv.setTextSize(txMainSize);
		TextView descTv = (TextView) v.findViewById(R.id.descTv);
		descTv.setTextSize(txSubSize);
		final RippleView rpCollection = (RippleView) v.findViewById(R.id.rpCollection);
		mRpDownload = (RippleView) v.findViewById(R.id.rpDownload);

		RippleView rpShare = (RippleView) v.findViewById(R.id.rpShare);
		rpShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sharing starts 100 ms after the click, once the click handler has returned.
				view.postDelayed(new Runnable() {
					public void run() {
						Video.shareVideo(getActivity(), mTopVideo, BaseActivity.mSiteid);
					}
				}, 100);
			}
		});

		if (mTopVideo != null) {
			Log.d(TAG, "mTopVideo != null");
			mImageLoader.displayImage(API.getYoutubeThumb(mTopVideo.youtubeid).toString(), imgPhoto, InitImageLoader.getOptions(R.mipmap.no_data));

			imgPhoto.getLayoutParams().width = deciceWidth;
			// The thumbnail gets the same 16:9 integer-division height that setData used when
			// computing topViewHeight.
			imgPhoto.getLayoutParams().height = (deciceWidth / 16) * 9;
			v.setLayoutParams(new LinearLayout.LayoutParams(deciceWidth, topViewHeight));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Video.onItemClick(mTopVideo);

				}
			});

			ImageView imgMark = (ImageView) v.findViewById(R.id.imgMark);

			titleTv.setText(mTopVideo.title);
			descTv.setText(Html.fromHtml(mTopVideo.content));

			setMark(imgMark, mTopVideo);

			// 影片播放鈕
			playImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mTopVideo == null) return;
					// The member check applies only when the site enables watch limits and the
					// video lists at least one allowed group. It then needs a logged-in member
					// whose group_id is in member_auth.
					if (mSiteData != null && mSiteData.limit_watch_enable && mTopVideo.member_auth != null && mTopVideo.member_auth.size() > 0) {
						Member m = Config.getInstance(getActivity()).getMember();

						if (m == null || !mTopVideo.member_auth.contains(m.group_id)) {
							WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_watch));
							return;
						}
					}
					// With no downloaded file, playback goes to the YouTube player by youtube_id.
					// Otherwise the local player opens by video id.
					if(Video.getVideoFile(mTopVideo.id) == null){
						Intent intent = new Intent(getActivity(), VideoYoutubeActivity.class);
						intent.putExtra("youtube_id", mTopVideo.youtubeid);
						getActivity().startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), VideoOnlyActivity.class);
						intent.putExtra("video_id", mTopVideo.id);
						startActivity(intent);
					}
				}
			});

			// 設置收藏按鈕

			CollectionContent c = CollectionContent.queryByPid(CollectionContent.getDao(getActivity()), BaseActivity.mSiteid, mTopVideo.id);
			// The initial collected state comes from the database. The click handler queries
			// again, so a change made elsewhere after the card was built is still respected.
			if (c != null) Video.showCollectionClickedUI(getActivity(), rpCollection, false);
			else Video.showCollectionNonClickedUI(getActivity(), rpCollection, false);

			rpCollection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CollectionContent c = CollectionContent.queryByPid(CollectionContent.getDao(getActivity()), BaseActivity.mSiteid, mTopVideo.id);
					// Passes true to add the video when no collection row exists, and false to
					// remove it otherwise.
					if (c == null) Video.onCollectionClick(getActivity(), v, mTopVideo, true);
					else Video.onCollectionClick(getActivity(), v, mTopVideo, false);
				}
			});

			// Sets the download button to its current file state without animation, right after
			// mRpDownload has been assigned.
			resetVideoDownloadBt(false);
			mRpDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same group gate as playback, but with the download-limit message.
					if (mSiteData != null && mSiteData.limit_watch_enable && mTopVideo.member_auth != null && mTopVideo.member_auth.size() > 0) {
						Member m = Config.getInstance(getActivity()).getMember();

						if (m == null || !mTopVideo.member_auth.contains(m.group_id)) {
							WarningAlert.showWarningAlert(getActivity(), getString(R.string.warning), getString(R.string.limit_download));
							return;
						}
					}
					if (Video.getVideoFile(mTopVideo.id) == null) Video.onDownloadClick(getActivity(), v, mTopVideo, true);
					else Video.onDownloadClick(getActivity(), v, mTopVideo, false);
				}
			});
		}
		return v;
	}

	/**
	 * hot_prod wins over hot2_prod. With neither flag set, the mark is removed from layout.
	 */
	private void setMark(ImageView imgMark, Video v) {
		imgMark.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.item_mark_size);
		imgMark.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.item_mark_size);

		imgMark.setVisibility(View.VISIBLE);

		if (v.hot_prod) {
			imgMark.setImageResource(R.mipmap.mark_hot);
		} else if (v.hot2_prod) {
			imgMark.setImageResource(R.mipmap.mark_promote);
		} else {
			imgMark.setVisibility(View.GONE);
		}
	}

	/**
	 * A non-empty filter swaps in a header without the featured card. An empty or null filter
	 * restores the normal header. The adapter's Filter then runs the filtering off the UI thread
	 * and publishes the results afterwards.
	 */
	public void filter(String filterString) {
		Log.d(TAG, "filter start, filterString=" + filterString);

		// Hides the snapshot so the stale header picture is not shown while the header is rebuilt.
		mBgTop.setAlpha(0);

		if (filterString != null && filterString.length() > 0) {
			mVideoGrid.removeHeaderView(mlinearLayoutTop);
			mlinearLayoutTop = resetGridHead(true);
			mVideoGrid.addHeaderView(mlinearLayoutTop);

		} else {
			mVideoGrid.removeHeaderView(mlinearLayoutTop);
			mlinearLayoutTop = resetGridHead(mTopVideo == null);
			mVideoGrid.addHeaderView(mlinearLayoutTop);
		}
		mVideoGrid.smoothScrollToPosition(-1);

		if (mVideoAdapter != null) mVideoAdapter.getFilter().filter(filterString);

	}

	/**
	 * Estimates the offset as pixels scrolled into the first visible child plus rows above it
	 * times that child's height, plus mHeadHeight. Example: position 3, height 300, top -50 gives
	 * 50 + 900 + mHeadHeight. An empty grid returns 0, below every threshold.
	 */
	public int getGridScrollY() { // gridView 滾動高度
		View c = mVideoGrid.getChildAt(0);
		if (c == null) return 0;

		int firstVisiblePosition = mVideoGrid.getFirstVisiblePosition();
		int top = c.getTop();

		return -top + firstVisiblePosition * c.getHeight() + mHeadHeight;
	}

	/**
	 * Slides the snapshot up by the app bar height over 300 ms, and fillAfter holds it there.
	 * startAnimation replaces any animation mBgTop was holding. The zero-length 0-to-0 alpha step
	 * therefore keeps an already-hidden snapshot invisible.
	 */
	private void moveTopViewToTop() {
		if (!isTopViewTop) {
			Log.d(TAG, "moveTopViewToTop start");
			isTopViewTop = true;

			TranslateAnimation tA = new TranslateAnimation(0, 0, 0, (0 - mAppBarHeight));// (float
																							// fromXDelta,
																							// float
																							// toXDelta,
																							// float
																							// fromYDelta,
																							// float
																							// toYDelta)

			tA.setDuration(300);
			AnimationSet animation = new AnimationSet(false);
			animation.setFillAfter(true);
			animation.addAnimation(tA);
			if (isTopViewHide) {
				AlphaAnimation aa1 = new AlphaAnimation(0, 0);
				aa1.setDuration(0);
				animation.addAnimation(aa1);
			}
			mBgTop.startAnimation(animation);

		}
	}

	/**
	 * Reverses moveTopViewToTop, sliding the snapshot from one app-bar height up back to its
	 * place. The same alpha step applies when it is hidden.
	 */
	private void moveTopViewToOriginal() {
		if (isTopViewTop) {
			Log.d(TAG, "moveTopViewToOriginal start");
			isTopViewTop = false;

			TranslateAnimation tA = new TranslateAnimation(0, 0, (0 - mAppBarHeight), 0);// (float
																							// fromXDelta,
																							// float
																							// toXDelta,
																							// float
																							// fromYDelta,
																							// float
																							// toYDelta)

			tA.setDuration(300);

			AnimationSet animation = new AnimationSet(false);
			animation.setFillAfter(true);
			animation.addAnimation(tA);
			if (isTopViewHide) {
				AlphaAnimation aa1 = new AlphaAnimation(0, 0);
				aa1.setDuration(0);
				animation.addAnimation(aa1);
			}
			mBgTop.startAnimation(animation);
			
		}
	}

	/**
	 * Runs only for a hidden but visible snapshot. The zero-length translate starts it at the
	 * raised offset where moveTopViewHide left it. Alpha stays 0 for 100 ms while the
	 * top_view_original animation begins.
	 */
	private void moveTopViewShow() {
		if( isTopViewHide &&  mBgTop.getVisibility() == View.VISIBLE){
			Log.d(TAG, "moveTopViewShow start, isFilter="+isFilter);
			isTopViewHide = false;

			TranslateAnimation tA = new TranslateAnimation(0, 0, 0 - mAppBarHeight, 0 - mAppBarHeight);
			
			tA.setDuration(0);
			mBgTop.setAlpha(0);
			
			mBgTop.postDelayed(new Runnable() {
			    public void run() {
			    	mBgTop.setAlpha(1);
			    }
			}, 100);
			
			Animation originalA = AnimationUtils.loadAnimation(getActivity(), R.anim.top_view_original);
			
			AnimationSet animation = new AnimationSet(false);
			animation.setFillAfter(true);
			animation.addAnimation(tA);
			animation.addAnimation(originalA);
			
			mBgTop.startAnimation(animation);
			
			// Marking the snapshot as raised first lets moveTopViewToOriginal's guard pass, so it
			// also slides down.
			if(isFilter){ // 當 filter 之後 top 要貼齊
				isFilter = false;
				isTopViewTop = true;
				moveTopViewToOriginal();
			}

		}
	}
	
	/**
	 * Pins the snapshot at the raised offset with a zero-length translate, then plays
	 * top_view_smaller. fillAfter keeps the end state.
	 */
	private void moveTopViewHide() {
		if (!isTopViewHide) {
			Log.d(TAG, "moveTopViewHide start");
			isTopViewHide = true;

			TranslateAnimation tA = new TranslateAnimation(0, 0, (0 - mAppBarHeight), (0 - mAppBarHeight));// (float
																											// fromXDelta,
																											// float
																											// toXDelta,
																											// float
																											// fromYDelta,
																											// float
																											// toYDelta)

			tA.setDuration(0);
			Animation smallerA = AnimationUtils.loadAnimation(getActivity(), R.anim.top_view_smaller);
			
			AnimationSet animation = new AnimationSet(false);
			animation.setFillAfter(true);
			animation.addAnimation(tA);
			animation.addAnimation(smallerA);
			
			mBgTop.startAnimation(animation);

		}
	}

	/*
	 * 再回到此 Fragment
	 */
	public void onReStart() {
		super.onStart();
		Log.d(TAG, "onReStart start");
		mVideoGrid.removeHeaderView(mlinearLayoutTop);
		mlinearLayoutTop = resetGridHead(mTopVideo == null);
		mVideoGrid.addHeaderView(mlinearLayoutTop);
		mVideoAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the header download button from whether the top video's file exists, optionally
	 * animated. It always refreshes the adapter so grid items redraw too.
	 */
	public void resetVideoDownloadBt(boolean isAnimate) {
		Log.d(TAG, "resetVideoDownloadBt start");
		if (mTopVideo != null && mRpDownload != null) {
			File dir = new File(Config.getFilePath("video"));
			Log.d(TAG, "dir.getPath() = " + dir.getPath());
			if (Video.isVideoExit(mTopVideo.id)) {
				Log.d(TAG, "影片存在");
				Video.showDownloadClickedUI(mRpDownload, isAnimate);
			} else {
				Log.d(TAG, "影片不存在");
				Video.showDownloadNonClickedUI(getActivity(), mRpDownload, isAnimate);
			}
		}

		if (mVideoAdapter != null) mVideoAdapter.notifyDataSetChanged();
	}

}
