/*
 * Offers two ways to get the app for a company passed in through the Intent. One tile opens
 * UpdateActivity with the company's domain, site and language, and the other opens its Google Play
 * link. The Play tile is hidden when the company has no link. The floating-button override keeps
 * only the main button.
 */
package com.melmelin.mapp.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.FrameLayout;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.util.Log;

import java.util.ArrayList;

public class MBADownloadActivity extends BaseActivity{
    private final String TAG = getClass().getSimpleName();
    /**
     * Intent extra key; the caller must put a Serializable MBACompany under it, because initVars
     * casts it with no null check.
     */
    public static final String MBA_COMPANY = "mba_company";

    private MBACompany mMBACompany;

    private FrameLayout mMelmelinMBAFrm;
    private FrameLayout mGooglePlayFrm;

    private View mContentView;
    private FrameLayout mMainFrameLayout;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        setAppBarUI();

        mMainFrameLayout = (FrameLayout) findViewById(R.id.outFrmLayout);
        mContentView = getLayoutInflater().inflate(R.layout.contain_mba_download, null);
        mMainFrameLayout.addView(mContentView, 0);

        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mMelmelinMBAFrm = (FrameLayout) findViewById(R.id.melmelinMBAFrm);
        mGooglePlayFrm = (FrameLayout) findViewById(R.id.googlePlayFrm);

        mMainFrameLayout.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void setData() {

    }

    @Override
    protected void initVars() {
        // Reads the company before any click can happen, and the listener relies on mMBACompany
        // being set.
        mMBACompany = (MBACompany) this.getIntent().getSerializableExtra(MBA_COMPANY);

        // Relies on initView having bound mGooglePlayFrm. An empty link hides the tile, so its
        // click handler never gets an empty URL.
        if(mMBACompany.google_play.length() <= 0){
            mGooglePlayFrm.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        mMelmelinMBAFrm.setOnClickListener(iconClicker);
        mGooglePlayFrm.setOnClickListener(iconClicker);
    }

    private View.OnClickListener iconClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.melmelinMBAFrm:
                    Intent goUpdateIntent = new Intent(MBADownloadActivity.this, UpdateActivity.class);
                    goUpdateIntent.putExtra("domain", mMBACompany.domain);
                    goUpdateIntent.putExtra("siteid", mMBACompany.siteid);
                    goUpdateIntent.putExtra("default_lang", mMBACompany.default_lang);
                    // The "mba" flag tells UpdateActivity the launch came from this screen, along
                    // with the company's domain, siteid and default language.
                    goUpdateIntent.putExtra("mba", true);

                    startActivity(goUpdateIntent);
                    break;

                case R.id.googlePlayFrm:
                    String urlStr = mMBACompany.google_play;

                    // ACTION_VIEW with the stored link hands it to whatever app handles that URL,
                    // for example the Play Store or a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlStr));
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Returns a list that holds only fab, so moreShare and moreCopy are left out of what this
     * screen hands back.
     */
    @Override
    protected ArrayList<FloatingActionButton> setMoreBt(FloatingActionButton fab, FloatingActionButton moreShare, FloatingActionButton moreCopy) {
        ArrayList<FloatingActionButton> fabList = new ArrayList<>();

        fabList.add(fab);

        Log.d(TAG, "fabList.size()=" + fabList.size());

        return fabList;
    }
}
