/*
 * Maps saved-item rows in the "collection" table and wraps every read and write on them in static
 * helpers that catch SQLException. Each row holds a serialized Catalog, Product and Video plus
 * ints for site, pid and modelid, and every query and delete filters on site first, then on pid or
 * modelid. Callers get a Dao from getDao and pass it into each helper, so getDao must succeed
 * first. An SQLException is logged and turned into null for reads and false for deletes instead of
 * being thrown.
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

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = CollectionContent.TABLE_NAME)
public class CollectionContent implements Serializable {
	public static final String TABLE_NAME = "collection";
	private final String TAG = getClass().getSimpleName();

	public static final String SITE = "site";						// 站台id
	@DatabaseField(columnName = SITE, defaultValue = "0")
	public int site;
	public static final String ID = "pid";							// pid
	/**
	 * pid alone is the primary key and site is not part of it, so inserting pid 7 for site 2
	 * replaces a stored pid 7 of site 1 rather than adding a row.
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0", id = true, columnName = ID)
	public int id;
	public static final String MODEL_ID = "modelid";
	@DatabaseField(columnName = MODEL_ID, defaultValue = "0")
	public int modelid;

	public static final String CATALOG = "catalog";							// catalog
	/**
	 * Stored as a serialized blob, so SQL filters cannot look inside it; only the int columns are
	 * searchable.
	 */
	@DatabaseField(columnName = CATALOG, dataType = DataType.SERIALIZABLE)
	public Catalog catalog;
	public static final String PRODUCT = "product";							// product
	@DatabaseField(columnName = PRODUCT, dataType = DataType.SERIALIZABLE)
	public Product product;
	public static final String VIDEO = "video";							// video
	@DatabaseField(columnName = VIDEO, dataType = DataType.SERIALIZABLE)
	public Video video;

	public static Dao<CollectionContent, Integer> getDao(Context context) {
		try {
			Dao<CollectionContent, Integer> dao = null;
			// OrmHelpler's shared instance builds the Dao; an SQLException here makes the method
			// return null, and passing that null to any helper below throws NullPointerException,
			// which the helpers do not catch.
			dao = OrmHelpler.getInstance(context).getDao(CollectionContent.class);
			Log.d("CollectionContent", "dao=" + dao);
			return dao;
		} catch (SQLException e) {
			Log.d("SQL", "SQLException = " + e.toString());
		}
		return null;
	}

	/**
	 * 新增/更新資料, TABLE_COLLECTION
	 *
	 * @param dao
	 * @param data
	 */
	public static void insert(Dao dao, CollectionContent data) {
		try {
			// createOrUpdate matches on pid: an existing row is overwritten in full, otherwise a
			// new one is created; failure is only logged, so callers cannot tell it happened.
			dao.createOrUpdate(data);
		} catch (SQLException e) {
			Log.e("SQL", "新增資料失敗, CollectionContent");
		}
	}

	/**
	 * 依pid取得單筆資料, TABLE_COLLECTION
	 * @param dao
	 * @param site_id
	 * @param pid
	 * @return
	 */
	public static CollectionContent queryByPid(Dao dao, int site_id, int pid) {
		try {
			// site AND pid must both match; with pid as the key at most one row can, so
			// queryForFirst returns it or null, and null also means the query failed.
			QueryBuilder<CollectionContent, String> queryBuilder = dao.queryBuilder();
			Where where = queryBuilder.where();
			where.eq(SITE, site_id);
			where.and();
			where.eq(ID, pid);
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			Log.e("SQL", "取得單筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * 依型號取得所有資料, TABLE_COLLECTION
	 * @param dao
	 * @param siteid
	 * @param modelid
	 * @return
	 */
	public static List<CollectionContent> queryByModel(Dao dao, int siteid, int modelid) {
		try {
			QueryBuilder<CollectionContent, String> queryBuilder = dao.queryBuilder();
			Where where = queryBuilder.where();
			where.eq(SITE, siteid);
			where.and();
			where.eq(MODEL_ID, modelid);
			// Returns an empty list when nothing matches but null on SQLException, so callers must
			// check both.
			return queryBuilder.query();
		} catch (SQLException e) {
			Log.e("SQL", "取得單筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * 取得所有資料, TABLE_COLLECTION
	 * @param dao
	 * @param siteid
	 * @return
	 */
	public static List<CollectionContent> query(Dao dao, int siteid) {
		try {
			QueryBuilder<CollectionContent, String> queryBuilder = dao.queryBuilder();
			Where where = queryBuilder.where();
			where.eq(SITE, siteid);
			// Only site filters here, so each row saved for that site is returned.
			return queryBuilder.query();
		} catch (SQLException e) {
			Log.e("SQL", "取得多筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * 取得單筆資料, TABLE_COLLECTION
	 * @param dao
	 * @param siteid
	 * @param id
	 * @return
	 */
	public static CollectionContent query(Dao dao, int siteid, int id) {
		try {
			QueryBuilder<CollectionContent, String> queryBuilder = dao.queryBuilder();
			Where where = queryBuilder.where();
			where.eq(SITE, siteid);
			where.and();
			where.eq(ID, id);
			// Same filter as queryByPid, so both names give the same row for the same arguments.
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			Log.e("SQL", "取得單筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * 依siteid刪除資料, TABLE_COLLECTION
	 *
	 * @param dao
	 * @param siteid
	 * @return
	 */
	public static boolean deleteAll(Dao dao, int siteid) {
		// row stays 0 if delete throws, so false means either failure or no matching rows.
		int row = 0;
		try {
			DeleteBuilder<CollectionContent, String> deleteBuilder = dao.deleteBuilder();
			// Removes every row of the site; deleteBySiteId runs this exact filter and differs
			// only in its log text.
			deleteBuilder.where().eq(CollectionContent.SITE, siteid);
			row = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "清空歷史資料失敗, SQLException e=" + e.toString());
		}
		return row > 0;
	}

	/**
	 * 依siteid刪除資料, TABLE_COLLECTION
	 *
	 * @param dao
	 * @param siteid
	 * @return
	 */
	public static boolean deleteBySiteId(Dao dao, int siteid) {
		int row = 0;
		try {
			DeleteBuilder<CollectionContent, String> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq(CollectionContent.SITE, siteid);
			row = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return row > 0;
	}

	/**
	 * 依id值刪除資料, TABLE_COLLECTION
	 *
	 * @param dao
	 * @param site_id
	 * @param id
	 * @return
	 */
	public static boolean deleteById(Dao dao, int site_id, int id) {
		int row = 0;
		try {
			DeleteBuilder<CollectionContent, String> deleteBuilder = dao.deleteBuilder();
			Where where = deleteBuilder.where();
			where.eq(SITE, site_id);
			where.and();
			where.eq(ID, id);
			row = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return row > 0;
	}

	/**
	 * 依pid刪除資料, TABLE_COLLECTION
	 *
	 * @param dao
	 * @param siteid
	 * @param pid
	 * @return
	 */
	public static boolean deleteByPid(Dao dao, int siteid, int pid) {
		int row = 0;
		try {
			DeleteBuilder<CollectionContent, String> deleteBuilder = dao.deleteBuilder();
			Where where = deleteBuilder.where();
			where.eq(SITE, siteid);
			where.and();
			where.eq(ID, pid);
			row = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return row > 0;
	}

	/**
	 * 依型號modelid刪除資料, TABLE_COLLECTION
	 *
	 * @param dao
	 * @param siteid
	 * @param modelid
	 * @return
	 */
	public static boolean deleteByModel(Dao dao, int siteid, int modelid) {
		int row = 0;
		try {
			DeleteBuilder<CollectionContent, String> deleteBuilder = dao.deleteBuilder();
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
