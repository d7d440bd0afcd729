/*
 * Opens the app's SQLite database through OrmLite, creating one table per listed model class on
 * first run and migrating older schemas when the version changes. The enum names the tables.
 * onCreate walks it in declared order. onUpgrade either runs the per-version migration steps in
 * sequence through switch fall-through or, for an unrecognised old version, drops every listed
 * table and calls onCreate again. getInstance hands out one shared helper, and the static isUpdate
 * flag records that an upgrade ran in this process.
 */
package com.melmelin.mapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.Country;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.MBACategory;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.NotifyHistory;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.QA;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.Log;

import java.sql.SQLException;

public class OrmHelpler extends OrmLiteSqliteOpenHelper {
    private final String TAG = this.getClass().getSimpleName();
    // 版本索引
    private static final int DATABASE_VERSION = 12;
    // 資料庫名稱
    private static final String DATABASE_NAME = "mApp.db";

    private static OrmHelpler mOrmHelpler;

    /**
     * Set to true at the start of onUpgrade, before any step runs, and never reset here. It
     * therefore stays true even when the upgrade throws.
     */
    public static boolean isUpdate = false;
    private Context mContext;

    /**
     * 資料表Class
     */
    private enum DataModelEnum {
	MBACategory(MBACategory.class),
	MBACompany(MBACompany.class),
        SiteData(SiteData.class),
	Country(Country.class),
	Category(Category.class),
        Product(Product.class),
        Catalog(Catalog.class),
	News(News.class),
	OrderDetail(OrderDetail.class),
	CollectionContent(CollectionContent.class),
	DownloadContent(DownloadContent.class),
	QA(QA.class),
	Video(Video.class),
	Msg(Msg.class),
	NotifyHistory(NotifyHistory.class),
	;

	final Class<?> dataModel;

	DataModelEnum(Class<?> dataModel){
	    this.dataModel = dataModel;
	}

	public Class<?> getDataMoudel(){
	    return dataModel;
	}
    }

    public OrmHelpler(Context context) {
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
	mContext = context;
    }

    /**
     * The helper is created lazily on the first call and kept afterwards. Later calls reuse the
     * context from that first call and ignore the one they pass.
     */
    public static OrmHelpler getInstance(Context context) {
	if (mOrmHelpler == null)
	    mOrmHelpler = new OrmHelpler(context);
	return mOrmHelpler;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase,
	    ConnectionSource connectionSource) {
	Log.d(TAG, "onCreate start");

	try {
	    Log.w(TAG, "建立資料表 start");

	    // A failure on any table ends the loop, so the tables after it are not created. The
	    // exception is only logged, which leaves a partial schema.
	    for(DataModelEnum dme : DataModelEnum.values()) {
		TableUtils.createTable(connectionSource, dme.getDataMoudel());
		Log.w(TAG, "建立資料表成功: "+ dme.getDataMoudel());
	    }

	    Log.w(TAG, "建立資料表 end");
	} catch (SQLException e) {
	    Log.e(TAG, "建立資料表失敗", e);
	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
	    ConnectionSource connectionSource, int oldVersion, int newVersion) {
	Log.d(TAG, "onCreate start");
	isUpdate = true;
	try {
	    // 由舊版本依序往下執行各版本的升級
	    switch (oldVersion) {
		case 1:
		    Log.d(TAG, "oldVersion=1");
		    SiteData.getDao(mContext).executeRaw("ALTER TABLE site_data ADD COLUMN qrcode TEXT;");
		case 2:
		    Log.d(TAG, "oldVersion=2");
		    SiteData.getDao(mContext).executeRaw("ALTER TABLE site_data ADD COLUMN default_lang TEXT;");
		    Dao<MBACompany, Integer> daoCompany = MBACompany.getDao(mContext);
		    daoCompany.executeRaw("ALTER TABLE mba_company ADD COLUMN app_store TEXT;");
		    daoCompany.executeRaw("ALTER TABLE mba_company ADD COLUMN google_play TEXT;");
		case 3:
		    Log.d(TAG, "oldVersion=3");
		    SiteData.getDao(mContext).executeRaw("ALTER TABLE site_data ADD COLUMN style INTEGER;");
		case 4:
		    Log.d(TAG, "oldVersion=4");
		    // Msg is created here with its current columns, so the next step alters the msg table
		    // only for an install at version 5.
		    TableUtils.createTable(connectionSource, Msg.class);
		case 5:
		    Log.d(TAG, "oldVersion=5");
		    Dao<SiteData, Integer> daoSiteData = SiteData.getDao(mContext);
		    daoSiteData.executeRaw("ALTER TABLE site_data ADD COLUMN msg_enable BOOLEAN;");
		    daoSiteData.executeRaw("ALTER TABLE site_data ADD COLUMN contact_disable BOOLEAN;");

		    Dao<Category, Integer> daoCategory = Category.getDao(mContext);
		    daoCategory.executeRaw("ALTER TABLE category ADD COLUMN url TEXT;");
		    daoCategory.executeRaw("ALTER TABLE category ADD COLUMN redirect TEXT;");
		    daoCategory.executeRaw("ALTER TABLE category ADD COLUMN redirect_blank BOOLEAN;");

		    // SQLite takes any value in any column, so redirect_blank keeps its column as it is.
		    Dao<Msg, Integer> daoMsg = Msg.getDao(mContext);
		    if (oldVersion == 5) {
			daoMsg.executeRaw("ALTER TABLE msg ADD COLUMN thumb TEXT;");
		    }
		case 6:
		    Dao<SiteData, Integer> daoSiteData2 = SiteData.getDao(mContext);
		    daoSiteData2.executeRaw("ALTER TABLE site_data ADD COLUMN contact_web BOOLEAN;");
		    daoSiteData2.executeRaw("ALTER TABLE site_data ADD COLUMN cart_web BOOLEAN;");
		case 7:
		    // 新增NotifyHistory資料表
		    TableUtils.createTable(connectionSource, NotifyHistory.class);
		case 8:
		    // 新增company_banner欄位
		    Dao<MBACompany, Integer> daoCompany2 = MBACompany.getDao(mContext);
		    daoCompany2.executeRaw("ALTER TABLE mba_company ADD COLUMN company_banner TEXT;");
		case 9:
		    // 重建MBACompany資料表
		    TableUtils.dropTable(connectionSource, MBACompany.class, true);
		    TableUtils.createTable(connectionSource, MBACompany.class);
		case 10:
		    // 新增category的catdir欄位
		    SiteData.getDao(mContext).executeRaw("ALTER TABLE category ADD COLUMN catdir TEXT;");
		case 11:
		    // for member auth
		    SiteData.getDao(mContext).executeRaw("ALTER TABLE news ADD COLUMN member_auth;");
		    break;
		// Reached for any oldVersion outside 1 to 11, such as 0. Every listed table is dropped,
		// with missing ones ignored, and the whole schema is rebuilt, so all stored data is lost.
		default:
		    Log.d(TAG, "default");

		    for (DataModelEnum dme : DataModelEnum.values()) {
			TableUtils.dropTable(connectionSource, dme.getDataMoudel(), true);
		    }
		    onCreate(sqLiteDatabase, connectionSource);

		    break;
	    }

	    Log.w(TAG, "更新資料庫成功");
	} catch (SQLException e) {
	    Log.e(TAG, "更新資料庫失敗", e);
	    // Unlike onCreate, this rethrows, so a failed migration reaches whoever opened the
	    // database instead of only being logged.
	    throw new RuntimeException(e);
	}
    }

    @Override
    public void close() {
	super.close();
    }
}
