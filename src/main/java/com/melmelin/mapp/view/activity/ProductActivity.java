/*
 * Shows a list of products in one of two modes, picked by an intent extra: products from the local
 * database filtered by category, or the products the user saved to a collection. The list is
 * loaded on an AsyncTask. If the list has thumbnail paths and the network is up, the paths are
 * sent to a thumbnail service, and ThreadHandler swaps in the returned thumbnails before calling
 * showData. Otherwise showData runs straight from onPostExecute. showData puts the list into a
 * ProductFragment, and the activity then forwards search text, restarts and back presses to that
 * fragment.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.Thumb;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.fragment.ProductFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Intent extra key for the category filter; initVars reads it with default 0, and only values
     * above 0 filter the product list.
     */
    public static final String TAG_CAT_ID = "cat_id";
    public static final String INTENT_KW = "kw";

    /**
     * Used both as the intent extra that chooses the mode and as the Bundle key ThreadHandler
     * reads the reply's data type from; a missing extra gives 0, which matches neither mode, so
     * setData loads nothing.
     */
    public static final String TAG_DATA_TYPE = "dataType";
    public static final int DATA_PRODUCT = 1;
    public static final int DATA_COLLECTION = 2;

    private ThreadHandler mThreadHandler;
    private ParseData mParseData;
    private NetWorkPOST mNetWorkPOST;

    private int mCatid, mDataType, mOldY = 0;

    /**
     * Filled on a background thread by setProductData or setCollectionData and read on the main
     * thread by showData; the same Product objects are also the values in mProdMap.
     */
    private List<Product> mProductList;
    private ArrayList<Thumb> mThumbArray;
    /**
     * Maps each listed product's original thumbnail path to its product so replaceThumb can find
     * products by the paths the thumbnail service echoes back.
     */
    private TreeMap<String, Product> mProdMap;
    private TextView mNoDataTv;
    private FrameLayout mContentFrm, mOutFrmLayout;
    private ImageView mDelAllImg;
    private ProductFragment mProductFragment;

    @Override
    protected void initView() {
        // Opens the progress dialog at once; showData, showNoData or showError is what later
        // dismisses it.
        setContentView(R.layout.activity_index);

        showProgressDialog();
        setAppBarUI();
        String bartitle = getIntent().getStringExtra("app_bar_title");
        if (bartitle == null || bartitle.length() <= 0) {
            setAppBarTitle(getString(R.string.product));
        } else {
            setAppBarTitle(bartitle);
        }
        setSearchUI();
        mSearchImg.setVisibility(View.VISIBLE);
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        // mContentFrm is given id 1 because the fragment transaction in showData uses that id as
        // its container, and it is added at index 0 so mNoDataTv, added after it, is drawn on top.
        mOutFrmLayout = findViewById(R.id.outFrmLayout);

        mContentFrm = new FrameLayout(this);
        mContentFrm.setId(1);
        mOutFrmLayout.addView(mContentFrm, 0);

        mNoDataTv = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mNoDataTv.setLayoutParams(layoutParams);
        mNoDataTv.setGravity(Gravity.CENTER);
        mNoDataTv.setTextSize(getTextSize(1));
        mNoDataTv.setVisibility(View.GONE);
        mNoDataTv.setText(getString(R.string.no_data));
        mOutFrmLayout.addView(mNoDataTv);

        mDrawerLayout = findViewById(R.id.drawerLayout);
        // Style 1 uses white text on the main colour background, and other styles use gray text;
        // the Theme overload of getColor exists only from API 23.
        if (mStyle == 1) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white, null));
            } else {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_white));
            }
            mDrawerLayout.setBackgroundResource(0);
            mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        } else {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_gray, null));
            } else {
                mNoDataTv.setTextColor(getResources().getColor(R.color.tx_gray));
            }
        }

        mDelAllImg = findViewById(R.id.delAllImg);
    }

    @Override
    protected void initVars() {
        mThreadHandler = new ThreadHandler();
        mCatid = getIntent().getIntExtra(TAG_CAT_ID, 0);
        mDataType = getIntent().getIntExtra(TAG_DATA_TYPE, 0);
    }

    @Override
    protected void setData() {
        // Only collection mode shows the delete-all icon, since the confirm handler only acts on
        // collections.
        if (mDataType == DATA_PRODUCT) {
            setProductData();
        } else if (mDataType == DATA_COLLECTION) {
            mDelAllImg.setVisibility(View.VISIBLE);
            setCollectionData();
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
                // Every keystroke is passed on as a filter string; before showData has made the
                // fragment, typing has no effect.
                if (mProductFragment != null) {
                    mProductFragment.filter(String.valueOf(s));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDelAllImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ProductActivity.this).setTitle(getString(R.string.warning)).setMessage(getString(R.string.chk_del_all_data))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes every product-model collection row for the current site
                                // and then shows the empty state without reloading; with a
                                // fragment present, the fragment's own showNoData handles it.
                                if (mDataType == DATA_COLLECTION) {
                                    Dao<CollectionContent, Integer> contentDao = CollectionContent.getDao(ProductActivity.this);
                                    // model 1: product collections
                                    CollectionContent.deleteByModel(contentDao, mSiteid, MODEL_PRODUCT);
                                    showNoData();
                                }
                            }
                        }).show();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the cart web page was open, the whole list is rebuilt from the database after a 500
        // ms delay; otherwise the existing fragment is only told to restart.
        if (isCartWebOpen) {
            mOutFrmLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setData();
                }
            }, 500);
        } else {
            if (mProductFragment != null) {
                mProductFragment.onReStart();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity's back handling runs first, and the fragment is told afterwards, with this
        // activity passed in.
        super.onBackPressed();

        if (mProductFragment != null) {
            mProductFragment.onBackPressed(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mDataType == DATA_PRODUCT) {
            sendFirbaseEventData("產品介紹列表", null);
        } else if (mDataType == DATA_COLLECTION) {
            sendFirbaseEventData("個人收藏-產品", null);
        }
    }

    @Override
    protected void onSearchGA() {
        super.onSearchGA();
        if (mDataType == DATA_PRODUCT) {
            sendFirbaseEventData("產品介紹", "列表搜尋");
        } else if (mDataType == DATA_COLLECTION) {
            sendFirbaseEventData("個人收藏", "搜尋型錄");
        }
    }

    private void showData() {
        if (mDataType == DATA_PRODUCT) {
            // In product mode the first three products, or all of them when there are fewer, also
            // go to the fragment as its advert list. For example, 5 products give items 0, 1 and
            // 2, and a single product gives only item 0. Collection mode passes no advert list.
            Vector advList = new Vector();
            if (mProductList.size() >= 3) {
                advList.add(mProductList.get(0));
                advList.add(mProductList.get(1));
                advList.add(mProductList.get(2));
            } else if (mProductList.size() >= 2) {
                advList.add(mProductList.get(0));
                advList.add(mProductList.get(1));
            } else if (mProductList.size() >= 1) {
                advList.add(mProductList.get(0));
            }
            mProductFragment = ProductFragment.getInstance(advList, mProductList);
        } else if (mDataType == DATA_COLLECTION) {
            mProductFragment = ProductFragment.getInstance(null, mProductList);
        }

        // A data type that is neither mode leaves the fragment null, and that case falls through
        // to the empty view.
        if (mProductFragment != null) {
            if (mContentFrm == null) {
                return;
            }
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.replace(mContentFrm.getId(), mProductFragment);
            mFragmentTransaction.commit();

            // A keyword passed in the intent opens the search bar and fills it in. The text is set
            // 100 ms later, after the fragment commit has had time to run, and setting it fires
            // onTextChanged, which filters the fragment.
            String kw = getIntent().getStringExtra(INTENT_KW);
            if (kw != null && kw.length() > 0) {
                mTitleLinear.setVisibility(View.GONE);
                mSearchLinear.setVisibility(View.VISIBLE);
                mSearchLinear.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSearchEdit.setText(kw);
                    }
                }, 100);
                mSearchEdit.requestFocus();
            }
            dismissProgressDialog();
        } else {
            showNoData();
            dismissProgressDialog();
        }
    }

    /**
     * Before any fragment exists, this hides the content frame and shows the centred no-data text
     * instead.
     */
    private void showNoData() {
        if (mProductFragment != null) {
            mProductFragment.showNoData();
        } else {
            mContentFrm.setVisibility(View.GONE);
            mNoDataTv.setVisibility(View.VISIBLE);
        }
        dismissProgressDialog();
    }

    private void setProductData() {
        // Returns "skip" when a thumbnail request has been started, so onPostExecute leaves
        // showData to ThreadHandler once the reply arrives; any other result shows the list right
        // away.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Dao<Product, Integer> productDao = Product.getDao(ProductActivity.this);
                mProductList = Product.query(productDao, mSiteid, Config.getInstance(ProductActivity.this).getLanguageCode(mDefaultLang), 0L);

                // With no category (mCatid 0), the unfiltered list is shown with its stored
                // thumbnails and no network call. With a category, only products whose multi_cat
                // holds that id are kept, and if none match the filtered list is empty and shown
                // right away.
                if (mCatid > 0 && mProductList != null && mProductList.size() > 0) {
                    List<Product> newProductList = new ArrayList<>();
                    ArrayList<String> thumbList = new ArrayList<>();
                    mProdMap = new TreeMap<>();

                    for (Product product : mProductList) {
                        if (product.multi_cat.get(mCatid) != null) {
                            newProductList.add(product);
                            thumbList.add(product.thumb);
                            // Two products with the same thumbnail path share one map key, and the
                            // later one replaces the earlier, so only that product gets the new
                            // thumbnail.
                            mProdMap.put(product.thumb, product);
                        }
                    }

                    mProductList = newProductList;
                    // Without a network connection the filtered list is shown with its stored
                    // thumbnail paths.
                    if (thumbList.size() > 0 && isNetConnect()) {
                        getThumb(thumbList);
                        return "skip";
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                if (!msg.equals("skip")) {
                    showData();
                }
            }
        }.execute(null, null, null);
    }

    private void setCollectionData() {
        // Builds the list from the product attached to each collection entry; entries with no
        // product are skipped, so the list may end up shorter than the collection.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Dao<CollectionContent, Integer> contentDao = CollectionContent.getDao(ProductActivity.this);
                // model 1: product collections
                List<CollectionContent> contentList = CollectionContent.queryByModel(contentDao, mSiteid, MODEL_PRODUCT);

                if (contentList != null && contentList.size() >= 0) {
                    mProductList = new ArrayList<>();
                    ArrayList<String> thumbList = new ArrayList<>();
                    mProdMap = new TreeMap<>();

                    for (CollectionContent rs : contentList) {
                        if(rs.product == null) {
                            continue;
                        }
                        mProductList.add(rs.product);
                        thumbList.add(rs.product.thumb);
                        mProdMap.put(rs.product.thumb, rs.product);
                    }

                    if (thumbList.size() > 0 && isNetConnect()) {
                        getThumb(thumbList);
                        return "skip";
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                if (!msg.equals("skip")) {
                    showData();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Posts every thumbnail path under the array key "url[]". The reply arrives on mThreadHandler
     * tagged API.DATA_PRODUCT_THUMB, which is the only type the handler acts on.
     */
    private void getThumb(ArrayList<String> array) {
        Map<String, Object> mParams = new TreeMap<>();
        mParams.put("url[]", array);
        mNetWorkPOST = NetWorkPOST.getInstance(mThreadHandler, API.getThumb(mDomain), mParams, API.DATA_PRODUCT_THUMB, 0);
        mNetWorkPOST.start();
    }

    /**
     * For each returned Thumb, the product whose original path equals thumb.original gets the new
     * path. Thumbs with no matching product are ignored, and if either collection is null or empty
     * nothing changes.
     */
    private void replaceThumb() {
        if (mProdMap != null && mThumbArray != null && mProdMap.size() > 0 && mThumbArray.size() > 0) {
            for (Thumb thumb : mThumbArray) {
                Product product = mProdMap.get(thumb.original);
                if (product != null) {
                    product.thumb = thumb.thumb;
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog before the warning alert is shown.
     */
    private void showError(String msg) {
        dismissProgressDialog();
        WarningAlert.showWarningAlert(this, getString(R.string.warning), msg);
    }

    /**
     * This handler receives results from NetWorkPOST and ParseData. msg.what carries the stage and
     * the bundle carries the data type, so only DATA_PRODUCT_THUMB replies change the list.
     */
    public class ThreadHandler extends Handler {

        public ThreadHandler() {
        }

        /**
         * Stores the parsed thumbnail list in the activity's mThumbArray, which replaceThumb reads
         * once parsing has finished.
         */
        public void setThumbArray(ArrayList<Thumb> array) {
            mThumbArray = array;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // The stage comes from msg.what and the payload kind from the Bundle, so the same
            // handler can serve several request types.
            int dataType = b.getInt(TAG_DATA_TYPE);
            switch (msg.what) {
                case GET_JSON_FINISHEHED: // JSON received
                    JSONObject mJSONObject = null;
                    try {
                        // If the string is not valid JSON, the error is logged and ParseData is
                        // started with a null object, and it reports the result back to this
                        // handler.
                        mJSONObject = new JSONObject(b.getString("jsonObj"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException e=" + e.toString());
                    }
                    mParseData = new ParseData(ProductActivity.this, mThreadHandler, mJSONObject, dataType, b.getInt("dataId"));
                    mParseData.start();
                    break;
                case GET_JSON_ERROE: // fetching JSON failed
                    Log.e(TAG, "GET_JSON_ERROE");
                case PARSE_JSON_ERROE: // parsing JSON failed
                    Log.e(TAG, "PARSE_JSON_ERROE, id=" + b.get("dataId"));
                    b.getString("msg");
                // Fetch and parse failures fall through to here on purpose. A failed thumbnail
                // request (DATA_PRODUCT_THUMB) still shows the list with the thumb paths it already has,
                // so the progress dialog is always dismissed.
                case PARSE_JSON_FINISHEHED: // parsing finished; errors fall through so the list is still shown
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id=" + b.get("dataId"));

                    if (dataType == API.DATA_PRODUCT_THUMB) {
                        replaceThumb();
                        showData();
                    }
                    break;
                // An empty reply still shows the list, but without calling replaceThumb, so
                // products keep their stored thumbnail paths.
                case GET_JSON_NULL: // empty JSON
                    Log.e(TAG, "GET_JSON_NULL");
                    if (dataType == API.DATA_PRODUCT_THUMB) showData();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds an App Indexing VIEW action that is already marked completed, naming this page and
     * giving it a fixed URL.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Product Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Image-loading listener shared as one lazily created instance that records every bitmap the
     * loader finishes, so they can all be freed later in one call.
     */
    public static class ReleaseBitmap implements ImageLoadingListener {

        private static ReleaseBitmap mReleaseBitmap;

        public static ReleaseBitmap getInstance() {
            if (mReleaseBitmap == null) {
                mReleaseBitmap = new ReleaseBitmap();
            }
            return mReleaseBitmap;
        }

        /**
         * Grows by one entry for each completed load, including repeat loads of the same image,
         * until cleanBitmapList empties it.
         */
        private List<Bitmap> mBitmapList = new ArrayList<>();

        private ReleaseBitmap() {
        }

        /**
         * Recycles each recorded bitmap that is non-null and not yet recycled, then clears the
         * list. A recycled bitmap can no longer be drawn, so this should only be called once no
         * view still shows these images.
         */
        public void cleanBitmapList() {
            if (mBitmapList.size() > 0) {
                for (Bitmap rs : mBitmapList) {
                    if (rs != null && !rs.isRecycled()) {
                        rs.recycle();
                    }
                }
            }
            mBitmapList.clear();
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        /**
         * The loader passes every finished bitmap here, and the bitmap is kept until
         * cleanBitmapList releases it.
         */
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            mBitmapList.add(loadedBitmap);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }
}
