/*
 * Shows one catalog entry's details screen: thumbnail, title, update time, parent categories and
 * summary, plus read, collect and download controls. The lifecycle hooks from BaseActivity build
 * the views, read the Catalog from the launching intent, fill the screen and attach listeners.
 * Opening the entry either views a local PDF copy, hands the remote URL to another app, or starts
 * the picture viewer. Picture downloads chain a network fetch, a parse and many file downloads
 * through GetDataHandler. DownloadedReceiver counts the finished-file broadcasts against picTotal
 * to decide when the downloaded icon should appear.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.CatalogRippleListerner;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.FileManager;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the callback for the collection and download ripple buttons, so add and remove
 * clicks come back to onCatalogBtClickAdd and onCatalogBtClickRemove.
 */
public class CatalogDetailActivity extends BaseActivity
        implements CatalogRippleListerner.CatalogBtClickListener{
    private final String TAG = getClass().getSimpleName();
    /**
     * Extra key under which the launching intent must put a serializable Catalog; initVars reads
     * it without a null check.
     */
    public static final String TAG_CATALOG = "catalog";
    public static final String TAG_PARENT_NAME = "parent_name";

    private RippleView mRpCollection, mRpDownload;
    private ImageView mThumbImg;
    private TextView mTitleTx, mUpdTx, mParentCatTx, mDetailTx;
    private Button mBtRead;
    private ImageLoader mImageLoader;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mOutFrmLayout;
    private View mContentView;

    /**
     * mCatalog is the entry shown on screen; mDownloadCatalog is set only when a picture download
     * starts and is what getServerPicData and the handler work on.
     */
    private Catalog mCatalog, mDownloadCatalog;

    private GetDataHandler mGetDataHandler;
    private ParseData mParseData;
    private NetWorkGET mNetWorkGET;
    /**
     * broadcastCount counts download_pic_success broadcasts and picTotal is the number of pictures
     * expected, set once the picture list has been parsed.
     */
    private int broadcastCount = 0, picTotal;
    private DownloadedReceiver   mDownloadedReceiver ;

    @Override
    protected void initView() {
        // Reuses the index layout and inserts catalog_detail at position 0 of its outer frame,
        // beneath whatever else that frame holds.
        setContentView(R.layout.activity_index);
        showProgressDialog();
        setAppBarUI();
        setSearchUI();
        // The search icon is hidden and the navigation icon becomes a back arrow, since this
        // screen only shows one entry.
        mSearchImg.setVisibility(View.GONE);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);
        mOutFrmLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        mContentView = getLayoutInflater().inflate(R.layout.catalog_detail,null);
        mOutFrmLayout.addView(mContentView, 0);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        mThumbImg = (ImageView) mContentView.findViewById(R.id.imgThumb);
        // Gives the thumbnail a 3:5 width to height ratio with integer maths, e.g. height 502
        // gives 502/5 = 100, then 100*3 = 300 wide.
        mThumbImg.getLayoutParams().height = getBookSelfHeight(this);
        mThumbImg.getLayoutParams().width = getBookSelfHeight(this)/5*3;

        mTitleTx = (TextView) mContentView.findViewById(R.id.titleTx);
        mUpdTx = (TextView) mContentView.findViewById(R.id.updTx);
        mParentCatTx = (TextView) mContentView.findViewById(R.id.parentCatTx);
        mDetailTx = (TextView) mContentView.findViewById(R.id.detailTx);
        mBtRead = (Button) mContentView.findViewById(R.id.btRead);
        mRpCollection = (RippleView) mContentView.findViewById(R.id.rpCollection);
        mRpDownload = (RippleView) mContentView.findViewById(R.id.rpDownload);

        // Site settings can switch off the download and collection features; with no site record
        // both buttons stay as laid out.
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
        if(null != siteData && !siteData.download_enable){
            mRpDownload.setVisibility(View.GONE);
        }
        if(null != siteData && !siteData.collection_enable){
            mRpCollection.setVisibility(View.GONE);
        }

        mTitleTx.setTextSize(getTextSize(1));
        mUpdTx.setTextSize(getTextSize(2));
        mParentCatTx.setTextSize(getTextSize(1));
        mDetailTx.setTextSize(getTextSize(1));

        // Style 1 gives a colored background with white text; other styles keep the layout's
        // colors.
        if(mStyle == 1){
            mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mTitleTx.setTextColor(getResources().getColor(R.color.tx_white));
            mUpdTx.setTextColor(getResources().getColor(R.color.tx_white));
            mParentCatTx.setTextColor(getResources().getColor(R.color.tx_white));
            mDetailTx.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {
        mGetDataHandler = new GetDataHandler();
        // A single receiver listens for both the PDF and the picture download broadcasts;
        // onDestroy unregisters it once.
        IntentFilter pIntentFilter = new IntentFilter("download_pdf_success");
        IntentFilter pIntentFilter_pic = new IntentFilter("download_pic_success");
        mDownloadedReceiver = new DownloadedReceiver();
        registerReceiver(mDownloadedReceiver, pIntentFilter );
        registerReceiver(mDownloadedReceiver, pIntentFilter_pic );
        Bundle pBundle = getIntent().getExtras();
        mCatalog = (Catalog) pBundle.getSerializable(TAG_CATALOG);
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
        // Stricter than the check in initView: the download button is also hidden when the site
        // record is missing or this catalog does not allow download, and shown otherwise.
        if(null == siteData || !siteData.download_enable || !mCatalog.is_download){
            mRpDownload.setVisibility(View.GONE);
        }else{
            mRpDownload.setVisibility(View.VISIBLE);
        }

        // The loader is initialised here so that setData can display the thumbnail.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(this));
    }

    @Override
    protected void setData() {
        setAppBarTitle(mCatalog.title);

        mTitleTx.setText(mCatalog.title);
        // The update time and parent names are appended, so the label text from the layout stays
        // in front of the colon.
        mUpdTx.append(":"+mCatalog.updatetime);
        mDetailTx.setText(mCatalog.summary);
        mImageLoader.displayImage(mCatalog.thumb, mThumbImg, InitImageLoader.getOptions(R.mipmap.no_data));

        //所屬目錄文字
        String parent_name = "";

        // Builds the parent category line by joining every value of multi_cat with a trailing
        // separator; when there are no categories the line is hidden.
        if(mCatalog.multi_cat != null &&  mCatalog.multi_cat.size() > 0){
            for (Map.Entry entry: mCatalog.multi_cat.entrySet()) {
                Log.d(TAG, "entry.getValue()="+entry.getValue());
                parent_name += entry.getValue()+"、";
            }
        }else{
            mParentCatTx.setVisibility(View.GONE);
        }
        /* 去除結尾多出的「、」 */
        int star = 0;
        // Cuts off the last separator, e.g. values A and B give "A、B、" of length 4, so
        // substring(0, 3) gives "A、B"; an empty string would give end -1, so end is clamped to 0
        // and the result stays empty.
        int end = parent_name.length()-1;
        if(end < 0) end = 0;
        parent_name = parent_name.substring(star, end);
        mParentCatTx.append(":" + parent_name);

        /* 設定收藏紐 */
        CollectionContent collectionContent = CollectionContent.query(CollectionContent.getDao(this),
                mSiteid, mCatalog.id);
        // Child 1 of the collection button shows the collected state and child 0 the not-collected
        // state; the stored record decides which one is visible.
        if(collectionContent != null){
            mRpCollection.getChildAt(1).setVisibility(View.VISIBLE);
            mRpCollection.getChildAt(0).setVisibility(View.GONE);
        }else{
            mRpCollection.getChildAt(1).setVisibility(View.GONE);
            mRpCollection.getChildAt(0).setVisibility(View.VISIBLE);
        }

        /* 設定下載紐 */
        boolean isExit = false;
        // A PDF entry counts as downloaded when its catalog/<id> folder holds any file.
        if(mCatalog.uppdf != null && mCatalog.uppdf.length() > 0){
            String path = "catalog/"+mCatalog.id;
            File f = new File(Config.getFilePath(path));
            File[] saveFile = f.listFiles();
            if(f.exists() && saveFile.length > 0) {
                isExit = true;
            }
        }else if(mCatalog.pic != null && mCatalog.pic.length() > 0){
            // A picture entry stores its images in subfolders of catalog/<id>, so it counts as
            // downloaded only when at least one subfolder holds a file.
            String path = "catalog/"+mCatalog.id;
            File f = new File(Config.getFilePath(path));
            File[] saveFile = f.listFiles();
            if(saveFile != null && saveFile.length > 0){
                for (int i = 0; i < saveFile.length ; i++) {
                    File f_1 = new File(saveFile[i].getPath());
                    File[] saveFile_1 = f_1.listFiles();
                    if(saveFile_1 != null && saveFile_1.length > 0) {
                        isExit = true;
                    }
                }
            }

        }
        // Child 2 of the download button is the downloaded mark and child 0 the download action;
        // child 1 is hidden in both states.
        if(isExit){
            mRpDownload.getChildAt(2).setVisibility(View.VISIBLE);
            mRpDownload.getChildAt(1).setVisibility(View.GONE);
            mRpDownload.getChildAt(0).setVisibility(View.GONE);
        }else{
            mRpDownload.getChildAt(2).setVisibility(View.GONE);
            mRpDownload.getChildAt(1).setVisibility(View.GONE);
            mRpDownload.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Closes the progress dialog that initView opened, once the screen is filled in.
        dismissProgressDialog();
    }

    @Override
    protected void setListener() {
        // Tapping either the read button or the thumbnail opens the entry the same way.
        mBtRead.setOnClickListener(openFileCkicker);
        mThumbImg.setOnClickListener(openFileCkicker);
        // Each ripple button gets its own listener instance, tagged collection or download, with
        // this activity as the callback and the current catalog attached.
        CatalogRippleListerner mPDFCollection = CatalogRippleListerner.getInstance(this, CatalogRippleListerner.TAG_COLLECTION, this);
        mPDFCollection.setCatalog(mCatalog);
        mRpCollection.setOnClickListener(mPDFCollection);

        CatalogRippleListerner mPDFDownload = CatalogRippleListerner.getInstance(this, CatalogRippleListerner.TAG_DOWNLOAD, this);
        mPDFDownload.setCatalog(mCatalog);
        mRpDownload.setOnClickListener(mPDFDownload);
    }

    /**
     * Shared click handler for reading; a password-protected entry must pass the dialog check
     * before openCatalogFile runs.
     */
    private View.OnClickListener openFileCkicker = new View.OnClickListener() {
        @Override
        public void onClick(View mView) {
            Log.d(TAG, "mCatalog.uppdf="+mCatalog.uppdf);
            Log.d(TAG, "mCatalog.is_passwd="+mCatalog.is_passwd);
            if(mCatalog.is_passwd){
                final EditText pass_edit = new EditText(CatalogDetailActivity.this);
                pass_edit.setHint(getString(R.string.put_password));
                new AlertDialog.Builder(CatalogDetailActivity.this).setTitle(getString(R.string.warning))
                        .setView(pass_edit)
                        .setCancelable(false)
                        .setNegativeButton (getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.check),new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The typed text must equal passwd exactly; a mismatch shows a
                                // warning and the dialog has already closed, so the user must tap
                                // again to retry.
                                if(!pass_edit.getText().toString().equals(mCatalog.passwd)){
                                    WarningAlert.showWarningAlert(CatalogDetailActivity.this, getString(R.string.warning), getString(R.string.pass_wrong));
                                }else{
                                    openCatalogFile();
                                }
                            }
                        })
                        .show();
            }else{
                openCatalogFile();
            }

        }
    };

    /**
     * Without an uppdf URL, a pic URL opens the picture viewer with the id, title and pic URL, and
     * with neither a no-data toast is shown. With uppdf, a local copy is opened in the in-app PDF
     * viewer, otherwise the remote file goes to another app when online.
     */
    private void openCatalogFile() {
        if(mCatalog.uppdf == null || mCatalog.uppdf.length() <= 0){
            if(mCatalog.pic != null && mCatalog.pic.length() > 0){
                Log.d(TAG, "openCatalogFile - pic");
                Intent mIntent = new Intent();
                mIntent.setClass(CatalogDetailActivity.this, CatalogPicViewerActivity.class);
                mIntent.putExtra("id", mCatalog.id);
                mIntent.putExtra("title", mCatalog.title);
                mIntent.putExtra("picUrl",    mCatalog.pic  );
                startActivity(mIntent);
                return;
            }
            Toast.makeText(CatalogDetailActivity.this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
            return;
        }else{
            Log.d(TAG, "openCatalogFile - uppdf="+mCatalog.uppdf);
            // The local file name is the text after the last slash, e.g. a/b/report.pdf gives
            // report.pdf, stored under catalog/<id>.
            String mFileAddress = mCatalog.uppdf.substring(mCatalog.uppdf.lastIndexOf("/")+1);
            String path = Config.getFilePath("catalog/"+mCatalog.id)+"/"+mFileAddress;

            File file = new File(path);
            // A downloaded copy is opened even when offline; the network is checked only when no
            // local copy exists.
            if (file.exists()) {

                Intent mIntent = new Intent(this, PDFViewerActivity.class);
                mIntent.putExtra("app_bar_title", file.getName());
                mIntent.putExtra("pdf_url", file.getPath());
                startActivity(mIntent);

            }else if(isNetConnect()) {
                // The extension is the text after the last dot; if there is no dot, lastIndexOf
                // returns -1 and the whole name is used.
                String endName = mFileAddress.substring(mFileAddress.lastIndexOf(".")+1);
                Log.d(TAG, "endName="+endName);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Branches are tried in order with contains, so docx is caught by the doc test and
                // an extension with no match leaves the intent with no data or type.
                if(endName.contains("pdf")){
                    Log.d(TAG, "openCatalogFile pdf="+mCatalog.uppdf);
                    intent.setDataAndType(Uri.parse(mCatalog.uppdf), "application/pdf");
                } else if(endName.contains("jpeg") || endName.contains("jpg") || endName.contains("png")) {
                    intent.setDataAndType(Uri.parse(mCatalog.uppdf), "image/*");
                } else if(endName.contains("txt")) {
                    intent.setDataAndType(Uri.parse(mCatalog.uppdf), "text/plain");
                } else if(endName.contains("doc") || endName.contains("docx")) {
                    intent.setDataAndType(Uri.parse(mCatalog.uppdf), "application/msword");
                } else if(endName.contains("ppt") || endName.contains("pptx")) {
                    intent.setDataAndType(Uri.parse(mCatalog.uppdf), "application/vnd.ms-powerpoint");
                } else if(endName.contains("xls") || endName.contains("xlsx")) {
                    intent.setDataAndType(Uri.parse(mCatalog.uppdf), "application/vnd.ms-excel");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Starts the viewer only if some installed app can handle the intent, otherwise
                // shows a toast and opens a store listing for a PDF viewer.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    Log.d(TAG, "ACTION_VIEW start start intent");
                    startActivity(intent);
                }else{
                    Toast.makeText(CatalogDetailActivity.this, getString(R.string.no_3part_app),Toast.LENGTH_SHORT).show();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.pdfviewer")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.pdfviewer")));
                    }
                }

            }else{
                showNetAlert();
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Sends an analytics event each time the screen comes to the front.
        sendFirbaseEventData("電子型錄內頁", null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that initVars registered, so broadcasts no longer reach this
        // activity after it is gone.
        unregisterReceiver(mDownloadedReceiver);
        super.onDestroy();
    }

    @Override
    public void onCatalogBtClickAdd(int type, Catalog catalog) {
        switch (type){
            case CatalogRippleListerner.TAG_COLLECTION :
                CollectionContent collectionContent = new CollectionContent();
                collectionContent.site = catalog.site;
                // The collection record stores the whole catalog with the model type and id, so
                // the entry can be listed later without a network call.
                collectionContent.modelid = MODEL_CATALOG;
                collectionContent.id = catalog.id;
                collectionContent.catalog = catalog;
                CollectionContent.insert(CollectionContent.getDao(this), collectionContent);
                break;
            case CatalogRippleListerner.TAG_DOWNLOAD :
                // The download record is inserted before any file arrives, so it exists even if
                // the download later fails.
                DownloadContent downloadContent = new DownloadContent();
                downloadContent.site = mSiteid;
                downloadContent.modelid = MODEL_CATALOG;
                downloadContent.id = catalog.id;
                downloadContent.catalog = catalog;
                DownloadContent.insert(DownloadContent.getDao(this), downloadContent);

                // A PDF is downloaded in one step into catalog/<id>; its download_pdf_success
                // broadcast later updates the button.
                if(catalog.uppdf != null && catalog.uppdf.length() > 0){
                    Log.d(TAG, "下載pdf");
                    FileManager.downloadFile(CatalogDetailActivity.this, catalog.title, "catalog/"+catalog.id, catalog.uppdf, false);
                } else if(catalog.pic != null && catalog.pic.length() > 0){
                    Log.d(TAG, "下載pic");
                    if(isNetConnect()) {
                        // Picture downloads need the picture list first: mDownloadCatalog is
                        // remembered so getServerPicData and the handler know which entry to
                        // fetch.
                        mDownloadCatalog = catalog;
                        getServerPicData(API.DATA_PIC);
                    }else {
                        showNetAlert();
                    }

                }
                break;
        }
    }

    @Override
    public void onCatalogBtClickRemove(int type, Catalog catalog) {
        switch (type){
            case CatalogRippleListerner.TAG_COLLECTION :
                CollectionContent.deleteById(CollectionContent.getDao(this), mSiteid, catalog.id);
                break;
            case CatalogRippleListerner.TAG_DOWNLOAD :
                AlertDialog.Builder bt_del = new AlertDialog.Builder(this);
                bt_del.setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.check_del))
                        .setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirm the download record is deleted first, then the local
                                // files; the button resets only if something was actually deleted.
                                DownloadContent.deleteById(DownloadContent.getDao(CatalogDetailActivity.this), mSiteid, mCatalog.id);
                                boolean isDelete = false;
                                if(mCatalog.uppdf != null && mCatalog.uppdf.length() > 0){
                                    File f_pdf = new File(Config.getFilePath("catalog/"+mCatalog.id));
                                    File[] saveFile_pdf = f_pdf.listFiles();
                                    // A PDF entry has a flat folder: its files are deleted, then
                                    // the folder itself.
                                    if(f_pdf.exists() && saveFile_pdf.length > 0) {
                                        for (int i = 0; i < saveFile_pdf.length; i++) {
                                            new File(saveFile_pdf[i].getPath()).delete();
                                        }
                                        f_pdf.delete();
                                        isDelete = true;
                                    }
                                }else if(mCatalog.pic != null && mCatalog.pic.length() > 0){
                                    File f = new File(Config.getFilePath("catalog/"+mCatalog.id));
                                    File[] saveFile = f.listFiles();
                                    // A picture entry has one level of subfolders: each non-empty
                                    // one is emptied and deleted, and the outer folder goes only
                                    // when a subfolder was removed.
                                    if(f.exists() && saveFile.length > 0) {
                                        for (int i = 0; i < saveFile.length; i++) {
                                            File f_1 = new File(saveFile[i].getPath());
                                            File[] saveFile_1 = f_1.listFiles();
                                            if(f_1.exists() && saveFile_1.length > 0) {
                                                for (int j = 0; j < saveFile_1.length ; j++) {
                                                    new File(saveFile_1[j].getPath()).delete();
                                                }
                                                f_1.delete();
                                                isDelete = true;
                                            }
                                        }
                                        if(isDelete){f.delete();}
                                    }
                                }

                                // Brings the download action back and plays the hide animation on
                                // the downloaded mark.
                                if(isDelete){
                                    mRpDownload.getChildAt(2).setVisibility(View.GONE);
                                    mRpDownload.getChildAt(1).setVisibility(View.GONE);
                                    mRpDownload.getChildAt(0).setVisibility(View.VISIBLE);
                                    Animation m_hide = AnimationUtils.loadAnimation(CatalogDetailActivity.this, R.anim.item_bt_hide);
                                    mRpDownload.getChildAt(2).startAnimation(m_hide);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
                break;
        }
    }

    /**
     * Starts a background GET for the picture list of mDownloadCatalog and does nothing when no
     * download is pending; results come back as messages to mGetDataHandler.
     */
    private void getServerPicData(int dataType){
        if(mDownloadCatalog != null){
            switch (dataType){
                case API.DATA_PIC_SMALL :
                    mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mDownloadCatalog.pic), dataType, 0);
                    break;
                case API.DATA_PIC :
                    // The full-size list is requested by adding pic_type=b to the pic URL; the
                    // small list uses the URL unchanged.
                    mNetWorkGET = NetWorkGET.getInstance(mGetDataHandler, Uri.parse(mDownloadCatalog.pic+"?pic_type=b"), dataType, 0);
                    break;
            }
            mNetWorkGET.start();
        }
    }

    /**
     * Runs on the main thread and drives the picture fetch: fetched JSON goes to a ParseData
     * worker, and a parsed full-size list starts the file downloads. The two vectors hold the
     * small and full-size picture lists once set through the setters.
     */
    public class GetDataHandler extends Handler {
        private Vector<String> mPicVectorSmall;
        private Vector<String> mPicVector;

        public void setPicVectorSmall(Vector<String> mPicVectorSmall) {
            this.mPicVectorSmall = mPicVectorSmall;
        }

        public void setPicVector(Vector<String> mPicVector) {
            this.mPicVector = mPicVector;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "mHandler, handleMessage, message="+msg);
            Bundle mBundle = msg.getData();
            // Every message carries dataType and dataId in its bundle; they tell which request the
            // message belongs to and are passed on to the parser.
            int dataType =  mBundle.getInt("dataType");
            int dataId =  mBundle.getInt("dataId");
            JSONObject jSONObject = null;

            switch (msg.what) {
                case GET_JSON_FINISHEHED:
                    Bundle data = msg.getData();
                    try {
                        // If the text is not valid JSON the error is logged and ParseData is still
                        // started with a null object.
                        jSONObject = new JSONObject(data.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e="+e.toString());
                    }
                    Log.d(TAG, "dataType="+dataType);
                    Log.e(TAG, "GET_JSON_FINISHEHED, jSONObject=" + jSONObject);
                    // The parser reports back to this same handler, so PARSE_JSON_FINISHEHED
                    // arrives here later.
                    mParseData = new ParseData(CatalogDetailActivity.this, mGetDataHandler, jSONObject, dataType, dataId);
                    mParseData.start();
                    break;
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    // Fetch and parse failures only close the progress dialog; no retry is made.
                    dismissProgressDialog();
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    dismissProgressDialog();
                    break;
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, dataType="+dataType);
                    // A parsed small list leads on to fetching the full-size list, so both lists
                    // are in place before downloading.
                    if(dataType == API.DATA_PIC_SMALL){
                        getServerPicData(API.DATA_PIC);
                    }else if(dataType == API.DATA_PIC){
                        int smallSize = 0;
                        int bigSize = 0;
                        if(this.mPicVectorSmall != null){
                            smallSize = this.mPicVectorSmall.size();
                        }
                        if(this.mPicVector != null){
                            bigSize = this.mPicVector.size();
                        }
                        // picTotal is the number of broadcasts DownloadedReceiver waits for, e.g.
                        // 4 small and 6 full-size pictures give 10; an unset vector counts as 0.
                        picTotal = smallSize+bigSize;
                        Catalog.downloadPic(CatalogDetailActivity.this, mDownloadCatalog, this.mPicVectorSmall, this.mPicVector);
                    }

                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE");
                    dismissProgressDialog();
                    break;

            }
            super.handleMessage(msg);
        }
    }


    public class DownloadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isExit = false;
            if(intent.getAction().equals("download_pdf_success")){
                Log.d(TAG, "DOWNLOAD_PDF_SUCCESS_BROADCAST");
                String path = "catalog/"+mCatalog.id;
                File f = new File(Config.getFilePath(path));
                File[] saveFile = f.listFiles();
                if(f.exists() && saveFile.length > 0) {
                    isExit = true;
                }
            }else if (intent.getAction().equals("download_pic_success")){
                Log.d(TAG, "DOWNLOAD_PIC_SUCCESS_BROADCAST");
                // Counts each picture broadcast, even while the downloaded mark is already shown.
                broadcastCount++;
                Log.d(TAG, "picTotal="+picTotal);
                Log.d(TAG, "broadcastCount="+broadcastCount);
                if(mRpDownload.getChildAt(2).getVisibility() == View.GONE){
                    // Only the broadcast that makes the count equal picTotal triggers the check,
                    // e.g. the 10th of 10, and the count goes back to 0 for the next download.
                    if(broadcastCount == picTotal){
                        broadcastCount = 0;
                        Log.d(TAG, "DOWNLOAD_PIC_SUCCESS_BROADCAS mRpDownload.getChildAt(2) GONE");
                        String path = "catalog/"+mCatalog.id;
                        File saveFile = new File(Config.getFilePath(path));
                        File[] saveFile1 = saveFile.listFiles();
                        // As in setData, the pictures count as downloaded when any subfolder of
                        // catalog/<id> holds a file.
                        if(saveFile1 != null && saveFile1.length > 0){
                            for (int i = 0; i < saveFile1.length ; i++) {
                                File f_1 = new File(saveFile1[i].getPath());
                                File[] saveFile_1 = f_1.listFiles();
                                if(saveFile_1 != null && saveFile_1.length > 0) {
                                    isExit = true;
                                }
                            }
                        }
                    }
                }
            }

            if(isExit){
                // The mark is shown and animated only if it is hidden, so repeated broadcasts do
                // not replay the animation.
                if(mRpDownload.getChildAt(2).getVisibility() == View.GONE){
                    mRpDownload.getChildAt(2).setVisibility(View.VISIBLE);
                    Animation mShow = AnimationUtils.loadAnimation(CatalogDetailActivity.this, R.anim.item_bt_show);
                    mRpDownload.getChildAt(2).startAnimation(mShow);
                    // The other two children are hidden 100 ms later, so the show animation starts
                    // before the download action disappears.
                    mRpDownload.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRpDownload.getChildAt(1).setVisibility(View.GONE);
                            mRpDownload.getChildAt(0).setVisibility(View.GONE);
                        }
                    }, 100);

                }
            }
        }
    }


}
