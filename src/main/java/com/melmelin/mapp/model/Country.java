/*
 * Stores a synced list of country names in the "country" table, one row per name with a generated
 * id, and offers static helpers to get the Dao, insert one or many, clear all rows and read them
 * back. Each helper catches SQLException and logs it.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;

import java.sql.SQLException;
import java.util.List;

/**
 * Rows keyed by a generated id, so createOrUpdate never matches an existing row by country name;
 * the synced list is stored after deleteAll.
 */
@DatabaseTable(tableName = Country.TABLE_NAME)
public class Country {
	public static final String TABLE_NAME = "country";
	private final String TAG = getClass().getSimpleName();
	
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;
	@DatabaseField(columnName = "country", defaultValue = "")
	public String country;
	
	public static Dao<Country, Integer> getDao(Context context) {
		try {
			Dao<Country, Integer> dao = null;
			dao = OrmHelpler.getInstance(context).getDao(Country.class);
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
	public static void insert(Dao dao, Country data) {
		try {
			// The returned status only picks which message to log; nothing is returned to the
			// caller.
			Dao.CreateOrUpdateStatus result = dao.createOrUpdate(data);
			if (result.isCreated())
				Log.e("SQL", "新增資料成功, Country country=" + data.country);
			else if (result.isUpdated())
				Log.e("SQL", "更新資料成功, Country country=" + data.country);
		} catch (SQLException e) {
			Log.e("SQL", "新增資料失敗, Country");
		}
	}
	
	/**
	 * 新增/更新資料
	 * 
	 * @param dao
	 * @param datas
	 */
	public static void insert(Dao dao, List<Country> datas) {
		// A null or empty list does nothing; each item goes through the single insert, so one
		// failed row is logged and the loop goes on.
		if (datas != null && datas.size() > 0){
			for (Country data: datas) {
				insert(dao, data);
			}
		}
	}
	
	public static void deleteAll(Dao dao) {
		try {
			// A DeleteBuilder with no where clause removes every row.
			dao.deleteBuilder().delete();
		} catch (SQLException e) {
			Log.e("SQL", "清空資料失敗, Country SQLException e=" + e.toString());
		}
	}

	/**
	 * 取得所有資料
	 * 
	 * @param dao
	 * @return
	 */
	public static List<Country> query(Dao dao) {
		try {
			// Returns all rows; null means the read failed, while an empty table gives an empty
			// list.
			return dao.queryForAll();
		} catch (SQLException e) {
			Log.e("SQL", "取得多筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}
}
