/*
 * Builds the Uri for each server endpoint the app calls, and for YouTube thumbnails and watch
 * pages, by joining strings. Every builder is static, so callers never need the singleton. Server
 * URLs share one pattern: the caller's webRoot, an endpoint path, "/ver/" plus
 * SERVER_VERSION_VALUE, path segments such as model or category ids, then the getKey() query and
 * optional "&name=value" parameters. Every builder logs the string it assembled before parsing it.
 * The DATA_ constants are distinct ints kept together in this class.
 */
package com.melmelin.mapp.util;

import android.net.Uri;

public class API {
    private final String TAG = getClass().getSimpleName();
    /**
     * The single instance is created lazily by getInstance; it holds no state beyond TAG.
     */
    private static API mAPI = null;
    /**
     * The DATA_ codes run from 1 to 45 with no gaps or repeats in this class, so a new code placed
     * at the next free number stays distinct.
     */
    public static final int DATA_MAIN = 1;

    /**
     * API_KEY is the query parameter name that getKey() puts first in the query string of keyed
     * URLs.
     */
    public static final String API_KEY = "api_key";
    public static final String API_KEY_VALUE = "";
    /**
     * This value follows "/ver/" in every server path except the notification-register URL, so
     * changing it moves all of those requests to another version at once.
     */
    public static final String SERVER_VERSION_VALUE = "1";

    public final static int DATA_NEWS_CATEGORY = 2;
    public final static int DATA_PRODUCT_CATEGORY = 3;
    public final static int DATA_CATALOG_CATEGORY = 4;
    public final static int DATA_QA_CATEGORY = 5;
    public final static int DATA_MSG_CATEGORY = 6;
    public final static int DATA_VIDEO_CATEGORY = 7;
    public final static int DATA_PRODUCT_LIST = 8;
    public final static int DATA_CATALOG_LIST = 9;
    public final static int DATA_QA_LIST = 10;
    public final static int DATA_MSG_LIST = 11;
    public final static int DATA_VIDEO_LIST = 12;
    public final static int DATA_NEWS_LIST = 13;
    public final static int DATA_PIC_SMALL = 14;
    public final static int DATA_PIC = 15;
    public final static int DATA_COUNTRY_LIST = 16;
    public final static int DATA_SEND_ORDER = 17;
    public final static int DATA_AD_LIST = 18;
    public final static int DATA_LOGIN = 19;
    public final static int DATA_REPASS = 20;
    public final static int DATA_SEND_CONTACT = 21;
    public final static int DATA_MEM_UPDATE = 22;
    public final static int DATA_MEM_REGIST = 23;
    public final static int DATA_REGIST_NOTIFICATION = 24;
    public final static int DATA_PRODUCT_THUMB = 25;
    public final static int DATA_NEWS_THUMB = 26;
    public final static int DATA_PRODUCT = 27;
    public final static int DATA_NEWS = 28;
    public final static int DATA_FB_GRAPH_PERMISSION = 29;

    public final static int DATA_MBA_CATEGORY = 30;
    public final static int DATA_MBA_COMPANY = 31;

    // 取得指定ID News
    public final static int DATA_IDS_CATEGORY_NEWS = 32;

    // 取得指定ID Product
    public final static int DATA_IDS_CATEGORY_PRODUCT = 33;

    // 取得指定ID Catalog
    public final static int DATA_IDS_CATEGORY_CATALOG = 34;

    // 取得指定ID QA
    public final static int DATA_IDS_CATEGORY_QA = 35;

    // 取得指定ID Video
    public final static int DATA_IDS_CATEGORY_VIDEO = 36;

    // 取得指定ID Msg
    public final static int DATA_IDS_CATEGORY_MSG = 37;

    // 取得指定ID Production
    public final static int DATA_IDS_PRODUCTION = 38;

    // 取得指定ID News
    public final static int DATA_IDS_NEWS = 39;

    // 取得指定ID Catalog
    public final static int DATA_IDS_CATALOG = 40;

    // 取得指定ID Video
    public final static int DATA_IDS_VIDEO = 41;

    // 取得指定ID QA
    public final static int DATA_IDS_QA = 42;

    // 取得指定ID Msg
    public final static int DATA_IDS_MSG = 43;

    // 取得加入購物車收藏資料
    public final static int DATA_GET_CART = 44;

    // 取得通知紀錄
    public final static int DATA_NOTIFY_HISTORY = 45;

    /**
     * The constructor is private, so the only way to get an instance is getInstance.
     */
    private API() {

    }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static API getInstance() {
        if(mAPI == null) {
            mAPI = new API();
        }
        return mAPI;
    }

    /**
     * This URL is a fixed script name directly under webRoot, with no "/ver/" segment and no
     * getKey() query.
     */
    public static Uri getNotificationRegist(String webRoot) {
        final String url = webRoot + "app_notification_register.php";
        Log.d("API", "getNotificationRegist, url = " + url);
        return Uri.parse(url);
    }

    /**
     * 取得 MBA 分類
     */
    public static Uri getMBACategory(String webRoot, String lang) {
        // webRoot is joined with no separator, so it must end with "/". lang and the other values
        // are inserted unescaped, so they must already be URL-safe. For example, lang "en" gives
        // webRoot + "trad_category/ver/1/lang/en" followed by the key query.
        final String url = webRoot + "trad_category/ver/" + SERVER_VERSION_VALUE + "/lang/" + lang + getKey();
        Log.d("API", "getMBACategory, url = " + url);
        return Uri.parse(url);
    }

    /**
     * 取得指定ID 商家
     */
    public static Uri getMBACompanyList(String webRoot, String tradId, String lang) {
        // tradId is a path segment, but lang comes after the key as a query parameter. It starts
        // with "&" because getKey() has already opened the query with "?".
        final String url = webRoot + "trad_company/ver/" + SERVER_VERSION_VALUE + "/trad_id/" + tradId + getKey() + "&lang=" + lang;
        Log.d("API", "getMBACompanyList, url = " + url);
        return Uri.parse(url);
    }

    /**
     * 取得指定ID
     */
    public static Uri getIds(String webRoot, String type, int modelId) {
        // type is placed verbatim as a path segment. For example, type "news" and modelId 3 give
        // webRoot + "ids/ver/1/type/news/modelid/3" plus the key query.
        final String url = webRoot + "ids/ver/" + SERVER_VERSION_VALUE + "/type/" + type + "/modelid/"
                + modelId + getKey();
        Log.d("API", "getCategoryIds, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getMainData(String webRoot, String lang) {
        String url = "";

        String _lang = "";
        // A null lang leaves the language parameter out entirely.
        if(lang != null) {
            _lang = "&lang=" + lang;
        }

        url = webRoot + "cust_index/ver/" + SERVER_VERSION_VALUE + getKey() + _lang;

        Log.d("API", "getMainData, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getCategoryList(String webRoot, int modelId, String lang,int limit,int all,String updatetime) {
        String url = "";
        String params = "";
        // Each optional parameter is added only when it is set (non-zero or non-null), in the
        // order all, lang, limit, updatetime. For example, all 1, lang "en", limit 0 and
        // updatetime null give "&all=1&lang=en".
        if(all !=0) {
            params = "&all=" + all;
        }
        if(lang != null) {
            params = params + "&lang=" + lang;
        }
        if(limit !=0 ){
            params = params + "&limit=" + limit;
        }
        if(updatetime !=null ){
            params = params + "&updatetime=" + updatetime;
        }

        // params begins with "&", which only forms a valid query because getKey() comes first and
        // opens it with "?".
        url = webRoot + "category/ver/" + SERVER_VERSION_VALUE + "/modelid/" + modelId + getKey() + params;
        Log.d("API", "getCategoryList, url = " + url);
        return Uri.parse(url);
    }


    public static Uri getCategoryList(String webRoot, int modelId, int id, String lang,int limit,String updatetime) {
        String url = "";
        String _lang = "";
        String _limit ="";
        String _updatetime = "";
        String _id ="";
        if(lang != null) {
            _lang = "&lang=" + lang;
        }

        if (limit !=0) {
            _limit ="&limit=" + limit;
        }
        if (updatetime !=null) {
            _updatetime ="&updatetime=" + updatetime;
        }

        // catid is always sent, even for id 0, unlike the optional values above, and it goes last
        // after updatetime.
        _id= "&catid=" + id;

        url = webRoot + "category/ver/" + SERVER_VERSION_VALUE + "/modelid/" + modelId + getKey() + _lang + _limit + _updatetime + _id;
        Log.d("API", "getCategoryList, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getContentList(String webRoot, int modelId, int catId,String lang , int limit ,String updatetime) {
        String url = "";
        // limit is always sent here, even when it is 0, whereas getCategoryList drops a zero
        // limit. catId is a path segment in this URL rather than a query parameter.
        String params = "&limit=" + limit;
        if(lang != null) {
            params = params + "&lang=" + lang;
        }
        if(updatetime != null) {
            params = params + "&updatetime=" + updatetime;
        }

        url = webRoot + "content/ver/" + SERVER_VERSION_VALUE + "/modelid/" + modelId + "/catid/" + catId + getKey() + params;
        Log.d("API", "getContentList, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getContentById(String webRoot, int modelId, int id) {
        String url = "";

        // The content URL is addressed by an id segment and has no language parameter.
        // getContentByGid differs only in using a gid segment and adding an optional lang.
        url = webRoot + "content/ver/" + SERVER_VERSION_VALUE + "/modelid/" + modelId + "/id/" + id + getKey();
        Log.d("API", "getContent, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getContentByGid(String webRoot, int modelId, int gid , String lang) {
        String url = "";
        String Lang = "";
        if (lang != null) {
            Lang = "&lang=" + lang;
        }

        url = webRoot + "content/ver/" + SERVER_VERSION_VALUE + "/modelid/" + modelId + "/gid/" + gid + getKey() + Lang;
        Log.d("API", "getContent, url = " + url);
        return Uri.parse(url);
    }

    public static Uri searchContent(String webRoot, int modelId, String kw , String lang) {
        String url = "";
        String Lang = "";
        if (lang != null) {
            Lang = "&lang=" + lang;
        }

        // kw is escaped, so spaces, "/" or "?" in the search words stay in its path segment.
        url = webRoot + "search_content/ver/" + SERVER_VERSION_VALUE + "/modelid/" + modelId + "/kw/" + Uri.encode(kw) + getKey() + Lang;
        Log.d("API", "searchContent, url = " + url);
        return Uri.parse(url);
    }

    /**
     * The login, member, order, contact, thumb and cart builders below take only webRoot. They
     * differ only in their path, so no per-request data is carried in these URLs.
     */
    public static Uri getLogin(String webRoot) {
        final String url = webRoot + "login/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "getLogin, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getMemberUpdate(String webRoot) {
        final String url = webRoot + "menber/update/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "getMemberUpdate, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getMemberRegister(String webRoot) {
        final String url = webRoot + "register/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "getMemberRegister, url = " + url);
        return Uri.parse(url);
    }

    public static Uri resetMemberPassword(String webRoot) {
        final String url = webRoot + "menber/repass/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "resetMemberPassword, url = " + url);
        return Uri.parse(url);
    }

    public static Uri getCountryList(String webRoot) {
        // No getKey() query is appended here, which makes this the one versioned URL without the
        // key parameter.
        final String url = webRoot + "country/ver/" + SERVER_VERSION_VALUE;
        Log.d("API", "getCountryList, url = " + url);
        return Uri.parse(url);
    }

    public static Uri sendOrder(String webRoot) {
        final String url = webRoot + "order/add/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "sendOrder, url = " + url);
        return Uri.parse(url);
    }

    public static Uri sendContact(String webRoot) {
        final String url = webRoot + "contact_us/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "sendContact, url = " + url);
        return Uri.parse(url);
    }

    /**
     * videoId is inserted unescaped. This method and getYoutubeVideo ignore webRoot and the server
     * version.
     */
    public static Uri getYoutubeThumb(String videoId) {
        // http://img.youtube.com/vi/<video id>/0.jpg
        final String _url = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
        Log.d("API", "getYoutubeThumb, url = " + _url);
        return Uri.parse(_url);
    }

    public static Uri getYoutubeVideo(String videoId) {
        // https://www.youtube.com/watch?v=<video id>
        final String _url = "https://www.youtube.com/watch?v=" + videoId;
        Log.d("API", "getYoutubeVideo, url = " + _url);
        return Uri.parse(_url);
    }

    /**
     * API 縮圖
     */
    public static Uri getThumb(String webRoot) {
        String url = webRoot + "thumb/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "getThumb, url = " + url);
        return Uri.parse(url);
    }

    /**
     * 購物車 收藏
     */
    public static Uri addShowCart(String webRoot) {
        String url = webRoot + "cart/add_show/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "addShowCart, url = " + url);
        return Uri.parse(url);
    }

    /**
     * 收藏列表
     */
    public static Uri getCart(String webRoot) {
        String url = webRoot + "cart/list/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "addShowCart, url = " + url);
        return Uri.parse(url);
    }

    /**
     * 通知紀錄
     */
    public static Uri getNotify(String webRoot) {
        String url = webRoot + "notify/list/ver/" + SERVER_VERSION_VALUE + getKey();
        Log.d("API", "addShowCart, url = " + url);
        return Uri.parse(url);
    }

    /**
     * Returns the start of the query string: "?", API_KEY, "=", then API_KEY_VALUE. Builders
     * append it directly after the path, which is why every later parameter starts with "&". Using
     * it twice in one URL would add a second "?".
     */
    public static String getKey() {
        return "?" + API_KEY + "=" + API_KEY_VALUE;
    }

}
