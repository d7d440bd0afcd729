/*
 * Maps cart rows to OrderDetail objects through ORMLite and offers static helpers that query,
 * upsert, update and delete them. Callers first get a Dao from getDao and pass it to every other
 * helper. Each query and delete is limited by the site column, so rows of different sites share
 * one table without mixing. Every helper catches SQLException and logs it. It then reports failure
 * as null, false or no return value rather than throwing.
 */
package com.melmelin.mapp.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.Log;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = OrderDetail.TABLE_NAME)
public class OrderDetail implements Serializable {
	private final String TAG = getClass().getSimpleName();
	@DatabaseField(columnName = SITE, defaultValue = "0")
	public int site;
	/**
	 * The database assigns this key on create, so it is unique within the whole table rather than
	 * within a site. The helpers below still match on site and id together.
	 */
	@DatabaseField(columnName = ID, generatedId = true, canBeNull = false)
	public int id;
	@DatabaseField(columnName = PID, defaultValue = "0")
	public int pid;
	@DatabaseField(columnName = PNAME, defaultValue = "")
	public String pname;
	@DatabaseField(columnName = SEL_ATTR, defaultValue = "")
	public String sel_attr;
	@DatabaseField(columnName = ATTR, defaultValue = "")
	public String attr;
	@DatabaseField(columnName = URL, defaultValue = "")
	public String url;
	@DatabaseField(columnName = THUMB, defaultValue = "")
	public String thumb;
	/**
	 * A new object starts with quantity 1, so an item added without setting qty counts once.
	 */
	@DatabaseField(columnName = QTY, defaultValue = "0")
	public int qty = 1;

	public static final String TABLE_NAME = "cart";
	private static final String ID = "id";
	private static final String SITE = "site";
	public static final String PID = "pid";
	public static final String PNAME = "pname";
	public static final String SEL_ATTR = "sel_attr";
	public static final String ATTR = "attr";
	public static final String URL = "url";
	public static final String THUMB = "thumb";
	public static final String QTY = "qty";

	public OrderDetail() {

	}

	/**
	 * Returns null if the helper cannot create the DAO, so callers must check the result before
	 * passing it on.
	 */
	public static Dao<OrderDetail, Integer> getDao(Context context) {
		Dao<OrderDetail, Integer> dao = null;
		try {
			dao = OrmHelpler.getInstance(context).getDao(OrderDetail.class);
		} catch (SQLException e) {
			Log.d("SQL", "SQLException = " + e.toString());
			dao = null;
		}
		return dao;
	}

	/**
	 * createOrUpdate creates the row when item.id is still 0 and lets the database fill in the id.
	 * Otherwise it updates or creates the row with that id.
	 */
	public static void insert(Dao dao, OrderDetail item) {
		try {
			dao.createOrUpdate(item);
		} catch (SQLException e) {
			Log.e("SQL", "新增資料失敗, SQLDataModel");
		}
	}

	/**
	 * Only fields that hold a value are written. A pid or qty of 0 or less and a null or empty
	 * string leave that column as it is, so this method cannot clear a column or set qty to 0. For
	 * example, an item with only qty = 3 changes just the quantity of the row whose site and id
	 * match.
	 */
	public static void update(Dao dao, int site, int id, OrderDetail item) {
		try {
			UpdateBuilder builder = dao.updateBuilder();
			if (item.pid > 0) {
				builder.updateColumnValue(PID, item.pid);
			}

			if (item.pname != null && item.pname.length() > 0) {
				builder.updateColumnValue(PNAME, item.pname);
			}

			if (item.sel_attr != null && item.sel_attr.length() > 0) {
				builder.updateColumnValue(SEL_ATTR, item.sel_attr);
			}

			if (item.attr != null && item.attr.length() > 0) {
				builder.updateColumnValue(ATTR, item.attr);
			}

			if (item.url != null && item.url.length() > 0) {
				builder.updateColumnValue(URL, item.url);
			}

			if (item.thumb != null && item.thumb.length() > 0) {
				builder.updateColumnValue(THUMB, item.thumb);
			}

			if (item.qty > 0) {
				builder.updateColumnValue(QTY, item.qty);
			}

			// The row is matched by both site and id, so an id that belongs to another site
			// updates nothing.
			builder.where().eq(SITE, site).and().eq(ID, id);

			builder.update();

			Log.d("SQL", "更新成功 collection, id=" + id);
		} catch (SQLException e) {
			Log.e("SQL", "更新失敗 collection, id=" + id + " ,\n SQLException e = " + e.toString());
		}

	}

	/**
	 * Returns true only when at least one row was removed, so an already empty site gives false
	 * just as a failure does.
	 */
	public static boolean deleteAll(Dao dao, int site) {
		int result = 0;
		try {
			DeleteBuilder builder = dao.deleteBuilder();
			builder.where().eq(SITE, site);
			result = builder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "清空歷史資料失敗, SQLException e=" + e.toString());
		}
		return result > 0;
	}

	public static boolean deleteById(Dao dao, int site, int id) {
		int result = 0;
		try {
			DeleteBuilder builder = dao.deleteBuilder();
			builder.where().eq(SITE, site).and().eq(ID, id);
			result = builder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return result > 0;
	}

	/**
	 * Returns every cart line of one product in this site, possibly several with different
	 * attributes. Null means the query failed, while no match gives an empty list.
	 */
	public static List<OrderDetail> queryByPid(Dao dao, int site, int pid) {
		try {
			QueryBuilder builder = dao.queryBuilder();
			builder.where().eq(SITE, site).and().eq(PID, pid);
			return builder.query();
		} catch (SQLException e) {
			Log.e("SQL", "取得單筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * Finds the single line for one product with a given attr. queryForFirst returns the first
	 * match or null, so null covers both no match and a failure.
	 */
	public static OrderDetail queryByAttr(Dao dao, int site, int pid, String attr) {
		try {
			QueryBuilder builder = dao.queryBuilder();
			builder.where().eq(SITE, site).and().eq(PID, pid).and().eq(ATTR, attr);
			return (OrderDetail) builder.queryForFirst();
		} catch (SQLException e) {
			Log.e("SQL", "取得單筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * Removes every line of the product in this site, whatever its attributes. Returns true only
	 * if something was deleted.
	 */
	public static boolean deleteByPid(Dao dao, int site, int pid) {
		int result = 0;
		try {
			DeleteBuilder builder = dao.deleteBuilder();
			builder.where().eq(SITE, site).and().eq(PID, pid);
			result = builder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}
		return result > 0;
	}

	public static List<OrderDetail> query(Dao dao, int site) {
		try {
			QueryBuilder builder = dao.queryBuilder();
			builder.where().eq(SITE, site);
			return builder.query();
		} catch (SQLException e) {
			Log.e("SQL", "取得多筆資料失敗, SQLException e=" + e.toString());
		}
		return null;
	}

	/**
	 * Matches the same column as SITE, written as a literal name.
	 */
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
}
