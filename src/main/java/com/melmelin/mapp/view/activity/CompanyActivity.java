/*
 * Shows a company details screen built from the stored site record for the current site id: a
 * banner, the company heading, contact lines, extra lines for each branch, and optionally an
 * embedded map page and an about page in WebViews. initVars loads mSiteData and appends branch
 * lines to mTvList before setTvSize styles that list, and setData and the listeners then read the
 * same record. Taps on address, email and phone hand off to other apps through intents. Tapping
 * the QR block opens a dialog and stores its layout in mQrLinear, which saveQr renders into a JPEG
 * in the public pictures folder.
 */
package com.melmelin.mapp.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * mSiteid, mDomain, mStyle, mToolbar, mDrawerLayout and the permission request codes are used here
 * without being declared, so they come from the superclass side.
 */
public class CompanyActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    private SiteData mSiteData;
    private ImageLoader mImageLoader;
    private FrameLayout mOutFrmLayout;
    private ImageView mMoreImg, mBannerImg, mQrImg;
    private TextView mCompanyTv, mCompanyNameTv, mCompanyAddressTv,
                     mCompanyEmailTv, mCompanyTelTv, mCompanyFaxTv;
    /**
     * Holds the five fixed contact TextViews plus every branch line that setTvView creates, so
     * setTvSize can size and color all of them in one pass.
     */
    private ArrayList<TextView> mTvList;
    private LinearLayout mOutLinear, mQrcodeLinear, mQrLinear;
    private ScrollView mOutScroll;
    private WebView mMapWebview;
    private View mContentView;
    /**
     * Both flags must be true for firstGoToTop to scroll. That method clears only isMapFirstLoad,
     * so after the first finished page in either WebView, no later page load scrolls again.
     */
    boolean isAboutFirstLoad = true;
    boolean isMapFirstLoad = true;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        super.setAppBarUI();
        // The title comes from the launching intent and falls back to the company_info string when
        // the extra is missing or empty.
        String mIntentTitle = getIntent().getStringExtra("app_bar_title");
        if( mIntentTitle!=null && mIntentTitle.length()>0 )
            super.setAppBarTitle( mIntentTitle );
        else
            super.setAppBarTitle( getString(R.string.company_info) );
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);
        mOutFrmLayout = findViewById(R.id.outFrmLayout);
        // The content layout is inflated without a parent and inserted at index 0, so it is drawn
        // beneath any views already in the frame.
        mContentView = getLayoutInflater().inflate(R.layout.content_company, null);
        mOutFrmLayout.addView(mContentView, 0);
        mMoreImg = findViewById(R.id.moreImg);
        // The more icon starts visible, and initVars hides it again when the record has no social
        // link.
        mMoreImg.setVisibility(View.VISIBLE);
        mBannerImg = findViewById(R.id.bannerImg);
        mQrImg = findViewById(R.id.qrImg);
        mCompanyTv = findViewById(R.id.companyTv);
        mCompanyNameTv = findViewById(R.id.companyNameTv);
        mCompanyAddressTv = findViewById(R.id.companyAddressTv);
        mCompanyEmailTv = findViewById(R.id.companyEmailTv);
        mCompanyTelTv = findViewById(R.id.companyTelTv);
        mCompanyFaxTv = findViewById(R.id.companyFaxTv);
        mOutLinear = findViewById(R.id.outLinear);
        mQrcodeLinear = findViewById(R.id.qrcodeLinear);
        mOutScroll = findViewById(R.id.outScroll);
        if( mStyle==1 ) {
            mOutScroll.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        }
        // Order matters only for styling: setTvSize walks this list, and setTvView appends branch
        // lines after these five.
        mTvList = new ArrayList<>();
        mTvList.add(mCompanyNameTv);
        mTvList.add(mCompanyAddressTv);
        mTvList.add(mCompanyEmailTv);
        mTvList.add(mCompanyTelTv);
        mTvList.add(mCompanyFaxTv);
        mMapWebview = findViewById(R.id.mapWebview);
    }

    @Override
    protected void initVars() {
        // Every later step dereferences this record, so it must be loaded before setData or any
        // listener runs.
        mSiteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
        if( isShowRightDrawer() ) {
            super.setRightDrawerUI();
            unlockRightDrawer();
        }
        else
            mMoreImg.setVisibility(View.GONE);
        mImageLoader = ImageLoader.getInstance();
        // Branch lines are added before setTvSize so that they receive the same text size and
        // style-1 color as the fixed lines.
        if( mSiteData.branchList!=null && mSiteData.branchList.size()>0 ) setBranchData();
        setTvSize();
    }

    @Override
    protected void setData() {
        Log.d(TAG, "setData start");
        if( mSiteData.banner!=null && mSiteData.banner.length()>0 ) {
            // A banner without "http" is treated as a path relative to the site root. If mDomain
            // ends in "/api/", removing that part leaves the root, and a banner of "/img/b.jpg"
            // becomes root + "/img/b.jpg". replace removes every "/api/" in the domain, not just
            // the last one.
            String mRemoveApi = mDomain.replace("/api/", "");
            if( !mSiteData.banner.contains("http") ) mSiteData.banner = mRemoveApi + mSiteData.banner;
            Log.d(TAG, "mSiteData.banner=" + mSiteData.banner);
            mImageLoader.displayImage(mSiteData.banner, mBannerImg);
        }
        else {
            mBannerImg.setVisibility(View.GONE);
        }
        if(mSiteData.company_name!=null && mSiteData.company_name.length()>0) {
            mCompanyTv.setText( mSiteData.company_name );
        }
        else {
            mCompanyTv.setVisibility(View.GONE);
        }
        // Only the name line is hidden when its value is empty. The address, email, tel and fax
        // lines are left as the layout gives them when their value is missing.
        String mName = mSiteData.companyMap.get("name");
        if(mName!=null && mName.length()>0) {
            mCompanyNameTv.setText( mName );
        }
        else {
            mCompanyNameTv.setVisibility(View.GONE);
        }
        String mAddress = mSiteData.companyMap.get("address");
        if(mAddress!=null && mAddress.length()>0) {
            mCompanyAddressTv.setText( getString(R.string.contact_address) + mAddress );
        }
        String mEmail = mSiteData.companyMap.get("email");
        if(mEmail!=null && mEmail.length()>0) {
            mCompanyEmailTv.setText( getString(R.string.mail) + mEmail );
        }
        String mTel = mSiteData.companyMap.get("tel");
        if(mTel!=null && mTel.length()>0) {
            mCompanyTelTv.setText( getString(R.string.tel) + mTel );
        }
        String mFax = mSiteData.companyMap.get("fax");
        if(mFax!=null && mFax.length()>0) {
            mCompanyFaxTv.setText( getString(R.string.fax) + mFax );
        }
        // A top margin of twice bg_margin separates the name from the heading, the same spacing
        // that setTvView gives each branch name.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int mPadding = (int) getResources().getDimension(R.dimen.bg_margin);
        params.setMargins(mPadding, mPadding*2, mPadding, 0);
        mCompanyNameTv.setLayoutParams(params);
        if( mSiteData.company_map_enable ) setMap();
        if(mSiteData.qrcode!=null && mSiteData.qrcode.length()>0) {
            mQrcodeLinear.setVisibility(View.VISIBLE);
            // The QR image is kept square at half the screen width, so a 1080 px wide screen gives
            // 540 by 540.
            mQrImg.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels/2;
            mQrImg.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels/2;
            mImageLoader.displayImage(mSiteData.qrcode, mQrImg);
        }
        else {
            mQrcodeLinear.setVisibility(View.GONE);
        }
        setAbout();
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts a request and
     * returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    private boolean isWritePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale result is discarded, so the request is issued either way.
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 沒有權限，向User請求
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A single denied entry clears the flag. An empty grantResults array skips the loop and
        // leaves the flag true.
        boolean isAuthorized = true;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAuthorized = false;
                break;
            }
        }

        // Only the storage request is handled here: once it is granted, the QR save is retried.
        // Results for the call-phone request fall through with no action.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                if (isAuthorized) {
                    saveQr();
                }
                break;
        }
    }

    @Override
    protected void setListener() {
        mMoreImg.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFirbaseEventData("企業資訊", "開啟企業相關連結側拉選單");
                if( mDrawerLayout.isDrawerOpen(Gravity.RIGHT) )
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        // Each of these three lines shares one listener that switches on the view id. The fax line
        // has no listener.
        mCompanyTelTv.setOnClickListener( specClicker );
        mCompanyEmailTv.setOnClickListener( specClicker );
        mCompanyAddressTv.setOnClickListener( specClicker );
        mQrcodeLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View mQrView = getLayoutInflater().inflate(R.layout.fragment_qr, null);
                ImageView mQrImg2 = mQrView.findViewById(R.id.imgQr);
                ImageView mCrossImg = mQrView.findViewById(R.id.imgCross);
                TextView mUrlTv = mQrView.findViewById(R.id.urlTv);
                // A new dialog layout is inflated on every tap and replaces mQrLinear, so saveQr
                // always renders the most recently opened dialog.
                mQrLinear = mQrView.findViewById(R.id.qrLinear);
                mImageLoader.displayImage(mSiteData.qrcode, mQrImg2);
                mUrlTv.setText(mSiteData.qrcode);

                AlertDialog.Builder builder = new AlertDialog.Builder(CompanyActivity.this);
                builder.setView(mQrView);
                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "qr save onClick start");
                        // saveQr runs immediately in every case. When the permission is still
                        // pending, a granted result later calls saveQr again from
                        // onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            isWritePermission();
                        }
                        saveQr();
                    }
                });
                // show returns the dialog instance so that the cross icon can dismiss it.
                final AlertDialog alert = builder.show();
                mCrossImg.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
            }
        });
    }

    private void saveQr() {
        // Without an opened QR dialog there is nothing to render, so the method returns before
        // touching storage.
        if( mQrLinear==null ) return;
        File mFile = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "MBA");
        File dir = new File(mFile.getAbsolutePath());
        // mkdirs also returns false when the folder already exists, so the failure log appears on
        // every save after the first one.
        if (!dir.mkdirs()) {
            Log.e(TAG, "無法建立目錄");
        }
        else {
            Log.e(TAG, "建立目錄");
        }

        // The name depends only on the site id, so saving again overwrites the earlier file.
        File qrFile = new File(dir, "company_qr_"+mSiteData.siteid+".jpg");

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(qrFile);
            mQrLinear.setDrawingCacheEnabled(true);
            // Measuring with UNSPECIFIED lets the layout take its natural size. The layout call
            // then gives it real bounds, so the drawing cache is not empty.
            mQrLinear.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mQrLinear.layout(0, 0, mQrLinear.getMeasuredWidth(), mQrLinear.getMeasuredHeight());
            mQrLinear.buildDrawingCache(true);
            // The cache bitmap is copied so that the saved image does not depend on the cache,
            // which is turned off right after.
            Bitmap saveBitmap = Bitmap.createBitmap(mQrLinear.getDrawingCache());
            saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            mQrLinear.setDrawingCacheEnabled(false);

            os.flush();
            // Closing again in finally has no effect on an already closed FileOutputStream, and it
            // still covers the paths that throw before this line.
            os.close();
            // From KitKat on, only the new file is scanned. Older versions instead broadcast
            // media-mounted for the whole external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(qrFile);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } else {
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            Toast.makeText(this, getString(R.string.save)+"："+qrFile.getPath(), Toast.LENGTH_SHORT).show();
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException e="+e.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException e="+e.toString());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException e="+e.toString());
                }
            }
        }
    }

    private View.OnClickListener specClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch( v.getId() ) {
                case R.id.companyAddressTv:
                    // A map link needs both coordinates. For lat 25.03, lng 121.56 and company
                    // "Acme", the URI is "geo:25.03,121.56?z=12&q=25.03,121.56(Acme)", which opens
                    // zoom 12 with a labeled pin.
                    if( mSiteData.companyMap.get("latitude")!=null
                            && mSiteData.companyMap.get("longitude")!=null ) {
                        try {
                            sendFirbaseEventData("企業資訊", "聯結地圖");
                            double lat = Double.parseDouble(mSiteData.companyMap.get("latitude"));
                            double lng = Double.parseDouble(mSiteData.companyMap.get("longitude"));
                            String mGeoUrl = "geo:" + lat + "," + lng + "?z=12&q=" + lat + "," + lng
                                    + "(" + mSiteData.company_name + ")";
                            Intent mGeoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mGeoUrl));
                            startActivity(mGeoIntent);
                        }
                        catch (ActivityNotFoundException e){
                            Log.e(TAG, "ActivityNotFoundException e="+e.getMessage());
                            Toast.makeText(CompanyActivity.this, CompanyActivity.this.getString(R.string.no_google_map_app), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.companyEmailTv:
                    try {
                        sendFirbaseEventData("企業資訊", "寄送電子郵件");
                        Intent mEmailIntent = new Intent();
                        mEmailIntent.setType("message/rfc822");
                        // SENDTO with a mailto URI limits the chooser to email apps, and the
                        // subject is the app name, "-", and the mail_service string.
                        mEmailIntent.setAction(Intent.ACTION_SENDTO);
                        mEmailIntent.setData(Uri.parse("mailto:" + mSiteData.companyMap.get("email")));
                        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, CompanyActivity.this.getString(R.string.app_name) + "-" + CompanyActivity.this.getString(R.string.mail_service));
                        CompanyActivity.this.startActivity(mEmailIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        Log.e(TAG, "ActivityNotFoundException e=" + e.getMessage());
                        Toast.makeText(CompanyActivity.this, CompanyActivity.this.getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.companyTelTv:
                    sendFirbaseEventData("企業資訊", "撥打電話");
                    callPhone(mSiteData.companyMap.get("tel"));
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The screen event is reported with no action on every resume, not only on first entry.
        sendFirbaseEventData("企業資訊", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts as back, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isShowRightDrawer() {
        // The drawer is shown when any of the twelve link fields is non-empty. Each field is
        // dereferenced directly, so all of them must be non-null.
        return mSiteData.facebook.length()>0 || mSiteData.twitter.length()>0 || mSiteData.youtube.length()>0 || mSiteData.google_plus.length()>0 || mSiteData.linkedin.length()>0 || mSiteData.skype.length()>0 || mSiteData.wechat.length()>0 || mSiteData.pinterest.length()>0
            || mSiteData.line.length()>0 || mSiteData.b2b_mit.length()>0 || mSiteData.whatsapp.length()>0 || mSiteData.qq.length()>0;
    }

    private void callPhone(String mPhoneNumStr){
        // The permission request only prompts. ACTION_DIAL opens the dialer with the number filled
        // in and does not place the call, so it is started without waiting for the result.
        if (Build.VERSION.SDK_INT >= 23) {
            // 判斷是否已經有該權限
            if( ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ) {
                // 請求權限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},REQUEST_CODE_CALL_PHONE);
            }
        }

        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_DIAL);
        mIntent.setData(Uri.parse("tel:" + mPhoneNumStr));
        startActivity(mIntent);
    }

    private void setAbout() {
        if( mSiteData.about_content==null || mSiteData.about_content.isEmpty() ) return;
        // Branch lines are inserted at getChildCount()-2, which keeps the last two children of
        // mOutLinear fixed, so this index still reaches the same view after setBranchData.
        mOutLinear.getChildAt( mOutLinear.getChildCount()-2 ).setVisibility(View.VISIBLE);
        WebView mAboutWv = findViewById(R.id.aboutWv);
        mAboutWv.setVisibility(View.VISIBLE);
        WebActivity.loadDataToWv(this, mAboutWv, mSiteData.about_content);
        // When the about page finishes loading, the scroll view goes back to the top, because the
        // page's height can push the visible area down.
        mAboutWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                firstGoToTop();
            }
        });
    }

    /**
     * Adds one line for the given key of a branch map, but only when the value is non-empty. With
     * bg_margin of 8 px, a name gets margins (8, 16, 8, 0) and the other known keys get (8, 8, 8,
     * 0). Any other key gets default margins and no label.
     */
    private void setTvView(final String key, TreeMap<String, String> map, int colorId) {
        int mPadding = (int) getResources().getDimension(R.dimen.bg_margin);
        final String mItemValue = map.get( key );
        if(mItemValue!=null && mItemValue.length()>0) {
            TextView mTextView = new TextView( this );
            mTextView.setTextColor( colorId );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            String finalStr = mItemValue;
            if( key.equals("name") ) {
                params.setMargins(mPadding, mPadding*2, mPadding, 0);
            }
            else if( key.equals("tel") ) {
                params.setMargins(mPadding, mPadding, mPadding, 0);
                mTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The raw value is dialed, without the label prefix that is shown in the
                        // text.
                        callPhone(mItemValue);
                    }
                });
                finalStr = getString(R.string.tel) + finalStr;
            }
            else if( key.equals("fax") ) {
                params.setMargins(mPadding, mPadding, mPadding, 0);
                finalStr = getString(R.string.fax) + finalStr;
            }
            else if( key.equals("email") ) {
                params.setMargins(mPadding, mPadding, mPadding, 0);
                finalStr = getString(R.string.mail) + finalStr;
            }
            else if( key.equals("address") ) {
                params.setMargins(mPadding, mPadding, mPadding, 0);
                finalStr = getString(R.string.contact_address) + finalStr;
            }
            mTextView.setText( finalStr );
            mTextView.setLayoutParams( params );
            // Inserting before the last two children keeps branch lines above the views that
            // setAbout reveals by index.
            mOutLinear.addView( mTextView, mOutLinear.getChildCount()-2 );
            mTvList.add( mTextView );
        }
    }

    private void setBranchData() {
        // A branch with an empty name is skipped entirely, even if it has an address or phone.
        // Lines are added in the same order as the main company block.
        for( TreeMap<String, String> map : mSiteData.branchList ) {
            String mName = map.get("name");
            if(mName!=null && mName.length()>0) {
                // From API 23 on, the getColor overload that takes a theme is used, with no theme.
                // Older versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setTvView("name", map, getResources().getColor(R.color.company_name_color, null));
                    setTvView("address", map, getResources().getColor(R.color.tx_gray, null));
                    setTvView("email", map, getResources().getColor(R.color.tx_gray, null));
                    setTvView("tel", map, getResources().getColor(R.color.tx_gray, null));
                    setTvView("fax", map, getResources().getColor(R.color.tx_gray, null));
                } else {
                    setTvView("name", map, getResources().getColor(R.color.company_name_color));
                    setTvView("address", map, getResources().getColor(R.color.tx_gray));
                    setTvView("email", map, getResources().getColor(R.color.tx_gray));
                    setTvView("tel", map, getResources().getColor(R.color.tx_gray));
                    setTvView("fax", map, getResources().getColor(R.color.tx_gray));
                }
            }
        }
    }

    private void setTvSize() {
        Log.d(TAG, "setTvSize start, mTvList count="+mTvList.size());
        mCompanyTv.setTextSize(getTextSize(1));
        if( mTvList!=null ) {
            for( TextView mTv : mTvList ) {
                mTv.setTextSize(getTextSize(2));
                // Style 1 forces white text on every line, overriding the name and gray colors
                // that setTvView gave the branch lines.
                if (mStyle == 1) mTv.setTextColor(getResources().getColor(R.color.tx_white));
            }
        }
    }

    private void setMap() {
        Log.d(TAG, "setMap start");
        // Without both coordinates the map WebView keeps its layout visibility and nothing is
        // loaded.
        if( mSiteData.companyMap.get("latitude")!=null
                && mSiteData.companyMap.get("longitude")!=null ) {
            mMapWebview.setVisibility(View.VISIBLE);
            Double lat = Double.parseDouble(mSiteData.companyMap.get("latitude"));
            Double lng = Double.parseDouble(mSiteData.companyMap.get("longitude"));
            Log.d(TAG, "lat="+lat);
            Log.d(TAG, "lng="+lng);
            String mHtmlStr = getScriptGoogleMap(lat, lng, mSiteData.company_name, mSiteData.companyMap.get("address"));
            WebSettings webSettings = mMapWebview.getSettings();
            // The map page is built entirely by script, so JavaScript must be on. DOM storage is
            // enabled for the map page's own scripts as well.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            // Integer division runs first: a 1920 px tall screen gives 1920/5 = 384, times 2 = 768
            // px of map.
            mMapWebview.getLayoutParams().height = (getResources().getDisplayMetrics().heightPixels/5)*2;
            mMapWebview.loadDataWithBaseURL("", mHtmlStr, "text/html", "UTF-8", null);
            mMapWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    firstGoToTop();
                }
            });
        }
    }

    // 轉義放進JavaScript單引號字串的文字
    private static String escapeJs(String str) {
        // String.valueOf turns null into the text "null". Backslashes are doubled first so that
        // the backslashes added by later replacements are not doubled again. Turning "</" into
        // "<\/" keeps the text from closing the surrounding script element. For example, O'Neil
        // becomes O\'Neil.
        return String.valueOf(str).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
    }

    /**
    *   取得Google Map的Script，使Google Map可以在Webview裡使用
    * */
    public String getScriptGoogleMap(Double lat, Double lng, String name, String address) {
        // The marker title is plain text and needs only JavaScript escaping. The info window
        // content is parsed as HTML, so the name and address are HTML-encoded before escaping. A
        // null address shows as "null".
        String jsName = escapeJs(name);
        String htmlName = escapeJs(TextUtils.htmlEncode(String.valueOf(name)));
        String htmlAddress = escapeJs(TextUtils.htmlEncode(String.valueOf(address)));
        // The view is centered 0.002 degrees north of the marker, so lat 25.0 gives a center of
        // 25.002 and the marker sits below the middle. The info window is opened once on load and
        // again on each marker click.
        return "<script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?key="+getString(R.string.google_map_api_key)+"&sensor=false\"></script>\n" +
                "<style type=\"text/css\">\n" +
                "#user_gmap{ width:100%;height:100%;}\n" +
                "</style>\n" +
                "<script type=\"text/javascript\">\n" +
                "google.maps.event.addDomListener(window, 'load', function() {\n" +
                "\tvar mapdiv = document.getElementById('user_gmap');\n" +
                "\tvar myOptions = {\n" +
                "\tzoom: 15,\n" +
                "\tcenter: new google.maps.LatLng("+(lat+0.002)+","+lng+"),\n" +
                "\tmapTypeId: google.maps.MapTypeId.ROADMAP,\n" +
                "\tscaleControl: true\n" +
                "\t};\n" +
                "\tvar map = new google.maps.Map(mapdiv, myOptions);\n" +
                "\tvar marker = new google.maps.Marker({\n" +
                "\tposition: new google.maps.LatLng("+lat+","+lng+"),\n" +
                "\tmap: map, \n" +
                "\ttitle: '"+jsName+"'\n" +
                "\t});\n" +
                "\tvar infowindow = new google.maps.InfoWindow({\n" +
                "\tcontent: '<strong>"+htmlName+"</strong><br />"+htmlAddress+"',\n" +
                "\tsize: new google.maps.Size(200, 200)\n" +
                "\t});\n" +
                "\tgoogle.maps.event.addListener(marker, 'click', function() {\n" +
                "\tinfowindow.open(map,marker);\n" +
                "\t});\n" +
                "\tinfowindow.open(map,marker);\n" +
                "});\n" +
                "</script>\n" +
                "<div id=\"user_gmap\"></div>\n\n";
    }

    private void firstGoToTop() {
        if( isMapFirstLoad && isAboutFirstLoad) {       // 第一次載入完成時捲回頂端
            // Smooth scrolling is turned off so the jump to the top happens at once, then turned
            // back on for user scrolling.
            mOutScroll.setSmoothScrollingEnabled(false);
            mOutScroll.scrollTo(0, 0);
            mOutScroll.setSmoothScrollingEnabled(true);
            isMapFirstLoad = false;
        }
    }

}
