/*
 * Keeps a history of push notifications in a local ORMLite table named notify_history. parseData
 * turns one server JSON object into a record, insert saves it by id, and query lists the active
 * records of a site, newest push first. clearTable empties the whole table. Every Dao-based method
 * needs the result of getDao, which is null when the DAO cannot be obtained. SQL exceptions are
 * caught and logged or printed rather than passed to the caller.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

// 推播記錄
@DatabaseTable(tableName = NotifyHistory.TABLE_NAME)
public class NotifyHistory implements Serializable {
    
    private final String TAG = this.getClass().getSimpleName();
    public static final String TABLE_NAME = "notify_history";
    public static final String ID = "id";
    public static final String SITE = "site";
    // 標題
    public static final String TITLE = "title";
    // 狀態
    public static final String STATUS = "status";
    // 建立日期
    public static final String INPTIME = "inputtime";
    // 更新日期
    public static final String UPDTIME = "updatetime";
    
    // 推播時間
    public static final String PUSHTIME = "pushtime";
    // 類別
    public static final String TYPE = "type";
    // 會員群組 ID
    public static final String MEM_GROUP_ID = "mem_groupid";
    // 推播圖片 URL
    public static final String IMG_LINK = "img_link";
    // 推播訊息摘要
    public static final String MESSAGE = "message";

    /**
     * Primary key; a record whose id is already stored replaces that row on insert.
     */
    @DatabaseField(canBeNull = false, columnName = ID, id = true, defaultValue="0")
    public int id;
    @DatabaseField(columnName = SITE, defaultValue="0")
    public int site;
    @DatabaseField(columnName = TITLE, defaultValue="")
    public String title;
    @DatabaseField(columnName = STATUS, defaultValue="false")
    public boolean status;
    @DatabaseField(columnName = INPTIME, defaultValue="")
    public String inputtime;
    @DatabaseField(columnName = UPDTIME, defaultValue="")
    public String updatetime;
    @DatabaseField(columnName = TYPE, defaultValue="")
    public String type;
    @DatabaseField(columnName = MEM_GROUP_ID, defaultValue="")
    public String mem_groupid;
    @DatabaseField(columnName = IMG_LINK, defaultValue="")
    public String img_link;
    /**
     * Stored as text and used as the sort key in query, so the order follows the text of these
     * strings.
     */
    @DatabaseField(columnName = PUSHTIME, defaultValue="")
    public String pushtime;
    @DatabaseField(columnName = MESSAGE, defaultValue="")
    public String message;
    
    public NotifyHistory() {}

    /**
     * Missing keys give 0, an empty string or false. status is true only when the JSON value is 1.
     */
    public static NotifyHistory parseData(JSONObject jsonObj) {
        
        NotifyHistory info = new NotifyHistory();
        
        info.id = jsonObj.optInt(NotifyHistory.ID);
        info.site = jsonObj.optInt(NotifyHistory.SITE);
        info.title = jsonObj.optString(NotifyHistory.TITLE);
        info.status = jsonObj.optInt(NotifyHistory.STATUS) == 1 ? true : false;
        info.inputtime = jsonObj.optString(NotifyHistory.INPTIME);
        info.updatetime = jsonObj.optString(NotifyHistory.UPDTIME);
        info.type = jsonObj.optString(NotifyHistory.TYPE);
        info.mem_groupid = jsonObj.optString(NotifyHistory.MEM_GROUP_ID);
        info.img_link = jsonObj.optString(NotifyHistory.IMG_LINK);
        info.pushtime = jsonObj.optString(NotifyHistory.PUSHTIME);
        info.message = jsonObj.optString(NotifyHistory.MESSAGE);
        
        return info;
    }
    
    
    /**
     * Returns null when the helper throws SQLException, and the error is logged first.
     */
    public static Dao<NotifyHistory, Integer> getDao(Context c) {
        Dao<NotifyHistory, Integer> _dao = null;
        try {
            _dao = OrmHelpler.getInstance(c).getDao(NotifyHistory.class);
        } catch (SQLException e) {
            Log.e("SQL", "SQLException = " + e.toString());
        }
        return _dao;
    }
    
    
    /**
     * Creates the row or updates the one with the same id. An SQLException is logged and not
     * reported back.
     */
    public static void insert(Dao<NotifyHistory, Integer> dao, NotifyHistory info) {
        try {
            CreateOrUpdateStatus status = dao.createOrUpdate(info);

            if (status.isCreated()) {
                Log.e("SQL", "新增資料成功, notifyHis id=" + info.id);
            } else if (status.isUpdated()) {
                Log.e("SQL", "更新資料成功, notifyHis id=" + info.id);
            }
        } catch (SQLException e) {
            Log.e("SQL", "新增資料失敗, notifyHis");
        }
    }

    
    /**
     * A null or empty list does nothing. Otherwise each record goes through the single insert in
     * list order, and a failure on one does not stop the rest.
     */
    public static void insert(Dao<NotifyHistory, Integer> dao, List<NotifyHistory> infos) {
        if (null != infos && infos.size() > 0) {
            for (NotifyHistory info : infos) {
                insert(dao, info);
            }
        }
    }

    
    /**
     * Returns the site's records whose status is true, latest pushtime first. Gives an empty list
     * if none match and null on SQLException, so callers must check for both.
     */
    public static List<NotifyHistory> query(Dao<NotifyHistory, Integer> dao, int site) {
        try {
            QueryBuilder<NotifyHistory, Integer> query = dao.queryBuilder();
            query.where().eq(NotifyHistory.SITE, site)
                         .and().eq(NotifyHistory.STATUS, true);
            
            // 將取得的資料重新排序一遍, 以正確排序順序顯示
            query.orderBy(NotifyHistory.PUSHTIME, false);
            
            PreparedQuery<NotifyHistory> p = query.prepare();
            return dao.query(p);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Deletes every row of the table for all sites while keeping the table itself, and a failure
     * is only logged. Unlike the other methods, it takes a Context and gets the connection source
     * from the helper directly.
     */
    public static void clearTable(Context c) {
        try {
            TableUtils.clearTable(OrmHelpler.getInstance(c).getConnectionSource(), NotifyHistory.class);
        } catch (SQLException e) {
            Log.e("SQL", "刪除資料表失敗, NotifyHistory");
        }
    }

}
