/*
 * Runs the inquiry cart screen, where the user reviews stored cart items for the current site and
 * sends an inquiry form. setData loads the cart rows on a background task and fills the contact
 * fields from the saved member. If the site's data has cart_web set, it hands the cart and contact
 * data to WebActivity and closes. Otherwise it shows the items in a horizontal list. On submit,
 * the form is checked field by field and posted as a JSON order by a network thread. ThreadHandler
 * receives the network and parse results, then either clears the cart and returns to MainActivity
 * or shows the error.
 */
package com.melmelin.mapp.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Country;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.thread.NetWorkPOST;
import com.melmelin.mapp.thread.ParseData;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.util.WheelView;
import com.melmelin.mapp.view.adapter.OrderDetailRvAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener and style methods rely on the views looked up in initView, so initView has to run
 * before setTextSize, setListener and the country picker are used.
 */
public class CartActivity extends BaseActivity{
    private final String TAG = getClass().getSimpleName();
    private ThreadHandler mThreadHandler;
    /**
     * Holds every label, plus the submit and country-chooser text views, so setTextSize can size
     * and colour them in one loop.
     */
    private ArrayList<TextView> mTvList;
    /**
     * Holds every input field for the same uniform styling in setTextSize; the country is not
     * among them because it is picked through a dialog.
     */
    private ArrayList<EditText> mEditList;
    private NetWorkGET mNetWorkGET;
    private NetWorkPOST mNetWorkPOST;
    /**
     * Written on the AsyncTask's background thread in setData and read in onPostExecute; replaced
     * by an empty list when the query gives null in the non-web branch.
     */
    private List<OrderDetail> mProductList;
    /**
     * Stays null when the cart is handed to WebActivity or before loading finishes, which is why
     * the submit check tests it for null.
     */
    private OrderDetailRvAdapter mOrderDetailRvAdapter;
    private View mContentView;
    private ScrollView mContentScrollView;
    private RecyclerView mProdRv;

    private TextView mQuiryProdTv;
    private TextView mSubjectTv;
    private TextView mCompanyTv;
    private TextView mContactTv;
    private TextView mMailTv;
    private TextView mTelTv;
    private TextView mFaxTv;
    private TextView mCellTv;
    private TextView mWebsiteTv;
    private TextView mCountryTv;
    private TextView mCityTv;
    private TextView mContentTv;
    private TextView mSubmitTv;
    private TextView mCountryTvChoose;

    private EditText mSubjectEdit;
    private EditText mCompanyEdit;
    private EditText mContactEdit;
    private EditText mEmailEdit;
    private EditText mTelEdit;
    private EditText mFaxEdit;
    private EditText mCellEdit;
    private EditText mWebsiteEdit;
    private EditText mCityEdit;
    private EditText mContentEdit;
    private FrameLayout mOutFrmLayout;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_index);
        showProgressDialog();

        setAppBarUI();
        setAppBarTitle(getString(R.string.inquiry));
        mToolbar.setNavigationIcon(R.mipmap.ic_action_back);

        mOutFrmLayout = (FrameLayout)findViewById(R.id.outFrmLayout);

        // Inserted at index 0 so the inflated content is the first child of the FrameLayout and
        // any later children draw over it.
        mContentView = getLayoutInflater().inflate(R.layout.contain_cart, null);
        mOutFrmLayout.addView(mContentView, 0);


        // Activity-level findViewById finds these views because the inflated content was added to
        // the hierarchy just above.
        mProdRv = (RecyclerView)findViewById(R.id.prodRv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Products scroll sideways in a single row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mProdRv.setLayoutManager(linearLayoutManager);

        mContentScrollView = (ScrollView) mContentView.findViewById(R.id.contentScrollView);

        mQuiryProdTv = (TextView)findViewById(R.id.quiryProdTv);
        mSubjectTv = (TextView)findViewById(R.id.subjectTv);
        mCompanyTv = (TextView)findViewById(R.id.companyTv);
        mContactTv = (TextView)findViewById(R.id.contactTv);
        mMailTv = (TextView)findViewById(R.id.mailTv);
        mTelTv = (TextView)findViewById(R.id.telTv);
        mFaxTv = (TextView)findViewById(R.id.faxTv);
        mCellTv = (TextView)findViewById(R.id.cellTv);
        mWebsiteTv = (TextView)findViewById(R.id.websiteTv);
        mCountryTv = (TextView)findViewById(R.id.countryTv);
        mCityTv = (TextView)findViewById(R.id.cityTv);
        mContentTv = (TextView)findViewById(R.id.contentTv);
        mSubmitTv = (TextView)findViewById(R.id.submiteTv);
        mCountryTvChoose = (TextView)findViewById(R.id.countryTvChoose);

        mTvList = new ArrayList<>();
        mTvList.add(mQuiryProdTv);
        mTvList.add(mSubjectTv);
        mTvList.add(mCompanyTv);
        mTvList.add(mContactTv);
        mTvList.add(mMailTv);
        mTvList.add(mTelTv);
        mTvList.add(mFaxTv);
        mTvList.add(mCellTv);
        mTvList.add(mWebsiteTv);
        mTvList.add(mCountryTv);
        mTvList.add(mCityTv);
        mTvList.add(mContentTv);
        mTvList.add(mSubmitTv);
        mTvList.add(mCountryTvChoose);


        mSubjectEdit = (EditText)findViewById(R.id.editSubject);
        mCompanyEdit = (EditText)findViewById(R.id.editCompany);
        mContactEdit = (EditText)findViewById(R.id.editContact);
        mEmailEdit = (EditText)findViewById(R.id.editMail);
        mTelEdit = (EditText)findViewById(R.id.editTel);
        mFaxEdit = (EditText)findViewById(R.id.editFax);
        mCellEdit = (EditText)findViewById(R.id.editCell);
        mWebsiteEdit = (EditText)findViewById(R.id.editWebsite);
        mCityEdit = (EditText)findViewById(R.id.editCity);
        mContentEdit = (EditText)findViewById(R.id.editContent);

        mEditList = new ArrayList<>();
        mEditList.add(mSubjectEdit);
        mEditList.add(mCompanyEdit);
        mEditList.add(mContactEdit);
        mEditList.add(mEmailEdit);
        mEditList.add(mTelEdit);
        mEditList.add(mFaxEdit);
        mEditList.add(mCellEdit);
        mEditList.add(mWebsiteEdit);
        mEditList.add(mCityEdit);
        mEditList.add(mContentEdit);

        // Style 1 pairs this background with white text, which setTextSize applies.
        if (mStyle == 1){
            mContentScrollView.setBackgroundColor(getResources().getColor(R.color.main_color_1));
        }

        // Must come after both lists are built, or the null and empty guards in setTextSize skip
        // all the fields.
        setTextSize();

        // Only attaches the click listener; the country table is read each time the chooser is
        // tapped.
        setCountryWeel();
    }

    @Override
    protected void initVars() {
        // A Handler built without a Looper binds to the thread that creates it, and
        // ThreadHandler's messages run there.
        mThreadHandler = new CartActivity.ThreadHandler();
    }

    @Override
    protected void setData() {
        Member saved = Config.getInstance(this).getMember();
        // A guest gets an empty form and still the cart.
        final Member member = saved != null ? saved : new Member();
        // Only these six fields are prefilled from the member; subject, website, city, country and
        // content start empty.
        mContactEdit.setText(member.realname);
        mCompanyEdit.setText(member.company);
        mEmailEdit.setText(member.email);
        mTelEdit.setText(member.tel);
        mFaxEdit.setText(member.comp_fax);
        mCellEdit.setText(member.cellphone);


        //get data by task
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... voids) {
                // The database query runs off the UI thread; AsyncTask makes the assigned list
                // visible to onPostExecute.
                Dao<OrderDetail, Integer> odd = OrderDetail.getDao(CartActivity.this);
                mProductList = OrderDetail.query(odd, mSiteid);

                // The result string is not used by onPostExecute.
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Site settings are read on the UI thread to decide which way the cart is shown.
                SiteData siteData = SiteData.queryFirst(SiteData.getDao(CartActivity.this), mSiteid);

                // With cart_web set, the cart goes to WebActivity and this activity finishes, so
                // Back does not return to the empty native form.
                if (siteData.cart_web){
                    Intent intent = new Intent(CartActivity.this, WebActivity.class);
                    // The TreeMap keeps the form fields in sorted key order; they carry the saved
                    // member's values, not anything typed here.
                    Map<String, String> formParamas = new TreeMap<String, String>();
                    formParamas.put("data[contactperson]", member.realname);
                    formParamas.put("data[company]", member.company);
                    formParamas.put("data[email]", member.email);
                    formParamas.put("data[phonenumber]", member.tel);
                    formParamas.put("data[faxnumber]", member.comp_fax);
                    formParamas.put("data[cellphone]", member.cellphone);

                    Map<String, String> postParams = new TreeMap<String, String>();
                    postParams.put("lang", Config.getInstance(CartActivity.this).getLanguageCode(mDefaultLang));
                    // Encodes each item as pid_qty followed by @; for pid 5 qty 2 and pid 9 qty 1
                    // the string is "5_2@9_1@", with a trailing @.
                    StringBuilder cardData = new StringBuilder();
                    OrderDetail car;
                    for (int i = 0; i < mProductList.size(); i ++){
                        car = mProductList.get(i);
                        cardData.append(car.pid + "_" + car.qty + "@");
                    }
                    postParams.put("cart_data", cardData.toString());
                    intent.putExtra("tag", "cart");
                    intent.putExtra("url_post",  API.addShowCart(mDomain).toString());
                    // The maps go through putExtra as Serializable, which TreeMap implements.
                    intent.putExtra("url_post_paramas", (Serializable)postParams);
                    intent.putExtra("url_form_paramas", (Serializable)formParamas);
                    startActivity(intent);
                    finish();
                }else{
                    // An empty list keeps the adapter and the submit check working when there are
                    // no rows.
                    if (mProductList == null){
                        mProductList = new ArrayList<>();
                    }
                    mOrderDetailRvAdapter = OrderDetailRvAdapter.getInstance(CartActivity.this, mProductList);
                    mProdRv.setAdapter(mOrderDetailRvAdapter);
                }


                // Runs on both branches, closing the dialog that initView opened.
                dismissProgressDialog();
            }
        };
        task.execute(null, null, null);
    }

    /**
     * Last handled scroll offset, used to tell the direction of the next scroll.
     */
    private int mOldY = 0;
    @Override
    protected void setListener() {
        mContentScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Moves under 20 px are ignored without updating mOldY, so small steps add up.
                // From 100, a scroll to 110 is skipped, and a later move to 125 counts as a 25 px
                // move.
                int d = Math.abs(mContentScrollView.getScrollY()- mOldY);
                if (d == 0 || d < 20){
                    return;
                }
                // Scrolling down past one app-bar height hides the bar background, and past two
                // hides the bar itself. If app_bar_size were 100 px, reaching 150 hides only the
                // background and 250 hides both.
                int appBarSize = getResources().getDimensionPixelSize(R.dimen.app_bar_size);
                if (mContentScrollView.getScrollY()> mOldY && mContentScrollView.getScrollY() > appBarSize){
                    hideAppBarBg();
                }
                if (mContentScrollView.getScrollY()> mOldY && mContentScrollView.getScrollY() > appBarSize *2){
                    hideAppBar();
                }
                // Any upward move of 20 px or more brings back both the bar and its background.
                if (mContentScrollView.getScrollY()< mOldY){
                    showAppBar();
                }
                if (mContentScrollView.getScrollY()< mOldY){
                    showAppBarBg();
                }
                mOldY = mContentScrollView.getScrollY();
            }
        });

        // Checks run in a fixed order, and the first failure shows a single warning and stops;
        // tel, fax and website are never required.
        mSubmitTv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                String warningStr;
                // Blocks sending when the cart list never loaded or holds no items.
                if (mOrderDetailRvAdapter == null || mOrderDetailRvAdapter.getProdList().size() <=0){
                    warningStr = getString(R.string.non_inquiry_prod);

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                if (mSubjectEdit.getText() == null || mSubjectEdit.getText().toString().length() <= 0){
                    // Builds the warning by dropping the label's last character, appending non_put
                    // and "!", then removing all whitespace. A label "Subject:" with non_put " is
                    // empty" gives "Subjectisempty!". Each label must be at least one character
                    // long, or substring throws.
                    warningStr = (getString(R.string.subject).substring(0, getString(R.string.subject).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                if (mCompanyEdit.getText() == null || mCompanyEdit.getText().toString().length() <= 0){
                    warningStr = (getString(R.string.company_name).substring(0, getString(R.string.company_name).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                if (mContactEdit.getText() == null || mContactEdit.getText().toString().length() <= 0){
                    warningStr = (getString(R.string.contact_person).substring(0, getString(R.string.contact_person).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                if (mEmailEdit.getText() == null || mEmailEdit.getText().toString().length() <= 0){
                    warningStr = (getString(R.string.mail).substring(0, getString(R.string.mail).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                // Format check only requires an "@" anywhere in the address.
                if (!mEmailEdit.getText().toString().contains("@")){
                    warningStr = (getString(R.string.mail).substring(0, getString(R.string.mail).length() - 1) + getString(R.string.error)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                if (mCellEdit.getText() == null || mCellEdit.getText().toString().length() <= 0){
                    warningStr = (getString(R.string.cell).substring(0, getString(R.string.cell).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                // The country is a TextView filled only from the picker dialog, so it is empty
                // until the user confirms a choice.
                if (mCountryTvChoose.getText() == null || mCountryTvChoose.getText().toString().length() <= 0){
                    warningStr = (getString(R.string.country).substring(0, getString(R.string.country).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                if (mCityEdit.getText() == null || mCityEdit.getText().toString().length() <= 0){
                    warningStr = (getString(R.string.city).substring(0, getString(R.string.city).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }
                if (mContentEdit.getText() == null || mContentEdit.getText().toString().length() <= 0){
                    warningStr = (getString(R.string.inquiried_content).substring(0, getString(R.string.inquiried_content).length() - 1) + getString(R.string.non_put)+"!").replaceAll("\\s+", "");

                    WarningAlert.showWarningAlert(CartActivity.this, getString(R.string.warning), warningStr);
                    return;
                }

                // The analytics event fires before sendOrder, which may still stop on no network.
                sendFirbaseEventData("詢價表", "送出詢價單");

                sendOrder();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen with no action on every resume, including returns from the picker
        // dialog.
        sendFirbaseEventData("詢價表", null);
    }

    @Override
    protected void setTextSize() {
        // Index 0 sizes the app-bar title and index 1 sizes every field.
        getAppBarTitleTv().setTextSize(getTextSize(0));
        // The guards skip styling when the lists have not been built yet.
        if (mTvList != null && mTvList.size() > 0){
            for (TextView textView: mTvList) {
                textView.setTextSize(getTextSize(1));

                if (mStyle == 1){
                    textView.setTextColor(getResources().getColor(R.color.tx_white));
                }
            }
        }

        if (mEditList != null && mEditList.size() > 0){
            for (EditText editText: mEditList) {
                editText.setTextSize(getTextSize(1));

                if (mStyle == 1){
                    editText.setTextColor(getResources().getColor(R.color.tx_white));
                }
            }
        }
    }

    /**
     * Opens a searchable wheel dialog of country names and writes the confirmed name into
     * mCountryTvChoose.
     */
    private void setCountryWeel(){
        mCountryTvChoose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.d(TAG, "mCountryTvChoose start");
                List<Country> countryList = Country.query(Country.getDao(CartActivity.this));
                Log.d(TAG, "countryList ="+countryList);
                Log.d(TAG, "countryList.size() ="+countryList.size());
                if (countryList != null && countryList.size() > 0){
                    final List<String> counterStrList = new ArrayList<>();
                    for (Country country:countryList) {
                        // The wheel and the search go by these name strings, so the chooser stores
                        // a name rather than a country record.
                        counterStrList.add(country.country);
                    }

                    View contentView = getLayoutInflater().inflate(R.layout.pop_search_picker, null);
                    final EditText serachEdit = (EditText)contentView.findViewById(R.id.serachEdit);
                    final WheelView wheelView = (WheelView) contentView.findViewById(R.id.wheelView);
                    wheelView.setOffset(1);
                    wheelView.setItems(counterStrList);
                    // A one-element array lets the anonymous wheel listener record the chosen item
                    // from inside its callback.
                    final String[] country = {""};
                    wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            super.onSelected(selectedIndex, item);
                            country[0] = item;
                        }
                    });
                    // Preselects the current choice; indexOf gives -1 when the field is empty or
                    // the name is missing from the list.
                    wheelView.setSeletion(counterStrList.indexOf(mCountryTvChoose.getText().toString()));

                    serachEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every match moves the wheel, so the last matching index wins. Typing
                            // "an" against Japan, Canada and France selects France at index 2.
                            for (int i = 0; i < counterStrList.size(); i++){
                                // Matching ignores case, and empty text matches every item, which
                                // selects the last one.
                                if(counterStrList.get(i).toLowerCase().contains(editable.toString().toLowerCase())){
                                    wheelView.setSeletion(i);
                                }
                            }
                        }
                    });


                    new AlertDialog.Builder(CartActivity.this)
                            .setView(contentView)
                            .setPositiveButton(getString(R.string.check), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // If the wheel never reported a selection, country[0] is still
                                    // empty and the field keeps its old value even after pressing
                                    // the confirm button.
                                    if (country[0] != null && country[0].length() > 0){
                                        mCountryTvChoose.setText(country[0]);

                                        // The search event fires only when a country is confirmed
                                        // with text typed in the search field.
                                        if (serachEdit.getText().toString().length() > 0){
                                            sendFirbaseEventData("詢價表", "搜尋國家列表");
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setCancelable(true)
                            .show();
                }
            }
        });
    }



    /**
     * Packs the adapter's items and the form into POST parameters; the reply comes back through
     * ThreadHandler under request code 17.
     */
    private void sendOrder(){
        if (isNetConnect()) {
            showProgressDialog();
            // Reads items from the adapter, which the submit check has already shown to be
            // non-null and non-empty.
            List<OrderDetail> prodList = mOrderDetailRvAdapter.getProdList();
            JSONArray cartArray = new JSONArray();
            try{
                JSONObject cart;
                // Each cart row becomes one JSON object holding the product fields and the
                // quantity.
                for (OrderDetail orderDetail: prodList) {
                    cart = new JSONObject();
                    cart.put("pid", orderDetail.pid);
                    cart.put("pname", orderDetail.pname);
                    cart.put("url", orderDetail.url);
                    cart.put("thumb", orderDetail.thumb);
                    cart.put("sel_attr", orderDetail.sel_attr);
                    cart.put("attr", orderDetail.attr);
                    cart.put("qty", orderDetail.qty);

                    cartArray.put(cart);
                }

                // A JSONException is logged and does not stop the request; whatever was already
                // put in cartArray is sent.
                Log.d(TAG, cartArray.toString());
            }catch (JSONException e){
                Log.e(TAG, "JSONException e="+e.getMessage());
            }

            // The cart travels as a JSON string under "detail", next to the flat form fields.
            TreeMap<String, Object> params = new TreeMap();
            params.put("detail", cartArray.toString());
            params.put("company", mCompanyEdit.getText().toString());
            params.put("contactperson",  mContactEdit.getText().toString());
            params.put("email",  mEmailEdit.getText().toString());
            params.put("phonenumber",  mTelEdit.getText().toString());
            params.put("cellphone",  mCellEdit.getText().toString());
            params.put("faxnumber",  mFaxEdit.getText().toString());
            params.put("website",  mWebsiteEdit.getText().toString());
            params.put("type", "1");
            params.put("country",  mCountryTvChoose.getText().toString());
            params.put("city",  mCityEdit.getText().toString());
            params.put("comments",  mContentEdit.getText().toString());

            params.put("subject",  mSubjectEdit.getText().toString());

            // 17 is the request code of the send-order request
            mNetWorkPOST = NetWorkPOST.getInstance(mThreadHandler, API.sendOrder(mDomain), params,
                    17, 0);
            // Runs the POST on its own thread; GET_JSON_FINISHEHED or an error message follows on
            // mThreadHandler.
            mNetWorkPOST.start();
        }else{
            // No progress dialog is shown and nothing is posted without a connection.
            showNetAlert();
        }
    }

    /**
     * Runs after the order reply parses: removes every cart row for this site, then returns to
     * MainActivity.
     */
    public void sendSuccess(){
        Toast.makeText(CartActivity.this, getString(R.string.send_contact_ok), Toast.LENGTH_SHORT).show();

        OrderDetail.deleteAll(OrderDetail.getDao(this), mSiteid);
        dismissProgressDialog();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and closes the activities
        // above it, including this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * An empty or null message only closes the progress dialog, with no alert.
     */
    private void sendFail(String errMsg){
        Log.e(TAG, "sendFail errMsg="+errMsg);
        dismissProgressDialog();
        if (errMsg != null && errMsg.length() > 0){
            AlertDialog.Builder builderView = new AlertDialog.Builder(this)
                    .setMessage(errMsg);
            builderView.show();
        }
    }

    /**
     * Drives the two-stage result: a raw reply from the network thread goes to a ParseData thread,
     * which posts PARSE_JSON_FINISHEHED or PARSE_JSON_ERROE back here.
     */
    public class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // dataType carries the request code; 17 marks the send-order request.
            int rc  = bundle.getInt("dataType");
            switch(msg.what){
                case GET_JSON_FINISHEHED:
                    JSONObject jsonObj = null;
                    try{
                        // If the reply text is not valid JSON, jsonObj stays null and is still
                        // handed to ParseData.
                        jsonObj = new JSONObject(bundle.getString("jsonObj"));
                    }catch (JSONException e){
                        Log.e(TAG, "JSONException e="+e.getMessage());
                    }

                    ParseData parseData = new ParseData(CartActivity.this, mThreadHandler, jsonObj, rc, bundle.getInt("dataId"));
                    parseData.start();
                    break;
                case GET_JSON_ERROE:
                    Log.e(TAG, "GET_JSON_ERROE");
                    // Server errors always show the server_error text through sendFail.
                    sendFail(getString(R.string.server_error));
                    break;
                case GET_JSON_NULL:
                    Log.e(TAG, "GET_JSON_NULL");
                    // A null reply only closes the progress dialog, with no message to the user.
                    dismissProgressDialog();
                    break;
                case PARSE_JSON_FINISHEHED:
                    Log.e(TAG, "PARSE_JSON_FINISHEHED, id="+bundle.get("dataId"));


                    // Parse results for other request codes are logged and otherwise ignored.
                    if (rc == 17){
                        sendSuccess();
                    }

                    break;
                case PARSE_JSON_ERROE:
                    Log.e(TAG, "PARSE_JSON_ERROE, id="+bundle.get("dataId"));
                    String errMsg = bundle.getString("msg");
                    // Errors from other requests, or without a msg, close the progress dialog
                    // silently.
                    if (rc == 17 && errMsg != null){
                        sendFail(errMsg);
                    }else{
                        dismissProgressDialog();
                    }
                    break;
            }
            // Passes the message on to the base Handler after the switch has handled it.
            super.handleMessage(msg);
        }
    }
}
