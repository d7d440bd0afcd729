/*
 * Maps one message record between server JSON and a local ORMLite table named msg. parseData turns
 * a JSON object into a Msg, the insert methods store it by id, creating or replacing the row, and
 * query, deleteBySiteId and deleteNotInIds read and prune rows for one site. Every database method
 * takes a Dao obtained from getDao, which returns null when the DAO cannot be created, so callers
 * need a non-null Dao before calling the rest. SQL exceptions are caught and logged or printed,
 * not rethrown.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.field.DataType;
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
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = Msg.TABLE_NAME)
public class Msg implements Serializable {

    private final String TAG = this.getClass().getSimpleName();
    public static final String TABLE_NAME = "msg";
    public static final String ID = "id";
    public static final String SITE = "site";
    public static final String MULTI_CAT = "multi_cat";
    public static final String TITLE = "title";
    public static final String LANG = "lang";
    public static final String LIST_ORDER = "listorder";
    public static final String STATUS = "status";
    public static final String UD_URL = "udurl";
    public static final String URL = "url";
    public static final String THUMB = "thumb";
    public static final String REDIRECT = "redirect";
    public static final String REDIRECT_BLANK = "redirect_blank";
    public static final String UPDTIME = "updatetime";
    public static final String CONTENT = "content";
    
    /**
     * id is the primary key, so createOrUpdate in insert replaces a stored row that has the same
     * id.
     */
    @DatabaseField(canBeNull = false, columnName = ID, id = true, defaultValue="0")
    public int id;
    @DatabaseField(columnName = SITE, defaultValue="0")
    public int site;
    /**
     * Stored as a serialized Java object, so it cannot be matched in a where clause. It maps
     * category id to category name, ordered by id.
     */
    @DatabaseField(columnName = MULTI_CAT, dataType = DataType.SERIALIZABLE)
    public TreeMap<Integer, String> multi_cat;
    @DatabaseField(columnName = TITLE, defaultValue="")
    public String title;
    @DatabaseField(columnName = LANG, defaultValue="")
    public String lang;
    @DatabaseField(columnName = LIST_ORDER, defaultValue="0")
    public int listorder;
    @DatabaseField(columnName = STATUS, defaultValue="false")
    public boolean status;
    @DatabaseField(columnName = UD_URL, defaultValue="")
    public String udurl;
    @DatabaseField(columnName = URL, defaultValue="")
    public String url;
    @DatabaseField(columnName = THUMB, defaultValue="")
    public String thumb;
    @DatabaseField(columnName = REDIRECT, defaultValue="")
    public String redirect;
    @DatabaseField(columnName = REDIRECT_BLANK, defaultValue="false")
    public boolean redirect_blank;
    @DatabaseField(columnName = UPDTIME, defaultValue="")
    public String updatetime;
    @DatabaseField(columnName = CONTENT, defaultValue="")
    public String content;
    
    public Msg() {}

    /**
     * Absent keys give 0 or an empty string. multi_cat is always set to a map, which is empty when
     * the array is missing or empty.
     */
    public static Msg parseData(JSONObject jsonObj) {
        Log.d("Msg", "parseData start");
        Msg msg = new Msg();
        msg.id = jsonObj.optInt(Msg.ID);
        msg.site = jsonObj.optInt(Msg.SITE);
        
        TreeMap<Integer, String> _multi_cat = new TreeMap<Integer, String>();
        JSONArray multi_cat = jsonObj.optJSONArray(Msg.MULTI_CAT);
        if ((multi_cat != null) && (multi_cat.length() > 0)) {
            for (int i=0; i<multi_cat.length(); i++) {
                // Items that are not objects are skipped, an item without catid gets key 0, and a
                // repeated catid keeps the name seen last. For example,
                // [{catid:5,catname:"A"},{catid:2,catname:"B"},{catid:5,catname:"C"}] gives {2=B,
                // 5=C}.
                JSONObject obj = multi_cat.optJSONObject(i);
                if (obj != null) {
                    int key = obj.optInt("catid");
                    String val = obj.optString("catname");
                    _multi_cat.put(key, val);
                }
            }
        }
        msg.multi_cat = _multi_cat;
        
        msg.title = jsonObj.optString(Msg.TITLE);
        msg.lang = jsonObj.optString(Msg.LANG);
        msg.listorder = jsonObj.optInt(Msg.LIST_ORDER);
        // Only 1 maps to true, and query later keeps only rows whose status is true.
        msg.status = jsonObj.optInt(Msg.STATUS) == 1 ? true : false;
        msg.udurl = jsonObj.optString(Msg.UD_URL);
        msg.url = jsonObj.optString(Msg.URL);
        msg.thumb = jsonObj.optString(Msg.THUMB);
        msg.redirect = jsonObj.optString(Msg.REDIRECT);
        msg.redirect_blank = jsonObj.optInt(Msg.REDIRECT_BLANK) == 1 ? true : false;
        msg.updatetime = jsonObj.optString(Msg.UPDTIME);
        msg.content = jsonObj.optString(Msg.CONTENT);
        
        return msg;
    }
    
    
    /**
     * Returns null if the helper throws SQLException, after logging it.
     */
    public static Dao<Msg, Integer> getDao(Context c) {
        Dao<Msg, Integer> _dao = null;
        try {
            _dao = OrmHelpler.getInstance(c).getDao(Msg.class);
        } catch (SQLException e) {
            Log.d("SQL", "SQLException = " + e.toString());
        }
        return _dao;
    }
    
    
    /**
     * Inserts or updates by primary key. A failure is logged and dropped, so the caller cannot
     * tell whether the row was saved.
     */
    public static void insert(Dao<Msg, Integer> dao, Msg msg) {
        try {
            CreateOrUpdateStatus status = dao.createOrUpdate(msg);
            if (status.isCreated()) {
                Log.e("SQL", "新增資料成功, msg id=" + msg.id);
            } else if (status.isUpdated()) {
                Log.e("SQL", "更新資料成功, msg id=" + msg.id);
            }
        } catch (SQLException e) {
            Log.e("SQL", "新增資料失敗, Msg");
        }
    }

    
    /**
     * Stores each item in list order through the single-item insert. A null or empty list does
     * nothing, and one failing item does not stop the rest.
     */
    public static void insert(Dao<Msg, Integer> dao, List<Msg> msgs) {
        if (null != msgs && msgs.size() > 0) {
            for (Msg msg : msgs) {
                insert(dao, msg);
            }
        }
    }

    
    /**
     * Returns active rows for one site and language, ordered by listorder ascending. It returns an
     * empty list when nothing matches but null on SQLException, so callers must handle both.
     */
    public static List<Msg> query(Dao<Msg, Integer> dao, int site, String lang_id) {
        try {
            QueryBuilder<Msg, Integer> query = dao.queryBuilder();
            query.where().eq(Msg.SITE, site)
                         .and().eq(Msg.STATUS, true)
                         .and().eq(Msg.LANG, lang_id);
            
            // 將取得的資料重新排序一遍, 以正確排序順序顯示
            query.orderBy(Msg.LIST_ORDER, true);
            
            PreparedQuery<Msg> p = query.prepare();
            return dao.query(p);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Removes every row of the site. Returns true only when at least one row was deleted; false
     * covers both no matching rows and a failure.
     */
    public static boolean deleteBySiteId(Dao<Msg, Integer> dao, int site) {
        int result = 0;
        try {
            DeleteBuilder<Msg, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(Msg.SITE, site);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return (result > 0 ? true : false);
    }
    
    
    /**
     * Deletes a site's rows whose id is not in ids, keeping the listed ones and leaving other
     * sites untouched. For example, if site 3 holds ids 1, 2 and 5 and ids is [1, 5], row 2 is
     * deleted and the method returns true. A second call with the same list deletes nothing and
     * returns false.
     */
    public static boolean deleteNotInIds(Dao<Msg, Integer> dao, int site, ArrayList<Integer> ids) {
        int result = 0;
        try {
            DeleteBuilder<Msg, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(Msg.SITE, site).and().notIn(Msg.ID, ids);
            result = deleteBuilder.delete();
            Log.e("SQL", "刪除單筆資料, SQLException result=" + result);
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return (result > 0 ? true : false);
    }

}
