/*
 * Builds and runs a settings screen. It inflates the settings content into the shared layout and
 * fills three single-group expandable lists (update frequency, text size, language) from string
 * arrays and the site's stored data, writing each choice to the Config singleton. resetMemdata
 * shows or hides the member rows from the site's member flag and the stored account and password.
 * Logging out stores a new Member, and when online it fetches the Firebase instance token and
 * posts a notification registration, adding a device id only when the phone-state permission
 * allows it. ThreadHandler receives the network results, passes fetched JSON to ParseData, and
 * closes the progress dialog when the registration finishes or fails.
 */
package com.melmelin.mapp.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.ListViewHeightCalculate;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.adapter.SettingExpAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for the app bar, mStyle, mSiteid, mDomain, network checks, the progress
 * dialog and the getTextSize tiers; initView, initVars, setData and setListener override its setup
 * hooks.
 */
public class SettingActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Receives every NetWorkPOST and ParseData result message for this screen; it is created in
     * initVars, so a registration can only be sent after that has run.
     */
    private ThreadHandler mThreadHandler;
    private FrameLayout mOutFrmLayout;
    private View mContentView;
    private LinearLayout mMemberLinear,mLoginLinear,mPersonalLinear,mWordSizeLinear;
    private ScrollView mContentScrollView;
    private TextView mLogoutTv,mChangePswTv,mMemberTv,mFunctionTv,
            mOthersTv,mLoginTv,mVersionTipTv,mNotifyHisTv,mPersonalTv,mVersionTv;
    /**
     * Labels that setTextSize resizes as a group: mTvList gets getTextSize(1) and mSubTvList gets
     * getTextSize(2).
     */
    private ArrayList<TextView> mTvList,mSubTvList;
    private Switch mNotifySwitch;
    private ExpandableListView mUpdateExpLv,mWordSizeExpLv,mLanguageExpLv;
    private List<String> mTextSizeList,mUpdateList,mLanguageList;
    private SettingExpAdapter mUpdateAdt,mWordSizeAdt,mLanguageAdt;
    private SiteData mSiteData;
    /**
     * Set in the logout token success callback and read later by registerInBackground, and by
     * onRequestPermissionsResult, which may run only after the permission dialog closes.
     */
    private String mFcmToken;
    private NetWorkPOST mNetWorkPOST;
    /**
     * Scroll position at which the app bar was last re-evaluated; it only moves once a scroll has
     * gone at least 20 px from it.
     */
    private int mOldY = 0;

    @Override
    protected void initView() {
        // Reuses the shared activity_index layout; the settings content is added below at index 0
        // of outFrmLayout, so it is drawn beneath the frame's other children.
        setContentView(R.layout.activity_index);
        setAppBarUI();
        setAppBarTitle(getString(R.string.setting));
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout)findViewById(R.id.outFrmLayout);

        LayoutInflater layoutInflater = getLayoutInflater();
        mContentView = layoutInflater.inflate(R.layout.contain_setting,null);
        mOutFrmLayout.addView(mContentView,0);

        // These lookups find views inside the contain_setting content added just above, so they
        // must stay after addView.
        mMemberLinear = (LinearLayout)findViewById(R.id.memberLinear);
        mLoginLinear = (LinearLayout)findViewById(R.id.loginLinear);
        mPersonalLinear = (LinearLayout)findViewById(R.id.personalLinear);
        mNotifySwitch = (Switch)findViewById(R.id.notifySwitch);
        mContentScrollView = (ScrollView)findViewById(R.id.contentScrollView);
        mPersonalTv = (TextView)findViewById(R.id.personalTv);
        mMemberTv = (TextView)findViewById(R.id.memberTv);
        mChangePswTv = (TextView)findViewById(R.id.changePswTv);
        mLogoutTv = (TextView)findViewById(R.id.logoutTv);
        mFunctionTv = (TextView)findViewById(R.id.functionTv);
        mOthersTv = (TextView)findViewById(R.id.othersTv);
        mLoginTv = (TextView)findViewById(R.id.loginTv);
        mVersionTipTv = (TextView)findViewById(R.id.versionTipTv);
        mVersionTv = (TextView)findViewById(R.id.versionTv);
        mNotifyHisTv = (TextView)findViewById(R.id.notifyHisTv);
        mLanguageExpLv = (ExpandableListView)findViewById(R.id.languageExpLv);
        mUpdateExpLv = (ExpandableListView)findViewById(R.id.updateExpLv);
        mWordSizeExpLv = (ExpandableListView)findViewById(R.id.wordSizeExpLv);
        mWordSizeLinear = (LinearLayout)findViewById(R.id.wordSizeLinear);

        // When mStyle is 1 the switch text turns white and the scroll view takes the main color
        // background; setTextSize applies the same white text to the grouped labels.
        if (mStyle == 1)
            mNotifySwitch.setTextColor(getResources().getColor(R.color.tx_white));

        // Membership in these lists decides which size tier each label gets; their order inside a
        // list does not matter.
        mTvList = new ArrayList<>();
        mTvList.add(mMemberTv);
        mTvList.add(mChangePswTv);
        mTvList.add(mLogoutTv);
        mTvList.add(mVersionTipTv);
        mTvList.add(mLoginTv);
        mTvList.add(mNotifyHisTv);

        mSubTvList = new ArrayList<>();
        mSubTvList.add(mVersionTv);
        mSubTvList.add(mPersonalTv);
        mSubTvList.add(mFunctionTv);
        mSubTvList.add(mOthersTv);

        if (mStyle == 1)
            mContentScrollView.setBackgroundColor(getResources().getColor(R.color.main_color_1));

        // Sizes the labels before any data is set; the adapters are still null at this point,
        // which is why setTextSize checks them.
        setTextSize();
    }

    @Override
    protected void initVars() {
        // The no-argument Handler binds to the looper of the thread that calls initVars, so result
        // messages are handled on that thread.
        mThreadHandler = new ThreadHandler();

        // mSiteData is used below and in setData without a null check, so a stored site row must
        // exist for mSiteid.
        mSiteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);

        mUpdateList = Arrays.asList(getResources().getStringArray(R.array.setting_update));
        mTextSizeList = Arrays.asList(getResources().getStringArray(R.array.setting_tx_size));

        // Needs both mSiteData and the layouts found in initView, so it must come after both.
        resetMemdata();

        // Hides the whole text-size section when the site disables font choice.
        if (!mSiteData.font_enable)
            mWordSizeLinear.setVisibility(View.GONE);
    }

    @Override
    protected void setData() {
        mVersionTv.setText("v1.9.3");

        // mUpdateList
        List<String> updateList_group = new ArrayList<String>();
        // Each expandable list has exactly one group, and its title is also the TreeMap key that
        // holds its children; the last argument to getInstance is an integer passed through to
        // SettingExpAdapter (2 here, 3 for text size, 1 for language).
        updateList_group.add(getString(R.string.update));

        Map<String, List<String>> updateList_subitro = new TreeMap<String, List<String>>();
        updateList_subitro.put(getString(R.string.update), mUpdateList);

        mUpdateAdt = SettingExpAdapter.getInstance(this, updateList_group, updateList_subitro,2);

        mUpdateExpLv.setAdapter(mUpdateAdt);
        // Sets the list's height from its collapsed group so it takes its full size inside the
        // ScrollView; -1 is passed through to the helper.
        ListViewHeightCalculate.setExListViewHeightBasedOnGroup(mUpdateExpLv,-1);


        // mWordSizeAdt
        List<String> wordSizeList_group = new ArrayList<String>();
        wordSizeList_group.add(getString(R.string.word_size));

        Map<String, List<String>> wordSizeList_subitro = new TreeMap<String, List<String>>();
        wordSizeList_subitro.put(getString(R.string.word_size), mTextSizeList);

        mWordSizeAdt = SettingExpAdapter.getInstance(this, wordSizeList_group, wordSizeList_subitro,3);

        mWordSizeExpLv.setAdapter(mWordSizeAdt);
        ListViewHeightCalculate.setExListViewHeightBasedOnGroup(mWordSizeExpLv,-1);

        // mLanguageAdt
        List<String> languageList_group = new ArrayList<String>();
        languageList_group.add(getString(R.string.language));

        List<String> langList = new ArrayList<>();
        // The visible children are only the "lang" value of each site language map; the full maps
        // reach the adapter through setLangArrayList.
        for (TreeMap<String, String> map : mSiteData.langArrayList) {
            langList.add(map.get("lang"));
        }

        Map<String, List<String>> languageList_subitro = new TreeMap<String, List<String>>();
        languageList_subitro.put(getString(R.string.language), langList);

        mLanguageAdt = SettingExpAdapter.getInstance(this, languageList_group, languageList_subitro, 1);
        mLanguageAdt.setLangArrayList(mSiteData.langArrayList);

        mLanguageExpLv.setAdapter(mLanguageAdt);
        ListViewHeightCalculate.setExListViewHeightBasedOnGroup(mLanguageExpLv, -1);

        // The switch starts from the stored notify flag, and an event matching that state is
        // reported each time the data is set.
        if (Config.getInstance(this).getNotify()) {
            sendFirbaseEventData("相關設定","開啟即時推播");
            mNotifySwitch.setChecked(true);
        }
        else {
            sendFirbaseEventData("相關設定","關閉即時推播");
            mNotifySwitch.setChecked(false);
        }
    }

    @Override
    protected void setListener() {
        mNotifyHisTv.setOnClickListener(clicker);
        mMemberTv.setOnClickListener(clicker);
        mLogoutTv.setOnClickListener(clicker);
        mLoginTv.setOnClickListener(clicker);
        mChangePswTv.setOnClickListener(clicker);
        mNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writes the new state to Config on every change, including setChecked calls made
                // after this listener is attached.
                Config.getInstance(SettingActivity.this).setNotify(b);
            }
        });

        mContentScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Example with an app bar of 100 px: from mOldY 0, scrolling to 150 hides only the
                // bar background; a further move to 210 (diff 60) also hides the bar; any upward
                // move of 20 px or more shows both again.
                int diffPx = 20;
                int diffY = Math.abs(mContentScrollView.getScrollY() - mOldY);

                if (diffY == 0) return;

                // Moves under 20 px return before mOldY is updated, so slow scrolling adds up
                // until it is 20 px away from the last position acted on.
                if (diffY < diffPx) return;

                final int height = getResources().getDimensionPixelSize(R.dimen.app_bar_size);
                if (mContentScrollView.getScrollY() > mOldY && mContentScrollView.getScrollY() > height) {
                    hideAppBarBg();
                }
                if (mContentScrollView.getScrollY() > mOldY && mContentScrollView.getScrollY() > height * 2) {
                    hideAppBar();
                }
                if (mContentScrollView.getScrollY() < mOldY) {
                    showAppBar();
                }
                if (mContentScrollView.getScrollY() < mOldY) {
                    showAppBarBg();
                }

                mOldY = mContentScrollView.getScrollY();
            }
        });

        //mLanguageAdt
        mLanguageExpLv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Expands the tapped group if it is collapsed and collapses every other group that
                // has children, so tapping an open group closes it; returning true keeps the
                // list's own toggle from running as well.
                for (int i = 0; i < mLanguageAdt.getGroupCount(); i++) {
                    //判断是否有子集，如果没有，就不展开父列表项
                    if (mLanguageAdt.getChildrenCount(i) > 0){
                        if (i == groupPosition && !mLanguageExpLv.isGroupExpanded(groupPosition))
                            mLanguageExpLv.expandGroup(groupPosition);
                        else
                            mLanguageExpLv.collapseGroup(i);
                    }
                }
                // Recomputes the height after the change so the ScrollView makes room for the
                // expanded or removed children.
                ListViewHeightCalculate.setListViewHeightBasedOnChildren(mLanguageExpLv);
                return true;
            }
        });

        //mUpdateAdt
        mUpdateExpLv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Same expand and collapse rule as the language list, applied to the update list.
                for (int i = 0; i < mUpdateAdt.getGroupCount(); i++) {
                    //判断是否有子集，如果没有，就不展开父列表项
                    if (mUpdateAdt.getChildrenCount(i) > 0){
                        if (i == groupPosition && !mUpdateExpLv.isGroupExpanded(groupPosition))
                            mUpdateExpLv.expandGroup(groupPosition);
                        else
                            mUpdateExpLv.collapseGroup(i);
                    }
                }
                ListViewHeightCalculate.setListViewHeightBasedOnChildren(mUpdateExpLv);
                return true;
            }
        });

        //mWordSizeAdt
        mWordSizeExpLv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Same expand and collapse rule, applied to the text-size list.
                for (int i = 0; i < mWordSizeAdt.getGroupCount(); i++) {
                    //判断是否有子集，如果没有，就不展开父列表项
                    if (mWordSizeAdt.getChildrenCount(i) > 0){
                        if (i == groupPosition && !mWordSizeExpLv.isGroupExpanded(groupPosition))
                            mWordSizeExpLv.expandGroup(groupPosition);
                        else
                            mWordSizeExpLv.collapseGroup(i);
                    }
                }
                ListViewHeightCalculate.setListViewHeightBasedOnChildren(mWordSizeExpLv);
                return true;
            }
        });

        mLanguageExpLv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {

                Log.d(TAG, "mLanguageExpLv onChildClick start");

                // Changing the language leads into UpdateActivity, so when offline the tap only
                // shows the network alert.
                if (!isNetConnect()) {
                    showNetAlert();
                    return false;
                }

                sendFirbaseEventData("相關設定","切換語系-"+mLanguageAdt.getChild(groupPosition,childPosition));

                // The language code comes from the tapped child's lang_tag_02 view tag, not from
                // the text shown.
                final String langTag = v.getTag(R.id.lang_tag_02).toString();

                // Maps the tag to a Locale; for example "ja_JP" or "ja" gives Locale.JAPAN, and
                // any tag not listed falls back to Locale.ENGLISH.
                Locale selectedLocale;
                if (langTag.equals("zh-tw")) {
                    selectedLocale =  Locale.TAIWAN;
                } else if (langTag.equals("zh-cn")) {
                    selectedLocale =  Locale.CHINA;
                } else if (langTag.equals("ja") || langTag.equals("ja_JP")) {
                    selectedLocale =  Locale.JAPAN;
                } else if (langTag.equals("ko") || langTag.equals("ko_KR")) {
                    selectedLocale =  Locale.KOREA;
                } else {
                    selectedLocale =  Locale.ENGLISH;
                }

                // Picking the language already in use returns at once, without showing the dialog.
                if (getResources().getConfiguration().locale.equals(selectedLocale)) {
                    return false;
                }

                // Copied to a final local so the dialog's inner listener can read it.
                final Locale finalLocale = selectedLocale;
                new android.app.AlertDialog.Builder(SettingActivity.this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.update_tip))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.check),new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendFirbaseEventData("相關設定","確認變更語系");
                                Log.d(TAG, "儲存變更語系 finalLocale="+String.valueOf(finalLocale));
                                Config.getInstance(SettingActivity.this).setLanguage(finalLocale);

                                // Maps long language forms to the short tags the update screen
                                // expects.
                                String defaultLang = langTag;
                                if ( defaultLang.equals("ja_JP") ) defaultLang = "ja";
                                else if (defaultLang.equals("ko_KR") ) defaultLang = "ko";

                                // Saves the locale and this site's update flag before
                                // UpdateActivity starts; for example tag "ko_KR" stores
                                // Locale.KOREA and sends default_lang "ko".
                                Config.getInstance(SettingActivity.this).setUpdate(true, mSiteid);

                                Intent intent = new Intent(SettingActivity.this, UpdateActivity.class);
                                intent.putExtra("domain", mDomain);
                                intent.putExtra("siteid", mSiteid);
                                intent.putExtra("default_lang", defaultLang);
                                // CLEAR_TOP closes the activities above an UpdateActivity already
                                // in the task instead of stacking a new one over them.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }).show();

                // The click is left unconsumed; when a dialog was built, it is already showing by
                // this point.
                return false;
            }
        });

        //mWordSizeAdt
        mWordSizeExpLv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
                // Picks the size by comparing the tapped label with the resource strings, so the
                // array and these strings must match exactly; the stored values are 0 for small, 1
                // for normal and 2 for large.
                if (mTextSizeList.get(childPosition).equals(getString(R.string.setting_tx_small))) {
                    sendFirbaseEventData("相關設定","切換字體大小-小");
                    Config.getInstance(SettingActivity.this).setTextSize(0);
                }
                else if (mTextSizeList.get(childPosition).equals(getString(R.string.setting_tx_nomal))) {
                    sendFirbaseEventData("相關設定","切換字體大小-中");
                    Config.getInstance(SettingActivity.this).setTextSize(1);
                }
                else if (mTextSizeList.get(childPosition).equals(getString(R.string.setting_tx_large))) {
                    sendFirbaseEventData("相關設定","切換字體大小-大");
                    Config.getInstance(SettingActivity.this).setTextSize(2);
                }

                // Re-applies the sizes on this screen even when no label matched and nothing was
                // stored.
                setTextSize();

                return false;
            }
        });

        //mUpdateAdt
        mUpdateExpLv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
                // Each branch compares the tapped label with a resource string. The immediate
                // option marks the site for update and opens UpdateActivity without a default_lang
                // extra; the other options store sync frequency codes 2 to 6 and refresh the
                // adapter so its rows redraw against the stored value.
                if (mUpdateList.get(childPosition).equals(getString(R.string.setting_update_now))) {
                    sendFirbaseEventData("相關設定","切換更新頻率-立即更新");

                    Config.getInstance(SettingActivity.this).setUpdate(true, mSiteid);

                    Intent intent = new Intent(SettingActivity.this, UpdateActivity.class);
                    intent.putExtra("domain", mDomain);
                    intent.putExtra("siteid", mSiteid);
                    // With SINGLE_TOP and CLEAR_TOP, an UpdateActivity already in the task is
                    // reused and gets this intent after the activities above it are closed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if (mUpdateList.get(childPosition).equals(getString(R.string.setting_update_num_one))) {
                    sendFirbaseEventData("相關設定","切換更新頻率-立即更新");
                    Config.getInstance(SettingActivity.this).setSyncFrequency(2);
                    mUpdateAdt.notifyDataSetChanged();
                }
                else if (mUpdateList.get(childPosition).equals(getString(R.string.setting_update_num_three))) {
                    sendFirbaseEventData("相關設定","切換更新頻率-每天更新");
                    Config.getInstance(SettingActivity.this).setSyncFrequency(3);
                    mUpdateAdt.notifyDataSetChanged();
                }
                else if (mUpdateList.get(childPosition).equals(getString(R.string.setting_update_num_seven))) {
                    sendFirbaseEventData("相關設定","切換更新頻率-三天更新");
                    Config.getInstance(SettingActivity.this).setSyncFrequency(4);
                    mUpdateAdt.notifyDataSetChanged();
                }
                else if (mUpdateList.get(childPosition).equals(getString(R.string.setting_update_num_thirty))) {
                    sendFirbaseEventData("相關設定","切換更新頻率-七天更新");
                    Config.getInstance(SettingActivity.this).setSyncFrequency(5);
                    mUpdateAdt.notifyDataSetChanged();
                }
                else if (mUpdateList.get(childPosition).equals(getString(R.string.setting_update_manually))) {
                    sendFirbaseEventData("相關設定","切換更新頻率-卅天更新");
                    Config.getInstance(SettingActivity.this).setSyncFrequency(6);
                    mUpdateAdt.notifyDataSetChanged();
                }

                return false;
            }
        });
    }

    @Override
    protected void setTextSize() {
        Log.d(TAG, "setTextSize start");
        // Uses three tiers from getTextSize: 0 for the title, 1 for the main labels and the
        // switch, and 2 for the secondary labels.
        getAppBarTitleTv().setTextSize(getTextSize(0));
        if (mTvList != null && mTvList.size() > 0) {
            for (TextView tv : mTvList) {
                tv.setTextSize(getTextSize(1));
                if (mStyle == 1)
                    tv.setTextColor(getResources().getColor(R.color.tx_white));
            }
        }
        mNotifySwitch.setTextSize(getTextSize(1));

        if (mSubTvList != null && mSubTvList.size() > 0) {
            for (TextView tv : mSubTvList) {
                tv.setTextSize(getTextSize(2));
                if (mStyle == 1)
                    tv.setTextColor(getResources().getColor(R.color.tx_white));
            }
        }

        // The adapters stay null until setData runs, as on the call from initView; notifying them
        // makes their rows redraw.
        if (mUpdateAdt != null)
            mUpdateAdt.notifyDataSetChanged();
        if (mWordSizeAdt != null)
            mWordSizeAdt.notifyDataSetChanged();
        if (mLanguageAdt != null)
            mLanguageAdt.notifyDataSetChanged();
        // Resizes the drawer fragment's labels too, when one exists.
        if (mDrawerFragment != null)
            mDrawerFragment.setTextSize();
    }

    /**
     * Dispatches on the view id; each action is posted to run 300 ms after the tap, on the tapped
     * view, instead of running at once.
     */
    private View.OnClickListener clicker = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.notifyHisTv:
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFirbaseEventData("相關設定","歷史推播");
                            Intent notifyHisIntent = new Intent(SettingActivity.this, NotifyHistoryActivity.class);
                            SettingActivity.this.startActivity(notifyHisIntent);

                        }
                    }, 300);
                    break;
                case R.id.loginTv:
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFirbaseEventData("相關設定","會員登入");
                            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                            // Started for a result so that onActivityResult can refresh the member
                            // rows after a login.
                            SettingActivity.this.startActivityForResult(intent, RESULT_CODE_LOGIN);
                        }
                    }, 300);
                    break;
                case R.id.memberTv:
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFirbaseEventData("相關設定","帳號資訊變更");
                            Intent intent = new Intent(SettingActivity.this, MemberActivity.class);
                            intent.putExtra("member_data_type", 1);
                            SettingActivity.this.startActivity(intent);
                        }
                    }, 300);
                    break;
                case R.id.changePswTv:
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFirbaseEventData("相關設定","變更密碼");
                            Intent intent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
                            SettingActivity.this.startActivity(intent);
                        }
                    }, 300);
                    break;
                case R.id.logoutTv:
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFirbaseEventData("相關設定","立即登出");
                            new android.app.AlertDialog.Builder(SettingActivity.this)
                                    .setTitle(getString(R.string.warning))
                                    .setMessage(getString(R.string.logout_tip))
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .setPositiveButton(getString(R.string.check),new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog,int which) {
                                            sendFirbaseEventData("會員管理","登出");
                                            // Replaces the saved member data with a newly built
                                            // Member and hides the member rows at once.
                                            Member member = new Member();
                                            Config.getInstance(SettingActivity.this).setMemberData(member);

                                            mMemberLinear.setVisibility(View.GONE);

                                            // When online, the token fetch feeds
                                            // registerInBackground and the progress dialog stays
                                            // up until ThreadHandler gets a result; a failed
                                            // fetch, or no network, ends with the logged-out toast
                                            // and no registration.
                                            if (isNetConnect()) {
                                                showProgressDialog();
                                                FirebaseInstanceId.getInstance().getInstanceId()
                                                        .addOnSuccessListener(SettingActivity.this, new OnSuccessListener<InstanceIdResult>() {
                                                            @Override
                                                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                                                mFcmToken = instanceIdResult.getToken();
                                                                Log.i("FCM", "mFcmToken="+mFcmToken);
                                                                registerInBackground();
                                                            }
                                                        })
                                                        .addOnFailureListener(SettingActivity.this, new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(Exception e) {
                                                                dismissProgressDialog();
                                                                Toast.makeText(SettingActivity.this, getString(R.string.logout_ok), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                            }
                                            else {
                                                Toast.makeText(SettingActivity.this, getString(R.string.logout_ok), Toast.LENGTH_SHORT).show();
                                            }

                                            // Runs right after the confirmation, before any token
                                            // or network result arrives, so the rows switch
                                            // without waiting for them.
                                            resetMemdata();
                                        }
                                    }).show();
                        }
                    }, 300);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Refreshes whenever the result code is RESULT_CODE_LOGIN, whatever request started the
        // returning activity.
        if (resultCode == RESULT_CODE_LOGIN) {
            resetMemdata();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen event with no action label on every resume.
        sendFirbaseEventData("相關設定", null);
    }

    private void resetMemdata() {
        // Shows the personal section only when the site enables members. Inside it, an account and
        // a password that are both non-empty select the member rows; otherwise the login row
        // shows. A null mSiteData hides the section.
        if (mSiteData != null && mSiteData.member_enable) {
            mPersonalLinear.setVisibility(View.VISIBLE);

            if (Config.getInstance(this).getMemberAccount().length() > 0 && Config.getInstance(this).getMemberPassword().length() > 0) {
                mMemberLinear.setVisibility(View.VISIBLE);
                mLoginLinear.setVisibility(View.GONE);
            }
            else {
                mMemberLinear.setVisibility(View.GONE);
                mLoginLinear.setVisibility(View.VISIBLE);
            }
        }
        else {
            mPersonalLinear.setVisibility(View.GONE);
        }
    }

    private boolean isReadPhonePermission() {
        // Returns true only when the permission is already granted; otherwise it starts the system
        // request and returns false, which leaves the send to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)  {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_READ_PHONE_STATE);
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the logout registration goes out once the permission is answered, without a device id if refused
        if (requestCode == REQUEST_CODE_READ_PHONE_STATE) {
            // The device id goes in only when the first result is a grant; an empty result array,
            // as after a cancelled request, sends without it.
            sendRegistrationDataToServer(mFcmToken, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    boolean isRegistThreadLive = false;

    private void registerInBackground() {
        Log.d(TAG, "registerInBackground start");
        // The returned string is not used; the task only takes the permission check and the send
        // off the calling thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                // Set true while the task body runs and cleared again in onPostExecute.
                isRegistThreadLive = true;

                // From Android M on, permission is checked at runtime. If it is missing, a request
                // is started and onRequestPermissionsResult sends the registration once answered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isReadPhonePermission())
                        sendRegistrationDataToServer(mFcmToken, true);
                }
                else {
                    sendRegistrationDataToServer(mFcmToken, true);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(TAG, "registerInBackground, onPostExecute");
                isRegistThreadLive = false;
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "registerInBackground, onCancelled");
                super.onCancelled();
            }

        }.execute(null, null, null);
    }

    @SuppressLint("MissingPermission")
    private void sendRegistrationDataToServer(String token, boolean hasIMEI) {
        // Reads the site row again instead of using mSiteData; its siteid is sent as a string.
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);

        Map<String, Object> map = new HashMap<>();
        map.put("site", String.valueOf(siteData.siteid));
        // Reads the TelephonyManager device id only when hasIMEI is true; the MissingPermission
        // suppression depends on callers passing true only when READ_PHONE_STATE is granted or the
        // device is below Android M.
        if (hasIMEI) {
            final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            Log.d(TAG, "sendRegistrationDataToServer deviceid="+imei);
            map.put("device_id", imei);
        }
        map.put("fcm_token", token);
        // After a logout, userid comes from the newly stored Member, since this runs after
        // setMemberData.
        map.put("userid", String.valueOf(Config.getInstance(this).getMemberId()));

        android.net.Uri url = API.getNotificationRegist(getString(R.string.notify_domain));
        // 24: notification registration
        mNetWorkPOST = NetWorkPOST.getInstance(mThreadHandler, url, map, API.DATA_REGIST_NOTIFICATION, 0);
        mNetWorkPOST.start();
    }

    /**
     * Runs a two-step pipeline. GET_JSON_FINISHEHED carries raw JSON text, which is parsed and
     * given to a ParseData started with the same handler, data type and id; ParseData then reports
     * PARSE_JSON_FINISHEHED or PARSE_JSON_ERROE back here.
     */
    public class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            Bundle data;
            data = msg.getData();
            // getInt returns 0 when the bundle has no dataType, which matches none of the type
            // checks below.
            int dataType = data.getInt("dataType");

            switch(msg.what) {
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG,"PARSE_JSON_FINISHEHED, id="+data.get("dataId"));
                    switch (dataType) {
                        // Only the registration type reacts here, by closing the dialog and
                        // showing the logged-out toast.
                        case API.DATA_REGIST_NOTIFICATION: {
                            dismissProgressDialog();
                            Toast.makeText(SettingActivity.this, getString(R.string.logout_ok), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case PARSE_JSON_ERROE: {
                    String errorString = data.get("msg") == null ? null:data.getString("msg");
                    Log.e(TAG,"PARSE_JSON_ERROE, id="+data.get("dataId"));
                    // A refused logout registration (type 24) closes the progress dialog.
                    if (dataType == API.DATA_REGIST_NOTIFICATION) {
                        dismissProgressDialog();
                    }
                    break;
                }
                // A fetch that fails or returns nothing closes the progress dialog, whatever the
                // data type.
                case GET_JSON_NULL: {
                    Log.e(TAG,"GET_JSON_NULL");
                    dismissProgressDialog();
                    break;
                }
                case GET_JSON_ERROE: {
                    Log.e(TAG,"GET_JSON_ERROE");
                    dismissProgressDialog();
                    break;
                }
                case GET_JSON_FINISHEHED: {
                    String retString = data.getString("jsonObj");
                    try {
                        // If the text fails to parse, jsonObject stays null and is still passed to
                        // ParseData.
                        jsonObject = new JSONObject(retString);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e="+e.getMessage());
                    }
                    new ParseData(SettingActivity.this, mThreadHandler, jsonObject, dataType, data.getInt("dataId")).start();
                }
            }

            super.handleMessage(msg);
        }
    }
}
