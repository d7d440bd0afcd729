/*
 * Abstract base screen that sets up the behavior shared by the app's screens. onCreate applies the
 * stored language, locks phones to portrait, installs the security provider, then calls the
 * subclass hooks initView, initVars, setData and setListener in that order, with drawer locking,
 * analytics setup and system bar colors done between initView and initVars. setAppBarUI,
 * setSearchUI, setDrawerUI and setRightDrawerUI are not called from onCreate; a subclass calls
 * them to bind the shared app bar, floating buttons, search row and drawers, and the methods that
 * drive those views need the matching setup first. Static fields such as mSiteid, mStyle,
 * mDefaultLang and isCartWebOpen are shared by every screen, and the SiteData row found by mSiteid
 * decides which quick-access buttons appear.
 */
package com.melmelin.mapp.view.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.view.fragment.DrawerFragment;
import com.melmelin.mapp.view.fragment.RightDrawerFragment;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public abstract class BaseActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private ActionBarDrawerToggle mActionBarDrawerToggle;  //側拉box
    /**
     * Static, so one reference is shared by all screens; each setDrawer call replaces it with the
     * fragment it installs into the left drawer container.
     */
    protected static DrawerFragment mDrawerFragment;
    protected RightDrawerFragment mRightDrawerFragment;
    private ProgressDialog mProgressDialog;

    //google analytics
    public static final String TRACKING_PREF_KEY = "trackingPreference";
    public static final String GA_VIEW = "開啟畫面"; //google analytics 名稱
    //request code
    public static final int REQUEST_CODE_CALL_PHONE = 1;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 2;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 3;
    //result code
    public static final int RESULT_CODE_GET_NET = 1;
    public static final int RESULT_CODE_GET_PROVIDER = 2;
    public static final int RESULT_CODE_LOGIN = 3;
    public static final int RESULT_CODE_WEB = 4;
    //message code
    public static final int GET_JSON_FINISHEHED = 0;
    public static final int GET_JSON_ERROE = 1;
    public static final int GET_JSON_NULL = 2;
    public static final int PARSE_JSON_FINISHEHED = 3;
    public static final int PARSE_JSON_ERROE = 4;
    //tag
    public static final String APP_BAR_TITLE = "app_bar_title";
    public static final String TAG_APPBAR_TITLE = "app_bar_title";
    public static final String TAG_MODEL_ID = "modelid";
    //MODEL CODE
    public static final int MODEL_PRODUCT = 1;
    public static final int MODEL_MSG = 5;
    public static final int MODEL_NEWS = 6;
    public static final int MODEL_CATALOG = 8;
    public static final int MODEL_QA = 9;
    public static final int MODEL_VIDEO = 19;
    public static final int MODEL_AD = 21;
    public static final int MODEL_DOWNLOAD = 99;
    public static final int MODEL_COLLECTION = 98;

    /**
     * 通用 全用在這裡
     */
    public static String mDefaultLang; // 預設語言
    /**
     * Used as the lookup key for SiteData in setFab, setMoreBt, clickMoreFab and the inquiry
     * button handler, so it has to be set before those run.
     */
    public static int mSiteid; // 網域id
    public static String mDomain; // 網址
    /**
     * A value of 1 selects main_color_1 for the system bars and the left drawer background; any
     * other value uses main_color for the bars.
     */
    public static int mStyle; // 背景顏色區別
    /**
     * Set to true by the inquiry button when the site's cart_web flag is on, and reset to false 3
     * s after any screen based on this class restarts.
     */
    public static boolean isCartWebOpen = false; //是否開啟詢價車頁面
    protected FrameLayout mDrawerFrameLayout, mAppBarBgFrm, mAppBarFrm;
    protected DrawerLayout mDrawerLayout;
    protected Toolbar mToolbar;
    protected LinearLayout mTitleLinear, mSearchLinear;
    protected TextView mTitleTv;
    protected ImageView mSearchImg, mCancleImg;
    protected EditText mSearchEdit;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences.OnSharedPreferenceChangeListener mTrackingListener;
    /**
     * These two flags make hideAppBarBg, showAppBarBg, hideAppBar and showAppBar idempotent. A
     * repeated call in the same state starts no second animation and does not shift the margin
     * again.
     */
    public boolean isAppBarBgShow = true, isAppBarShow = true;
    /**
     * Static cache reused by getBookSelfHeight. It keeps the last computed height and starts at 0.
     */
    private static int mBookSelfHeight;

    private FrameLayout mFabFramLayout;
    protected FloatingActionButton mMoreFab, mHomeFab, mInquireFab, mChatFab;
    /**
     * True while the quick-access menu is expanded. clickMoreFab flips it to choose between the
     * open and close animations.
     */
    private boolean isFabOn = false;


    /**
     * Only called on API 21 and above, so mFirebaseAnalytics stays null below that and
     * sendFirbaseEventData sends nothing there. Collection is toggled only when the preference
     * changes later; the value already stored is not applied here.
     */
    private void initializeGa() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default SharedPreferences holds its listeners weakly, so the listener is kept in a
        // field for as long as the screen lives.
        mTrackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(TRACKING_PREF_KEY))
                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(sharedPreferences.getBoolean(key, false));
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(mTrackingListener);
    }

    /**
     * With a null event, downItemStr itself is the event name and the bundle stays empty.
     * Otherwise downItemStr is stored under the GA_VIEW key and logged under the event name. For
     * example, ("快捷鍵", null) logs an event named "快捷鍵" with no parameters.
     */
    public void sendFirbaseEventData(String downItemStr, String event) {
        if (mFirebaseAnalytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        if(event == null){
            mFirebaseAnalytics.logEvent(downItemStr, bundle);
        }else{
            bundle.putString(BaseActivity.GA_VIEW, downItemStr);
            mFirebaseAnalytics.logEvent(event, bundle);
        }
    }

    /**
     * 判斷網路連線
     *
     * @return boolean
     */
    public boolean isNetConnect() {
        // Counts as connected only when an active network exists and reports isConnected. With no
        // active network, getActiveNetworkInfo returns null and the method returns false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 判斷裝置是不是pad(需要做一些橫向xml區別)
     *
     * @param context
     * @return boolean
     */
    public static boolean isPad(Context context) {
        // Masks out the screen size bits and compares them to LARGE, so large and xlarge screens
        // count as pads while small and normal ones do not. onCreate uses this to leave pads free
        // to rotate.
        return (context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public TextView getAppBarTitleTv() {
        return mTitleTv;
    }

    public void setAppBarTitle(String title) {
        mTitleTv.setText(title);
    }

    /**
     * setFillAfter keeps the background at the last animation frame after it ends. The search
     * icons are made unclickable while hidden, but only when setSearchUI has assigned them,
     * because that is the only place mSearchImg is set.
     */
    public void hideAppBarBg() {
        if (isAppBarBgShow) {
            isAppBarBgShow = false;
            Animation hide = AnimationUtils.loadAnimation(this, R.anim.appbar_bg_hide);
            hide.setFillAfter(true);
            mAppBarBgFrm.startAnimation(hide);

            if(mSearchImg != null) {
                mSearchImg.setClickable(false);
                mCancleImg.setClickable(false);
            }
        }
    }

    public void showAppBarBg() {
        if (!isAppBarBgShow) {
            isAppBarBgShow = true;
            Animation shows = AnimationUtils.loadAnimation(this, R.anim.appbar_bg_show);
            shows.setFillAfter(true);
            mAppBarBgFrm.startAnimation(shows);

            if(mSearchImg != null) {
                mSearchImg.setClickable(true);
                mCancleImg.setClickable(true);
            }
        }
    }

    /**
     * Needs setAppBarUI to have run, since it animates mAppBarFrm and mFabFramLayout. The floating
     * buttons fade out together with the bar.
     */
    public void hideAppBar() {
        if (isAppBarShow) {
            isAppBarShow = false;
            Animation hide = AnimationUtils.loadAnimation(this, R.anim.appbar_hide);
            hide.setFillAfter(true);
            mAppBarFrm.startAnimation(hide);

            Animation hideFab = AnimationUtils.loadAnimation(this, R.anim.fab_hide);
            hideFab.setFillAfter(true);
            mFabFramLayout.startAnimation(hideFab);

            // After the 300 ms hide animation, the bar's margin is pulled up by one app_bar_size
            // so its layout space also goes. The zero check keeps a second run from shifting it
            // twice, and a showAppBar within the 300 ms keeps the bar in place. The params object
            // is changed in place without setLayoutParams, so it takes effect on the next layout
            // pass.
            mAppBarFrm.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mAppBarFrm.getLayoutParams();
                    if(layoutParams.topMargin == 0 && !isAppBarShow){
                        layoutParams.topMargin -= getResources().getDimension(R.dimen.app_bar_size);
                    }
                }
            }, 300);


        }
    }

    /**
     * Undoes the negative top margin that hideAppBar's delayed task leaves behind. For example, a
     * margin of -app_bar_size is reset to 0, while a positive margin is kept. The margin is reset
     * before the show animation starts, so the bar slides back into its own space.
     */
    public void showAppBar() {
        if (!isAppBarShow) {
            isAppBarShow = true;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mAppBarFrm.getLayoutParams();
            if(layoutParams.topMargin <= 0){
                layoutParams.topMargin = 0;
            }
            Animation shows = AnimationUtils.loadAnimation(this, R.anim.appbar_show);
            shows.setFillAfter(true);
            mAppBarFrm.startAnimation(shows);

            Animation showsFab = AnimationUtils.loadAnimation(this, R.anim.fab_show);
            showsFab.setFillAfter(true);
            mFabFramLayout.startAnimation(showsFab);


        }
    }

    /**
     * Builds the list of buttons for the expanded menu. The home button is always first, followed
     * by inquiry and then chat when the site enables them. The list size (1 to 3) picks the layout
     * codes used in clickMoreFab.
     */
    protected ArrayList<FloatingActionButton> setMoreBt(FloatingActionButton HomeBt,
                                                        FloatingActionButton InquireBt,
                                                        FloatingActionButton chatBt){
        // Dereferenced with no null check, so a SiteData row for mSiteid must exist. setFab hides
        // the menu button when there is none.
        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);


        ArrayList<FloatingActionButton> detailBts = new ArrayList<>();
        detailBts.add(HomeBt);
        if (siteData.inquiry_enable) {
            detailBts.add(InquireBt);
        }
        if (siteData.instant_asw_enable) {
            detailBts.add(chatBt);
        }
        return detailBts;
    }

    /**
     * With isNow true the open branch can never run, so the call always closes the menu. The child
     * buttons use this before navigating away.
     */
    protected void clickMoreFab(boolean isNow){
        ArrayList<FloatingActionButton> detailBts = setMoreBt(mHomeFab, mInquireFab, mChatFab);

        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);

        // When the site enables neither inquiry nor chat, the method returns before any animation
        // or analytics event.
        if(siteData.inquiry_enable == false && siteData.instant_asw_enable == false){
            return;
        }

        if (!isFabOn && !isNow) {
            sendFirbaseEventData("快捷鍵", "開啟快捷鍵選單");
            Animation fabRotateOpen = AnimationUtils.loadAnimation(getApplication(), R.anim.fab_rotate_right);
            mMoreFab.startAnimation(fabRotateOpen);

            isFabOn = true;
            // Each list size has its own position codes: 1 for a single button, 21 and 22 for two,
            // 31 to 33 for three. For example, with inquiry and chat both enabled the home,
            // inquiry and chat buttons get 31, 32 and 33.
            switch (detailBts.size()) {
                case 1:
                    showChildFab(detailBts.get(0),1);
                    break;
                case 2:
                    showChildFab(detailBts.get(0),21);
                    showChildFab(detailBts.get(1),22);
                    break;
                case 3:
                    showChildFab(detailBts.get(0),31);
                    showChildFab(detailBts.get(1),32);
                    showChildFab(detailBts.get(2),33);
                    break;
            }
        } else {
            // Reached both on a second tap of the menu button and on any isNow call. The hide
            // codes mirror the show codes so each button moves back by the same multiples.
            sendFirbaseEventData("快捷鍵", "關閉快捷鍵選單");
            isFabOn = false;
            Animation fabRotateClose = AnimationUtils.loadAnimation(getApplication(), R.anim.fab_rotate_left);
            mMoreFab.startAnimation(fabRotateClose);
            switch (detailBts.size()) {
                case 1:
                    hideChildFab(detailBts.get(0),1);
                    break;
                case 2:
                    hideChildFab(detailBts.get(0),21);
                    hideChildFab(detailBts.get(1),22);
                    break;
                case 3:
                    hideChildFab(detailBts.get(0),31);
                    hideChildFab(detailBts.get(1),32);
                    hideChildFab(detailBts.get(2),33);
                    break;
            }
        }
    }

    /**
     * Keys of the map returned by getAnimMap: the animation and the width and height multipliers.
     */
    private final String ANIM = "anim";
    private final String ANIM_W = "animW";
    private final String ANIM_H = "animH";

    /**
     * Maps a position code to the show or hide animation for that slot, plus how many button
     * widths right and button heights up the slot sits. For example, code 21 gives multipliers 2
     * and 0.5, so a 100 px button moves 200 px on the right margin and 50 px on the bottom margin.
     */
    private Map<String,Object> getAnimMap(boolean isShow, int index){
        float width;
        float height;
        Animation anim;
        switch (index){
            case 1:
                if(isShow){
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab1_show);
                }else{
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab1_hide);
                }
                width = 1.5f;
                height = 1.5f;
                break;
            case 21:
                if(isShow){
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab21_show);
                }else{
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab21_hide);
                }
                width = 2;
                height = 0.5f;
                break;
            case 22:
                if(isShow){
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab22_show);
                }else{
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab22_hide);
                }
                width = 0.5f;
                height = 2;
                break;
            case 31:
                if(isShow){
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab31_show);
                }else{
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab31_hide);
                }
                width = 2;
                height = 0.1f;
                break;
            case 32:
                if(isShow){
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab32_show);
                }else{
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab32_hide);
                }
                width = 1.35f;
                height = 1.35f;
                break;
            case 33:
                if(isShow){
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab33_show);
                }else{
                    anim = AnimationUtils.loadAnimation(getApplication(), R.anim.fab33_hide);
                }
                width = 0.1f;
                height = 2;
                break;
            // An unknown code yields a null animation and zero offsets. clickMoreFab only ever
            // passes 1, 21, 22 and 31 to 33.
            default:
                anim = null;
                width = 0;
                height = 0;
        }

        // The floats are autoboxed as Float, which is why the callers can cast the values back
        // with (float).
        Map<String,Object> map = new TreeMap<>();
        map.put(ANIM,anim);
        map.put(ANIM_W,width);
        map.put(ANIM_H,height);
        return map;
    }


    /**
     * Shrinks the margins by the slot's multiples of the home button's size, then plays the hide
     * animation. Clicks are turned off so the collapsed button cannot be tapped.
     */
    private void hideChildFab(FloatingActionButton fab,int index){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fab.getLayoutParams();

        Map<String,Object> animMap = getAnimMap(false,index);
        // The int cast truncates. For example, 1.35 × 100 px gives 135 px, and 1.35 × 99 px gives
        // 133 px.
        layoutParams.rightMargin -= (int) (mHomeFab.getWidth() * (float) animMap.get(ANIM_W));
        layoutParams.bottomMargin -= (int) (mHomeFab.getHeight() * (float) animMap.get(ANIM_H));


        fab.setLayoutParams(layoutParams);
        fab.startAnimation((Animation) animMap.get(ANIM));
        fab.setClickable(false);
    }

    /**
     * Grows the margins by the slot's multiples of this button's own size. setLayoutParams applies
     * the move right away, before the show animation starts, and the button becomes clickable.
     */
    private void showChildFab(FloatingActionButton fab,int index){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fab.getLayoutParams();

        Map<String,Object> animMap = getAnimMap(true,index);
        layoutParams.rightMargin += (int) (fab.getWidth() * (float) animMap.get(ANIM_W));
        layoutParams.bottomMargin += (int) (fab.getHeight() * (float) animMap.get(ANIM_H));

        fab.setLayoutParams(layoutParams);
        fab.startAnimation((Animation) animMap.get(ANIM));
        fab.setClickable(true);
    }


    /**
     * Adds the app's forward transition to every launch that goes through this overload.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void startActivityForResult(Intent intent, int requestCode,
                                       Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_out);


    }


    /**
     * Sizes the left drawer to four fifths of the screen width using integer division. For
     * example, 1080 px gives 1080 / 5 = 216, then × 4 = 864 px. It also dims the content behind
     * the drawer with a translucent black scrim and installs the drawer fragment into
     * drawerFrameLayout.
     */
    protected void setDrawer(){
        TypedArray actionBarSize = getTheme()
                .obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarSize.recycle();

        mDrawerFrameLayout.getLayoutParams().width = (getResources().getDisplayMetrics().widthPixels / 5) * 4;
        mDrawerLayout.setScrimColor(Color.parseColor("#aa000000"));

        mDrawerFragment = DrawerFragment.getInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawerFrameLayout, mDrawerFragment)
                .commit();
    }

    /**
     * Sets the right drawer to a quarter of the screen width (1080 px gives 270 px) and installs
     * the right drawer fragment.
     */
    private void setRightDrawer(){
        TypedArray actionBarSize = getTheme()
                .obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarSize.recycle();

        // Writes to the same mDrawerFrameLayout field that setRightDrawerUI has just pointed at
        // the right container.
        mDrawerFrameLayout.getLayoutParams().width = (getResources().getDisplayMetrics().widthPixels / 4) * 1;

        //沒設會有顏色
        if (Build.VERSION.SDK_INT >= 23) {
            // getColor with a theme argument exists only from API 23, so older versions use the
            // single-argument form. Either way the scrim is fully transparent.
            mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent, null));
        } else {
            mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        }

        mRightDrawerFragment = RightDrawerFragment.getInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.rightDrawerFrameLayout, mRightDrawerFragment)
                .commit();
    }

    /**
     * Looks up the drawer layout itself, so it works before setDrawerUI has run. On a screen
     * without a drawerLayout it does nothing.
     */
    protected void lockDrawer(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        if (mDrawerLayout != null) {
            //鎖定側拉穩固
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }
    }

    /**
     * Unlike lockDrawer, it does not look the layout up or check for null, so mDrawerLayout must
     * already be set, for example by lockDrawer in onCreate.
     */
    protected void unlockDrawer(){
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
    }

    protected void lockRightDrawer(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        if (mDrawerLayout != null) {
            //鎖定側拉穩固
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }
    }

    protected void unlockRightDrawer(){
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
    }




    /**
     * 加入Loading視窗
     */
    public void showProgressDialog() {
        // The dialog is created once per screen and reused. It cannot be cancelled by the user, so
        // only dismissProgressDialog closes it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.loading));
        }

        // The isShowing check means repeated calls do not show the dialog twice.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }


    /**
     * Does nothing when the dialog was never created or is not showing.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * One listener serves all four floating buttons. The menu button toggles the menu, and each
     * child button first collapses the menu, then acts 200 ms later so the close animation begins
     * before the next screen opens.
     */
    protected View.OnClickListener mFabClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.moreFab:
                    clickMoreFab(false);
                    break;
                case R.id.homeFab:
                    clickMoreFab(true);
                    mHomeFab.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The home screen class depends on the running package name: one
                            // specific package opens MBAMainActivity, and any other opens
                            // MainActivity.
                            if (getApplicationContext().getPackageName().equals("com.melmelin.mba")) {
                                sendFirbaseEventData("快捷鍵", "回MBA首頁");
                                Intent intent = new Intent(BaseActivity.this, MBAMainActivity.class);
                                // CLEAR_TOP with SINGLE_TOP brings back an existing home screen in
                                // the task and removes the screens above it, rather than stacking
                                // a new copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                sendFirbaseEventData("快捷鍵", "回首頁");
                                Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        }
                    }, 200);

                    break;
                case R.id.inquiryFab:
                    clickMoreFab(true);
                    mInquireFab.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFirbaseEventData("快捷鍵", "快速前往詢價車");
                            SiteData siteData = SiteData.queryFirst(SiteData.getDao(BaseActivity.this), mSiteid);
                            // The flag tells other code that the cart should open as a web page.
                            // onRestart clears it again 3 s later.
                            if(siteData.cart_web){
                                isCartWebOpen = true;
                            }

                            Intent intent = new Intent(BaseActivity.this, CartActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }, 200);

                    break;
                case R.id.chatFab:
                    clickMoreFab(true);
                    mChatFab.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFirbaseEventData("快捷鍵", "快速前往即時問答");

                            Intent intent = new Intent(BaseActivity.this, WebActivity.class);
                            // Wraps the chat widget markup from getTawkToHtml through
                            // WebActivity.getHtml and passes the result as the "html" extra.
                            intent.putExtra("html", WebActivity.getHtml(null, getTawkToHtml()));
                            startActivity(intent);
                        }
                    }, 200);
                    break;
            }
        }
    };



    /**
     * 畫面oncreat順序只要照著操作就好,類由BaseActivity統一管理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //更新語系
        Configuration config = getResources().getConfiguration();
        // The locale is set before initView, so views inflated there use the chosen language. The
        // static mDefaultLang is passed as the argument to getLanguage.
        config.locale = Config.getInstance(this).getLanguage(BaseActivity.mDefaultLang);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        //非pad固定直向
        if (!isPad(this)) {
            // Phones are locked to portrait, while pads keep free rotation so they can use their
            // landscape layouts.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//直向
        }

        // Installs or updates the Google Play services security provider when needed. Every
        // failure is only printed, and onCreate carries on with the rest of its setup.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null,
                    null,
                    null);
            sslcontext.createSSLEngine();

        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // initView runs before lockDrawer and lockRightDrawer because those look up
        // R.id.drawerLayout in the content view that initView sets.
        initView();   //初始化畫面

        //google analytics
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 analytics is never set up, so every sendFirbaseEventData call returns
            // without logging.
            initializeGa();
        }
        lockDrawer(); //側拉功能
        lockRightDrawer(); //側拉功能
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //為版本5以上修改狀態列navigation状态
            if (mStyle == 1) {
                // Coloring the bars needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and the translucent
                // flags cleared, which the two lines above set.
                window.setNavigationBarColor(getResources().getColor(R.color.main_color_1));
                window.setStatusBarColor(getResources().getColor(R.color.main_color_1));
            } else {
                window.setNavigationBarColor(getResources().getColor(R.color.main_color));
                window.setStatusBarColor(getResources().getColor(R.color.main_color));
            }
        }

        // These three hooks run after the views, drawers and window are ready, and always in this
        // order.
        initVars();   //看你這頁要啥
        setData();
        setListener();



    }

    /**
     * 初始化畫面
     */
    protected abstract void initView();

    /**
     * 初始化參數
     */
    protected abstract void initVars();

    /**
     * 設置數據
     */
    protected abstract void setData();

    /**
     * 設置文字大小
     */
    protected void setTextSize(){

    }

    /**
     * 設置監聽
     */
    protected abstract void setListener();

    /**
     * Binds the app bar, title and both bar containers, and finishes by calling setFab. The hide
     * and show methods and setAppBarTitle need this to have run first.
     */
    protected void setAppBarUI(){
        mToolbar = (Toolbar) findViewById(R.id.appBar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_menu);


        mTitleLinear = (LinearLayout)findViewById(R.id.titleLinear);
        mTitleTv = (TextView)findViewById(R.id.titleTv);
        mAppBarBgFrm = (FrameLayout)findViewById(R.id.appBarBgFrm);
        mAppBarFrm = (FrameLayout)findViewById(R.id.appBarFrm);
        // getTextSize(0) picks the title size for the user's chosen text setting.
        mTitleTv.setTextSize(getTextSize(0));

        setFab();
    }


    /**
     * Binds the four floating buttons and attaches mFabClicker to them. When the site enables
     * neither inquiry nor chat, or no SiteData exists yet, the menu, inquiry and chat buttons are
     * hidden and only home stays visible.
     */
    @SuppressLint("RestrictedApi")
    protected void setFab() {
        mFabFramLayout = (FrameLayout) findViewById(R.id.fabFram);

        mMoreFab = (FloatingActionButton) findViewById(R.id.moreFab);
        mHomeFab = (FloatingActionButton) findViewById(R.id.homeFab);
        mInquireFab = (FloatingActionButton) findViewById(R.id.inquiryFab);
        mChatFab = (FloatingActionButton) findViewById(R.id.chatFab);

        SiteData siteData = SiteData.queryFirst(SiteData.getDao(this), mSiteid);
        // A null SiteData (nothing stored yet) hides them too, since setMoreBt and clickMoreFab
        // dereference it.
        if(siteData == null
                || (siteData.inquiry_enable == false
                && siteData.instant_asw_enable == false)){
            mMoreFab.setVisibility(View.GONE);
            mInquireFab.setVisibility(View.GONE);
            mChatFab.setVisibility(View.GONE);
        }

        mMoreFab.setOnClickListener(mFabClicker);
        mHomeFab.setOnClickListener(mFabClicker);
        mInquireFab.setOnClickListener(mFabClicker);
        mChatFab.setOnClickListener(mFabClicker);

        // Takes the top activity of the current task from ActivityManager. When that is
        // WebActivity, the whole button container is hidden.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        String topActivity = runningTaskInfo.topActivity.getClassName();
        if(topActivity.equals(WebActivity.class.getName())){
            mFabFramLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the search row and its two icons. After this, hideAppBarBg and showAppBarBg also
     * toggle whether the icons are clickable.
     */
    protected void setSearchUI(){
        mSearchLinear = (LinearLayout)findViewById(R.id.searchLinear);
        mSearchImg = (ImageView)findViewById(R.id.searchImg);
        mCancleImg = (ImageView)findViewById(R.id.cancleImg);
        mSearchEdit = (EditText)findViewById(R.id.searchMbaEdit);
        mSearchImg.setOnClickListener(searchClicker);
        mCancleImg.setOnClickListener(searchClicker);

        mSearchEdit.setTextSize(getTextSize(0));
    }

    protected void onSearchGA(){

    }

    /**
     * The search icon swaps the title row for the search row, toggles the soft keyboard, calls the
     * onSearchGA hook and focuses the field. The cancel icon reverses this and empties the field.
     */
    private View.OnClickListener searchClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //軟體鍵盤控制
            final InputMethodManager imm = (InputMethodManager) mSearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            switch (v.getId()) {
                case R.id.searchImg:

                    mTitleLinear.setVisibility(View.GONE);
                    mSearchLinear.setVisibility(View.VISIBLE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    onSearchGA();

                    mSearchEdit.requestFocus();
                    break;
                case R.id.cancleImg:
                    imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                    mTitleLinear.setVisibility(View.VISIBLE);
                    mSearchLinear.setVisibility(View.GONE);
                    // Clearing the text here means the next search always starts with an empty
                    // field.
                    mSearchEdit.setText(null);
                    mSearchEdit.clearFocus();
                    break;
            }
        }
    };

    /**
     * Runs the drawer setup only when the layout has a drawerLayout. With mStyle 1, the drawer
     * layout also gets the main_color_1 background.
     */
    protected void setDrawerUI(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerFrameLayout = (FrameLayout) findViewById(R.id.drawerFrameLayout);
        if(mStyle == 1 && mDrawerLayout != null){
            mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        }
        if (mDrawerLayout != null) {
            setDrawer();

            // The toggle ties the toolbar's navigation icon to the drawer. Each callback runs the
            // matching overridable hook before the default handling.
            mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    drawerStateChanged();
                    super.onDrawerStateChanged(newState);
                }

                // If setSearchUI has bound the search views, opening the drawer removes the
                // field's focus and closes the keyboard, so the keyboard does not stay over the
                // drawer.
                @Override
                public void onDrawerOpened(View drawerView) {
                    //隱藏軟體鍵盤
                    if (mSearchEdit != null && mCancleImg != null) {
                        mSearchEdit.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                    }

                    drawerOpened();
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerClosed();
                    super.onDrawerClosed(drawerView);
                }
            };
            mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        }
    }

    /**
     * 狀態 (如果抬動就要禁bt)
     */
    protected void drawerStateChanged(){

    }

    protected void drawerOpened(){
        // A null event makes the given string the event name itself, with no parameters.
        sendFirbaseEventData("側拉選單",null);
    }

    protected void drawerClosed(){

    }

    /**
     * Points mDrawerFrameLayout at the right container, so whichever of setDrawerUI and
     * setRightDrawerUI runs last owns that field.
     */
    protected void setRightDrawerUI(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerFrameLayout = (FrameLayout) findViewById(R.id.rightDrawerFrameLayout);
        if (mDrawerLayout != null) {
            setRightDrawer();

        }
    }

    protected void rightDrawerOpened(){
        sendFirbaseEventData("企業資訊側拉連結",null);
    }

    protected void rightDrawerClosed(){

    }

    //依螢幕方向取得書櫃高度
    public static int getBookSelfHeight(Context context) {
        // Takes a third of the screen height in portrait and half in landscape. For example, 1920
        // px in portrait gives 640 px, and 1080 px in landscape gives 540 px. Any other
        // orientation returns the last cached value, which is 0 if nothing was computed yet.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mBookSelfHeight = context.getResources().getDisplayMetrics().heightPixels / 3;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBookSelfHeight = context.getResources().getDisplayMetrics().heightPixels / 2;
        }

        return mBookSelfHeight;
    }

    //點返回鍵時，返回前頁
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item acts like the back key, and the item is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Every back navigation through this screen plays the reverse transition pair.
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_in, R.anim.activity_exit);
    }

    //側拉關閉
    public void closeDrawer() {
        // Requires mDrawerLayout to be set. START and END resolve to left or right depending on
        // layout direction.
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    //右側拉關閉
    public void closeRightDrawer() {
        mDrawerLayout.closeDrawer(Gravity.END);
    }

    //返回搜尋栏
    public EditText getSearchEdit() {
        return mSearchEdit;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared after 3 s, not at once, so code running during the return can still
        // read it. The window's view is used because screens without an app bar have no mAppBarFrm.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                isCartWebOpen = false;
            }
        }, 3000);
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The confirm button opens the system
     * settings screen, using RESULT_CODE_GET_NET as the request code so the result can be
     * recognized later.
     */
    public void showNetAlert() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.not_net))
                .setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), RESULT_CODE_GET_NET);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The stored setting picks the size family: 0 is small, 2 is large, and any other value is
     * normal. The index picks the role within it: 0 is title, 2 is subtitle, and any other value
     * is main text. For example, setting 2 with index 1 returns tx_main_size_large. The result is
     * in pixels.
     */
    public float getTextSize(int index){
        switch (Config.getInstance(this).getTextSize()){
            case 0:
                if(index == 0){
                    return getResources().getDimensionPixelSize(R.dimen.tx_title_size_small);
                }else if(index == 2){
                    return getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small);
                }else {
                    return getResources().getDimensionPixelSize(R.dimen.tx_main_size_small);
                }
            case 2:
                if(index == 0){
                    return getResources().getDimensionPixelSize(R.dimen.tx_title_size_large);
                }else if(index == 2){
                    return getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large);
                }else {
                    return getResources().getDimensionPixelSize(R.dimen.tx_main_size_large);
                }
            default:
                if(index == 0){
                    return getResources().getDimensionPixelSize(R.dimen.tx_title_size_nomal);
                }else if(index == 2){
                    return getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal);
                }else {
                    return getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal);
                }
        }

    }

    /**
     * Expects a FrameLayout whose child 0 is the normal look and child 1 the clicked look. With
     * the animation on, child 0 is hidden 100 ms later, so it stays underneath while child 1 fades
     * in.
     */
    public void showClickedUI(View view, boolean isOnAnim){
        FrameLayout frameLayout = (FrameLayout) view;
        frameLayout.getChildAt(1).setVisibility(View.VISIBLE);
        if (isOnAnim) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.item_bt_show);
            frameLayout.getChildAt(1).startAnimation(anim);

            frameLayout.getChildAt(0).postDelayed(new Runnable() {
                @Override
                public void run() {
                    FrameLayout frameLayout = (FrameLayout) view;
                    frameLayout.getChildAt(0).setVisibility(View.GONE);
                }
            }, 100);
        } else {
            frameLayout.getChildAt(0).setVisibility(View.GONE);
        }

    }

    /**
     * Restores the normal look right away by hiding child 1 and showing child 0. The hide
     * animation is started on child 1 only when isOnAnim is true.
     */
    public void showNonClickedUI(View view, boolean isOnAnim){
        FrameLayout frameLayout = (FrameLayout) view;
        frameLayout.getChildAt(1).setVisibility(View.GONE);
        frameLayout.getChildAt(0).setVisibility(View.VISIBLE);

        if (isOnAnim) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.item_bt_hide);
            frameLayout.getChildAt(1).startAnimation(anim);
        }
    }

    /**
     * Builds a small page that loads the Tawk.to chat script for the account id in the tawk_to_id
     * string resource. The script maximizes the chat when it loads and again whenever it is
     * minimized, and centers a short prompt on the page.
     */
    public String getTawkToHtml(){
        String html = "<head>\n" +
                "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\">\n" +
                "\t<!--Start of Tawk.to Script-->\n" +
                "\t<script type=\"text/javascript\">\n" +
                "\tvar Tawk_API=Tawk_API||{}, Tawk_LoadStart=new Date();\n" +
                "\t(function(){\n" +
                "\t\tvar s1=document.createElement(\"script\"),s0=document.getElementsByTagName(\"script\")[0];\n" +
                "\t\ts1.async=true;\n" +
                "\t\ts1.src='https://embed.tawk.to/" + getString(R.string.tawk_to_id) + "/default';\n" +
                "\t\ts1.charset='UTF-8';\n" +
                "\t\ts1.setAttribute('crossorigin','*');\n" +
                "\t\ts0.parentNode.insertBefore(s1,s0);\n" +
                "\t})();\n" +
                "\tTawk_API.onLoad = function(){\n" +
                "\t   if(Tawk_API.isChatMinimized())Tawk_API.maximize();\n" +
                "\t};\n" +
                "\t//app無效\n" +
                "\tTawk_API.onChatMinimized = function(){\n" +
                "\t     Tawk_API.maximize();\n" +
                "\t};\n" +
                "\t</script>\n" +
                "\t<!--End of Tawk.to Script-->\n" +
                "\t<style type=\"text/css\">\n" +
                "\t.div-center{\n" +
                "\t    /*置中*/\n" +
                "\t    padding: 0;\n" +
                "\t    margin: 0;\n" +
                "\t    display: -webkit-box;\n" +
                "\t    display: -moz-box;\n" +
                "\t    display: -ms-flexbox;\n" +
                "\t    display: -webkit-flex;\n" +
                "\t    display: flex;\n" +
                "\t    align-items: center;\n" +
                "\t    justify-content: center;\n" +
                "\t    height: 100%;\n" +
                "\t}\n" +
                "\t</style>\n" +
                "</head>\n" +
                "<div class=\"div-center\">\n" +
                "\tclick button to start chat.\n" +
                "</div>";
        return html;
    }

    /**
     * Returns null until setFab has run.
     */
    public FrameLayout getFabFramLayout() {
        return mFabFramLayout;
    }
}
