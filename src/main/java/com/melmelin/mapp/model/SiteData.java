/*
 * Holds one site's configuration, kept as a single row per site id in the site_data table, and
 * moves it between JSON and the local database through ORMLite. parseData builds a fresh object
 * from a JSON object, filling scalar fields with the org.json opt defaults and turning the mail,
 * css, company, branch and lang_list sections into lists and maps that are stored as
 * Java-serialized columns. getDao supplies the Dao that the static insert, queryFirst and
 * deleteById helpers take as their first argument, so callers obtain it first and pass it along.
 * SQL failures in these helpers are logged and become null, false or no change rather than
 * exceptions.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * siteid: 伺服器連接編號<br>
 */
@DatabaseTable(tableName = SiteData.TABLE_NAME)
public class SiteData {
	/**
	 * Per-instance tag; it has no DatabaseField annotation, so ORMLite does not map it to a
	 * column.
	 */
	private final String TAG = getClass().getSimpleName();
	
	public static final String TABLE_NAME = "site_data";
	/**
	 * Most of these constants serve twice: as the JSON key parseData reads and as the column name
	 * in the annotations below, so renaming one changes both the parsed key and the schema.
	 */
	public static final String SITEID = "siteid";
	public static final String QUOTE_MAIL = "mail";
	public static final String CSS = "css";
	public static final String ABOUT_CONTENT = "about_content";
	public static final String B2B_MIT = "b2b_mit";
	public static final String FACEBOOK = "facebook";
	public static final String TWITTER = "twitter";
	public static final String YOUTUBE = "youtube";
	public static final String GOOGLE_PLUS = "google_plus";
	public static final String LINKEDIN = "linkedin";
	public static final String SKYPE = "skype";
	public static final String WECHAT = "wechat";
	public static final String PINTEREST = "pinterest";
	public static final String LINE = "line";
	public static final String QQ = "qq";
	public static final String WHATSAPP = "whatsapp";
	public static final String BANNER = "banner";
	
	public static final String STYLE = "style";
	public static final String APP_TYPE = "app_type";

	public static final String FONT_ENABLE = "font_enable";
	public static final String COMPANY_MAP_ENABLE = "company_map_enable";
	public static final String COMPANY_POINT_ENABLE = "company_point_enable";
	public static final String COLLECTION_ENABLE = "collection_enable";
	public static final String DOWNLOAD_ENABLE = "download_enable";
	public static final String MEMBER_ENABLE = "member_enable";
	public static final String LIMIT_WATCH_ENABLE = "limit_watch_enable";
	public static final String VIDEO_ENABLE = "video_enable";
	public static final String INQUIRY_ENABLE = "inquiry_enable";
	public static final String INQUIRY_HISTORY_ENABLE = "inquiry_history_enable";
	public static final String TABLET_ENABLE = "tablet_enable";
	public static final String INSTANT_ASW_ENABLE = "instant_asw_enable";
	public static final String MSG_ENABLE = "msg_enable";
	public static final String CONTACT_DISABLE = "contact_disable";
	public static final String CONTACT_WEB = "contact_web";
	public static final String CART_WEB = "cart_web";

	public static final String DEFAULT_LANG = "default_lang";
	public static final String LOGO = "logo";
	public static final String COMPANY_NAME = "company_name";
	public static final String QRCODE = "qrcode";

	/**
	 * NAME through LONGITUDE are keys inside the company and branch objects and in the maps built
	 * from them, not columns of their own.
	 */
	public static final String COMPANY = "company";
	public static final String NAME = "name";
	public static final String ADDRESS = "address";
	public static final String EMAIL = "email";
	public static final String TEL = "tel";
	public static final String FAX = "fax";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";

	public static final String BRANCH = "branch";
	
	/**
	 * LANG and LANG_CODE are the keys read from each lang_list element and the keys of the maps
	 * stored in langArrayList.
	 */
	public static final String LANG_LIST = "lang_list";
	public static final String LANG = "lang";
	public static final String LANG_CODE = "lang_code";
	
	
	/**
	 * Primary key of the table; because id is true, createOrUpdate in insert matches rows by this
	 * value, so one site id maps to at most one row.
	 */
	@DatabaseField(canBeNull = false, id = true, columnName = SITEID, defaultValue = "0")
	public int siteid;

	/**
	 * SERIALIZABLE stores the whole list as a Java-serialized blob, so changing the element type
	 * makes rows already saved unreadable as the new type.
	 */
	@DatabaseField(columnName = QUOTE_MAIL, dataType = DataType.SERIALIZABLE)
	public ArrayList<String> mailArrayList;
	@DatabaseField(columnName = CSS, dataType = DataType.SERIALIZABLE)
	public ArrayList<String> cssArrayList;
	
	@DatabaseField(columnName = ABOUT_CONTENT, defaultValue = "")
	public String about_content;
	@DatabaseField(columnName = B2B_MIT, defaultValue = "")
	public String b2b_mit;
	@DatabaseField(columnName = FACEBOOK, defaultValue = "")
	public String facebook;
	@DatabaseField(columnName = TWITTER, defaultValue = "")
	public String twitter;
	@DatabaseField(columnName = YOUTUBE, defaultValue = "")
	public String youtube;
	@DatabaseField(columnName = GOOGLE_PLUS, defaultValue = "")
	public String google_plus;
	@DatabaseField(columnName = LINKEDIN, defaultValue = "")
	public String linkedin;
	@DatabaseField(columnName = SKYPE, defaultValue = "")
	public String skype;
	@DatabaseField(columnName = WECHAT, defaultValue = "")
	public String wechat;
	@DatabaseField(columnName = PINTEREST, defaultValue = "")
	public String pinterest;
	@DatabaseField(columnName = LINE, defaultValue = "")
	public String line;
	@DatabaseField(columnName = QQ, defaultValue = "")
	public String qq;
	@DatabaseField(columnName = WHATSAPP, defaultValue = "")
	public String whatsapp;
	@DatabaseField(columnName = BANNER, defaultValue = "")
	public String banner;
	
	/**
	 * parseData fills this and app_type with optInt, which gives 0 when the key is absent.
	 */
	@DatabaseField(columnName = STYLE, defaultValue = "0")
	public int style;
	@DatabaseField(columnName = APP_TYPE, defaultValue = "0")
	public int app_type;
	
	/**
	 * Boxed Boolean flags; parseData sets each one from optBoolean, so objects it builds hold
	 * false rather than null for any missing key.
	 */
	@DatabaseField(columnName = FONT_ENABLE, defaultValue = "false")
	public Boolean font_enable;
	@DatabaseField(columnName = COMPANY_MAP_ENABLE, defaultValue = "false")
	public Boolean company_map_enable;
	@DatabaseField(columnName = COMPANY_POINT_ENABLE, defaultValue = "false")
	public Boolean company_point_enable;
	@DatabaseField(columnName = COLLECTION_ENABLE, defaultValue = "false")
	public Boolean collection_enable;
	@DatabaseField(columnName = DOWNLOAD_ENABLE, defaultValue = "false")
	public Boolean download_enable;
	@DatabaseField(columnName = MEMBER_ENABLE, defaultValue = "false")
	public Boolean member_enable;
	@DatabaseField(columnName = LIMIT_WATCH_ENABLE, defaultValue = "false")
	public Boolean limit_watch_enable;
	@DatabaseField(columnName = VIDEO_ENABLE, defaultValue = "false")
	public Boolean video_enable;
	@DatabaseField(columnName = INQUIRY_ENABLE, defaultValue = "false")
	public Boolean inquiry_enable;
	@DatabaseField(columnName = INQUIRY_HISTORY_ENABLE, defaultValue = "false")
	public Boolean inquiry_history_enable;
	@DatabaseField(columnName = TABLET_ENABLE, defaultValue = "false")
	public Boolean tablet_enable;
	@DatabaseField(columnName = INSTANT_ASW_ENABLE, defaultValue = "false")
	public Boolean instant_asw_enable;
	@DatabaseField(columnName = MSG_ENABLE, defaultValue = "false")
	public Boolean msg_enable;
	@DatabaseField(columnName = CONTACT_DISABLE, defaultValue = "false")
	public Boolean contact_disable;
	@DatabaseField(columnName = CONTACT_WEB, defaultValue = "false")
	public Boolean contact_web;
	@DatabaseField(columnName = CART_WEB, defaultValue = "false")
	public Boolean cart_web;
	@DatabaseField(columnName = DEFAULT_LANG, defaultValue = "")
	public String default_lang;
	@DatabaseField(columnName = LOGO, defaultValue = "")
	public String logo;
	@DatabaseField(columnName = COMPANY_NAME, defaultValue = "")
	public String company_name;
	@DatabaseField(columnName = QRCODE, defaultValue = "")
	public String qrcode;
	/**
	 * Keys are NAME, ADDRESS, EMAIL, TEL and FAX, plus LATITUDE and LONGITUDE as decimal strings
	 * when the JSON supplies numbers.
	 */
	@DatabaseField(columnName = COMPANY, dataType = DataType.SERIALIZABLE)
	public TreeMap<String, String> companyMap;
	/**
	 * One map per element of the branch array, in array order, with the same keys as companyMap
	 * but without coordinates.
	 */
	@DatabaseField(columnName = BRANCH, dataType = DataType.SERIALIZABLE)
	public ArrayList<TreeMap<String, String>> branchList;
	/**
	 * One map per lang_list element, each keyed by LANG_CODE and LANG.
	 */
	@DatabaseField(columnName = LANG_LIST, dataType = DataType.SERIALIZABLE)
	public ArrayList<TreeMap<String, String>> langArrayList;

	/**
	 * ORMLite needs a no-argument constructor to create instances when reading rows.
	 */
	public SiteData() {
	}

	/**
	 * Every list and map field is created before its JSON section is read, so the result never
	 * holds a null collection, only an empty one when a section is missing; for example a mail
	 * array of two strings yields mailArrayList of size two in the same order.
	 */
	public static SiteData parseData(JSONObject object) {
		SiteData data = new SiteData();

		data.siteid = object.optInt(SITEID);
		data.mailArrayList = new ArrayList<String>();

		JSONArray mailArray = object.optJSONArray(QUOTE_MAIL);
		if (mailArray != null && mailArray.length() > 0) {
			for (int mailIdx = 0; mailIdx < mailArray.length(); mailIdx++) {
				// optString turns non-string elements into their text form, so numbers in the
				// array are kept as strings.
				String mail = mailArray.optString(mailIdx);
				data.mailArrayList.add(mail);
			}
		}

		data.cssArrayList = new ArrayList<String>();

		JSONArray cssArray = object.optJSONArray(CSS);
		if (cssArray != null && cssArray.length() > 0) {
			for (int cssIdx = 0; cssIdx < cssArray.length(); cssIdx++) {
				String css = cssArray.optString(cssIdx);
				data.cssArrayList.add(css);
			}
		}

		// optString gives an empty string for a missing key, matching the empty defaultValue of
		// these columns.
		data.about_content = object.optString(ABOUT_CONTENT);
		data.facebook = object.optString(FACEBOOK);
		data.twitter = object.optString(TWITTER);
		data.youtube = object.optString(YOUTUBE);
		data.google_plus = object.optString(GOOGLE_PLUS);
		data.linkedin = object.optString(LINKEDIN);
		data.skype = object.optString(SKYPE);
		data.wechat = object.optString(WECHAT);
		data.pinterest = object.optString(PINTEREST);
		data.line = object.optString(LINE);
		data.b2b_mit = object.optString(B2B_MIT);
		data.whatsapp = object.optString(WHATSAPP);
		data.qq = object.optString(QQ);
		data.banner = object.optString(BANNER);
		data.style = object.optInt(STYLE);
		data.app_type = object.optInt(APP_TYPE);

		data.font_enable = object.optBoolean(FONT_ENABLE);
		data.company_map_enable = object.optBoolean(COMPANY_MAP_ENABLE);
		data.company_point_enable = object.optBoolean(COMPANY_POINT_ENABLE);
		data.collection_enable = object.optBoolean(COLLECTION_ENABLE);
		data.download_enable = object.optBoolean(DOWNLOAD_ENABLE);
		data.member_enable = object.optBoolean(MEMBER_ENABLE);
		data.limit_watch_enable = object.optBoolean(LIMIT_WATCH_ENABLE);
		Log.d("SiteData", "limit_watch_enable="+data.limit_watch_enable);
		data.video_enable = object.optBoolean(VIDEO_ENABLE);
		data.inquiry_enable = object.optBoolean(INQUIRY_ENABLE);
		data.inquiry_history_enable = object.optBoolean(INQUIRY_HISTORY_ENABLE);
		data.tablet_enable = object.optBoolean(TABLET_ENABLE);
		data.instant_asw_enable = object.optBoolean(INSTANT_ASW_ENABLE);
		data.msg_enable = object.optBoolean(MSG_ENABLE);
		data.contact_disable = object.optBoolean(CONTACT_DISABLE);
		data.contact_web = object.optBoolean(CONTACT_WEB);
		data.cart_web = object.optBoolean(CART_WEB);

		data.logo = object.optString(LOGO);
		data.company_name = object.optString(COMPANY_NAME);
		data.qrcode = object.optString(QRCODE);
		data.default_lang = object.optString(DEFAULT_LANG);

		// Created before the null check so a missing company object leaves an empty map rather
		// than null.
		data.companyMap = new TreeMap<String, String>();
		JSONObject companyObject = object.optJSONObject(COMPANY);
		if (companyObject != null) {
			String name = companyObject.optString(NAME);
			// Because optString returns an empty string for a missing key, each of these five keys
			// is put into the map, empty when absent.
			if (name != null) {
				data.companyMap.put(NAME, name);
			}

			String address = companyObject.optString(ADDRESS);
			if (address != null) {
				data.companyMap.put(ADDRESS, address);
			}

			String email = companyObject.optString(EMAIL);
			if (email != null) {
				data.companyMap.put(EMAIL, email);
			}

			String tel = companyObject.optString(TEL);
			if (tel != null) {
				data.companyMap.put(TEL, tel);
			}
			
			String fax = companyObject.optString(FAX);
			if (fax != null) {
				data.companyMap.put(FAX, fax);
			}

			// optDouble returns NaN for a missing key; then no position is stored.
			Double latitude = companyObject.optDouble(LATITUDE);
			Log.d("SiteData", "latitude="+latitude);
			if (!latitude.isNaN()) {
				// String.valueOf keeps the decimal form, so a latitude of 25.03 is stored as
				// "25.03" and a whole number such as 121 as "121.0".
				data.companyMap.put(LATITUDE, String.valueOf(latitude));
			}
			
			Double longitude = companyObject.optDouble(LONGITUDE);
			Log.d("SiteData", "longitude="+longitude);
			if (!longitude.isNaN()) {
				data.companyMap.put(LONGITUDE, String.valueOf(longitude));
			}
		}

		data.branchList = new ArrayList<TreeMap<String, String>>();

		JSONArray branchArray = object.optJSONArray(BRANCH);
		if (branchArray != null && branchArray.length() > 0) {
			for (int idx = 0; idx < branchArray.length(); idx++) {
				// optJSONObject returns null for an element that is not an object; such an element
				// still produces an empty map below.
				JSONObject branchObject = branchArray.optJSONObject(idx);

				TreeMap<String, String> branchData = new TreeMap<String, String>();
				if (branchObject != null) {
					String name = branchObject.optString(NAME);
					if (name != null) {
						branchData.put(NAME, name);
					}

					String address = branchObject.optString(ADDRESS);
					if (address != null) {
						branchData.put(ADDRESS, address);
					}

					String email = branchObject.optString(EMAIL);
					if (email != null) {
						branchData.put(EMAIL, email);
					}

					String tel = branchObject.optString(TEL);
					if (tel != null) {
						branchData.put(TEL, tel);
					}
					
					String fax = branchObject.optString(FAX);
					if (fax != null) {
						branchData.put(FAX, fax);
					}
				}
				// Added whether or not the element was an object, so branchList has exactly as
				// many entries as the JSON array and positions line up.
				data.branchList.add(branchData);
			}
		}
		
		data.langArrayList = new ArrayList<TreeMap<String, String>>();

		JSONArray langArray = object.optJSONArray(LANG_LIST);
		if (langArray != null && langArray.length() > 0) {
			for (int idx = 0; idx < langArray.length(); idx++) {
				JSONObject langObject = langArray.optJSONObject(idx);

				TreeMap<String, String> langData = new TreeMap<String, String>();
				if (langObject != null) {
					String lang_code = langObject.optString(LANG_CODE);
					if (lang_code != null) {
						langData.put(LANG_CODE, lang_code);
					}
					
					String lang = langObject.optString(LANG);
					if (lang != null) {
						langData.put(LANG, lang);
					}
				}
				// As with branches, non-object elements give empty maps, keeping langArrayList the
				// same length as lang_list.
				data.langArrayList.add(langData);
			}
		}

		return data;
	}

	/**
	 * Data Access Object, {@link Dao} 內容取用物件
	 *  
	 */
	public static Dao<SiteData, Integer> getDao(Context context) {
		try {
			// Returns null when the helper throws SQLException, so callers receive no Dao in that
			// case.
			return OrmHelpler.getInstance(context).getDao(SiteData.class);
		} catch (SQLException e) {
			Log.d("SQL SiteData", "SQLException = " + e.toString());
		}
		return null;
	}

	/**
	 * 新增單筆{@link SiteData}
	 * 
	 * @param dao
	 * @param siteData
	 */
	public static void insert(Dao dao, SiteData siteData) {
		try {
			Log.d("SQL SiteData", "insert siteData.siteid="+siteData.siteid);
			// Inserts a new row or overwrites the one with the same siteid; an SQLException is
			// only logged, so callers cannot tell that nothing was saved.
			dao.createOrUpdate(siteData);
		} catch (SQLException e) {
			Log.e("SQL SiteData", "新增資料失敗, SiteData");
		}
	}

	/**
	 * 回傳第一筆符合條件的{@link SiteData}, siteId: 伺服器連接編號, 小於等於 0 時不篩選<br>
	 * 
	 * @param dao
	 * @param siteId
	 */
	public static SiteData queryFirst(Dao dao, int siteId) {
		
		Log.d("SQL SiteData", "queryFirst siteid="+siteId);
		
		try {
			QueryBuilder<SiteData, Integer> queryBuilder = dao.queryBuilder();
			// With no where clause the query has no ORDER BY either, so which row comes first is
			// left to the database.
			if (siteId > 0) {
				queryBuilder.where().eq(SITEID, siteId);
			}
			PreparedQuery<SiteData> preparedQuery = queryBuilder.prepare();
			// Yields null both when no row matches and, through the catch, when the query fails.
			return (SiteData) dao.queryForFirst(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 回傳第一筆{@link SiteData}<br>
	 * 
	 * @param dao
	 */
	public static SiteData queryFirst(Dao dao) {
		try {
			// Unfiltered and unordered, so with several rows the one returned is whichever the
			// database reads first.
			PreparedQuery<SiteData> preparedQuery = dao.queryBuilder().prepare();
			return (SiteData) dao.queryForFirst(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 刪除單筆{@link SiteData}, siteid == id
	 * 
	 * @param dao
	 * @param id
	 */
	public static boolean deleteById(Dao dao, int id) {
		// Stays 0 if the delete throws, so a failed delete and a delete that matched no row both
		// return false.
		int result = 0;
		try {
			DeleteBuilder<SiteData, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq(SITEID, id);
			result = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
		}

		// delete() returns the number of rows removed; since siteid is the primary key this is 1
		// on success.
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}
}
