/*
 * Stores question-and-answer entries from JSON data in the qa table through ORMLite. parseData
 * turns one JSON object into a QA, and insert upserts single items or lists by their given id.
 * query reads the active entries for one site and language in list order. The delete helpers drop
 * a site's rows, or those rows whose ids are not in a given list. Callers get the Dao from getDao
 * first and pass it to each helper; failures are logged and show up as null, false or no change.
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
import com.melmelin.mapp.util.Log;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = QA.TABLE_NAME)
public class QA implements Serializable {
	private final String TAG = getClass().getSimpleName();
	public static final String TABLE_NAME = "qa";
	public static final String ID = "id";
	public static final String SITE = "site";
	public static final String MULTI_CAT = "multi_cat";
	public static final String TITLE = "title";
	public static final String LANG = "lang";
	public static final String LIST_ORDER = "listorder";
	public static final String STATUS = "status";
	public static final String INPTIME = "inputtime";
	public static final String UPDTIME = "updatetime";
	public static final String CONTENT = "content";

	/**
	 * The id comes from the source data rather than being generated, so createOrUpdate can
	 * recognise an entry that is already stored and overwrite it.
	 */
	@DatabaseField(columnName = ID, id = true, defaultValue = "0", canBeNull = false)
	public int id;
	@DatabaseField(columnName = SITE, defaultValue = "0")
	public int site;
	/**
	 * Stored as one serialized value, so the categories cannot be filtered in SQL.
	 */
	@DatabaseField(columnName = MULTI_CAT, dataType = DataType.SERIALIZABLE)
	public TreeMap<Integer, String> multi_cat;
	@DatabaseField(columnName = TITLE, defaultValue = "")
	public String title;
	@DatabaseField(columnName = LANG, defaultValue = "")
	public String lang;
	@DatabaseField(columnName = LIST_ORDER, defaultValue = "0")
	public int listorder;
	@DatabaseField(columnName = STATUS, defaultValue = "false")
	public boolean status;
	@DatabaseField(columnName = INPTIME, defaultValue = "")
	public String inputtime;
	@DatabaseField(columnName = UPDTIME, defaultValue = "")
	public String updatetime;
	@DatabaseField(columnName = CONTENT, defaultValue = "")
	public String content;

	public QA() {

	}

	public static Dao<QA, Integer> getDao(Context context) {
		Dao<QA, Integer> dao = null;
		try {
			dao = OrmHelpler.getInstance(context).getDao(QA.class);
		} catch (SQLException e) {
			Log.d("SQL", "SQLException = " + e.toString());
			dao = null;
		}
		return dao;
	}

	/**
	 * Upserts by id: an existing row with the same id is overwritten, otherwise a new row is
	 * created. The returned status only decides which message is logged.
	 */
	public static void insert(Dao dao, QA qa) {
		try {
			Dao.CreateOrUpdateStatus sql_result = dao.createOrUpdate(qa);
			if (sql_result.isCreated()) {
				Log.e("SQL", "新增資料成功, qa id=" + qa.id);
			} else if (sql_result.isUpdated()){
				Log.e("SQL", "更新資料成功, qa id=" + qa.id);
			}
		} catch (SQLException e) {
			Log.e("SQL", "新增資料失敗, QA");
		}
	}

	/**
	 * A null or empty list does nothing. The single-item insert catches its own exceptions, so one
	 * failing item is skipped and the loop goes on.
	 */
	public static void insert(Dao dao, List<QA> items) {
		if (items != null && items.size() > 0) {
			for (QA item : items) {
				insert(dao, item);
			}
		}
	}

	/**
	 * Returns only entries with status true for the given site and language, sorted by listorder
	 * ascending. If the query fails, the result stays null.
	 */
	public static List<QA> query(Dao dao, int site_id, String lang) {
		List<QA> result = null;
		try {
			QueryBuilder<QA, Integer> builder = dao.queryBuilder();
			builder.where().eq(SITE, site_id).and().eq(STATUS, true).and().eq(LANG, lang);
			builder.orderBy(LIST_ORDER, true);
			PreparedQuery<QA> query = builder.prepare();
			result = dao.query(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean deleteBySiteId(Dao dao, int site) {
		int result = 0;
		try {
			DeleteBuilder builder = dao.deleteBuilder();
			builder.where().eq("site", site);
			result = builder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return result > 0;
	}

	/**
	 * Deletes this site's rows whose ids are not in the list and leaves other sites untouched. For
	 * example, with rows 1, 2 and 3 and ids [1, 3], only row 2 is removed. Returns true when at
	 * least one row was removed.
	 */
	public static boolean deleteNotInIds(Dao dao, int site, ArrayList<Integer> ids) {
		int result = 0;
		try {
			DeleteBuilder builder = dao.deleteBuilder();
			builder.where().eq(SITE, site).and().notIn(ID, ids);
			result = builder.delete();
			Log.e("SQL", "刪除單筆資料, SQLException result=" + result);
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return result > 0;
	}

	public static QA parseData(JSONObject obj) {
		QA qa = new QA();
		// optInt and optString give 0 or an empty string for missing keys. A malformed object
		// therefore still yields a QA, with id 0, rather than throwing.
		qa.id = obj.optInt(ID);
		qa.site = obj.optInt(SITE);

		TreeMap<Integer, String> m_cats = new TreeMap<Integer, String>();
		JSONArray multi_cat_ary = obj.optJSONArray("multi_cat");
		if (multi_cat_ary != null && multi_cat_ary.length() > 0) {
			for (int i = 0; i < multi_cat_ary.length(); i++) {
				JSONObject cat_obj = multi_cat_ary.optJSONObject(i);
				if (cat_obj != null) {
					int catid = cat_obj.optInt("catid");
					String catname = cat_obj.optString("catname");
					// A repeated catid keeps the later name, and a missing catid becomes key 0.
					// The TreeMap keeps categories ordered by catid.
					m_cats.put(catid, catname);
				}
			}
		}
		qa.multi_cat = m_cats;

		qa.title = obj.optString(TITLE);
		qa.lang = obj.optString(LANG);
		qa.listorder = obj.optInt(LIST_ORDER);
		// Only the value 1 counts as active. Any other number, or a missing key, gives false,
		// which keeps the entry out of query results.
		qa.status = (obj.optInt(STATUS) == 1);
		qa.inputtime = obj.optString(INPTIME);
		qa.updatetime = obj.optString(UPDTIME);
		qa.content = obj.optString(CONTENT);

		return qa;
	}

}
