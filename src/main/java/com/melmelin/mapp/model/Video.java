/*
 * Holds one video record and the static helpers around it. parseData turns a server JSON object
 * into a Video, and insert stores it through an ORMLite DAO keyed by id. The query methods read
 * back the active rows for a site and language, and the delete methods prune a site's rows.
 * isVideoExit and getVideoFile find a downloaded copy by matching file names in the video folder
 * against the id. The click and show-UI helpers cast the Context to BaseActivity, flip the
 * visibility of RippleView children by fixed index for the collection and download buttons, and
 * build a share intent after an optional member-group check.
 */
package com.melmelin.mapp.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.andexert.library.RippleView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.melmelin.mapp.R;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.util.YoutubeManager;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表示影片的 Model
 *
 */
@DatabaseTable(tableName = Video.TABLE_NAME)
public class Video implements Serializable{
	private final String TAG = getClass().getSimpleName();

	// JSON Tag
	public static final String TABLE_NAME   = "video";
    public static final String ID           = "id";
    public static final String SITE         = "site";
    public static final String MULTI_CAT    = "multi_cat";
    public static final String LANG         = "lang";
    public static final String TITLE        = "title";
    public static final String LIST_ORDER   = "listorder";
    public static final String STATUS       = "status";
    public static final String INPTIME      = "inputtime";
    public static final String UPDTIME      = "updatetime";
    public static final String CONTENT      = "content";
    public static final String THUMB        = "thumb";
    private static final String HOT_PROD    = "hot_prod";
    private static final String HOT2_PROD   = "hot2_prod";
    public static final String YOUYUBE_ID   = "youtubeid";
    public static final String IS_PASSWD    = "is_passwd";
    public static final String PASSWD       = "passwd";
    public static final String MEMBER_AUTH  = "member_auth";


    /**
     * id is the primary key, so createOrUpdate in insert matches rows on it alone, and a second
     * video with the same id from another site replaces the first.
     */
    @DatabaseField(columnName = ID, defaultValue = "0", id = true, canBeNull = false)
    public int id;

    @DatabaseField(columnName = SITE, defaultValue = "0")
    public int site;

    /**
     * SERIALIZABLE stores the whole TreeMap as Java-serialized bytes in one column, so it is read
     * back whole and cannot be filtered on in a query.
     */
    @DatabaseField(columnName = MULTI_CAT, dataType = DataType.SERIALIZABLE)
    public TreeMap<Integer, String> multi_cat;

    @DatabaseField(columnName = TITLE, defaultValue = "")
    public String title;

    @DatabaseField(columnName = LANG, defaultValue = "")
    public String lang;

    @DatabaseField(columnName = LIST_ORDER, defaultValue = "0")
    public int listorder;

    /**
     * Every query and queryFirst method filters on status = true, so rows stored with false stay
     * in the table but are never returned by them.
     */
    @DatabaseField(columnName = STATUS, defaultValue = "false")
    public boolean status;

    @DatabaseField(columnName = INPTIME, defaultValue = "")
    public String inputtime;

    @DatabaseField(columnName = UPDTIME, defaultValue = "")
    public String updatetime;

    @DatabaseField(columnName = CONTENT, defaultValue = "")
    public String content;

    @DatabaseField(columnName = THUMB, defaultValue = "")
    public String thumb;

    @DatabaseField(columnName = HOT_PROD, defaultValue = "false")
    public boolean hot_prod;

    @DatabaseField(columnName = HOT2_PROD, defaultValue = "false")
    public boolean hot2_prod;

    @DatabaseField(columnName = YOUYUBE_ID, defaultValue = "")
    public String youtubeid;

    @DatabaseField(columnName = IS_PASSWD, defaultValue = "false")
    public boolean is_passwd;

    @DatabaseField(columnName = PASSWD, defaultValue = "")
    public String passwd;

    /**
     * Stored as serialized bytes like multi_cat; shareVideo reads it as the list of member groups
     * allowed to share this video.
     */
    @DatabaseField(columnName = MEMBER_AUTH, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> member_auth;



	// 下載資料路徑
	public final static String dir_name  		= "video";


	
	/**
	 * ORMLite needs a no-argument constructor to build instances from query results.
	 */
	public Video(){

	}



	/**
	 * 設置JSON 的資料到Model
	 *
	 * @param obj
	 * @return
	 */
	public static Video parseData(JSONObject obj) {
		// Every field is read with opt* getters, so a missing key gives 0, false or "" rather than
		// an exception.
		Video item = new Video();
        item.id = obj.optInt(Video.ID);
        item.site = obj.optInt(Video.SITE);


        // A TreeMap keeps categories sorted by catid; when the array is missing or empty, the
        // field is an empty map rather than null.
        TreeMap<Integer, String> multi_cat = new TreeMap<>();
        JSONArray multi_cat_array = obj.optJSONArray(MULTI_CAT);
        if(multi_cat_array != null && multi_cat_array.length() > 0){
            for(int i = 0 ; i < multi_cat_array.length() ; i++){
                JSONObject multi_objs = multi_cat_array.optJSONObject(i);
                if(multi_objs != null){
                    // A duplicate catid overwrites the earlier name, e.g.
                    // [{catid:3,catname:"A"},{catid:3,catname:"B"}] gives {3="B"}, and an entry
                    // without catid is stored under key 0.
                    int catid = multi_objs.optInt("catid");
                    String catname = multi_objs.optString("catname");
                    multi_cat.put(catid, catname);
                }
            }
        }

        item.multi_cat = multi_cat;
        item.title = obj.optString(Video.TITLE);
        item.lang = obj.optString(Video.LANG);
        item.listorder = obj.optInt(Video.LIST_ORDER);
        // The server's flags are 0/1 numbers: 1 gives true, while 0, 2 or a missing key give
        // false.
        item.status = obj.optInt(Video.STATUS)==1;
        item.inputtime = obj.optString(Video.INPTIME);
        item.updatetime = obj.optString(Video.UPDTIME);
        item.content = obj.optString(Video.CONTENT);
        item.thumb = obj.optString(Video.THUMB);
        item.youtubeid = obj.optString(Video.YOUYUBE_ID);
        item.hot_prod = obj.optInt(Video.HOT_PROD)==1;
        item.hot2_prod = obj.optInt(Video.HOT2_PROD)==1;
        item.is_passwd = obj.optInt(IS_PASSWD) == 1;
        item.passwd = obj.optString(PASSWD);

        // Like multi_cat, the field is never null after parsing; a missing array gives an empty
        // list.
        ArrayList<String> member_auth = new ArrayList<>();
        JSONArray member_auth_array = obj.optJSONArray(MEMBER_AUTH);
        if(member_auth_array != null && member_auth_array.length() > 0){
            for(int i = 0 ; i < member_auth_array.length() ; i++){
                // optString turns a non-string entry into its text form, so numeric group ids such
                // as 5 are stored as "5".
                member_auth.add(member_auth_array.optString(i));
            }
        }
        item.member_auth = member_auth;

		return item;
	}


    /**
     * 取得 DAO
     *
     * @param context
     * @return
     */
    public static Dao<Video, Integer> getDao(Context context){
        // Returns null when the helper throws, having only logged the error.
        Dao<Video, Integer> vListVideoDao = null;
        try {
            vListVideoDao = OrmHelpler.getInstance(context).getDao(Video.class);
        } catch (SQLException e) {
            Log.d("SQL", "SQLException = " + e.toString());
        }
        return vListVideoDao;
    }

    /**
     * 新增單筆資料
     *
     * @param dao
     * @param item
     */
    public static void insert(Dao dao, Video item){

        try {
            // Inserts when no row has this id and otherwise updates that row in place; the status
            // only picks which message is logged.
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(item);
            if(status.isCreated()){
                Log.e("SQL", "新增資料成功, Video id=" + item.id);
            }else if(status.isUpdated()){
                Log.e("SQL", "更新資料成功, Video id=" + item.id);
            }
        } catch (SQLException e) {
            Log.e("SQL", "新增資料失敗, Video id=" + item.id);
        }
    }

    /**
     * 新增多筆資料
     *
     * @param dao
     * @param items
     */
    public static void insert(Dao dao, List<Video> items){

        // A null or empty list is a no-op. A failure on one item is logged inside the single
        // insert, and the loop goes on with the next.
        if(items == null || items.size() <=0 ){
            return;
        }

        for(Video item : items){
            insert(dao, item);
        }
    }

    /**
     * 查詢所有該 site 的資料
     *
     * @param dao
     * @param site
     * @return
     */
    public static List<Video> query(Dao dao, int site, String lang){
        // Stays null if the query throws, so callers get null rather than an empty list on error.
        List<Video> videos = null;
        try{
            QueryBuilder<Video, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(SITE, site).and().eq(STATUS, true).and().eq(LANG, lang);
            // Ascending listorder, so a video with listorder 1 comes before one with 5.
            queryBuilder.orderBy(LIST_ORDER, true);
            videos = dao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * 查詢單筆資料
     *
     * @param dao
     * @param site
     * @return
     */
    public static Video query(Dao dao, int site, int id, String lang){
        Video video = null;
        try{
            QueryBuilder<Video, Integer> queryBuilder = dao.queryBuilder();
            // id is the primary key, so at most one row can match, and the ordering below has no
            // effect on which one is returned.
            queryBuilder.where().eq(SITE, site).and().eq(ID, id).and().eq(STATUS, true).and().eq(LANG, lang);
            queryBuilder.orderBy(LIST_ORDER, true);
            video = (Video)dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return video;
    }

    /**
     * Returns the active video with the lowest listorder for this site and language, or null when
     * none matches or the query throws.
     */
    public static Video queryFirst(Dao dao, int site, String lang){
        Video video = null;
        try{
            QueryBuilder<Video, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(SITE, site).and().eq(STATUS, true).and().eq(LANG, lang);
            queryBuilder.orderBy(LIST_ORDER, true);
            video = (Video)dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return video;
    }


    /**
     * 刪除各 Site 資料
     *
     * @param dao
     * @param site_id
     * @return
     */
    public static boolean deleteBySiteId(Dao dao, int site_id){
        // delete() returns the number of rows removed, so the result is true only when at least
        // one row went; an empty site or an exception both give false.
        int result = 0;
        try {
            DeleteBuilder builder = dao.deleteBuilder();
            builder.where().eq(SITE, site_id);
            result = builder.delete();
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return result > 0;
    }

    /**
     * 逆向刪除
     *
     * @param dao
     * @return
     */
    public static boolean deleteNotInIds(Dao dao, int site_id, ArrayList<Integer> ids){
        int result = 0;
        try {
            DeleteBuilder builder = dao.deleteBuilder();
            // Removes this site's rows whose id is not in ids, so after a sync with ids {1,2} a
            // stored video 3 of that site is dropped; other sites are untouched.
            builder.where().eq(SITE, site_id).and().notIn(ID, ids);
            result = builder.delete();
            Log.e("SQL", "刪除單筆資料, SQLException result=" + result);
        } catch (SQLException e) {
            Log.e("SQL", "刪除單筆資料失敗, SQLException e=" + e.toString());
        }
        return result > 0;
    }


	/**
	 * Matches downloaded files by the part of the name before the first dot, e.g. "12.mp4" matches
	 * index 12; a name with no dot is compared whole. list() can return null for an unreadable
	 * directory.
	 */
	public static boolean isVideoExit(int index){

		File videoDir = new File(Config.getFilePath(dir_name));
		if(videoDir.isDirectory()){
            String[] files = videoDir.list();
            for(String name : files){
                Log.d("Video", "filename = " + name.split("\\.", 2)[0]);
                // Comparing the whole text before the first dot means index 12 does not match
                // "120.mp4" or "12a.mp4".
                if(name.split("\\.", 2)[0].equals(String.valueOf(index))){
                    return true;
                }
            }
        }else{
            return false;
        }

		return false;
	}

	public static File getVideoFile(int index){
        // Runs a first scan through isVideoExit and then scans the folder again to build the File.
        if(!isVideoExit(index)) return null;

        File videoDir = new File(Config.getFilePath(dir_name));
        if(videoDir.isDirectory()){
            String[] files = videoDir.list();
            for(String name : files){
                if(name.split("\\.", 2)[0].equals(String.valueOf(index))){
                    // When several names share the same prefix, such as "12.mp4" and "12.tmp", the
                    // one returned is whichever list() gives first, and File.list does not promise
                    // an order.
                    return new File(videoDir + "/" + name);
                }
            }
        }else{
            return null;
        }

        return null;
    }


    /**
     * 設定 Item 點擊事件
     * @param item
     */
    public static void onItemClick(Video item){

    }

    /**
     * 收藏按鈕點擊事件
     *
     * @param context
     * @param view
     * @param item
     * @param isCollection
     */
    public static void onCollectionClick(final Context context, final View view, final Video item, final boolean isCollection){
        // context must be a BaseActivity and view a RippleView, or the casts throw. The event is
        // sent, the database is written, and only then is the button redrawn with animation.
        if(isCollection){
            ((BaseActivity)context).sendFirbaseEventData("企業影片", "列表影片加入收藏");
            addCollectionItem(context, item);
            showCollectionClickedUI(context, (RippleView)view, true);
        }else {
            ((BaseActivity)context).sendFirbaseEventData("企業影片", "列表影片移除收藏");
            // Removal uses the site and id from the item itself, the same pair addCollectionItem
            // uses for its lookup.
            removeCollectionItem(context, item.site, item.id);
            showCollectionNonClickedUI(context, (RippleView) view, true);
        }
    }

    /**
     * 新增收藏
     *
     * @param context
     * @param item
     */
    public static void addCollectionItem(Context context, Video item){
        // Looks up an existing collection row by site and id first, so repeated taps do not insert
        // duplicates.
        Dao<CollectionContent, Integer> dao = CollectionContent.getDao(context);
        CollectionContent collection = CollectionContent.queryByPid(dao, item.site, item.id);
        if(collection == null){
            collection = new CollectionContent();
            collection.id = item.id;
            BaseActivity activity = (BaseActivity)context;
            // Marks the entry as a video and keeps the whole Video object in it, so the collection
            // list can show it without reading the video table.
            collection.modelid = BaseActivity.MODEL_VIDEO;
            collection.video = item;
            collection.site = item.site;
            CollectionContent.insert(dao, collection);
        }
    }

    /**
     * 移除收藏
     *
     * @param context
     * @param pid
     * @return
     */
    public static void removeCollectionItem(Context context, int site, int pid){
        Dao<CollectionContent, Integer> dao = CollectionContent.getDao(context);
        CollectionContent.deleteByPid(dao, site, pid);
    }

    /**
     * 顯示已收藏按鈕UI狀態
     *
     * @param context
     * @param collectionRp
     * @param isAnim
     */
    public static void showCollectionClickedUI(final Context context, final RippleView collectionRp, boolean isAnim){
        // Child 1 is the collected icon and child 0 the plain one; the indices depend on the order
        // of the children in the layout.
        collectionRp.getChildAt(1).setVisibility(View.VISIBLE);
        if(isAnim){
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_bt_show);
            collectionRp.getChildAt(1).startAnimation(anim);
            // Child 0 is hidden 100 ms after child 1 starts its show animation, so the two overlap
            // briefly instead of the button going blank.
            collectionRp.getChildAt(0).postDelayed(new Runnable() {
                @Override
                public void run() {
                    collectionRp.getChildAt(0).setVisibility(View.GONE);
                }
            }, 100);
        }else{
            collectionRp.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * 顯示未收藏按鈕UI狀態
     *
     * @param context
     * @param collectionRp
     * @param isAnim
     */
    public static void showCollectionNonClickedUI(final Context context, final RippleView collectionRp, boolean isAnim){
        // Both children are switched at once; the hide animation then runs on child 1, which is
        // already GONE.
        collectionRp.getChildAt(1).setVisibility(View.GONE);
        collectionRp.getChildAt(0).setVisibility(View.VISIBLE);
        if(isAnim){
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_bt_hide);
            collectionRp.getChildAt(1).startAnimation(anim);
        }
    }

    /**
     * 下載按鈕點擊事件
     *
     * @param context
     * @param view
     * @param item
     * @param isDownload
     */
    public static void onDownloadClick(final Context context, final View view, final Video item, final boolean isDownload){
        if (isDownload) {
            // Downloading needs a network connection; without one only the activity's network
            // alert is shown.
            if (((BaseActivity) context).isNetConnect()) {
                YoutubeManager.parseVideo(context, item, view);
            }else{
                ((BaseActivity)context).showNetAlert();
            }
        } else {
            if(item == null){
                return;
            }
            // Deleting is confirmed in a dialog first. A null item was already rejected above, so
            // the click handler can read item.id.
            final RippleView finalView = (RippleView)view;
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.warning))
                    .setMessage(context.getString(R.string.check_del))
                    .setPositiveButton(context.getString(R.string.check), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(Config.getFilePath(dir_name));
                            File videofile = getVideoFile(item.id);
                            // When no downloaded file matches item.id, the dialog closes with the
                            // button left as it was.
                            if(videofile != null && videofile.exists()){
                                videofile.delete();
                                showDownloadNonClickedUI(context, finalView, true);
                            }
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), null)
                    .show();
        }
    }

    /**
     * 顯示下載中UI狀態
     *
     * @param context
     * @param downloadRp
     * @param isAnim
     */
    public static void showDownloadingUI(final Context context, final RippleView downloadRp, boolean isAnim){
        // The download button has three children: 0 is visible in the not-downloaded state, and 2
        // is what showDownloadClickedUI shows when a download ends. The middle child 1 is what
        // this method reveals.
        if(downloadRp == null) return;

        if(isAnim){
            // Only the animated branch makes child 1 visible; the other branch just hides child 0.
            downloadRp.getChildAt(1).setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_bt_show);
            downloadRp.getChildAt(1).startAnimation(anim);
            // As in showCollectionClickedUI, child 0 is hidden 100 ms after the show animation
            // starts, but here the delay is posted on the RippleView itself.
            downloadRp.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadRp.getChildAt(0).setVisibility(View.GONE);
                }
            }, 100);
        }else{
            downloadRp.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * 顯示下載、未下載UI狀態
     *
     * @param context
     * @param downloadRp
     * @param isAnim
     */
    public static void showDownloadNonClickedUI(final Context context, final RippleView downloadRp, boolean isAnim){
        if(downloadRp == null) return;

        if(isAnim){
            // Both branches reset the button to child 0 only; the animated one also plays the hide
            // animation on child 2.
            downloadRp.getChildAt(2).setVisibility(View.GONE);
            downloadRp.getChildAt(1).setVisibility(View.GONE);
            downloadRp.getChildAt(0).setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_bt_hide);
            downloadRp.getChildAt(2).startAnimation(anim);
        }else{
            downloadRp.getChildAt(2).setVisibility(View.GONE);
            downloadRp.getChildAt(1).setVisibility(View.GONE);
            downloadRp.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 下載完成顯示UI
     *
     * @param downloading
     * @param isAnim
     */
    public static void showDownloadClickedUI(RippleView downloading, boolean isAnim){
        if(downloading == null) return;
        if(downloading == null) return;
        // Shows only the finished child 2, with no animation, even when isAnim is true.
        downloading.getChildAt(2).setVisibility(View.VISIBLE);
        downloading.getChildAt(1).setVisibility(View.GONE);
        downloading.getChildAt(0).setVisibility(View.GONE);
    }

    /**
     * 分享按鈕點擊事件
     * @param context
     * @param item
     * @param site
     */
    public static void onShareClick(final Context context, Video item, int site){
        // The site argument is forwarded as given, not taken from item.site, and it picks which
        // SiteData rules apply.
        shareVideo(context, item, site);
    }

    /**
     * 分享連結
     *
     * @param context
     * @param item
     * @param site
     */
    public static void shareVideo(Context context, Video item, int site){
        // With no SiteData row for the site, sitedata is null and the permission check is skipped.
        SiteData sitedata = SiteData.queryFirst(SiteData.getDao(context), site);

        if(item != null){
            // 瀏覽權限
            if(sitedata != null && sitedata.limit_watch_enable && item.member_auth != null && item.member_auth.size() > 0){
                // The check applies only when the site has limit_watch_enable and the video lists
                // member groups. Sharing then needs a signed-in member whose group_id is in
                // member_auth; otherwise a warning is shown and nothing is shared.
                Config config = Config.getInstance(context);
                Member member = config.getMember();
                if(member == null || !item.member_auth.contains(member.group_id)){
                    WarningAlert.showWarningAlert(context, context.getString(R.string.warning), context.getString(R.string.limit_share));
                    return ;
                }
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            //設置分享內容
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The shared text is the title, " - ", and the link API.getYoutubeVideo builds from
            // youtubeid, with the title also sent as the subject.
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + " - " + API.getYoutubeVideo(item.youtubeid).toString());

            // The chooser lets the user pick the receiving app every time, under the share string
            // as its title.
            Intent it = Intent.createChooser(sendIntent, context.getString(R.string.share));
            context.startActivity(it);
        }
    }


}
