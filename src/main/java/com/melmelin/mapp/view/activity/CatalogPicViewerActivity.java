/*
 * Shows a catalog's pictures in a swipeable ViewPager, with a page counter that fades out after
 * each swipe. setData first looks for a downloaded copy: a DownloadContent record for this site
 * and catalog, plus image files in the catalog's "b" folder. If files are found, their local file
 * URIs become the pages. Otherwise, with a network connection, a NetWorkGET request is sent and
 * its replies reach GetDataHandler. GetDataHandler starts ParseData and, once the large-picture
 * parse finishes, builds the pager from the vectors stored on the handler. Without a network, a
 * dialog sends the user to system settings and leaves the screen.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.adapter.PicVpAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogPicViewerActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Intent extra keys read in initVars: the app bar title, the base picture URL and the catalog
     * id.
     */
    public static final String TAG_TITLE = "title";
    public static final String TAG_PIC_URL = "picUrl";
    public static final String TAG_ID = "id";

    private FrameLayout mOutFrm;
    private ViewPager mPicVp;
    private PicVpAdapter mPicVpAdapter;
    /**
     * Base URL for the server request; getServerData appends the pic_type query to it directly, so
     * it is expected to carry no query string of its own.
     */
    private String mPicUrl;
    private int mCatalogId;
    private TextView mNoDataTx;
    private FrameLayout mOutFrmLayout;
    private View mContentView;
    private TextView mPageTx;

    /**
     * Replaced with a new instance on each getServerData call; replies are delivered to
     * mGetDataHandler.
     */
    private NetWorkGET mNetWorkGET;
    private ParseData mParseData;
    private GetDataHandler mGetDataHandler;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        // Stays up until the pager is filled, or until a fetch or parse error message arrives.
        showProgressDialog();
        setAppBarUI();
        setSearchUI();
        mSearchImg.setVisibility(View.GONE);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);

        //設定內容頁面
        mContentView = this.getLayoutInflater().inflate(R.layout.pic_viewer_page, null);
        // Inserted at index 0 so it is drawn first, beneath the other children of outFrmLayout.
        mOutFrmLayout.addView(mContentView, 0);
        mPicVp = (ViewPager) mContentView.findViewById(R.id.picVp);
        mOutFrm = (FrameLayout) mContentView.findViewById(R.id.outFrm);
        ((ViewGroup.MarginLayoutParams) mOutFrm.getLayoutParams()).setMargins(0, (int) getResources().getDimension(R.dimen.app_bar_size), 0, 0);
        mNoDataTx = (TextView) mContentView.findViewById(R.id.noDataTv);
        mPageTx = (TextView) mContentView.findViewById(R.id.pageTx);
        mNoDataTx.setTextSize(getTextSize(1));
        mPageTx.setTextSize(getTextSize(2));
    }

    @Override
    protected void initVars() {
        // getServerData needs this handler, and it needs mPicUrl from the intent.
        mGetDataHandler = new GetDataHandler();
        setAppBarTitle(getIntent().getStringExtra(TAG_TITLE));
        mPicUrl = getIntent().getStringExtra(TAG_PIC_URL);
        // Defaults to 0 when the extra is missing, so the download lookup then queries catalog id
        // 0.
        mCatalogId = getIntent().getIntExtra(TAG_ID, 0);
    }

    @Override
    protected void setData() {
        Log.d(TAG, "setData start mCatalogId="+mCatalogId);

        DownloadContent downloadContent = DownloadContent.query(DownloadContent.getDao(this), mSiteid, mCatalogId);
        Log.d(TAG, "downloadContent="+downloadContent);

        boolean has_data = false;
        Vector<String> picVectorSmall = new Vector<String>();
        Vector<String> picVector = new Vector<String>();

        if(downloadContent != null){
            Catalog catalog = downloadContent.catalog;
            // Only the "b" subfolder of the catalog's download folder is read, and each file in it
            // becomes one page.
            File downloadDir = new File(Config.getFilePath("catalog/" + catalog.id + "/b"));
            Log.d(TAG, "dir.getPath()="+downloadDir.getPath());
            File[] fileList = downloadDir.listFiles();
            if (downloadDir.exists() && fileList.length > 0){
                // File.compareTo orders by pathname text, so pages follow file-name order; for
                // example "10.jpg" sorts before "2.jpg".
                Arrays.sort(fileList);
                for(File file : fileList){
                    Log.d(TAG, "Uri.fromFile(file).getPath()="+Uri.fromFile(file).toString());
                    picVector.add(Uri.fromFile(file).toString());
                }
                has_data = true;
            }
        }

        Log.d(TAG, "has_data="+has_data);
        if(has_data){
            // On this local path only the large list is filled, and the small list is passed
            // empty.
            setPicVeiwPager(picVectorSmall, picVector);
        }else{
            Log.d(TAG, "isNetConnect()="+isNetConnect());
            if(isNetConnect()){
                // DATA_PIC asks the server for the large pictures (pic_type=b).
                getServerData(API.DATA_PIC);
            }else{
                // The dialog cannot be cancelled, so its single button is the only way out: it
                // opens system settings and then leaves this screen.
                new AlertDialog.Builder(this).
                        setTitle(R.string.warning)
                        .setMessage(R.string.not_net)
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), RESULT_CODE_GET_NET);
                                dialog.dismiss();
                                CatalogPicViewerActivity.this.onBackPressed();
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    @Override
    protected void setListener() {
        mPicVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled start");

                // The fade uses fillAfter, which keeps the counter hidden after it runs; clearing
                // it makes the counter visible again while the user swipes.
                if(mPageTx.getAnimation() != null){
                    mPageTx.getAnimation().cancel();
                    mPageTx.clearAnimation();
                }

                // position is zero-based, so on the third page of five the counter reads "3/5".
                if(mPicVpAdapter != null) mPageTx.setText((position + 1)+"/"+mPicVpAdapter.getCount());

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected start");

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged start, state="+state);

                switch (state){
                    // RecyclerView.SCROLL_STATE_IDLE and ViewPager.SCROLL_STATE_IDLE are both 0,
                    // so this case matches the ViewPager coming to rest.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //手指抬起，播放動畫
                        hidePageTx();
                        break;
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //螢幕旋轉
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            ((ViewGroup.MarginLayoutParams) mOutFrm.getLayoutParams()).setMargins(0, 0, 0, 0);
            hideAppBar();
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            ((ViewGroup.MarginLayoutParams) mOutFrm.getLayoutParams()).setMargins(0, (int) getResources().getDimension(R.dimen.app_bar_size), 0, 0);
            showAppBar();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics each time it comes to the foreground.
        sendFirbaseEventData("電子型錄閱讀頁", null);
    }

    //網路取得資料
    private void getServerData(int dataType){
        Log.d(TAG, "getServerData start");
        // Only DATA_PIC_SMALL and DATA_PIC are handled. Any other value leaves mNetWorkGET as it
        // was before the call.
        switch (dataType){
            case API.DATA_PIC:
                // DATA_PIC adds pic_type=b to the catalog URL; DATA_PIC_SMALL requests the plain URL.
                mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mPicUrl+"?pic_type=b"), dataType, 0);
                break;
            case API.DATA_PIC_SMALL:
                mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mPicUrl), dataType, 0);
                break;
        }
        // Replies arrive later on mGetDataHandler, not as a return value.
        mNetWorkGET.start();
    }

    //設定圖片瀏覽
    private void setPicVeiwPager(Vector<String> picVectorSmall, Vector<String> picVector){
        // A null or empty list shows the no-data text instead of the pager.
        if(picVector != null && picVector.size() > 0){
            mPicVpAdapter = PicVpAdapter.getInstance(this, picVectorSmall, picVector);
            mPicVp.setAdapter(mPicVpAdapter);
            // The counter starts at "1/N", where N is the adapter's page count.
            mPageTx.setText("1/" + mPicVpAdapter.getCount());
            dismissProgressDialog();

            // After one second the counter is made visible and its fade starts, so it appears
            // briefly on the first page.
            mPageTx.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPageTx.setVisibility(View.VISIBLE);
                    hidePageTx();
                }
            }, 1000);
        }else{
            showNoData();
        }
    }

    /**
     * Clearing first lets the fade restart from full visibility; fillAfter then leaves the counter
     * hidden until the next scroll clears it.
     */
    private void hidePageTx(){
        mPageTx.clearAnimation();
        Animation hide = AnimationUtils.loadAnimation(CatalogPicViewerActivity.this, R.anim.img_hide);
        hide.setFillAfter(true);
        mPageTx.startAnimation(hide);
    }

    private int getCurrentPos(RecyclerView recyclerView){
        View view = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        int nowPos = recyclerView.getChildAdapterPosition(view);
        int tempPos = recyclerView.getChildAdapterPosition(view) + 1;
        if (tempPos < 1) {
            tempPos = 1;
        }
        if (nowPos == recyclerView.getLayoutManager().getItemCount() - 1) {
            nowPos++;
            return nowPos;
        }

        return tempPos;
    }

    //設定沒資料
    private void showNoData() {
        mPicVp.setVisibility(View.GONE);
        mNoDataTx.setVisibility(View.VISIBLE);
    }

    /**
     * handleMessage to get message
     * 0:JSONParse Complete
     * 1:get JSON error
     * 2:get JSON null
     * 3:content data parse complete
     * 4:content data parse error
     */
    public class GetDataHandler extends Handler {

        /**
         * Filled only through the two setters; if they were never called, setPicVeiwPager receives
         * null and shows the no-data text.
         */
        private Vector<String> mPicVector;
        private Vector<String> mPicVectorSmall;

        public void setPicVectorSmall(Vector<String> picVectorSmall) {
            mPicVectorSmall = picVectorSmall;
        }

        public void setPicVector(Vector<String> picVector) {
            mPicVector = picVector;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            JSONObject jsonObject = null;
            // Both values come from the message bundle, and getInt returns 0 when a key is absent.
            int dataType = bundle.getInt("dataType");
            int dataId = bundle.getInt("dataId");
            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    try {
                        jsonObject = new JSONObject(bundle.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.toString());
                    }
                    // ParseData receives mGetDataHandler, the same handler that processes the
                    // PARSE_JSON_FINISHEHED and PARSE_JSON_ERROE cases below.
                    mParseData = new ParseData(CatalogPicViewerActivity.this, mGetDataHandler, jsonObject, dataType, dataId);
                    mParseData.start();
                    break;
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    // A fetch failure only closes the progress dialog; the no-data text is not
                    // shown here.
                    dismissProgressDialog();
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    dismissProgressDialog();
                    break;
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + bundle.get("dataId"));

                    switch (dataType){
                        // A finished DATA_PIC_SMALL request is always followed by the DATA_PIC
                        // request for large pictures.
                        case API.DATA_PIC_SMALL:
                            getServerData(API.DATA_PIC);
                            break;
                        case API.DATA_PIC:
                            // Builds the pager from whatever vectors were last set on this
                            // handler.
                            setPicVeiwPager(mPicVectorSmall, mPicVector);
                            break;
                    }
                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + bundle.get("dataId"));
                    // A parse failure hides the pager, shows the no-data text and closes the
                    // progress dialog.
                    showNoData();
                    dismissProgressDialog();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }
}
