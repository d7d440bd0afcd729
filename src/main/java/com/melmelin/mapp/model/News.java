/*
 * Maps one news item between server JSON and a local ORMLite table named news. parseData builds a
 * News from a JSON object, and the insert methods save it by id. The query methods read rows for
 * one site in different ways: a list of active items in a language, one active item by id, one
 * item by id regardless of status or language, and one item by gid in a language. deleteBySiteId
 * and deleteNotInIds prune rows for a site. All database methods need the Dao from getDao, which
 * is null when it cannot be created, and SQL exceptions are logged or printed instead of thrown.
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

@DatabaseTable(tableName = News.TABLE_NAME)
public class News implements Serializable {
    
    private final String TAG = this.getClass().getSimpleName();
    public static final String TABLE_NAME = "news";
    public static final String ID = "id";
    public static final String GID = "gid";
    public static final String SITE = "site";
    // 所屬類別 (可多分類, key => catid, value => catname)
    public static final String MULTI_CAT = "multi_cat";
    public static final String TITLE = "title";
    public static final String THUMB = "thumb";
    // 語系
    public static final String LANG = "lang";
    // 排列順序
    public static final String LIST_ORDER = "listorder";
    // 狀態
    public static final String STATUS = "status";
    // 建立日期
    public static final String INPTIME = "inputtime";
    // 更新日期
    public static final String UPDTIME = "updatetime";
    // 是否為熱門商品
    public static final String HOT_PROD = "hot_prod";
    // 會員權限
    public static final String MEMBER_AUTH = "member_auth";
    public static final String CONTENT = "content";

    /**
     * Primary key; insert replaces any stored row with the same id.
     */
    @DatabaseField(canBeNull = false, columnName = ID, id = true, defaultValue="0")
    public int id;
    @DatabaseField(columnName = GID, defaultValue="0")
    public int gid;
    @DatabaseField(columnName = SITE, defaultValue="0")
    public int site;
    /**
     * A serialized map from category id to category name, sorted by id. It cannot be searched in
     * queries.
     */
    @DatabaseField(columnName = MULTI_CAT, dataType = DataType.SERIALIZABLE)
    public TreeMap<Integer, String> multi_cat;
    @DatabaseField(columnName = TITLE, defaultValue="")
    public String title;
    @DatabaseField(columnName = THUMB, defaultValue="")
    public String thumb;
    @DatabaseField(columnName = LANG, defaultValue="")
    public String lang;
    @DatabaseField(columnName = LIST_ORDER, defaultValue="0")
    public int listorder;
    @DatabaseField(columnName = STATUS, defaultValue="")
    public boolean status;
    /**
     * Stored as text, and the list query sorts on this column, so the order follows the text of
     * the strings the server sends.
     */
    @DatabaseField(columnName = INPTIME, defaultValue="")
    public String inputtime;
    @DatabaseField(columnName = UPDTIME, defaultValue="")
    public String updatetime;
    @DatabaseField(columnName = HOT_PROD, defaultValue="false")
    public boolean hot_prod;
    /**
     * A serialized list of strings taken as they are from the member_auth JSON array; parseData
     * always sets it, possibly empty.
     */
    @DatabaseField(columnName = MEMBER_AUTH, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> member_auth;
    @DatabaseField(columnName = CONTENT, defaultValue="")
    public String content;
    
    public News() {
    }

    /**
     * Missing keys become 0, an empty string or false. Both collection fields are always set,
     * though either may be empty.
     */
    public static News parseData(JSONObject jsonObj) {
        News info = new News();
        
        info.id = jsonObj.optInt(News.ID);
        info.gid = jsonObj.optInt(News.GID);
        info.site = jsonObj.optInt(News.SITE);
        
        TreeMap<Integer, String> _multi_cat = new TreeMap<Integer, String>();
        JSONArray multi_cat = jsonObj.optJSONArray(News.MULTI_CAT);
        if ((multi_cat != null) && (multi_cat.length() > 0)) {
            for (int i=0; i<multi_cat.length(); i++) {
                // Non-object items are skipped, a missing catid yields key 0, and a duplicate
                // catid keeps the later name. For example, catids 7, 3 and 7 with names X, Y and Z
                // give {3=Y, 7=Z}.
                JSONObject obj = multi_cat.optJSONObject(i);
                if (obj != null) {
                    int key = obj.optInt("catid");
                    String val = obj.optString("catname");
                    _multi_cat.put(key, val);
                }
            }
        }
        info.multi_cat = _multi_cat;
        
        
        info.title = jsonObj.optString(News.TITLE);
        info.thumb = jsonObj.optString(News.THUMB);
        info.lang = jsonObj.optString(News.LANG);
        info.listorder = jsonObj.optInt(News.LIST_ORDER);
        info.status = jsonObj.optInt(News.STATUS) == 1 ? true : false;
        info.inputtime = jsonObj.optString(News.INPTIME);
        info.updatetime = jsonObj.optString(News.UPDTIME);
        info.hot_prod = jsonObj.optInt(News.HOT_PROD) == 1 ? true : false;
        info.content = jsonObj.optString(News.CONTENT);
        
        ArrayList<String> _member_auth = new ArrayList<String>();
        JSONArray member_auth = jsonObj.optJSONArray(News.MEMBER_AUTH);
        if ((member_auth != null) && (member_auth.length() > 0)) {
            for (int i=0; i<member_auth.length(); i++) {
                // Each element is converted with optString, so a number 2 is stored as "2". Order
                // and duplicates are kept.
                _member_auth.add(member_auth.optString(i));
            }
        }
        info.member_auth = _member_auth;

        return info;
    }
    
    
    public static Dao<News, Integer> getDao(Context c) {
        Dao<News, Integer> _dao = null;
        try {
            _dao = OrmHelpler.getInstance(c).getDao(News.class);
        } catch (SQLException e) {
            Log.d("SQL", "SQLException = " + e.toString());
        }
        return _dao;
    }
    
    
    /**
     * createOrUpdate keys on id, so a row with the same id is replaced. Failures are logged and
     * swallowed, and nothing is returned to signal them.
     */
    public static void insert(Dao<News, Integer> dao, News news) {
        try {
            CreateOrUpdateStatus status = dao.createOrUpdate(news);
            if (status.isCreated()) {
                Log.e("SQL", "新增資料成功, news id=" + news.id);
            } else if (status.isUpdated()) {
                Log.e("SQL", "更新資料成功, news id=" + news.id);
            }
        } catch (SQLException e) {
            Log.e("SQL", "新增資料失敗, MBACategory");
        }
    }

    
    /**
     * A null or empty list is ignored. Items are saved one at a time, each in its own call, so
     * items saved before a failing one remain stored.
     */
    public static void insert(Dao<News, Integer> dao, List<News> news) {
        if (null != news && news.size() > 0) {
            for (News info : news) {
                insert(dao, info);
            }
        }
    }

    
    /**
     * Returns active items for one site and language, newest inputtime first. A limit of 0 or less
     * means no limit; with limit 3 and ten matches, only the first three in that order come back.
     * Returns an empty list on no match and null on SQLException.
     */
    public static List<News> query(Dao<News, Integer> dao, int site, String lang_id, long limit) {
        try {
            QueryBuilder<News, Integer> query = dao.queryBuilder();
            query.where().eq(News.SITE, site)
                         .and().eq(News.STATUS, true)
                         .and().eq(News.LANG, lang_id);
            
            // 將取得的資料重新排序一遍, 以正確排序順序顯示
            query.orderBy(News.INPTIME, false);
            
            if (limit > 0) {
                query.limit(limit);
            }
            
            PreparedQuery<News> p = query.prepare();
            return dao.query(p);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Like queryById, but also requires an active status and the given language. Returns null both
     * when no row matches and on SQLException.
     */
    public static News query(Dao<News, Integer> dao, int site, int id, String lang_id) {
        try {
            QueryBuilder<News, Integer> query = dao.queryBuilder();
            query.where().eq(News.SITE, site)
                         .and().eq(News.ID, id)
                         .and().eq(News.STATUS, true)
                         .and().eq(News.LANG, lang_id);
            PreparedQuery<News> p = query.prepare();
            return dao.queryForFirst(p);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Matches on site and id only, so inactive items and items in any language are returned too.
     */
    public static News queryById(Dao<News, Integer> dao, int site, int id) {
        try {
            QueryBuilder<News, Integer> query = dao.queryBuilder();
            query.where().eq(News.SITE, site)
                         .and().eq(News.ID, id);
            PreparedQuery<News> p = query.prepare();
            return dao.queryForFirst(p);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Matches on gid and language without checking status. If several rows share the gid,
     * queryForFirst returns just one, and no ordering is set to decide which.
     */
    public static News queryByGid(Dao<News, Integer> dao, int site, int gid, String lang_id) {
        try {
            QueryBuilder<News, Integer> query = dao.queryBuilder();
            query.where().eq(News.SITE, site)
                         .and().eq(News.GID, gid)
                         .and().eq(News.LANG, lang_id);
            PreparedQuery<News> p = query.prepare();
            return dao.queryForFirst(p);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Deletes all rows for the site. Returns true only if at least one row was removed; false
     * covers both none and an error.
     */
    public static boolean deleteBySiteId(Dao<News, Integer> dao, int site) {
        int result = 0;
        try {
            DeleteBuilder<News, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(News.SITE, site);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return (result > 0 ? true : false);
    }
    
    
    /**
     * Deletes the site's rows whose id is not in ids and leaves other sites alone. For example, if
     * site 1 holds ids 4, 8 and 9 and ids is [8], rows 4 and 9 are removed and the result is true.
     */
    public static boolean deleteNotInIds(Dao<News, Integer> dao, int site, ArrayList<Integer> ids) {
        int result = 0;
        try {
            DeleteBuilder<News, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(News.SITE, site).and().notIn(News.ID, ids);
            result = deleteBuilder.delete();
            Log.e("SQL", "刪除單筆資料, SQLException result=" + result);
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return (result > 0 ? true : false);
    }

}
