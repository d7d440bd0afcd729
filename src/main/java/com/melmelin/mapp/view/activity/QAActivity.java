/*
 * Loads the FAQ rows for the current site and the language code from Config, keeps those in the
 * requested category, and shows them in an expandable list. When none remain, a no-data message is
 * shown instead. Typing in the app bar search box filters the list through the adapter's filter.
 */
package com.melmelin.mapp.view.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.QA;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.adapter.QAExpandAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the FAQ of the current site and language, narrowed to one category when "catid" is given;
 * a question expands to its answer.
 */
public class QAActivity extends BaseActivity {

    private ExpandableListView mLv;
    private TextView mNoDataTv;
    /**
     * Stays null when there are no rows to show, which the search listener checks for.
     */
    private QAExpandAdapter mQAExpandAdapter;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();
        // Falls back to the FAQ title when the extra is missing or empty.
        String appBarTitle = getIntent().getStringExtra("app_bar_title");
        setAppBarTitle(appBarTitle != null && appBarTitle.length() > 0 ? appBarTitle : getString(R.string.qa));
        setSearchUI();
        mSearchImg.setVisibility(View.VISIBLE);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        View contentView = getLayoutInflater().inflate(R.layout.contain_qa, null);
        ((FrameLayout) findViewById(R.id.outFrmLayout)).addView(contentView, 0);
        mLv = (ExpandableListView) findViewById(R.id.qaLv);
        mNoDataTv = (TextView) findViewById(R.id.noDataTv);

        if (mStyle == 1) {
            ((LinearLayout) findViewById(R.id.outLinear)).setBackgroundColor(getResources().getColor(R.color.main_color_1));
            mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
        }
    }

    @Override
    protected void initVars() {

    }

    @Override
    protected void setData() {
        // A missing catid gives 0, which keeps every category.
        int catId = getIntent().getIntExtra("catid", 0);
        List<QA> qaList = QA.query(QA.getDao(this), mSiteid, Config.getInstance(this).getLanguageCode(mDefaultLang));
        List<QA> showList = new ArrayList<>();
        // A null query result is handled as no rows.
        if (qaList != null) {
            for (QA qa : qaList) {
                // 0 means every category; otherwise the row's multi_cat must hold catId.
                if (catId == 0 || qa.multi_cat.get(catId) != null) showList.add(qa);
            }
        }
        // With nothing to show, the list is hidden and the no-data text takes its place.
        if (showList.size() > 0) {
            mQAExpandAdapter = QAExpandAdapter.getInstance(this, showList);
            mLv.setAdapter(mQAExpandAdapter);
        } else {
            mLv.setVisibility(View.GONE);
            mNoDataTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setListener() {
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With no list to filter, typing does nothing; otherwise each change filters by
                // the whole current text.
                if (mQAExpandAdapter != null) {
                    mQAExpandAdapter.getFilter().filter(String.valueOf(s));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed() so it applies to the exit transition that call starts.
        overridePendingTransition(0, R.anim.activity_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendFirbaseEventData("問與答列表", null);
    }
}
