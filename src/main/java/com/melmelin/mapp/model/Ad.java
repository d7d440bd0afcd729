/*
 * Holds one advertisement decoded from a JSON object; it has no database mapping, so its instances
 * live only in memory.
 */
package com.melmelin.mapp.model;

import org.json.JSONObject;

public class Ad {
    public static final String TITLE = "title";
    public static final String THUMB = "thumb";
    public static final String MATA_TITLE = "meta_title";
    public static final String CONTENT = "content";
    public static final String INPTIME = "inputtime";
    public static final String UPDTIME = "updatetime";
    public static final String LIST_ORDER = "listorder";
    public static final String STATUS = "status";
    private final String TAG = this.getClass().getSimpleName();
    public String title;
    public String thumb;
    public String inputtime;
    public String updatetime;
    public String meta_title;
    public String content;

    /**
     * 解析JSONObject資料
     */
    public static Ad parseData(JSONObject jobj) {
        // optString gives an empty string for any missing key, so every String field is non-null
        // after parsing even when the JSON lacks that key.
        Ad ad = new Ad();
        ad.title = jobj.optString(TITLE);
        ad.thumb = jobj.optString(THUMB);
        ad.content = jobj.optString(CONTENT);
        ad.meta_title = jobj.optString(MATA_TITLE);
        ad.inputtime = jobj.optString(INPTIME);
        ad.updatetime = jobj.optString(UPDTIME);
        return ad;
    }
}
