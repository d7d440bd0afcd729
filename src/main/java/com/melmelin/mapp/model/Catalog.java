/*
 * Maps a catalog record between server JSON and a local ORMLite table, with static helpers to
 * store, read, prune and fetch images for it. parseData turns one JSON object into an unsaved
 * instance. getDao fetches the table's DAO from OrmHelpler, and that DAO is then passed into
 * insert, query and the delete methods. Database errors are logged and swallowed, so callers learn
 * of a failure only through null, false or a missing row. Pictures are fetched through FileManager
 * into per-catalog folders.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.FileManager;
import com.melmelin.mapp.util.Log;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = Catalog.TABLE_NAME)
public class Catalog implements Serializable {
    /**
     * These constants are both the JSON keys read in parseData and the column names used in the
     * annotations and query builders, so renaming one changes the parsing and the schema together.
     */
    public static final String TABLE_NAME = "catalog";
    public static final String ID = "id";
    public static final String SITE = "site";
    public static final String MULTI_CAT = "multi_cat";
    public static final String TITLE = "title";
    public static final String THUMB = "thumb";
    public static final String LIST_ORDER = "listorder";
    public static final String LANG = "lang";
    public static final String STATUS = "status";
    public static final String INPTIME = "inputtime";
    public static final String UPDTIME = "updatetime";
    public static final String PROD_MODEL = "prod_model";
    public static final String SUMMARY = "summary";
    public static final String HOT_PROD = "hot_prod";
    public static final String UPPDF = "uppdf";
    public static final String PASSWD = "passwd";
    public static final String IS_PASSWD = "is_passwd";
    public static final String IS_DOWNLOAD = "is_download";
    public static final String PIC = "pic";
    public static final String MEMBER_AUTH = "member_auth";
    private final String TAG = this.getClass().getSimpleName();
    /**
     * id is the primary key and is taken straight from the JSON, so createOrUpdate in insert
     * replaces an existing row with the same id instead of adding a second one.
     */
    @DatabaseField(canBeNull = false, id = true, defaultValue = "0", columnName = ID)
    public int id;
    @DatabaseField(defaultValue = "0", columnName = SITE)
    public int site;
    /**
     * Stored as a Java-serialized blob, so the database cannot filter or sort on its contents, and
     * the declared type must stay Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = MULTI_CAT)
    public TreeMap<Integer, String> multi_cat;
    @DatabaseField(defaultValue = "", columnName = TITLE)
    public String title;
    @DatabaseField(defaultValue = "", columnName = THUMB)
    public String thumb;
    @DatabaseField(defaultValue = "0", columnName = LIST_ORDER)
    public int listorder;
    @DatabaseField(defaultValue = "", columnName = LANG)
    public String lang;
    /**
     * Both query methods return only rows whose status is true.
     */
    @DatabaseField(defaultValue = "false", columnName = STATUS)
    public boolean status;
    @DatabaseField(defaultValue = "", columnName = INPTIME)
    public String inputtime;
    @DatabaseField(defaultValue = "", columnName = UPDTIME)
    public String updatetime;
    @DatabaseField(defaultValue = "", columnName = PROD_MODEL)
    public String prod_model;
    @DatabaseField(defaultValue = "", columnName = SUMMARY)
    public String summary;
    @DatabaseField(defaultValue = "false", columnName = HOT_PROD)
    public boolean hot_prod;
    @DatabaseField(defaultValue = "", columnName = UPPDF)
    public String uppdf;
    @DatabaseField(defaultValue = "false", columnName = IS_PASSWD)
    public boolean is_passwd;
    @DatabaseField(defaultValue = "", columnName = PASSWD)
    public String passwd;
    /**
     * The column default is true, but parseData sets it to false unless the JSON value is exactly
     * 1.
     */
    @DatabaseField(defaultValue = "true", columnName = IS_DOWNLOAD)
    public boolean is_download;
    @DatabaseField(defaultValue = "", columnName = PIC)
    public String pic;
    /**
     * Also a serialized blob: it is read back whole with the row and cannot be used in a where
     * clause.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = MEMBER_AUTH)
    public ArrayList<String> member_auth;

    /**
     * 解析JSONObject資料
     */
    public static Catalog parseData(JSONObject jobj) {
        Catalog catalog = new Catalog();

        // optInt gives 0 for a missing or unparseable key, so an object without an id parses to id
        // 0.
        catalog.id = jobj.optInt(ID);
        catalog.site = jobj.optInt(SITE);

        // Each multi_cat element is an object with catid and catname. Elements that are not
        // objects are skipped, and a repeated catid keeps the last name seen. Example:
        // [{catid:3,catname:A},{catid:1,catname:B}] gives {1=B, 3=A}, ordered by key.
        TreeMap<Integer, String> multi_cat_map = new TreeMap<>();
        JSONArray jarrMultiCat = jobj.optJSONArray(MULTI_CAT);
        if (jarrMultiCat != null && jarrMultiCat.length() > 0) {
            for (int i = 0; i < jarrMultiCat.length(); i++) {
                JSONObject jobjMultiCat = jarrMultiCat.optJSONObject(i);
                if (jobjMultiCat != null) {
                    int catid = jobjMultiCat.optInt("catid");
                    String catname = jobjMultiCat.optString("catname");
                    multi_cat_map.put(catid, catname);
                }
            }
        }
        // An absent or empty array still leaves an empty map here, not null.
        catalog.multi_cat = multi_cat_map;

        catalog.title = jobj.optString(TITLE);
        catalog.thumb = jobj.optString(THUMB);
        catalog.listorder = jobj.optInt(LIST_ORDER);
        catalog.lang = jobj.optString(LANG);
        // Flags arrive as integers, and only 1 becomes true; 0, 2 or a missing key all give false.
        catalog.status = (jobj.optInt(STATUS) == 1) ? true : false;
        catalog.inputtime = jobj.optString(INPTIME);
        catalog.updatetime = jobj.optString(UPDTIME);
        catalog.prod_model = jobj.optString(PROD_MODEL);
        catalog.summary = jobj.optString(SUMMARY);
        catalog.hot_prod = (jobj.optInt(HOT_PROD) == 1) ? true : false;
        catalog.uppdf = jobj.optString(UPPDF);
        catalog.is_passwd = (jobj.optInt(IS_PASSWD) == 1) ? true : false;
        catalog.passwd = jobj.optString(PASSWD);
        catalog.is_download = (jobj.optInt(IS_DOWNLOAD) == 1) ? true : false;
        catalog.pic = jobj.optString(PIC);

        // Each member_auth element is kept in its string form, in array order. An absent array
        // leaves the list empty.
        ArrayList<String> member_auth_lsit = new ArrayList<>();
        JSONArray jarrMemberAuth = jobj.optJSONArray(MEMBER_AUTH);
        if (jarrMemberAuth != null && jarrMemberAuth.length() > 0) {
            for (int i = 0; i < jarrMemberAuth.length(); i++) {
                String value = jarrMemberAuth.optString(i);
                member_auth_lsit.add(value);
            }
        }
        catalog.member_auth = member_auth_lsit;
        return catalog;
    }

    /**
     * Logs and returns null if OrmHelpler throws. Every other database helper here takes this DAO,
     * so callers must check the result before using it.
     */
    public static Dao<Catalog, Integer> getDao(Context context) {
        Dao<Catalog, Integer> dao = null;
        try {
            dao = OrmHelpler.getInstance(context).getDao(Catalog.class);
        } catch (SQLException e) {
            Log.d("SQL", "SQLException = " + e.toString());
        }
        return dao;
    }

    /**
     * createOrUpdate chooses between insert and update by id, so saving the same object twice
     * updates the row instead of duplicating it. A SQLException is logged and not rethrown.
     */
    public static void insert(Dao tDao, Catalog data) {
        try {
            Dao.CreateOrUpdateStatus createStatus = tDao.createOrUpdate(data);
            if (createStatus.isCreated()) {
                Log.e("SQL", "新增資料成功, Catalog id=" + data.id);
            } else if (createStatus.isUpdated()) {
                Log.e("SQL", "更新資料成功, Catalog id=" + data.id);
            }
        } catch (SQLException e) {
            Log.e("SQL", "新增資料失敗, Catalog");
        }
    }

    /**
     * A null or empty list does nothing. Each element is saved separately, so a failing row is
     * logged and the remaining rows are still written.
     */
    public static void insert(Dao tDao, List<Catalog> dataList) {
        if (dataList != null && dataList.size() > 0) {
            for (Catalog catalog : dataList) {
                insert(tDao, catalog);
            }
        }
    }

    /**
     * Returns active rows of one site and language: hot products first, then listorder ascending,
     * then updatetime descending. updatetime is a string column, so that last sort compares text.
     * A limit of 0 or less means no limit. Returns null, not an empty list, when the query throws.
     */
    public static List<Catalog> query(Dao tDao, int site, String lang, long limit) {
        List<Catalog> listCatalog = null;
        try {
            QueryBuilder builder = tDao.queryBuilder();
            builder.where().eq(SITE, site).
                    and().eq(STATUS, true).
                    and().eq(LANG, lang);
            builder.orderBy(HOT_PROD, false);
            builder.orderBy(LIST_ORDER, true);
            builder.orderBy(UPDTIME, false);
            if (limit > 0) {
                builder.limit(limit);
            }
            PreparedQuery preparedQuery = builder.prepare();
            Log.d("SQL Catalog", "queryBuilder=" + builder.prepareStatementString());
            listCatalog = tDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listCatalog;
    }

    /**
     * Returns the active row with the smallest listorder for the site and language. Returns null
     * when nothing matches or the query throws.
     */
    public static Catalog query(Dao tDao, int site, int modelid, String lang) {
        Catalog catalog = null;
        try {
            QueryBuilder builder = tDao.queryBuilder();
            builder.where().
                    eq(SITE, site).
                    and().eq(STATUS, true).
                    and().eq(LANG, lang);
            builder.orderBy(LIST_ORDER, true);

            PreparedQuery preparedQuery = builder.prepare();
            catalog = (Catalog) tDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return catalog;
    }

    /**
     * 下載列表圖片
     */
    public static void downloadPic(Context context, Catalog catalog, Vector<String> pathSmall, Vector<String> pathBig) {
        // Small images go under catalog/<id>/s and large ones under catalog/<id>/b; for id 12 that
        // is catalog/12/s and catalog/12/b. Each path is handed to FileManager in turn, with the
        // catalog title and false passed through unchanged. A null or empty vector is skipped.
        if (pathSmall != null && pathSmall.size() > 0) {
            for (int i = 0; i < pathSmall.size(); i++) {
                String innerFileDir = "catalog/" + catalog.id + "/s";
                FileManager.downloadFile(context, catalog.title, innerFileDir, pathSmall.get(i), false);
            }
        }
        if (pathBig != null && pathBig.size() > 0) {
            for (int i = 0; i < pathBig.size(); i++) {
                String innerFileDir = "catalog/" + catalog.id + "/b";
                FileManager.downloadFile(context, catalog.title, innerFileDir, pathBig.get(i), false);
            }
        }
    }

    /**
     * 刪除指定站台的所有資料
     */
    public static boolean deleteBySiteId(Dao tDao, int site) {
        // Returns true only when at least one row was removed. A site with no rows and a failed
        // delete both return false, so the caller cannot tell them apart.
        int result = 0;
        try {
            DeleteBuilder deleteBuilder = tDao.deleteBuilder();
            deleteBuilder.where().
                    eq(Catalog.SITE, site);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return result > 0 ? true : false;
    }

    /**
     * 刪除站台中id不在清單內的資料
     */
    public static boolean deleteNotInIds(Dao tDao, int site, ArrayList<Integer> ids) {
        // Deletes every row of the site whose id is not in ids and keeps the listed ones. Example:
        // site 1 holds ids 3, 5 and 7, and ids is [3, 5]; row 7 is deleted and the method returns
        // true. Rows of other sites are untouched.
        int result = 0;
        try {
            DeleteBuilder deleteBuilder = tDao.deleteBuilder();

            deleteBuilder.where().
                    eq(Catalog.SITE, site).
                    and().notIn(ID, ids);
            result = deleteBuilder.delete();
            Log.e("SQL", "刪除單筆資料, SQLException result=" + result);
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return result > 0 ? true : false;
    }

}
