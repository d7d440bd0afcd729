/*
 * Builds and runs the app's side navigation drawer. A cached root view holds a member header and a
 * scroll area, and resetText appends a freshly built list of menu rows to that area on each
 * onResume. Static rows come from a string-array resource and are filtered by SiteData flags and
 * by whether local Video, QA, Product and Catalog queries return anything. Message categories
 * under a parent category, found by its catdir, are appended after them. Every row shares one
 * click listener that closes the drawer through the hosting BaseActivity, waits, then uses the
 * row's tag to open an activity, a web page or an external viewer.
 */
package com.melmelin.mapp.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.QA;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CartActivity;
import com.melmelin.mapp.view.activity.CatalogCategoryActivity;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.CompanyActivity;
import com.melmelin.mapp.view.activity.ContactActivity;
import com.melmelin.mapp.view.activity.LoginActivity;
import com.melmelin.mapp.view.activity.MsgActivity;
import com.melmelin.mapp.view.activity.SettingActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 側拉選單。
 */
public class DrawerFragment extends BaseFragment {

    /** 目前Fragment的TAG。 */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Menu titles read from the drawer_list string array, in display order, before any of them are
     * filtered out.
     */
    private List<String> mDrawerStrList;
    /**
     * Title views whose size setTextSize sets from getTextSize(1). Index 0 is the user name view,
     * and resetText appends one view per built row after it.
     */
    private List<TextView> mTvList;
    /**
     * Count views on each row, sized by setTextSize with getTextSize(2). This list runs in
     * parallel with the row entries of mTvList.
     */
    private List<TextView> mSubTvList;
    /** 目前Fragment物件。 */
    private static DrawerFragment mDrawerFragment;

    /**
     * Scroll container that resetText appends its dynamically built block of rows to, as the
     * block's second child.
     */
    private LinearLayout mScrollLinear;

    private ImageLoader mImageLoader;

    private ImageView mLogoImg;

    private TextView mUserNameTv;

    /**
     * Count view of the inquiry row, captured while rows are built so that setCartTv can update
     * it. It stays null until a row with the inquiry title has been built.
     */
    private TextView mQuireCountTv;

    /**
     * Member header block. resetText hides it when the site's SiteData has member_enable off.
     */
    private LinearLayout mMemberLinear;

    /**
     * Root returned by onCreateView. It is created once, so later onCreateView calls hand back the
     * same view tree and the same child views.
     */
    private FrameLayout mFrameLayout;

    private ScrollView mScrollViewOut;

    private boolean isTvChange = false;

    /**
     * The layout is inflated with a null parent and wrapped in a FrameLayout that is kept in a
     * field. Recreating this fragment's view therefore reuses the earlier views instead of
     * inflating them again.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView start");
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(getActivity());
            View view = inflater.inflate(R.layout.fragment_drawer, null);
            mFrameLayout.addView(view);
        }
        return mFrameLayout;
    }

    /**
     * Looks up the header and scroll views. When the activity's mStyle is 1, it switches to the
     * drawer background colour with white user-name text, and the row builders below apply the
     * same white text.
     */
    @Override
    protected void initView(final View view) {
        Log.d(TAG, "initView start");
        mLogoImg = (ImageView) view.findViewById(R.id.imgLogo);
        mUserNameTv = (TextView) view.findViewById(R.id.userNameTv);


        mScrollViewOut = (ScrollView) view.findViewById(R.id.scrollViewOut);
        mScrollLinear = (LinearLayout) view.findViewById(R.id.scrollLinear);
        mMemberLinear = (LinearLayout) view.findViewById(R.id.memberLinear);

        if (((BaseActivity)getActivity()).mStyle == 1) {
            mScrollViewOut.setBackgroundColor(getResources().getColor(R.color.drawer_bg_color));
            mUserNameTv.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Depends on initView having already set mUserNameTv, because that view becomes entry 0 of
     * mTvList. If the order were reversed, a null would be added and setTextSize would fail on it.
     */
    @Override
    protected void initVars() {
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(getActivity()));
        mTvList = new ArrayList<TextView>();
        mSubTvList = new ArrayList<TextView>();
        mTvList.add(mUserNameTv);
    }

    /**
     * The only listener wiring done here is on the user name view, and resetLogin decides it from
     * the stored login state.
     */
    @Override
    protected void setListener() {
        resetLogin();
    }

    @Override
    protected void setData() {
        Log.d(TAG, "setData start");
        setTextSize();
    }

    /**
     * Rebuilds the whole menu on each resume, so changes to site flags or local data since the
     * last visit show up. setTextSize must follow, because the rows resetText creates start
     * without the configured sizes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume start");
        resetText();
        setTextSize();
    }

    /**
     * Shared click handler for all rows. Static rows carry their title String as the tag, and
     * message-category rows carry their Integer category id. The String comparisons below are
     * therefore false for category rows, which fall through to the final else branch.
     */
    private View.OnClickListener mDrawerListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d(TAG, "mDrawerListener, onClick start");
            // Views without a tag, such as the user name header, are ignored.
            if (v.getTag() == null) {
                return;
            }
            // Waits 300 ms before closing the drawer, then another 300 ms before navigating. A tap
            // therefore leads to a new screen roughly 600 ms later, after the close has had time
            // to run.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) getActivity()).closeDrawer();
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each branch matches the tag against the same string resource that
                            // resetText used as the title. Matching branches send a drawer
                            // analytics event through the activity and start the screen for that
                            // item, and list screens receive a modelid and an app bar title.
                            if (v.getTag().equals(getActivity().getString(R.string.indext_promote))) {
                                Toast.makeText(getActivity(), "首頁精選", Toast.LENGTH_SHORT).show();
                            } else if (v.getTag().equals(getActivity().getString(R.string.contact_us))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "聯絡我們");
                                Intent intent = new Intent(getActivity(), ContactActivity.class);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.activity_enter, R.anim.activity_out);
                            } else if (v.getTag().equals(getActivity().getString(R.string.company_info))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "企業資訊");
                                Intent intent = new Intent(getActivity(), CompanyActivity.class);
                                intent.putExtra("app_bar_title", getString(R.string.company_info));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.news))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "最新消息");
                                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                                intent.putExtra("modelid", BaseActivity.MODEL_NEWS);
                                intent.putExtra("app_bar_title", getString(R.string.news));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.product))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "產品介紹");
                                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                                intent.putExtra("modelid", BaseActivity.MODEL_PRODUCT);
                                intent.putExtra("app_bar_title", getString(R.string.product));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.catalog))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "電子型錄");
                                Intent intent = new Intent(getActivity(), CatalogCategoryActivity.class);
                                intent.putExtra("app_bar_title", getString(R.string.catalog));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.video))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "企業影片");
                                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                                intent.putExtra("modelid", BaseActivity.MODEL_VIDEO);
                                intent.putExtra("app_bar_title", getString(R.string.video));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.inquiry))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "詢價表單");
                                Intent intent = new Intent(getActivity(), CartActivity.class);
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.collection))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "個人收藏");
                                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                                intent.putExtra("modelid", BaseActivity.MODEL_COLLECTION);
                                intent.putExtra("app_bar_title", getString(R.string.collection));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.download_manager))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "下載管理");
                                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                                intent.putExtra("modelid", BaseActivity.MODEL_DOWNLOAD);
                                intent.putExtra("app_bar_title", getString(R.string.download_manager));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.qa))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "常見問題");
                                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                                intent.putExtra("modelid", BaseActivity.MODEL_QA);
                                intent.putExtra("app_bar_title", getString(R.string.qa));
                                startActivity(intent);
                            } else if (v.getTag().equals(getActivity().getString(R.string.setting))) {
                                ((BaseActivity) getActivity()).sendFirbaseEventData("側拉選單", "相關設定");
                                Intent intent = new Intent(getActivity(), SettingActivity.class);
                                intent.putExtra("app_bar_title", getString(R.string.setting));
                                startActivity(intent);
                            } else {
                                // Reached by category rows and by any tag matching no branch
                                // above. The tag's text must parse as an integer, or
                                // Integer.valueOf throws. The category is looked up by that id
                                // within the MSG model for the current site and language.
                                Dao<Category, Integer> categoryDao = Category.getDao(getActivity());
                                Category category = Category.queryById(categoryDao,
                                        BaseActivity.mSiteid, BaseActivity.MODEL_MSG, Integer.valueOf(v.getTag().toString()),
                                        Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));

                                // Loads all messages for the site and language and keeps those
                                // whose multi_cat map has an entry for this category id.
                                Dao<Msg, Integer> msgDao = Msg.getDao(getActivity());
                                List<Msg> msgList = Msg.query(msgDao
                                        , BaseActivity.mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));
                                List<Msg> compareMsgList = new ArrayList<Msg>();
                                if (msgList != null && msgList.size() > 0) {
                                    for (Msg msg : msgList) {
                                        if (msg.multi_cat.get(category.id) != null) {
                                            compareMsgList.add(msg);
                                        }
                                    }
                                }
                                // Three-way choice. If the category has any messages, the message
                                // screen opens; if it is marked is_child, a nested category list
                                // opens; otherwise the category is treated as a link.
                                if (compareMsgList.size() > 0) {
                                    //如果訊息列表數大於0，進入訊息頁
                                    Intent intent = new Intent(getActivity(), MsgActivity.class);
                                    //訊息列表名稱
                                    intent.putExtra("dataType", category.cat_name);
                                    intent.putExtra("cat_id", category.id);
                                    startActivity(intent);
                                } else if (category.is_child) {
                                    // Opens the MSG category list scoped to this category through
                                    // the catid extra, with the category name as the title.
                                    Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                                    intent.putExtra("modelid", BaseActivity.MODEL_MSG);
                                    intent.putExtra("app_bar_title", category.cat_name);
                                    intent.putExtra("catid", category.id);
                                    startActivity(intent);
                                } else {
                                    // A non-empty redirect takes priority over url. For example,
                                    // with redirect empty and url set, the url value is used.
                                    String urlPath = "";
                                    Log.d(TAG, "category.redirect=" + category.redirect);
                                    Log.d(TAG, "category.url=" + category.url);
                                    if (category.redirect != null && category.redirect.length() > 0) {
                                        urlPath = category.redirect;
                                    } else {
                                        urlPath = category.url;
                                    }
                                    // A path containing neither scheme is made absolute against
                                    // the domain resource with its "/api/" part removed. For
                                    // example, "news/1" becomes domain + "/news/1", and "/news/1"
                                    // becomes domain + "/news/1" without a doubled slash.
                                    if (!urlPath.contains("http://") && !urlPath.contains("https://")) {
                                        String domain = getString(R.string.domain).replace("/api/", "");
                                        if (urlPath.startsWith("/")) {
                                            urlPath = domain + urlPath;
                                        } else {
                                            urlPath = domain + "/" + urlPath;
                                        }
                                    }
                                    // Only a non-empty redirect with redirect_blank set goes to an
                                    // external ACTION_VIEW handler. Every other link, including
                                    // plain url values, loads inside WebActivity with the category
                                    // name as the title.
                                    if ((category.redirect != null && category.redirect.length() > 0)
                                            && category.redirect_blank) {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri contentUrl = Uri.parse(urlPath);
                                        intent.setData(contentUrl);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(getActivity(), WebActivity.class);
                                        intent.putExtra("app_bar_title", category.cat_name);
                                        intent.putExtra("url", urlPath);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }, 300);
                }
            }, 300);
        }
    };

    /**
     * Header click handler used while nobody is logged in. It closes the drawer at once and starts
     * LoginActivity 300 ms later, after sending a drawer analytics event.
     */
    private View.OnClickListener loginClicker = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Log.d(TAG, "loginClicker start");
            ((BaseActivity)getActivity()).closeDrawer();
            // The delay gives the drawer close time to run before the login screen is pushed.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity)getActivity()).sendFirbaseEventData("側拉選單", "會員登入");
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }, 300);
        }
    };

    /**
     * Treats the member as logged in only when both the stored account and the stored password are
     * non-empty. In that case the header shows the greeting string, a comma and the member name,
     * and the click handler is removed. Otherwise it shows the login prompt and attaches
     * loginClicker.
     */
    public void resetLogin() {
        if (Config.getInstance(getActivity()).getMemberAccount().length() > 0
                && Config.getInstance(getActivity()).getMemberPassword().length() > 0) {
            mUserNameTv.setText(getString(R.string.hi) + ","
                    + Config.getInstance(getActivity()).getMemberName());
            mUserNameTv.setOnClickListener(null);
        } else {
            mUserNameTv.setText(getString(R.string.login));
            mUserNameTv.setOnClickListener(loginClicker);
        }
    }

    /** 取得目前物件。 */
    public static DrawerFragment getInstance() {
        // Returns the static mDrawerFragment when it is set, and otherwise a new DrawerFragment
        // from each call.
        Log.d("DrawerFragment", "getInstance start");
        if (mDrawerFragment == null)
            return new DrawerFragment();
        return mDrawerFragment;
    }

    /**
     * Recreates both TextView lists, so views from the previous build stop receiving size changes,
     * and re-adds the user name as entry 0.
     */
    public void resetText() {
        mTvList = new ArrayList<TextView>();
        mSubTvList = new ArrayList<TextView>();
        mTvList.add(mUserNameTv);

        // Removes the block appended at index 1 by an earlier call when exactly two children
        // exist. Repeated onResume calls therefore replace the dynamic menu instead of stacking
        // another copy under it.
        if (mScrollLinear.getChildCount() == 2)
            mScrollLinear.removeViewAt(1);

        Log.d(TAG, "resetText, mSiteid=" + BaseActivity.mSiteid);
        SiteData siteData = SiteData
                .queryFirst(SiteData.getDao(getActivity()), BaseActivity.mSiteid);
        Log.d(TAG, "resetText, siteData=" + siteData);
        // A missing SiteData row leaves the member block as it is. Only an existing row with
        // member_enable off hides it.
        if (siteData != null && !siteData.member_enable) {
            mMemberLinear.setVisibility(View.GONE);
        }
        // Arrays.asList gives a fixed-size view of the resource array. The loop below only reads
        // it, and each title is skipped with continue or turned into a row.
        mDrawerStrList = Arrays.asList(getResources().getStringArray(R.array.drawer_list));
        Log.d(TAG, "mDrawerStrList.size()=" + mDrawerStrList.size());

        // All rows go into this new vertical container, which is attached to mScrollLinear only
        // after the static and category rows are in place.
        LinearLayout dynamicLinear = new LinearLayout(getActivity());
        dynamicLinear.setOrientation(LinearLayout.VERTICAL);
        dynamicLinear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < mDrawerStrList.size(); i ++) {

            String title = mDrawerStrList.get(i);
            Log.d(TAG, "title=" + title);
            // Contact is shown unless a SiteData row exists with contact_disable set. A null
            // siteData keeps it.
            if (title.equals(getString(R.string.contact_us))) {
                if (siteData != null && siteData.contact_disable) {
                    continue;
                }
            }
            // Video needs an existing SiteData with video_enable set and at least one locally
            // stored video for the site and language. A null siteData hides it.
            if (title.equals(getString(R.string.video))) {
                Log.d(TAG, "resetText, siteData.video_enable="
                        + (siteData != null ? String.valueOf(siteData.video_enable) : "null"));
                if (siteData != null && siteData.video_enable) {
                    List<Video> videoList = Video.query(Video.getDao(getActivity())
                            , BaseActivity.mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));
                    Log.d(TAG, "videoList=" + videoList);
                    if (videoList == null || videoList.size() <= 0) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // Collection is hidden both when SiteData is missing and when collection_enable is
            // off, unlike contact, download and inquiry, which stay visible when SiteData is
            // missing.
            if (title.equals(getString(R.string.collection))) {
                if (siteData == null || !siteData.collection_enable) {
                    continue;
                }
            }
            // Download manager is hidden only when an existing SiteData has download_enable off.
            if (title.equals(getString(R.string.download_manager))) {
                if (siteData != null && !siteData.download_enable) {
                    continue;
                }
            }
            // Inquiry passes two checks. This one hides it when an existing SiteData has
            // inquiry_enable off, and the later one at the second inquiry test hides it when the
            // product query returns nothing.
            if (title.equals(getString(R.string.inquiry))) {
                if (siteData != null && !siteData.inquiry_enable) {
                    continue;
                }
            }
            // QA appears only when at least one QA entry is stored for the site and language,
            // whatever the SiteData flags are.
            if (title.equals(getString(R.string.qa))) {
                List<QA> qaList = QA.query(QA.getDao(getActivity())
                        , BaseActivity.mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));
                Log.d(TAG, "qaList=" + qaList);
                if (qaList == null || qaList.size() <= 0) {
                    continue;
                }
            }
            // Product, and below it inquiry, are shown only when Product.query with the argument
            // 1L returns a non-empty list for the site and language.
            if (title.equals(getString(R.string.product))) {
                List<Product> mainList = Product.query(Product.getDao(getActivity())
                        , BaseActivity.mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang), 1L);
                if (mainList == null || mainList.size() <= 0) {
                    continue;
                }
            }
            if (title.equals(getString(R.string.inquiry))) {
                List<Product> cartList = Product.query(Product.getDao(getActivity())
                        , BaseActivity.mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang), 1L);
                if (cartList == null || cartList.size() <= 0) {
                    continue;
                }
            }
            // Catalog appears only when Catalog.query with the argument 1L returns a non-empty
            // list.
            if (title.equals(getString(R.string.catalog))) {
                List<Catalog> catalogList = Catalog.query(Catalog.getDao(getActivity())
                        , BaseActivity.mSiteid, Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang), 1L);
                if (catalogList == null || catalogList.size() <= 0) {
                    continue;
                }
            }
            // Each surviving title is inflated into a row with an icon, a title and a count view.
            // The row is registered in both size lists and tagged with its title for
            // mDrawerListener.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.linear_item_drawer, null);
            ImageView logo = (ImageView) view.findViewById(R.id.imgLeftMenuIcon);
            TextView tv = (TextView) view.findViewById(R.id.tvLeftMenuTitle);
            TextView subTv = (TextView) view.findViewById(R.id.tvLeftMenuMsgCount);

            // In mStyle 1 the title and count text turn white, to match the white icon variants
            // setIcon chooses in that style.
            if (((BaseActivity)getActivity()).mStyle == 1) {
                tv.setTextColor(getResources().getColor(android.R.color.white));
                subTv.setTextColor(getResources().getColor(android.R.color.white));
            }
            mTvList.add(tv);
            mSubTvList.add(subTv);
            tv.setText(title);

            // Keeps a handle on the inquiry row's count view so setCartTv can show the cart size.
            if (title.equals(getString(R.string.inquiry))) {
                mQuireCountTv = subTv;
            }
            setIcon(title, logo);
            view.setTag(title);
            view.setOnClickListener(mDrawerListener);

            dynamicLinear.addView(view);
        }

        //訊息分類選單項目
        if (siteData != null && siteData.msg_enable) {
            // Message category rows are added only when SiteData exists with msg_enable on.
            Dao<Category, Integer> categoryDao = Category.getDao(getActivity());
            // Finds the parent category in the MSG model whose catdir is the given literal, for
            // the current site and language. If none matches, no category rows are built.
            Category categoryIndex = Category.queryByCatdir(categoryDao,
                    BaseActivity.mSiteid, BaseActivity.MODEL_MSG, "mba",
                    Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang));
            List<Category> msgCatList = null;
            // The direct children of that parent are queried with the trailing argument 0L.
            if (categoryIndex != null) {
                Log.d(TAG, "categoryIndex id=" + categoryIndex.id);
                msgCatList = Category.queryByParent(categoryDao, BaseActivity.mSiteid, BaseActivity.MODEL_MSG, categoryIndex.id,
                        Config.getInstance(getActivity()).getLanguageCode(BaseActivity.mDefaultLang), 0L);
            }
            // One row per child category, styled like the static rows. setIcon receives the
            // category name, which normally matches no static title and so gets the extension
            // icon.
            if (msgCatList != null && msgCatList.size() > 0) {

                for (Category msgCat : msgCatList){
                    Log.d(TAG, "msgCat.cat_name=" + msgCat.cat_name);
                    // This per-category LinearLayout is created and configured, but only the
                    // inflated row view is added to the dynamic container.
                    LinearLayout msgLinear = new LinearLayout(getActivity());
                    msgLinear.setOrientation(LinearLayout.VERTICAL);
                    msgLinear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.linear_item_drawer, null);
                    ImageView logo = (ImageView) view.findViewById(R.id.imgLeftMenuIcon);
                    TextView tv = (TextView) view.findViewById(R.id.tvLeftMenuTitle);
                    TextView subTv = (TextView) view.findViewById(R.id.tvLeftMenuMsgCount);

                    if (((BaseActivity)getActivity()).mStyle == 1) {
                        tv.setTextColor(getResources().getColor(android.R.color.white));
                        subTv.setTextColor(getResources().getColor(android.R.color.white));
                    }
                    mTvList.add(tv);
                    mSubTvList.add(subTv);
                    tv.setText(msgCat.cat_name);
                    setIcon(msgCat.cat_name, logo);
                    // The tag is the Integer id, not the name. That sends clicks to the category
                    // branch of mDrawerListener, which parses the id back from the tag text.
                    view.setTag(msgCat.id);
                    view.setOnClickListener(mDrawerListener);
                    dynamicLinear.addView(view);
                }
            }
        }

        // Attaches the finished block as the container's new last child. This is the child that
        // the removal at the top of the next resetText call targets.
        mScrollLinear.addView(dynamicLinear);
    }

    /**
     * Applies the activity's configured sizes, getTextSize(1) for titles and the user name and
     * getTextSize(2) for counts. The null and empty checks cover calls made before initVars has
     * created the lists.
     */
    public void setTextSize() {
        Log.d("DrawerFragment", "setTextSize start");
        if (mTvList != null && mTvList.size() > 0) {
            for (TextView tv : mTvList) {
                tv.setTextSize(((BaseActivity) getActivity()).getTextSize(1));
            }
        }
        if (mSubTvList != null && mSubTvList.size() > 0) {
            for (TextView tv : mSubTvList) {
                tv.setTextSize(((BaseActivity)getActivity()).getTextSize(2));
            }
        }
    }

    /**
     * Chooses a row icon by comparing its title with the menu string resources. In mStyle 1 it
     * uses the _w variant of each icon, and any title that matches none of them gets the extension
     * icon.
     */
    private void setIcon(String type, ImageView logo) {
        if (type.equals(getActivity().getString(R.string.indext_promote))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_home_w);
            } else {
                logo.setImageResource(R.mipmap.ic_home);
            }
        } else if (type.equals(getActivity().getString(R.string.contact_us))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_contact_w);
            } else {
                logo.setImageResource(R.mipmap.ic_contact);
            }
        } else if (type.equals(getActivity().getString(R.string.company_info))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_company_w);
            } else {
                logo.setImageResource(R.mipmap.ic_company);
            }
        } else if (type.equals(getActivity().getString(R.string.news))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_news_w);
            } else {
                logo.setImageResource(R.mipmap.ic_news);
            }
        } else if (type.equals(getActivity().getString(R.string.product))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_product_w);
            } else {
                logo.setImageResource(R.mipmap.ic_product);
            }
        } else if (type.equals(getActivity().getString(R.string.catalog))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_catalog_w);
            } else {
                logo.setImageResource(R.mipmap.ic_catalog);
            }
        } else if (type.equals(getActivity().getString(R.string.video))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_video_w);
            } else {
                logo.setImageResource(R.mipmap.ic_video);
            }
        } else if (type.equals(getActivity().getString(R.string.inquiry))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_inquiry_w);
            } else {
                logo.setImageResource(R.mipmap.ic_inquiry);
            }
        } else if (type.equals(getActivity().getString(R.string.collection))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_collection_w);
            } else {
                logo.setImageResource(R.mipmap.ic_collection);
            }
        } else if (type.equals(getActivity().getString(R.string.download_manager))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_download_mang_w);
            } else {
                logo.setImageResource(R.mipmap.ic_download_mang);
            }
        } else if (type.equals(getActivity().getString(R.string.qa))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_qa_w);
            } else {
                logo.setImageResource(R.mipmap.ic_qa);
            }
        } else if (type.equals(getActivity().getString(R.string.setting))) {
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_settings_w);
            } else {
                logo.setImageResource(R.mipmap.ic_settings);
            }
        } else {
            // Fallback for titles with no dedicated icon, including message category names.
            if (((BaseActivity)getActivity()).mStyle == 1) {
                logo.setImageResource(R.mipmap.ic_extension_w);
            } else {
                logo.setImageResource(R.mipmap.ic_extension);
            }
        }
    }

    /**
     * Exposes the header view so callers can read or restyle the user name line directly.
     */
    public TextView getUserNameTv() {
        return mUserNameTv;
    }

    /**
     * Sets the header text and attaches loginClicker only when clickAble is true. Passing false
     * does not remove a listener that is already attached.
     */
    public void setUserNameTv(String msg, boolean clickAble) {
        mUserNameTv.setText(msg);
        if (clickAble)
            mUserNameTv.setOnClickListener(loginClicker);
    }

    /**
     * Shows the inquiry count in parentheses, so a size of 3 displays "(3)". A size of 0 or less
     * hides the count view.
     */
    public void setCartTv(int size) {
        // Does nothing until resetText has built an inquiry row, for example when the inquiry item
        // was filtered out.
        if (mQuireCountTv == null)
            return;
        if (size > 0) {
            mQuireCountTv.setVisibility(View.VISIBLE);
            mQuireCountTv.setText("(" + size + ")");
        } else {
            mQuireCountTv.setVisibility(View.GONE);
        }
    }

}
