/*
 * Models a catalogue product both as a row of the local ORMLite "product" table and as the result
 * of parsing one server JSON object. parseData builds a Product from JSON and gives every list and
 * map field a non-null collection. The static DAO helpers save rows with create-or-update, read
 * enabled products for a site and language in display order, and remove rows by site or by a list
 * of ids to keep. The UI helpers send an analytics event named after the calling screen, then add
 * or remove the product in the inquiry list (OrderDetail rows) or the collection
 * (CollectionContent rows). onInquireClick is the entry point for the inquiry button: it either
 * offers an attribute wheel dialog that leads to addCartItem's quantity dialog, or toggles the
 * product in the list directly.
 */
package com.melmelin.mapp.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.R;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.util.WheelView;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.ProductActivity;
import com.melmelin.mapp.view.activity.ProductDetailActivity;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each column name below is one of the string constants, and the same constant is the JSON key
 * parseData reads for that field, so renaming a constant changes both the parsed key and the
 * column. Serializable lets a whole Product, including its collection fields, be serialized as one
 * value.
 */
@DatabaseTable(tableName = Product.TABLE_NAME)
public class Product implements Serializable {
    private static final String APPLICATIONS="applications";
    private static final String ATTACH="attach";
    /**
     * CAT_ID and CAT_NAME are the keys inside each object of the multi_cat JSON array, not column
     * names.
     */
    public static final String CAT_ID="catid";
    public static final String CAT_NAME="catname";
    public static final String ATTR_38 = "attr_38";
    /**
     * ATTR_TITLE, ATTR_CONTENT, ATTR_NAME and ATTR_VALUE are not columns. They are keys inside
     * nested JSON objects and also the keys of the TreeMaps stored in attr38Array and
     * complex_data, which onInquireClick reads back by the same constants.
     */
    public static final String ATTR_TITLE = "attr_title";
    public static final String ATTR_CONTENT = "attr_content";
    public static final String ATTR_NAME = "attr_name";
    public static final String ATTR_VALUE = "attr_value";
    private static final String COMPLEXT_DATA="complex_data";
    private static final String CONTENT="content";
    private static final String FEATURES="features";
    private static final String GID="gid";
    private static final String GTYPE_ATTR_ID="gtype_attr_id";
    public static final String TABLE_NAME = "product";
    private static final String HOT2_PROD = "hot2_prod";
    private static final String HOT_PROD = "hot_prod";
    private static final String ID="id";
    private static final String INPTIME="inputtime";
    private static final String LANG="lang";
    private static final String LIST_ORDER = "listorder";
    private static final String MARCKET = "market";
    public static final  String MEMBER_AUTH="member_auth";
    private static final String MULTIIMG = "multiimg";
    private static final String MULTI_CAT="multi_cat";
    private static final String PRICE = "price";
    private static final String PROD_MODEL = "prod_model";
    public static final String RELATED_PROD = "related_prod";
    private static final String SITE = "site";
    private static final String SPECIFICATION = "specification";
    private static final String STATUS = "status";
    private static final String SUMMARY = "summary";
    private static final String THUMB = "thumb";
    private static final String TITLE = "title";
    private static final String UPDTIME="updatetime";
    private static final String URL = "url";

    private final String TAG = getClass().getSimpleName();

    /**
     * The id is not generated. It is the server's product id copied in parseData, and this is what
     * lets createOrUpdate in insert find and overwrite an existing row instead of adding a
     * duplicate.
     */
    @DatabaseField(canBeNull = false, generatedId = false, id = true, defaultValue = "0", columnName = ID)
    public int id;
    @DatabaseField(columnName = SITE, defaultValue = "0")
    public int site;
    @DatabaseField(columnName = TITLE, defaultValue = "")
    public String title;
    @DatabaseField(columnName = URL, defaultValue = "")
    public String url;
    @DatabaseField(columnName = THUMB, defaultValue = "")
    public String thumb;
    @DatabaseField(columnName = LIST_ORDER, defaultValue = "0")
    public int listorder;
    @DatabaseField(columnName = LANG, defaultValue = "")
    public String lang;
    /**
     * status is true only when the JSON value was 1, and query returns only rows whose status is
     * true.
     */
    @DatabaseField(columnName = STATUS, defaultValue = "false")
    public boolean status;
    @DatabaseField(columnName = INPTIME, defaultValue = "")
    public String inputtime;
    /**
     * Both time fields are kept as the text received, so query's descending sort on updatetime
     * compares strings, not parsed dates.
     */
    @DatabaseField(columnName = UPDTIME, defaultValue = "")
    public String updatetime;
    /**
     * Both hot flags are sort keys in query. hot2_prod ranks above hot_prod.
     */
    @DatabaseField(columnName = HOT_PROD, defaultValue = "false")
    public boolean hot_prod;
    @DatabaseField(columnName = HOT2_PROD, defaultValue = "false")
    public boolean hot2_prod;
    @DatabaseField(columnName = SUMMARY, defaultValue = "")
    public String summary;
    @DatabaseField(columnName = PROD_MODEL, defaultValue = "")
    public String prod_model;
    @DatabaseField(columnName = MARCKET, defaultValue = "0")
    public int market;
    @DatabaseField(columnName = PRICE,defaultValue = "0")
    public int price;
    @DatabaseField(columnName = GID,defaultValue = "0")
    public int gid;
    @DatabaseField(columnName = CONTENT,defaultValue = "")
    public String content;
    @DatabaseField(columnName = SPECIFICATION, defaultValue = "")
    public String specification;
    @DatabaseField(columnName = FEATURES,defaultValue = "")
    public String features;
    @DatabaseField(columnName = APPLICATIONS,defaultValue = "")
    public String application;
    /**
     * The collection fields use DataType.SERIALIZABLE, so each column holds the Java-serialized
     * form of the whole list or map. That is why they are declared as the concrete ArrayList and
     * TreeMap types, whose contents (String, String[]) are serializable too.
     */
    @DatabaseField(columnName = ATTACH, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> attach;
    @DatabaseField(columnName = MULTIIMG, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> multiimg;
    /**
     * complex_data is either empty or holds three keys: gtype_attr_id (String), attr_name (String)
     * and attr_value (ArrayList<String[]> of "|"-separated parts).
     */
    @DatabaseField(columnName = COMPLEXT_DATA, dataType = DataType.SERIALIZABLE)
    public TreeMap<String, Object> complex_data;
    /**
     * attr38Array holds one map per attribute group. Each map has attr_title (String) and
     * attr_content (ArrayList<String[]>), where each array is one content string split on "=".
     */
    @DatabaseField(columnName = ATTR_38, dataType = DataType.SERIALIZABLE)
    public ArrayList<TreeMap<String, Object>> attr38Array;
    @DatabaseField(columnName = RELATED_PROD, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> related_prod;
    @DatabaseField(columnName = MEMBER_AUTH, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> member_auth;
    /**
     * Maps category id to category name. Because it is a TreeMap, iteration runs in ascending id
     * order.
     */
    @DatabaseField(columnName = MULTI_CAT,dataType = DataType.SERIALIZABLE)
    public TreeMap<Integer,String> multi_cat;

    public Product() {
    }

    /**
     * Missing keys never throw: optInt gives 0 and optString gives "" for an absent key. Every
     * list and map field receives a fresh collection, empty when the JSON lacks it, so later code
     * can iterate without null checks.
     */
    public static Product parseData(JSONObject json) {
        Product product = new Product();
        product.id = json.optInt(ID);
        product.site = json.optInt(SITE);
        product.gid = json.optInt(GID);
        // A repeated catid keeps the last name, and keys end up sorted. For example,
        // [{catid:5,catname:"A"},{catid:2,catname:"B"},{catid:5,catname:"C"}] gives {2=B, 5=C}.
        TreeMap<Integer, String> mTreeMap = new TreeMap<Integer, String>();
        JSONArray mulit_cat=json.optJSONArray(MULTI_CAT);
        if(mulit_cat!=null && mulit_cat.length()>0){
            for(int i=0;i<mulit_cat.length();i++){
               JSONObject object=mulit_cat.optJSONObject(i);
                // Entries that are not JSON objects give null from optJSONObject and are skipped.
                if(object!=null){
                    int catid=object.optInt(CAT_ID);
                    String catname=object.optString(CAT_NAME);
                    mTreeMap.put(catid,catname);
                }
            }
        }
        product.multi_cat=mTreeMap;
        product.title = json.optString(TITLE);
        product.url = json.optString(URL);
        product.thumb = json.optString(THUMB);
        product.listorder = json.optInt(LIST_ORDER);
        product.lang = json.optString(LANG);
        // Only the integer 1 becomes true. A value of 0, a missing key or any other number gives
        // false, so hot_prod 2 would be stored as false.
        product.status = json.optInt(STATUS) == 1 ? true : false;
        product.inputtime = json.optString(INPTIME);
        product.updatetime = json.optString(UPDTIME);
        product.hot_prod = json.optInt(HOT_PROD) == 1 ? true : false;
        product.hot2_prod = json.optInt(HOT2_PROD) == 1 ? true : false;
        product.summary = json.optString(SUMMARY);
        product.prod_model = json.optString(PROD_MODEL);
        product.market = json.optInt(MARCKET);
        product.price = json.optInt(PRICE);
        product.content = json.optString(CONTENT);
        product.specification = json.optString(SPECIFICATION);
        product.features = json.optString(FEATURES);
        product.application = json.optString(APPLICATIONS);

        // attach, multiimg, related_prod and member_auth are copied element by element as strings,
        // keeping JSON order. Non-string entries become their text form via optString.
        ArrayList<String> mAttach = new ArrayList<String>();
        JSONArray attachArray = json.optJSONArray(ATTACH);
        if (attachArray != null && attachArray.length() > 0) {
            for (int i = 0; i < attachArray.length(); i++) {
                mAttach.add(attachArray.optString(i));
            }
        }
        product.attach = mAttach;

        ArrayList<String> mMultiimg = new ArrayList<String>();
        JSONArray multiimgArray = json.optJSONArray(MULTIIMG);
        if (multiimgArray != null && multiimgArray.length() > 0) {
            for (int i = 0; i < multiimgArray.length(); i++) {
                mMultiimg.add(multiimgArray.optString(i));
            }
        }
        product.multiimg = mMultiimg;

        TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
        JSONObject mComplexData=json.optJSONObject(COMPLEXT_DATA);
        // complex_data is filled only when the JSON object exists and has at least one key.
        // Otherwise the field stays an empty map.
        if (mComplexData != null && mComplexData.length() > 0) {
            String g_type_attr_id = mComplexData.optString(GTYPE_ATTR_ID);
            String attr_name = mComplexData.optString(ATTR_NAME);
            JSONArray attr_value = mComplexData.optJSONArray(ATTR_VALUE);
            ArrayList<String[]> mAttr_value = new ArrayList<String[]>();
            if (attr_value != null && attr_value.length() > 0) {
                for (int j = 0; j < attr_value.length(); j++) {
                    String content = attr_value.optString(j);
                    // The pipe must be escaped because split takes a regex, and a bare "|" would
                    // split between every character. "Red|Blue" gives ["Red","Blue"]; trailing
                    // empty parts are dropped, so "Red|" gives ["Red"].
                    String[] content_split = content.split("\\|");
                    mAttr_value.add(content_split);
                }
            }
                // These three puts run whenever the object is non-empty, even if some keys are
                // missing. Missing strings are stored as "" and a missing attr_value as an empty
                // list.
                treeMap.put(GTYPE_ATTR_ID, g_type_attr_id);
                treeMap.put(ATTR_NAME, attr_name);
                treeMap.put(ATTR_VALUE, mAttr_value);
        }
        product.complex_data = treeMap;

        ArrayList<TreeMap<String, Object>> mArrayList38 = new ArrayList<TreeMap<String, Object>>();
        JSONArray array38 = json.optJSONArray(ATTR_38);
        if (array38 != null && array38.length() > 0) {
            for (int i = 0; i < array38.length(); i++) {
                // A new map per element keeps the groups from sharing entries.
                TreeMap<String,Object> treeMap1=new TreeMap<String,Object>();
                JSONObject attrObject = array38.optJSONObject(i);
                String mTitle = attrObject.optString(ATTR_TITLE);
                treeMap1.put(ATTR_TITLE,mTitle);
                JSONArray mContent = attrObject.optJSONArray(ATTR_CONTENT);
                ArrayList<String[]> contentArray =new ArrayList<String[]>();
                if (mContent != null && mContent.length() > 0) {
                    for (int j = 0; j < mContent.length(); j++) {
                        String content = mContent.optString(j);
                        // split breaks on every "=": "Color=Red" gives ["Color","Red"] and "Red"
                        // gives ["Red"]. onInquireClick shows only element 0, the text before the
                        // first "=".
                        String[] split_content = content.split("=");
                        contentArray.add(split_content);
                    }
                }
                treeMap1.put(ATTR_CONTENT,contentArray);
                mArrayList38.add(treeMap1);
            }
        }
        product.attr38Array = mArrayList38;

        ArrayList<String> mProducts = new ArrayList<String>();
        JSONArray related_prod = json.optJSONArray(RELATED_PROD);
        if (related_prod != null && related_prod.length() > 0) {
            for (int i = 0; i < related_prod.length(); i++) {
                mProducts.add(related_prod.optString(i));
            }
        }
        product.related_prod = mProducts;

        ArrayList<String> auth = new ArrayList<String>();
        JSONArray member_auth = json.optJSONArray(MEMBER_AUTH);
        if (member_auth != null && member_auth.length() > 0) {
            for (int i = 0; i < member_auth.length(); i++) {
                auth.add(member_auth.optString(i));
            }
        }
        product.member_auth = auth;

        return product;
    }

    /**
     * 取得表單的結構
     */
    public static Dao<Product, Integer> getDao(Context context) {
        // On SQLException the error is only logged and null is returned, so callers get null
        // rather than an exception.
        Dao<Product, Integer> dao = null;
        try {
            dao = OrmHelpler.getInstance(context).getDao(Product.class);
        } catch (SQLException e) {
            Log.d("SQL" + "", "SQLException = " + e.toString());
        }
        return dao;
    }

    /**
     * 將一筆資料儲存到產品表單中
     */
    public static void insert(Dao dao, Product data) {
        try {
            // createOrUpdate updates the row whose id matches data.id, or inserts a new one. A
            // SQLException is logged and swallowed, so the caller cannot tell whether the save
            // succeeded.
            Dao.CreateOrUpdateStatus result = dao.createOrUpdate(data);
            if (result.isCreated()) {
                Log.e("SQL", "新增資料成功, product id=" + data.id);
            } else if (result.isUpdated()) {
                Log.e("SQL", "更新資料成功, product id=" + data.id);
            }

        } catch (SQLException e) {
            Log.e("SQL", "新增資料失敗, Product");
        }
    }

    /**
     * 將多筆資料儲存到產品表單中
     */
    public static void insert(Dao dao, List<Product> dataList) {
        // A null or empty list does nothing. Rows are saved one at a time, and because the
        // single-row insert catches its own SQLException, one failed row does not stop the rest.
        if (dataList != null && dataList.size() > 0) {
            for (Product data : dataList) {
                Product.insert(dao, data);
            }
        }
    }

    //查詢此網站、此語言下已啟用的產品
    public static List<Product> query(Dao dao, int site,String lang, long limit) {
        // Returns null when the query throws, otherwise a list that may be empty.
        List<Product> q = null;
        QueryBuilder<Product, Integer> qb;
        try {
            // Keeps rows of the given site whose status is true and whose lang matches. They are
            // sorted by hot2_prod first, then hot_prod, then listorder ascending, then newest
            // updatetime. A hot2 product with listorder 9 therefore comes before a non-hot product
            // with listorder 1.
            qb = dao.queryBuilder();
            Where<Product, Integer> where = qb.where();
            where.eq(Product.SITE, site).and().eq(Product.STATUS,true).and().eq(LANG,lang);

            // 排序
            qb.orderBy(Product.HOT2_PROD, false);
            qb.orderBy(Product.HOT_PROD, false);
            qb.orderBy(Product.LIST_ORDER, true);
            qb.orderBy(Product.UPDTIME, false);

            // A limit of 0 or less adds no LIMIT, so every matching row is returned.
            if (limit > 0) {
                qb.limit(limit);
            }

            q = dao.query(qb.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    /**
     * Matches on both site and id and returns the first row. Returns null when nothing matches or
     * the query throws.
     */
    public static Product queryById(Dao dao, int site, int id) {
        Product q = null;
        QueryBuilder<Product, Integer> qb;
        try {
            qb = dao.queryBuilder();
            Where<Product, Integer> where = qb.where();
            where.eq(Product.SITE, site).and().eq(Product.ID, id);

            // 排序
            qb.orderBy(Product.LIST_ORDER, true);
            q = (Product) dao.queryForFirst(qb.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    /**
     * Returns the first row of the site with this gid and language by listorder. Returns null when
     * none matches or the query throws.
     */
    public static Product queryByGid(Dao dao, int site, int gid,String lang) {
        Product q = null;
        QueryBuilder<Product, Integer> qb;
        try {
            qb = dao.queryBuilder();
            Where<Product, Integer> where = qb.where();
            where.eq(Product.SITE, site).and().eq(Product.GID, gid).and().eq(LANG,lang);

            // 排序
            qb.orderBy(Product.LIST_ORDER, true);
            q = (Product) dao.queryForFirst(qb.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    /**
     * 刪除相同網站的所有資料
     *
     * @param dao  Dao<Product, Integer>
     * @param site int
     */
    public static boolean deleteBySiteId(Dao dao, int site) {
        // Returns true only when at least one row was removed. Zero matching rows and a
        // SQLException both return false.
        int result = 0;
        try {
            DeleteBuilder<Product, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(SITE, site);
            result = deleteBuilder.delete();

        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return (result > 0);
    }

    /**
     * 刪除不是此id的任何product
     *
     * @param dao Dao<Product, Integer>
     * @param site 網站id
     * @param ids product的id條件
     * @return 是否有刪除資料
     */
    public static boolean deleteNotInIds(Dao dao, int site,
                                         ArrayList<Integer> ids) {
        // Removes each row of the given site whose id is not in ids and leaves other sites
        // untouched. For example, site 3 with rows 1, 2 and 5 and ids [1,5] deletes row 2 and
        // returns true. The SQL text is logged before the delete runs.
        int result = 0;
        try {
            DeleteBuilder<Product, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(SITE, site).and().notIn(ID, ids);

            Log.d("SQL Product", "deleteBuilder="
                    + deleteBuilder.prepareStatementString());

            result = deleteBuilder.delete();
            Log.e("SQL", "刪除單筆資料, SQLException result=" + result);

        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return (result > 0);
    }

    /**
     * Shows a quantity dialog and, on a valid confirm, stores one OrderDetail row for the product.
     * The confirm path casts the context to BaseActivity unconditionally, so callers must pass
     * one. attrTitle and attr may be null for products without attributes.
     */
    public static void addCartItem(final Context context, final Product product, final String attrTitle, final String attr,
                                   final View view) {
        //數量輸入
        final EditText numEdit = new EditText(context);
        numEdit.setGravity(Gravity.CENTER);
        numEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field starts at "1" so confirming right away adds a quantity of one.
        numEdit.setText("1");
        numEdit.requestFocus();

        //設定numEdit的layout
        RelativeLayout mRelativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the visible inset depends on screen density.
        mLayoutParams.setMargins(100, 50, 100, 50);
        mRelativeLayout.addView(numEdit, mLayoutParams);

        //對話視窗
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.input_num))
                .setView(mRelativeLayout)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only sends an event for the two listed screens; nothing is
                        // stored.
                        if (context instanceof MainActivity) {
                            ((BaseActivity)context).sendFirbaseEventData("詢價表","首頁產品取消加入詢價");
                        } else if(context instanceof ProductActivity){
                            ((BaseActivity)context).sendFirbaseEventData("詢價表","列表產品取消加入詢價");
                        }
                    }
                })
                .setPositiveButton(context.getString(R.string.check), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input that is not a quantity from 1 to 999999999 is rejected with a
                        // warning, so parseInt always gets a number it can hold.
                        if (numEdit.getText().toString().matches("0*[1-9][0-9]{0,8}")) {
                            if (context instanceof MainActivity) {
                                ((BaseActivity)context).sendFirbaseEventData("詢價表","首頁產品加入詢價");
                            }

                            //將資料放入OrderDetail
                            OrderDetail orderDetail = new OrderDetail();
                            orderDetail.pname = product.title;
                            orderDetail.site = product.site;
                            orderDetail.pid = product.id;
                            // The check above accepts leading zeros, so "007" passes and stores 7,
                            // while "0" or an empty field goes to the warning branch.
                            orderDetail.qty = Integer.parseInt(numEdit.getText().toString());
                            // The attribute is copied only when both values are present. Otherwise
                            // sel_attr and attr keep whatever OrderDetail starts with.
                            if (attrTitle != null && attr != null) {
                                orderDetail.sel_attr = attrTitle;
                                orderDetail.attr = attr;
                            }
                            orderDetail.url = product.url;
                            orderDetail.thumb = product.thumb;
                            // The row is saved first, then showClickedUI switches the tapped view
                            // to its selected look.
                            OrderDetail.insert(OrderDetail.getDao(context), orderDetail);
                            //更換ui
                            ((BaseActivity)context).showClickedUI(view, true);

                        } else {
                            WarningAlert.showWarningAlert(context, context.getString(R.string.warning), context.getString(R.string.non_put));
                        }
                    }
                })
                .show();

        // The keyboard is toggled 50 ms later, after show() has run, so it opens for the focused
        // quantity field.
        numEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager inputManager = (InputMethodManager) numEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 50);
    }

    /**
     * Deletes the inquiry rows matched by site and product id through OrderDetail.
     */
    public static void removeCartItem(Context context, int site, int pid) {
        OrderDetail.deleteByPid(OrderDetail.getDao(context), site, pid);
    }

    //加入收藏
    public static void addCollectionItem(Context context, Product product) {
        // The event label depends on the calling screen. Any other context sends no event but
        // still adds the item.
        if(context instanceof MainActivity){
            ((BaseActivity)context).sendFirbaseEventData("產品介紹","首頁產品加入收欌");
        } else if(context instanceof  ProductActivity){
            ((BaseActivity)context).sendFirbaseEventData("產品介紹","列表產品加入收欌");
        } else if(context instanceof ProductDetailActivity){
            ((BaseActivity)context).sendFirbaseEventData("產品介紹","細節產品加入收欌");
        }

        // A new entry is inserted only when no collection row exists for this site and product id,
        // so repeated taps keep one entry per product. The entry reuses the product id and stores
        // the whole Product object.
        Dao<CollectionContent, Integer> mCollectionContentDao = CollectionContent.getDao(context);
        CollectionContent mCollectionContent = CollectionContent.queryByPid(mCollectionContentDao, product.site, product.id);
        if (mCollectionContent == null)
        {
            CollectionContent collectionContent = new CollectionContent();
            collectionContent.id = product.id;
            collectionContent.site = product.site;
            collectionContent.modelid = BaseActivity.MODEL_PRODUCT;
            collectionContent.product = product;
            CollectionContent.insert(mCollectionContentDao, collectionContent);
        }
    }

    public static void removeCollectionItem(Context context, int site, int pid) {
        // Sends the screen-specific removal event, then deletes by site and product id.
        if(context instanceof MainActivity){
            ((BaseActivity)context).sendFirbaseEventData("產品介紹","首頁產品移除收欌");
        } else if(context instanceof ProductActivity){
            ((BaseActivity)context).sendFirbaseEventData("產品介紹","列表產品移除收欌");
        } else if(context instanceof ProductDetailActivity){
            ((BaseActivity)context).sendFirbaseEventData("產品介紹","細節產品移除收欌");
        }

        CollectionContent.deleteByPid(CollectionContent.getDao(context), site, pid);
    }

    public static void onInquireClick(final Context context, final View view, final Product product) {
        // Computed once because both branches below pick the event label by screen.
        final boolean isMainActivity = context instanceof MainActivity;

        if (isMainActivity) {
            ((BaseActivity)context).sendFirbaseEventData("詢價表","首頁產品詢價點擊");
        } else if(context instanceof ProductActivity){
            ((BaseActivity)context).sendFirbaseEventData("詢價表","列表產品詢價點擊");
        } else if(context instanceof ProductDetailActivity){
            ((BaseActivity)context).sendFirbaseEventData("詢價表","細節產品詢價點擊");
        }

        // 判斷是否有產品屬性選項
        if (product.attr38Array != null && product.attr38Array.size() > 0) {
            Log.d("Product","有屬性");
            // 有的話，就跳出 WheelView 選擇屬性
            final String attrTitle = (String) product.attr38Array.get(0).get(ATTR_TITLE);
            final ArrayList<String[]> attrContent = (ArrayList<String[]>) product.attr38Array.get(0).get(ATTR_CONTENT);
            // If the first group has no content entries, no dialog opens and only the click event
            // is sent.
            if (attrContent != null && attrContent.size() > 0) {
                ArrayList<String> attrs = new ArrayList<String>();
                for (String[] temp : attrContent) {
                    Log.d("Product","attrs="+temp[0]);
                    attrs.add(temp[0]);
                }
                View mView=((BaseActivity)context).getLayoutInflater().inflate(R.layout.pop_picker, null);
                WheelView wheelView=(WheelView)mView.findViewById(R.id.wheelView);
                // A one-element array lets the wheel listener change a value that the button
                // listener later reads. It starts at the first option, so confirming without
                // scrolling uses that option.
                final String[] attr = {""};
                attr[0]=attrs.get(0);
                wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener(){
                    public void onSelected(int selectedIndex, String item) {
                        super.onSelected(selectedIndex,item);
                        attr[0] =item;
                    }
                });
                wheelView.setOffset(1);
                wheelView.setItems(attrs);

                //對話視窗
                new AlertDialog.Builder(context)
                        .setTitle(attrTitle)
                        .setView(mView)
                        .setPositiveButton(context.getString(R.string.add_to_cart), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (context instanceof MainActivity) {
                                    ((BaseActivity)context).sendFirbaseEventData("詢價表","首頁產品加入詢價");
                                } else if(context instanceof ProductActivity){
                                    ((BaseActivity)context).sendFirbaseEventData("詢價表","列表產品加入詢價");
                                } else if(context instanceof ProductDetailActivity){
                                    ((BaseActivity)context).sendFirbaseEventData("詢價表","細節產品加入詢價");
                                }
                                // Uses BaseActivity.mSiteid rather than product.site. If a row for
                                // this product and attribute already exists its quantity grows by
                                // one, for example 2 to 3; otherwise the quantity dialog opens
                                // with the chosen attribute.
                                OrderDetail orderDetail = OrderDetail.queryByAttr(OrderDetail.getDao(context), BaseActivity.mSiteid, product.id, attr[0]);
                                if (orderDetail != null) {
                                    Dao<OrderDetail, Integer> mOrderDetailDao = OrderDetail.getDao(context);
                                    orderDetail.qty++;
                                    OrderDetail.update(mOrderDetailDao, BaseActivity.mSiteid, orderDetail.id, orderDetail);
                                } else {
                                    addCartItem(context, product, attrTitle, attr[0], view);
                                }
                            }
                        })
                        .setNegativeButton(context.getString(R.string.delete_by_cart), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (context instanceof MainActivity) {
                                    ((BaseActivity)context).sendFirbaseEventData("詢價表","首頁產品移除詢價");
                                } else if(context instanceof ProductActivity){
                                    ((BaseActivity)context).sendFirbaseEventData("詢價表","列表產品移除詢價");
                                } else if(context instanceof ProductDetailActivity){
                                    ((BaseActivity)context).sendFirbaseEventData("詢價表","細節產品移除詢價");
                                }
                                // Removal goes by site and product id only, not by the selected
                                // attribute, and then resets the tapped view.
                                removeCartItem(context, BaseActivity.mSiteid, product.id);
                                ((BaseActivity)context).showNonClickedUI(view, true);
                            }
                        })
                        .show();
            }
        } else {
            // 若無，判斷詢價表中是否已有此產品
            Log.d("Product","沒屬性");
            // The inquiry list acts as a toggle here. Existing rows for the product are removed
            // and the view reset; otherwise the quantity dialog opens with no attribute.
            List<OrderDetail> orderDetails = OrderDetail.queryByPid(OrderDetail.getDao(context), BaseActivity.mSiteid, product.id);
            if (orderDetails != null && orderDetails.size() > 0) {
                if (isMainActivity) {
                    ((BaseActivity)context).sendFirbaseEventData("詢價表","首頁產品移除詢價");
                } else if(context instanceof ProductActivity){
                    ((BaseActivity)context).sendFirbaseEventData("詢價表","列表產品移除詢價");
                } else if(context instanceof ProductDetailActivity){
                    ((BaseActivity)context).sendFirbaseEventData("詢價表","細節產品移除詢價");
                }

                removeCartItem(context, BaseActivity.mSiteid, product.id);
                ((BaseActivity)context).showNonClickedUI(view, true);
            } else {
                addCartItem(context, product, null, null, view);
            }
        }
    }
}
