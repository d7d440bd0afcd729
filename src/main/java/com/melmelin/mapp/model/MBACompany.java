/*
 * Parses a JSON array of sites into MBACompany objects and stores them in the "mba_company" table,
 * then reads them back all at once, with a limit, or by category id. Each row has a generated id
 * that parseData never sets, while siteid is an ordinary column, so writes are matched by that
 * generated id, not by site. clearTable empties the table, and insert and the queries take a Dao
 * from getDao. An SQLException is logged or printed, and reads then give null.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 網站名稱、網址、分類
 */
@DatabaseTable(tableName = MBACompany.TABLE_NAME)
public class MBACompany implements Serializable {
	public static final String TABLE_NAME = "mba_company";
	private final String TAG = getClass().getSimpleName();

	private static final String ID = "id";
	private static final String SITE_ID = "siteid";									 // 站台id
	private static final String DOMAIN = "domain";									 // 網址
	private static final String DEFAULT_LANG = "default_lang";						 // 預設語系
	private static final String NAME = "name";										 // 站名
	private static final String TRAD_ID = "trad_id";								 // 網站分類類別id
	private static final String LOGO = "logo";										 // 網站logo
	public static final String COMPANY_BANNER = "company_banner";					 // 網站廣告
	public static final String APP_STORE = "app_store";								 // app_store
	public static final String GOOGLE_PLAY = "google_play";							 // google_play

	/**
	 * Private and generated by the database; nothing in this class assigns it, so new objects hold
	 * 0 until stored.
	 */
	@DatabaseField(generatedId = true, columnName = ID)
	private int id;
	/**
	 * id = false keeps siteid a plain non-null column, so more than one row may share a siteid.
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0", id = false, columnName = SITE_ID)
	public int siteid;
	@DatabaseField(columnName = DOMAIN, defaultValue = "")
	public String domain; 
	@DatabaseField(columnName = DEFAULT_LANG, defaultValue = "")
	public String default_lang;
	@DatabaseField(columnName = NAME, defaultValue = "")
	public String name;
	@DatabaseField(columnName = TRAD_ID, defaultValue = "0")
	public int trad_id;
	@DatabaseField(columnName = LOGO, defaultValue = "")
	public String logo;
	@DatabaseField(columnName = COMPANY_BANNER, defaultValue = "")
	public String company_banner;
	@DatabaseField(columnName = APP_STORE, defaultValue = "")
	public String app_store;								 
	@DatabaseField(columnName = GOOGLE_PLAY, defaultValue = "")
	public String google_play;								 

	public static List<MBACompany> parseData(JSONArray jsonArray) {
		List<MBACompany> datas = new ArrayList<MBACompany>();
		// jsonArray must not be null; non-object entries are skipped, missing int keys give 0 and
		// missing string keys an empty string. Example: [{"siteid":5,"name":"A"}] gives one
		// company with siteid 5, name A and trad_id 0.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject company = jsonArray.optJSONObject(i);
			if (company != null) {
				MBACompany mbaCompany = new MBACompany();
				mbaCompany.siteid = company.optInt(SITE_ID);
				mbaCompany.domain = company.optString(DOMAIN);
				mbaCompany.default_lang = company.optString(DEFAULT_LANG);
				mbaCompany.name = company.optString(NAME);
				mbaCompany.trad_id = company.optInt(TRAD_ID);
				mbaCompany.logo = company.optString(LOGO);
				mbaCompany.company_banner = company.optString(COMPANY_BANNER);
				mbaCompany.app_store = company.optString(APP_STORE);
				mbaCompany.google_play = company.optString(GOOGLE_PLAY);
				datas.add(mbaCompany);
				Log.d("MBACompany", "add mbaCompany.name="+mbaCompany.name);
			}
		}
		return datas;
	}
	
	public static Dao<MBACompany, Integer> getDao(Context context) {
		try {
			Dao<MBACompany, Integer> dao = null;
			dao = OrmHelpler.getInstance(context).getDao(MBACompany.class);
			return dao;
		} catch (SQLException e) {
			Log.d("SQL", "SQLException = " + e.toString());
		}
		return null;
	}

	/**
	 * 刪除資料表
	 *
	 * @param context
	 */
	public static void clearTable(Context context) {
		try {
			// TableUtils.clearTable deletes every row but keeps the table itself and its columns.
			TableUtils.clearTable(OrmHelpler.getInstance(context).getConnectionSource(), MBACompany.class);
		} catch (SQLException e) {
			Log.e("SQL", "刪除資料表失敗, MBACompany");
		}
	}

	/**
	 * 新增/更新資料
	 * 
	 * @param dao
	 * @param data
	 */
	public static void insert(Dao dao, MBACompany data) {
		try {
			// Matching uses the generated id, and siteid plays no part in deciding between create
			// and update; the status only chooses the log line.
			Dao.CreateOrUpdateStatus result = dao.createOrUpdate(data);
			if (result.isCreated())
				Log.e("SQL", "新增資料成功, MBACompany name=" + data.name);
			else if (result.isUpdated())
				Log.e("SQL", "更新資料成功, MBACompany name=" + data.name);
		} catch (SQLException e) {
			Log.e("SQL", "新增資料失敗, MBACompany e="+e);
		}
	}
	
	/**
	 * 新增/更新資料
	 * 
	 * @param dao
	 * @param datas
	 */
	public static void insert(Dao dao, List<MBACompany> datas) {
		// A null or empty list does nothing; each item is written separately, so a failing one is
		// logged and the loop continues.
		if (datas != null && datas.size() > 0) {
			for (MBACompany data : datas) {
				insert(dao, data);
			}
		}
	}
	
	/**
	 * 取得多筆資料
	 * 
	 * @param dao
	 * @param limit
	 * @return
	 */
	public static List<MBACompany> query(Dao dao, long limit) {
		List<MBACompany> result = null;
		try {
			QueryBuilder<MBACompany, Integer> queryBuilder = dao.queryBuilder();
			// A limit of 0 or below returns every row; 20 returns at most twenty.
			if (limit > 0) {
				queryBuilder.limit(limit);
			}
			PreparedQuery<MBACompany> preparedQuery = queryBuilder.prepare();

			result = dao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * 取得多筆資料
	 *
	 * @param dao
	 * @param id
	 * @return
	 */
	public static List<MBACompany> queryByTrad(Dao dao, String id) {
		List<MBACompany> result = null;
		try {
			QueryBuilder<MBACompany, Integer> queryBuilder = dao.queryBuilder();
			// Filters on trad_id, the same category id MBACategory keys on; example: "2" returns
			// every company in category 2, or an empty list if none.
			queryBuilder.where().eq(MBACompany.TRAD_ID, id);
			PreparedQuery<MBACompany> preparedQuery = queryBuilder.prepare();

			result = dao.query(preparedQuery);
		} catch (SQLException e) {
			// The trace is printed and null returned on failure, so null differs from an empty
			// result.
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
