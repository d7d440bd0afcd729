/*
 * Maps a product category between server JSON arrays and a local ORMLite table keyed by catid,
 * with static helpers to save, look up and prune rows. parseData turns a JSON array into unsaved
 * objects, and getDao supplies the DAO that every other database helper takes as its first
 * argument. Lookups filter by site, modelid and lang, and the list queries also require status
 * true. Deletes are scoped by site, and optionally by modelid. SQL errors are logged, never
 * rethrown, and show up as an empty list, null or false, depending on the method.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = Category.TABLE_NAME)
public class Category implements Serializable {
    /**
     * These constants are both the JSON keys read in parseData and the column names, so each
     * string must match the server field and the schema at once.
     */
    public static final String TABLE_NAME = "category";
    public static final String ID = "catid";
    /**
     * UPDTIME is private, unlike the other keys, so other classes cannot refer to this column
     * through the constant.
     */
    private static final String UPDTIME = "updatetime";
    public static final String TYPE_ID = "typeid";
    public static final String STATUS = "status";
    public static final String IS_CHILD = "child";
    public static final String ITEM_COUNT = "items";
    public static final String PARENT_ID = "parentid";
    public static final String MODEL_ID = "modelid";
    public static final String CAT_NAME = "catname";
    public static final String IMAGE = "image";
    public static final String CATDIR = "catdir";
    public static final String CONTENT = "content";
    public static final String URL = "url";
    public static final String REDIRECT = "redirect";
    public static final String REDIRECT_BLANK = "redirect_blank";
    public static final String LANG = "lang";
    public static final String LIST_ORDER = "listorder";
    public static final String LIST_MODE = "list_mode";
    public static final String SITE = "site";
    public static final String ARR_CHILD_ID = "arrchildid";
    /**
     * catid is the primary key and comes from the server, so saving a category again with the same
     * catid updates its row.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = ID, defaultValue = "0")
    public int id;
    @DatabaseField(columnName = TYPE_ID, defaultValue = "0")
    public int type_id;
    @DatabaseField(columnName = STATUS, defaultValue = "false")
    public boolean status;
    /**
     * Filled from the JSON child field; parseData treats only the value 1 as true.
     */
    @DatabaseField(columnName = IS_CHILD, defaultValue = "false")
    public boolean is_child;
    @DatabaseField(columnName = ITEM_COUNT, defaultValue = "0")
    public int item_count;
    @DatabaseField(columnName = PARENT_ID, defaultValue = "0")
    public int parent_id;
    @DatabaseField(columnName = MODEL_ID, defaultValue = "0")
    public int modelid;
    @DatabaseField(columnName = CAT_NAME, defaultValue = "")
    public String cat_name;
    @DatabaseField(columnName = IMAGE, defaultValue = "")
    public String img;
    @DatabaseField(columnName = CATDIR, defaultValue = "")
    public String catdir;
    @DatabaseField(columnName = CONTENT, defaultValue = "")
    public String content;
    @DatabaseField(columnName = URL, defaultValue = "")
    public String url;
    @DatabaseField(columnName = REDIRECT, defaultValue = "")
    public String redirect;
    @DatabaseField(columnName = REDIRECT_BLANK, defaultValue = "false")
    public boolean redirect_blank;
    @DatabaseField(columnName = LANG, defaultValue = "")
    public String lang;
    @DatabaseField(columnName = LIST_ORDER, defaultValue = "0")
    public int list_order;
    @DatabaseField(columnName = LIST_MODE, defaultValue = "0")
    public int list_mode;
    @DatabaseField(columnName = UPDTIME, defaultValue = "")
    public String updatetime;
    /**
     * Kept as the raw string from the JSON; nothing here splits it into ids.
     */
    @DatabaseField(columnName = ARR_CHILD_ID, defaultValue = "")
    public String arr_child_id;

    @DatabaseField(columnName = SITE, defaultValue = "0")
    public int site;

    /**
     * This field is not annotated, so ORMLite neither stores nor loads it, and rows read back have
     * it null.
     */
    public Vector<Category> categoryVector;
    private final String TAG = this.getClass().getSimpleName();

    /**
     * 解析JSONArray資料
     */
    public static List<Category> parseData(JSONArray jarray) {
        // jarray must not be null. Elements that are not objects are skipped, so the result can be
        // shorter than the array, and order follows the array. Integer flags become true only when
        // the value is exactly 1.
        List<Category> category_list = new ArrayList<>();
        List<Category> n_Category = new ArrayList<>();
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject jobj = jarray.optJSONObject(i);
            if (jobj != null) {
                Category category = new Category();
                // A missing catid parses as 0 because optInt falls back to 0.
                category.id = jobj.optInt(ID);
                category.status = jobj.optInt(STATUS) == 1 ? true : false;
                category.site = jobj.optInt(SITE);
                category.list_mode = jobj.optInt(LIST_MODE);
                category.type_id = jobj.optInt(TYPE_ID);
                category.modelid = jobj.optInt(MODEL_ID);
                category.cat_name = jobj.optString(CAT_NAME);
                category.catdir = jobj.optString(CATDIR);
                category.parent_id = jobj.optInt(PARENT_ID);
                category.is_child = jobj.optInt(IS_CHILD) == 1 ? true : false;
                category.arr_child_id = jobj.optString(ARR_CHILD_ID);
                category.img = jobj.optString(IMAGE);
                category.content = jobj.optString(CONTENT);
                category.item_count = jobj.optInt(ITEM_COUNT);
                category.url = jobj.optString(URL);
                category.redirect = jobj.optString(REDIRECT);
                category.redirect_blank = jobj.optInt(REDIRECT_BLANK) == 1 ? true : false;
                category.lang = jobj.optString(LANG);
                category.list_order = jobj.optInt(LIST_ORDER);
                category.updatetime = jobj.optString(UPDTIME);

                category_list.add(category);

                // 子類別
                if (category.is_child) {
                    n_Category.add(category);
                }
            }
        }

        return category_list;
    }

    /**
     * Logs and returns null if OrmHelpler throws. The other helpers need a non-null DAO.
     */
    public static Dao<Category, Integer> getDao(Context context) {
        Dao<Category, Integer> dao = null;
        try {
            dao = OrmHelpler.getInstance(context).getDao(Category.class);
        } catch (SQLException e) {
            Log.d("SQL Category", "SQLException = " + e.toString());
        }
        return dao;
    }

    /**
     * static synchronized locks on Category.class, so threads saving categories through these
     * methods run one at a time. createOrUpdate chooses insert or update by catid. A SQLException
     * is logged with the id and not rethrown.
     */
    public static synchronized void insert(Dao tDao, Category data) {
        try {
            Dao.CreateOrUpdateStatus createStatus = tDao.createOrUpdate(data);
            if (createStatus.isCreated()) {
                Log.e("SQL", "新增資料成功, Category id=" + data.id);
            } else if (createStatus.isUpdated()) {
                Log.e("SQL", "更新資料成功, Category id=" + data.id);
            }
        } catch (SQLException e) {
            Log.e("SQL Category", "新增資料失敗, Category id=" + data.id);
        }
    }

    /**
     * Holds the class lock for the whole loop, and the inner call re-enters the same lock. A null
     * or empty list does nothing, and a failing element does not stop the rest.
     */
    public static synchronized void insert(Dao tDao, List<Category> dataList) {
        if (dataList != null && dataList.size() > 0) {
            for (Category category : dataList) {
                insert(tDao, category);
            }
        }
    }

    /**
     * 續出多筆分類資料
     */
    public static List<Category> queryByParent(Dao tDao, int site, int modelid, int parentId, String lang, long limit) {
        // Returns active children of parentId for one site, model and language, sorted by
        // list_order ascending. A limit of 0 or less returns all of them. Example: parentId 0 with
        // limit 5 gives at most five active rows whose parentid column is 0. On a SQLException it
        // returns an empty list, so this method never returns null.
        List<Category> listCategory = null;
        try {
            QueryBuilder builder = tDao.queryBuilder();
            builder.where().
                    eq(SITE, site).
                    and().eq(PARENT_ID, parentId).
                    and().eq(MODEL_ID, modelid).
                    and().eq(STATUS, true).
                    and().eq(LANG, lang);
            // Calling limit before orderBy is fine, because the builder assembles the clauses in
            // SQL order whatever order they are set in.
            if (limit > 0) {
                builder.limit(limit);
            }
            builder.orderBy(LIST_ORDER, true);
            // prepareStatementString only renders the SQL for the log; the query itself runs
            // through builder.query below.
            Log.d("SQL Category", "queryBuilder=" + builder.prepareStatementString());
            listCategory = builder.query();
        } catch (SQLException e) {
            Log.e("SQL Category", "取得多筆資料失敗, SQLException e=" + e.toString());
            listCategory = new ArrayList<Category>();
        }
        return listCategory;
    }

    /**
     * 續出多筆分類資料
     */
    public static List<Category> queryByModel(Dao tDao, int site, int modelid, String lang) {
        // Uses the same filters as queryByParent, minus the parent condition and the limit, so
        // every active category of the model is returned in list_order. A SQLException yields an
        // empty list.
        List<Category> listCategory = null;
        try {
            QueryBuilder builder = tDao.queryBuilder();
            builder.where().
                    eq(SITE, site).
                    and().eq(MODEL_ID, modelid).
                    and().eq(STATUS, true).
                    and().eq(LANG, lang);
            builder.orderBy(LIST_ORDER, true);
            listCategory = builder.query();
        } catch (SQLException e) {
            Log.e("SQL Category", "取得多筆資料失敗, SQLException e=" + e.toString());
            listCategory = new ArrayList<Category>();
        }
        return listCategory;
    }

    /**
     * 取出第一筆分類資料
     */
    public static Category queryFirstByModel(Dao tDao, int site, int modelid, String lang) {
        // Filters on site, modelid, status and lang. catid is the primary key and sorts first, so the
        // row returned is the one with the lowest catid, and the list_order sort never changes the
        // result. Returns null when none matches or a SQL error occurs.
        Category category = null;
        try {
            QueryBuilder builder = tDao.queryBuilder();
            builder.where().
                    eq(SITE, site).
                    and().eq(MODEL_ID, modelid).
                    and().eq(STATUS, true).
                    and().eq(LANG, lang);
            builder.orderBy(ID, true);
            builder.orderBy(LIST_ORDER, true);

            PreparedQuery preparedQuery = builder.prepare();
            category = (Category) tDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * 用id取出分類資料
     */
    public static Category queryById(Dao tDao, int site, int modelid, int pid, String lang) {
        // Unlike the list queries, this does not require status true, so an inactive category is
        // still found. catid is the primary key, so at most one row matches and the list_order
        // sort has no effect. Returns null when nothing matches or the query throws.
        Category category = null;
        try {
            QueryBuilder builder = tDao.queryBuilder();
            builder.where().
                    eq(SITE, site).
                    and().eq(MODEL_ID, modelid).
                    and().eq(ID, pid).
                    and().eq(LANG, lang);
            builder.orderBy(LIST_ORDER, true);

            PreparedQuery preparedQuery = builder.prepare();
            category = (Category) tDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * 用名字取出分類資料
     */
    public static Category queryByCatdir(Dao tDao, int site, int modelid, String catname, String lang) {
        // Matches the catname argument against the catdir column, not cat_name. Inactive rows are
        // included. If several rows share the catdir, the one with the lowest list_order is
        // returned. Returns null when none matches or on error.
        Category category = null;
        try {
            QueryBuilder builder = tDao.queryBuilder();
            builder.where().
                    eq(SITE, site).
                    and().eq(MODEL_ID, modelid).
                    and().eq(CATDIR, catname).
                    and().eq(LANG, lang);
            builder.orderBy(LIST_ORDER, true);

            PreparedQuery preparedQuery = builder.prepare();
            category = (Category) tDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * 刪除指定站台的所有資料
     */
    public static boolean deleteBySiteId(Dao tDao, int site) {
        // Removes every category of the site, whatever its model or status. Returns true only when
        // at least one row was deleted; an empty site and a failure both return false.
        int result = 0;
        try {
            DeleteBuilder deleteBuilder = tDao.deleteBuilder();
            deleteBuilder.where().
                    eq(Category.SITE, site);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return result > 0 ? true : false;
    }

    /**
     * 刪除多個分類項目
     */
    public static boolean deleteNotInIds(Dao tDao, int site, int modelid, ArrayList<Integer> catids) {
        // Deletes rows of the given site and model whose catid is not in catids, so other models
        // of the same site are untouched. Example: site 1, model 2 holds catids 4, 6 and 9, and
        // catids is [4, 9]; catid 6 is deleted and the method returns true. False means nothing
        // was deleted or the delete failed.
        int result = 0;
        try {
            DeleteBuilder deleteBuilder = tDao.deleteBuilder();
            deleteBuilder.where().
                    eq(Category.SITE, site).
                    and().eq(MODEL_ID, modelid).
                    and().notIn(ID, catids);
            Log.d("SQL Category", "deleteBuilder=" + deleteBuilder.prepareStatementString());
            result = deleteBuilder.delete();
            Log.e("SQL", "刪除單筆資料, SQLException result=" + result);
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return result > 0 ? true : false;
    }
}
