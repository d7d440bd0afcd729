/*
 * Turns a JSON array of site categories into MBACategory objects and stores them in the
 * "mba_category" table keyed by trad_id. parseData builds the list, insert writes it through
 * createOrUpdate so a repeated trad_id replaces the stored name, and query reads rows back with an
 * optional row limit.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 網站分類類別
 */
@DatabaseTable(tableName = MBACategory.TABLE_NAME)
public class MBACategory {
	public final static String TABLE_NAME = "mba_category";
	private final String TAG = getClass().getSimpleName();
	
	private static final String TRAD_ID = "trad_id";					 //網站分類類別id
	private static final String TRAD_NAME = "trad_name";				 //網站分類類別名稱
	
	@DatabaseField(canBeNull = false, defaultValue = "0", id = true, columnName = MBACategory.TRAD_ID)
	public int trad_id;
	@DatabaseField(columnName = MBACategory.TRAD_NAME, defaultValue = "")
	public String trad_name;
	
	public static List<MBACategory> parseData(JSONArray jsonArray) {
		List<MBACategory> datas = new ArrayList<MBACategory>();
		// jsonArray must not be null; entries that are not JSON objects give null from
		// optJSONObject and are skipped, and missing keys become 0 or an empty string. Example:
		// [{"trad_id":3,"trad_name":"A"}, 5] yields one category 3 named A.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject category = jsonArray.optJSONObject(i);
			if (category != null) {
				MBACategory data = new MBACategory();
				data.trad_id = category.optInt(TRAD_ID);
				data.trad_name = category.optString(TRAD_NAME);
				datas.add(data);
			}
		}
		return datas;
	}
	
	public static Dao<MBACategory, Integer> getDao(Context context) {
		try {
			Dao<MBACategory, Integer> dao = null;
			dao = OrmHelpler.getInstance(context).getDao(MBACategory.class);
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
	public static void insert(Dao dao, MBACategory data) {
		try {
			// The status only chooses the log line; nothing reaches the caller.
			Dao.CreateOrUpdateStatus result = dao.createOrUpdate(data);
			if (result.isCreated())
				Log.e("SQL", "新增資料成功, MBACompany trad_name=" + data.trad_name);
			else if (result.isUpdated())
				Log.e("SQL", "更新資料成功, MBACompany trad_name=" + data.trad_name);
		} catch (SQLException e) {
			Log.e("SQL", "新增資料失敗, MBACategory");
		}
	}
	
	/**
	 * 新增/更新資料
	 * 
	 * @param dao
	 * @param datas
	 */
	public static void insert(Dao dao, List<MBACategory> datas) {
		// A null or empty list is a no-op; each item is written on its own, so one failure does
		// not stop the rest.
		if (datas != null && datas.size() > 0){
			for (MBACategory data: datas) {
				insert(dao, data);
			}
		}
	}
	
	/**
	 * 取得多筆資料
	 * 
	 * @param dao
	 * @param order
	 * @param limit
	 * @return
	 */
	public static List<MBACategory> query(Dao dao, String order, long limit) {
		List<MBACategory> result = null;
		try {
			QueryBuilder<MBACategory, Integer> queryBuilder = dao.queryBuilder();
			// A limit of 0 or less leaves the query unbounded; example: 10 returns at most ten
			// rows.
			if (limit > 0) {
				queryBuilder.limit(limit);
			}
			PreparedQuery<MBACategory> preparedQuery = queryBuilder.prepare();

			result = dao.query(preparedQuery);
		} catch (SQLException e) {
			// On SQLException the trace is printed and null returned, unlike the empty list for no
			// rows.
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
