/*
 * Maps downloaded items in the "download_catalog" table and wraps reads and deletes on them in
 * static helpers, following the collection table's pattern but without a Product column. Rows
 * carry an id key, site and modelid ints, and a serialized Catalog and Video. Callers fetch a Dao
 * with getDao and pass it to each helper, and every filter starts with site. An SQLException is
 * logged and becomes null for reads and false for deletes.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = DownloadContent.TABLE_NAME)
public class DownloadContent {
	public static final String TABLE_NAME = "download_catalog";
	private final String TAG = getClass().getSimpleName();
	/**
	 * The annotation uses ID, declared a few lines below, which Java allows for a static constant.
	 * id alone is the key, so site does not split rows that share an id.
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0", id = true, columnName = ID)
	public int id;
	public static final String SITE = "site";								// 站台id
	@DatabaseField(columnName = SITE, defaultValue = "0")
	public int site;
	public static final String ID = "id";									// id
	public static final String MODEL_ID = "modelid";
	@DatabaseField(columnName = MODEL_ID, defaultValue = "0")
	public int modelid;

	public static final String CATALOG = "catalog";							// catalog
	@DatabaseField(columnName = CATALOG, dataType = DataType.SERIALIZABLE)
	public Catalog catalog;
	public static final String VIDEO = "video";								// video
	@DatabaseField(columnName = VIDEO, dataType = DataType.SERIALIZABLE)
	public Video video;

	public static Dao<DownloadContent, Integer> getDao(Context context) {
		try {
			Dao<DownloadContent, Integer> dao = null;
			// Returns null if OrmHelpler fails; the helpers below call methods on dao without a
			// null check.
			dao = OrmHelpler.getInstance(context).getDao(DownloadContent.class);
			return dao;
		} catch (SQLException e) {
			Log.d("SQL", "SQLException = " + e.toString());
		}
		return null;
	}

	/**
	 * 新增/更新資料
	 * 
	 * @param dao
	 * @param data
	 */
	public static void insert(Dao dao, DownloadContent data) {
		try {
			// createOrUpdate keys on id: the stored row with that id is replaced, or a new one is
			// made; failure is only logged.
			dao.createOrUpdate(data);
		} catch (SQLException e) {
			Log.e("SQL", "新增資料失敗, DownloadContent");
		}
	}

	/**
	 * 依型號modelid取得所有資料
	 * 
	 * @param dao
	 * @param siteid
	 * @param modelid
	 * @return
	 */
	public static List<DownloadContent> queryByModel(Dao dao, int siteid, int modelid) {
		try {
			QueryBuilder<DownloadContent, String> queryBuilder = dao.queryBuilder();
			Where where = queryBuilder.where();
			where.eq(SITE, siteid);
			where.and();
			where.eq(MODEL_ID, modelid);
			// Empty list for no match, null on SQLException.
			return queryBuilder.query();
		} catch (SQLException e) {
			Log.e("SQL", "取得單筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * 取得所有資料
	 * 
	 * @param dao
	 * @param siteid
	 * @return
	 */
	public static List<DownloadContent> query(Dao dao, int siteid) {
		try {
			QueryBuilder<DownloadContent, String> queryBuilder = dao.queryBuilder();
			Where where = queryBuilder.where();
			where.eq(SITE, siteid);
			// Every row saved under the site.
			return queryBuilder.query();
		} catch (SQLException e) {
			Log.e("SQL", "取得多筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * 取得單筆資料
	 * 
	 * @param dao
	 * @param site_id
	 * @param id
	 * @return
	 */
	public static DownloadContent query(Dao dao, int site_id, int id) {
		try {
			QueryBuilder<DownloadContent, String> queryBuilder = dao.queryBuilder();
			Where where = queryBuilder.where();
			where.eq(SITE, site_id);
			where.and();
			where.eq(ID, id);
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			Log.e("SQL", "取得單筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * 依id值刪除資料
	 * 
	 * @param dao
	 * @param site_id
	 * @param id
	 * @return
	 */
	public static boolean deleteById(Dao dao, int site_id, int id) {
		int row = 0;
		try {
			DeleteBuilder<DownloadContent, String> deleteBuilder = dao.deleteBuilder();
			Where where = deleteBuilder.where();
			where.eq(SITE, site_id);
			where.and();
			where.eq(ID, id);
			// row stays 0 when delete throws, so false covers both failure and nothing matched.
			row = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return row > 0;
	}

	/**
	 * 依siteid刪除資料
	 * 
	 * @param dao
	 * @param siteid
	 * @return
	 */
	public static boolean deleteBySiteId(Dao dao, int siteid) {
		int row = 0;
		try {
			DeleteBuilder<DownloadContent, String> deleteBuilder = dao.deleteBuilder();
			// Clears all downloads of one site; example: site 3 with five rows deletes five and
			// returns true.
			deleteBuilder.where().eq(DownloadContent.SITE, siteid);
			row = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return row > 0;
	}

	/**
	 * 依型號modelid刪除資料
	 * 
	 * @param dao
	 * @param siteid
	 * @param modelid
	 * @return
	 */
	public static boolean deleteByModel(Dao dao, int siteid, int modelid) {
		int row = 0;
		try {
			DeleteBuilder<DownloadContent, String> deleteBuilder = dao.deleteBuilder();
			Where where = deleteBuilder.where();
			where.eq(SITE, siteid);
			where.and();
			where.eq(MODEL_ID, modelid);
			row = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除多筆資料失敗, SQLException e=" + e.toString());
		}
		return row > 0;
	}
}
