/*
 * Shows one news item passed in the intent as a serialized News: its title, a reformatted date and
 * its HTML content in a WebView, inside the shared index layout. initView binds the views and
 * applies the style. initVars then fills them, so it needs those views bound first.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.News;

public class NewsDetailActivity extends BaseActivity {

    public static final String INTENT_NEWS = "news";
    private final String TAG = getClass().getSimpleName();
    private News mNews;
    private View mContentView;
    private FrameLayout mOutFrmLayout;
    private TextView mTitleTv,mDateTv;
    private WebView mContentWv;
    private LinearLayout mOutLinear;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();
        // 取得app bar title
        Intent it = getIntent();
        String appBarTitle = it.getStringExtra("app_bar_title");
        if(appBarTitle!=null && appBarTitle.length()>0){
            setAppBarTitle(appBarTitle);
        } else {
            setAppBarTitle(getString(R.string.news));
        }
        // 返回键
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout=(FrameLayout)findViewById(R.id.outFrmLayout);
        // Inflated without a parent and added at index 0 of the outer frame, beneath its existing
        // children.
        mContentView=getLayoutInflater().inflate(R.layout.contain_news_detail,null);
        mOutFrmLayout.addView(mContentView,0);

        mOutLinear=(LinearLayout)findViewById(R.id.outLinear);
        mTitleTv=(TextView)findViewById(R.id.titleTv);
        mDateTv=(TextView)findViewById(R.id.dateTv);
        mContentWv=(WebView)findViewById(R.id.contentWv);

        mTitleTv.setTextSize(getTextSize(0));
        mDateTv.setTextSize(getTextSize(2));

        if(mStyle==1){
            mOutLinear.setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mTitleTv.setTextColor(getResources().getColor(R.color.tx_white));
            mDateTv.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {
        Intent it = getIntent();
        // The item must be present in the intent, since every later line reads its fields.
        mNews = (News)it.getSerializableExtra(INTENT_NEWS);

        WebActivity.loadDataToWv(this,mContentWv,mNews.content);

        // 去掉時間後面無用的字串
        if(mNews.inputtime.contains("-00:00:00")){
            mNews.inputtime=mNews.inputtime.replace("-00:00:00","");
        }
        // 把 "-" 換成空白
        if(mNews.inputtime.contains("-")){
            mNews.inputtime=mNews.inputtime.replace("-"," ");
        }

        mDateTv.setText(mNews.inputtime);
        mTitleTv.setText(mNews.title);
    }

    // 設定目前在 GA 的哪個畫面
    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("最新消息內頁",null);
    }

    @Override
    protected void setData() {

    }

    @Override
    protected void setListener() {

    }
}
