/*
 * Opens a PDF from a local file path passed in the intent and shows it in a PDFView under the
 * shared app bar, whose title also comes from the intent. If no file exists at the path, only a
 * log line is written and the view stays empty.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.melmelin.mapp.R;
import com.melmelin.mapp.util.Log;

import java.io.File;

public class PDFViewerActivity extends BaseActivity {

    public static final String PDF_URL = "pdf_url";
    private final String TAG = getClass().getSimpleName();
    private String mPdfUrl;
    private FrameLayout mMainFrameLayout;
    private View mContentView;
    private PDFView mPdfView;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();
        // 取得app bar title
        Intent it = getIntent();
        String appBarTitle = it.getStringExtra("app_bar_title");
        setAppBarTitle(appBarTitle);
        // 返回键
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mMainFrameLayout=(FrameLayout)findViewById(R.id.outFrmLayout);
        mContentView=getLayoutInflater().inflate(R.layout.contain_pdf,null);
        mMainFrameLayout.addView(mContentView,0);

        mPdfView=(PDFView)findViewById(R.id.pdfView);
    }

    @Override
    protected void initVars() {
        Intent it = getIntent();
        mPdfUrl = it.getStringExtra(PDF_URL);

        Log.d(TAG,"mPdfUrl="+mPdfUrl);

        // The extra is used as a file path, not a URL. Loading starts at page 0 with annotations
        // drawn and a scroll handle attached.
        File file = new File(mPdfUrl);
        if(file.exists()) {
            Log.d(TAG, "檔案已存在");
            mPdfView.fromUri(Uri.fromFile(file))
                    .defaultPage(0)
                    .enableAnnotationRendering(true)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .load();
        } else {
            Log.d(TAG,"檔案不存在");
        }
    }

    @Override
    protected void setData() {

    }

    @Override
    protected void setListener() {

    }
}
