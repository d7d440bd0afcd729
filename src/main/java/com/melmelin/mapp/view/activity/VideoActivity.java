/*
 * Shows a list of company videos in one of three modes, chosen by the dataType extra: all videos
 * for the site and language (optionally narrowed to one category), the user's saved collection, or
 * the videos that have a local file. Each mode fills mVideoList, and showData then wraps it in a
 * VideoFragment that setList commits into a frame created in code, or reveals a centred no-data
 * text instead. The grid/list choice lives in Config and is flipped by the style icon, which
 * re-runs setData. The search box filters the fragment, a delete-all icon clears the collection or
 * the download folder, and a broadcast receiver resets the fragment's download button.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.fragment.VideoFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 企業影片
 */
public class VideoActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    /**
     * Intent extra holding one of the DATA_* values; when it is absent the value is 0, and setData
     * loads nothing.
     */
    public static final String TAG_DATA_TYPE = "dataType";

    public static final int DATA_VIDEO = 1; // 影音
    public static final int DATA_COLLECTION = 2; // 收藏
    public static final int DATA_DOWNLOAD = 3; // 下載

    /**
     * Style values stored in Config; the style icon always shows the other style, the one a tap
     * switches to.
     */
    public static final int VIEW_GRID = 1; // 方塊
    public static final int VIEW_LIST = 2; // 列表

    public static final String INTENT_KW = "kw";

    /**
     * Written either by a background task or by setDownloadData, then read on the main thread by
     * showData and setList.
     */
    private List<Video> mVideoList;
    /**
     * Stays null until showData builds it, which is why the search watcher and the receiver check
     * for null first.
     */
    private VideoFragment mVideoFragment;
    private FrameLayout mOutFrmLayout;
    private FrameLayout mContentFrm;
    private int mOldY = 0;
    /**
     * Category filter from the catid extra; 0 means no filter, so every queried video is kept.
     */
    private int mCatid = 0;
    private TextView mNoDataTv;
    private int mDataType;
    private int mViewStyle;
    private ImageView mStyleImg;
    private ImageView mDelAllImg;
    private DownloadedReceiver mDownloadedReceiver;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        showProgressDialog();

        setAppBarUI();
        String app_bar_title = this.getIntent().getStringExtra("app_bar_title");
        // A missing or empty app_bar_title extra falls back to the generic video title.
        setAppBarTitle((app_bar_title == null || app_bar_title.length() <= 0) ?
                getString(R.string.video) : app_bar_title);
        setSearchUI();
        mSearchImg.setVisibility(View.VISIBLE);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        /**
         * style control
         */
        mStyleImg = (ImageView) this.findViewById(R.id.styleImg);
        mStyleImg.setVisibility(View.VISIBLE);
        mViewStyle = Config.getInstance(this).getVideoViewStyle();
        Log.d(TAG, "mViewStyle=" + mViewStyle);
        // Grid mode shows the list icon and list mode the grid icon; any other stored value leaves
        // the layout's default icon.
        switch (mViewStyle) {
            case VIEW_GRID: // 方塊
                mStyleImg.setImageResource(R.mipmap.ic_action_list);
                break;
            case VIEW_LIST: // 列表
                mStyleImg.setImageResource(R.mipmap.ic_action_grid);
                break;
        }


        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);

        // The content frame is built in code and given id 1, so setList's fragment replace can
        // target it; adding it at index 0 keeps the no-data text, added later, drawn above it.
        mContentFrm = new FrameLayout(this);
        mContentFrm.setId(1);
        mOutFrmLayout.addView(mContentFrm, 0);

        /**
         * no data
         */
        mNoDataTv = new TextView(this);
        LinearLayout.LayoutParams noDataParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mNoDataTv.setLayoutParams(noDataParams);
        mNoDataTv.setGravity(Gravity.CENTER);
        mNoDataTv.setTextSize(getTextSize(1));
        // A shared style flag of 1 switches to white text on the main-colour background; any other
        // value gives gray text on the layout's own background.
        if (BaseActivity.mStyle == 1) {
            // getColor(int, Theme) only exists from API 23, so older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= 23) {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white, null));
            } else {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
            }

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout); // lockDrawer sets it only after initView
            mDrawerLayout.setBackgroundResource(0);
            mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_gray, null));
            } else {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_gray));
            }
        }
        // Hidden until showNoData swaps it in for the content frame.
        mNoDataTv.setVisibility(View.GONE);
        mNoDataTv.setText(getString(R.string.no_data));
        mOutFrmLayout.addView(mNoDataTv);

        // del all
        mDelAllImg = (ImageView) findViewById(R.id.delAllImg);
    }

    @Override
    protected void initVars() {
        mCatid = this.getIntent().getIntExtra("catid", 0);
        mDataType = this.getIntent().getIntExtra(TAG_DATA_TYPE, 0);

        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregistering will throw or the receiver will leak.
        IntentFilter filter = new IntentFilter("download_video_success");
        mDownloadedReceiver = new DownloadedReceiver();
        registerReceiver(mDownloadedReceiver, filter);
    }

    @Override
    protected void setData() {
        Log.d(TAG, "setData start, mDataType = " + mDataType);
        // Re-read from Config because styleClicker changes the stored style and then calls this
        // method again, which also reloads the list for the current mode.
        mViewStyle = Config.getInstance(this).getVideoViewStyle();
        switch (mViewStyle) {
            case VIEW_GRID: // 方塊
                mStyleImg.setImageResource(R.mipmap.ic_action_list);
                break;
            case VIEW_LIST: // 列表
                mStyleImg.setImageResource(R.mipmap.ic_action_grid);
                break;
        }


        // Each mode loads its list in its own way; any other dataType value loads nothing.
        if (mDataType != 0 && mDataType == DATA_VIDEO) { // 影音
            setVideoData();
        } else if (mDataType != 0 && mDataType == DATA_COLLECTION) { // 個人收藏
            mDelAllImg.setVisibility(View.VISIBLE);
            setCollectionData();
        } else if (mDataType != 0 && mDataType == DATA_DOWNLOAD) {
            mDelAllImg.setVisibility(View.VISIBLE);
            setDownloadData();
        }
    }

    @Override
    protected void setListener() {
        mStyleImg.setOnClickListener(styleClicker);

        // Every edit passes the whole current text to the fragment's filter; typing before the
        // fragment exists has no effect.
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int bf, int count) {
                if (mVideoFragment != null) {
                    mVideoFragment.filter(String.valueOf(cs));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // del all
        mDelAllImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first; the cancel button has no listener, so it just
                // closes the dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(VideoActivity.this);
                alert.setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.chk_del_all_data))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(
                                getString(R.string.check),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (mDataType) {
                                            case DATA_COLLECTION:
                                                sendFirbaseEventData("個人收藏", "刪除全部影片");
                                                // Removes every saved video record for this site,
                                                // then shows the empty state directly instead of
                                                // querying again.
                                                CollectionContent.deleteByModel(CollectionContent.getDao(VideoActivity.this),
                                                        mSiteid, MODEL_VIDEO);
                                                showNoData();
                                                break;
                                            case DATA_DOWNLOAD:
                                                sendFirbaseEventData("下載管理", "刪除全部影片");
                                                // Deletes the whole video folder, but only when it
                                                // exists as a directory; the empty state is shown
                                                // either way.
                                                File dir = new File(Config.getFilePath("video"));
                                                if (dir.exists() == true &&
                                                        dir.isDirectory() == true) {
                                                    Config.deleteDir(dir.getPath());
                                                }
                                                showNoData();
                                                break;
                                        }
                                    }
                                })
                        .show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the custom exit animation replaces the default one for this finish.
        overridePendingTransition(0, R.anim.activity_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mDownloadedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs one analytics screen event on every resume, named by the current mode.
        if (mDataType != 0 && mDataType == DATA_VIDEO) { // 影音
            sendFirbaseEventData("企業影片列表", null);
        } else if (mDataType != 0 && mDataType == DATA_COLLECTION) { // 個人收藏
            sendFirbaseEventData("個人收藏-企業影片", null);
        } else if (mDataType != 0 && mDataType == DATA_DOWNLOAD) {
            sendFirbaseEventData("下載管理-企業影片", null);
        }
    }

    @Override
    protected void onSearchGA() {
        super.onSearchGA();

        // Adds a search event for the current mode on top of whatever the base class records.
        if (mDataType != 0 && mDataType == DATA_VIDEO) { // 影音
            sendFirbaseEventData("企業影片", "列表搜尋");
        } else if (mDataType != 0 && mDataType == DATA_COLLECTION) { // 個人收藏
            sendFirbaseEventData("個人收藏", "搜尋影片");
        } else if (mDataType != 0 && mDataType == DATA_DOWNLOAD) {
            sendFirbaseEventData("下載管理", "搜尋影片");
        }
    }

    private void setList() {
        Log.d(TAG, "setList start");
        Log.d(TAG, "mVideoList=" + mVideoList);
        // A fragment is committed only for a non-empty list, and the progress dialog is dismissed
        // on both paths.
        if (mVideoList != null && mVideoList.size() > 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // replace removes any fragment already in the frame, so toggling the style swaps the
            // list view instead of stacking a second one.
            ft.replace(mContentFrm.getId(), mVideoFragment, VideoActivity.class.getSimpleName());
            ft.commit();

            dismissProgressDialog();
        } else {
            Log.d(TAG, "setList start, showNoData");
            showNoData();
        }
    }

    // *************************************** No Data Start ***************************************
    private void showNoData() {
        // Hides the content frame and shows the no-data text; the progress dialog shown in
        // initView is dismissed here too.
        Log.d(TAG, "showNoData start");
        mNoDataTv.setVisibility(View.VISIBLE);
        mContentFrm.setVisibility(View.GONE);
        dismissProgressDialog();
    }
    // *************************************** No Data End ***************************************

    // *************************************** Video Start ***************************************
    private void setVideoData() {
        Log.d(TAG, "setVideoData start");
        // The database query runs in doInBackground, off the UI thread; onPostExecute runs on the
        // UI thread and builds the views through showData.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                Dao<Video, Integer> videoDao = Video.getDao(VideoActivity.this);

                // Videos are chosen by site id and by the language code Config returns for the
                // default language.
                mVideoList = Video.query(videoDao, mSiteid,
                        Config.getInstance(VideoActivity.this).getLanguageCode(mDefaultLang));
                // A null result (a query error) is shown as an empty list.
                if (mVideoList == null) mVideoList = new ArrayList<Video>();
                Log.d(TAG, "mVideoList.size()=" + mVideoList.size());
                // Keeps only videos whose multi_cat returns a non-null value for mCatid; for
                // example, with catid 5, a video with no entry for 5 is dropped.
                if (mVideoList != null && mVideoList.size() > 0 && mCatid != 0) {
                    List<Video> showVideoList = new ArrayList<Video>();
                    for (Iterator<Video> iter = mVideoList.iterator(); iter.hasNext(); ) {
                        Video video = iter.next();
                        if (video.multi_cat.get(mCatid) == null) {
                            continue;
                        }
                        showVideoList.add(video);
                    }
                    Log.d(TAG, "showVideoList.size()=" + showVideoList.size());
                    mVideoList = showVideoList;
                }
                Log.d(TAG, "mVideoList.size()=" + mVideoList.size());

                // An empty result string makes onPostExecute go on to showData.
                return "";
            }


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!result.equals("skip")) {
                    showData();
                }
            }
        }.execute(null, null, null);

    }
    // *************************************** Video End ***************************************

    // *************************************** Collection Start ***************************************
    private void setCollectionData() {
        Log.d(TAG, "setCollectionData start");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                // Each saved record may carry a video; records with a null video are skipped.
                Dao<CollectionContent, Integer> collectionContentDao = CollectionContent.getDao(VideoActivity.this);
                List<CollectionContent> collectionContentList = CollectionContent.queryByModel(
                        collectionContentDao, mSiteid, MODEL_VIDEO);

                // A fresh list each time, so a null query result ends as an empty list and
                // showData shows the no-data text.
                mVideoList = new ArrayList();
                if (collectionContentList == null || collectionContentList.size() < 0) {

                } else {
                    for (CollectionContent cc : collectionContentList) {
                        if (cc.video == null) {
                            continue;
                        }
                        mVideoList.add(cc.video);
                    }
                }
                return "";
            }


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!result.equals("skip")) {
                    showData();
                }
            }
        }.execute(null, null, null);
    }

    private void showData() {
        Log.d(TAG, "showData start, mVideoList.size()=" + mVideoList.size());
        // Video mode passes the first video to the fragment as its first argument; collection and
        // download modes pass null there.
        if (mVideoList.size() > 0) {
            if (mDataType == DATA_VIDEO) {
                mVideoFragment = VideoFragment.getInstance(mVideoList.get(0), mVideoList);
            } else if (mDataType == DATA_COLLECTION || mDataType == DATA_DOWNLOAD) {
                mVideoFragment = VideoFragment.getInstance(null, mVideoList);
            }

            setList();
        } else {
            showNoData();
        }
    }
    // *************************************** Collection End ***************************************

    // *************************************** Download Start ***************************************
    private void setDownloadData() {
        // Runs on the calling thread with no AsyncTask and keeps only videos for which
        // Video.getVideoFile returns a file; for example, if 3 videos are queried and only 1 has a
        // file, the list holds that 1.
        Log.d(TAG, "setDownloadData start");

        List<Video> vl = Video.query(Video.getDao(this), mSiteid,
                Config.getInstance(this).getLanguageCode(mDefaultLang));
        Log.d(TAG, "videoList.size()=" + vl.size());

        mVideoList = new ArrayList();
        for (Video v : vl) {
            File f = Video.getVideoFile(v.id);
            if (f == null) {
                continue;
            }

            mVideoList.add(v);
        }

        // With nothing downloaded it returns early, so no fragment is built.
        if (mVideoList.size() <= 0) {
            showNoData();
            return;
        }

        mVideoFragment = VideoFragment.getInstance(null, mVideoList);
        showData();
    }
    // *************************************** Download End ***************************************

    // *************************************** Style Start ***************************************
    public int getViewStyle() {
        return mViewStyle;
    }

    /**
     * Flips the stored style between grid and list, logs the switch, then calls setData, which
     * updates the icon and reloads the list; for example, grid becomes list and the icon changes
     * to grid.
     */
    private View.OnClickListener styleClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Config.getInstance(VideoActivity.this).getVideoViewStyle() == VIEW_GRID) { // 方塊
                sendFirbaseEventData("企業影片", "切換列表模式");
                Config.getInstance(VideoActivity.this).setVideoViewStyle(VIEW_LIST);
            } else if (Config.getInstance(VideoActivity.this).getVideoViewStyle() == VIEW_LIST) { // 列表
                sendFirbaseEventData("企業影片", "切換方塊模式");
                Config.getInstance(VideoActivity.this).setVideoViewStyle(VIEW_GRID);
            }
            setData();
        }
    };
    // *************************************** Style End ****************************************
    public class DownloadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive start");
            String action = intent.getAction();
            boolean upd_data = action.equals("download_video_success");
            Log.d(TAG, "upd_data = " + upd_data);
            if (upd_data == true && mVideoFragment != null) {
                Log.d(TAG, "DownloadedReceiver resetVideoDownloadBt");
                mVideoFragment.resetVideoDownloadBt(true);
            }
        }
    }
}
