package com.melmelin.mapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;

import com.melmelin.mapp.BuildConfig;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Member;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * The app's settings, kept per install in SharedPreferences, and the download folders.
 */
public class Config {
    private static final String TAG = "Config";
    private static final String PREF_NAME = "config";

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TEXT_SIZE = "text_size";
    private static final String KEY_SYNC_FREQUENCY = "sync_frequency";
    private static final String KEY_SYNC_TIME = "sync_time";
    private static final String KEY_UPDATE = "update_";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_NOTIFY = "notify";
    private static final String KEY_CATALOG_VIEW_STYLE = "catalog_view_style";
    private static final String KEY_VIDEO_VIEW_STYLE = "video_view_style";
    private static final String KEY_MEMBER = "member";

    private Context mContext;
    private SharedPreferences mPref;

    /**
     * Holding the application context means a Config kept around does not keep an Activity alive.
     */
    private Config(Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new Config. All of them share the one "config" preferences file, so a
     * value stored through one is read back by the others.
     */
    public static Config getInstance(Context context) {
        return new Config(context);
    }

    // *************************************** Language ***************************************

    /**
     * The language the user chose in settings; without one, the given default (the site's),
     * and without that the app's default_lang.
     */
    public Locale getLanguage(String defaultLang) {
        // An empty stored value means no language was chosen. setLanguage always stores a
        // non-empty code.
        String lang = mPref.getString(KEY_LANGUAGE, "");
        if (lang.length() == 0) {
            lang = (defaultLang != null && defaultLang.length() > 0) ? defaultLang : mContext.getString(R.string.default_lang);
        }
        // Same mapping as the language list in SettingActivity.
        if (lang.equals("zh-tw")) return Locale.TAIWAN;
        if (lang.equals("zh-cn")) return Locale.CHINA;
        if (lang.equals("ja")) return Locale.JAPAN;
        if (lang.equals("ko")) return Locale.KOREA;
        // Any other code, including "en" and unknown ones, gives English.
        return Locale.ENGLISH;
    }

    public void setLanguage(Locale locale) {
        // Stored as the short code, which getLanguage maps back. A zh locale whose country is not
        // CN is stored as zh-tw.
        mPref.edit().putString(KEY_LANGUAGE, toCode(locale)).apply();
    }

    /**
     * The content language code (zh-tw, zh-cn, en, ja or ko), as the server rows carry it.
     */
    public String getLanguageCode(String defaultLang) {
        return toCode(getLanguage(defaultLang));
    }

    /**
     * The code sent as lang to the server; the same code the stored rows are filtered on.
     */
    public static String getServerLanguageCode(Context context, String lang) {
        // lang is the fallback, used only while the user has chosen no language.
        return getInstance(context).getLanguageCode(lang);
    }

    private static String toCode(Locale locale) {
        String language = locale.getLanguage();
        // Example: Locale.CHINA gives "zh-cn", while Locale.TAIWAN or a plain "zh" with no country
        // gives "zh-tw".
        if (language.equals("zh")) return "CN".equals(locale.getCountry()) ? "zh-cn" : "zh-tw";
        if (language.equals("ja") || language.equals("ko")) return language;
        return "en";
    }

    // *************************************** Display ***************************************

    /** 0 small, 1 normal, 2 large. */
    public int getTextSize() {
        // Default 1 is normal size.
        return mPref.getInt(KEY_TEXT_SIZE, 1);
    }

    public void setTextSize(int size) {
        mPref.edit().putInt(KEY_TEXT_SIZE, size).apply();
    }

    public int getCatalogViewStyle() {
        return mPref.getInt(KEY_CATALOG_VIEW_STYLE, 1);
    }

    public void setCatalogViewStyle(int style) {
        mPref.edit().putInt(KEY_CATALOG_VIEW_STYLE, style).apply();
    }

    public int getVideoViewStyle() {
        return mPref.getInt(KEY_VIDEO_VIEW_STYLE, 1);
    }

    public void setVideoViewStyle(int style) {
        mPref.edit().putInt(KEY_VIDEO_VIEW_STYLE, style).apply();
    }

    // *************************************** Sync ***************************************

    /** 2 one day, 3 three days, 4 seven days, 5 thirty days, 6 manual. */
    public int getSyncFrequency() {
        // Default 2 is one day on the scale above.
        return mPref.getInt(KEY_SYNC_FREQUENCY, 2);
    }

    public void setSyncFrequency(int frequency) {
        mPref.edit().putInt(KEY_SYNC_FREQUENCY, frequency).apply();
    }

    public long getSyncTime() {
        // 0 means no full update has been recorded yet.
        return mPref.getLong(KEY_SYNC_TIME, 0);
    }

    /** Records now as the time of the last full update. */
    public void setSyncTime() {
        mPref.edit().putLong(KEY_SYNC_TIME, System.currentTimeMillis()).apply();
    }

    /** Whether a full download is due for the site; true until one has been done. */
    public boolean getUpdate(int siteid) {
        // There is one key per site, so sites are tracked apart; siteid 12 uses "update_12".
        return mPref.getBoolean(KEY_UPDATE + siteid, true);
    }

    public void setUpdate(boolean update, int siteid) {
        mPref.edit().putBoolean(KEY_UPDATE + siteid, update).apply();
    }

    // *************************************** Push ***************************************

    /** "" until a token has been stored. */
    public String getFCMToken() {
        return mPref.getString(KEY_FCM_TOKEN, "");
    }

    public void setFCMToken(String token) {
        // null is stored as "", so a cleared token looks the same as one never stored.
        mPref.edit().putString(KEY_FCM_TOKEN, token == null ? "" : token).apply();
    }

    public boolean getNotify() {
        // Notifications are on until turned off.
        return mPref.getBoolean(KEY_NOTIFY, true);
    }

    public void setNotify(boolean notify) {
        mPref.edit().putBoolean(KEY_NOTIFY, notify).apply();
    }

    // *************************************** Member ***************************************

    /**
     * The logged-in member, or null when none is logged in (account or password empty).
     */
    public Member getMember() {
        // A stored member with an empty account or password counts as logged out here.
        // getMemberAccount and getMemberPassword still return those raw fields.
        Member member = readMember();
        if (member == null || member.username == null || member.username.length() == 0
                || member.password == null || member.password.length() == 0) {
            return null;
        }
        return member;
    }

    /** Stores the member; a blank Member logs out. */
    public void setMemberData(Member member) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // writeObject throws if Member is not Serializable. Any failure is only logged, and
            // the previously stored member stays.
            out.writeObject(member);
            out.close();
            // NO_WRAP must match the flag readMember decodes with.
            mPref.edit().putString(KEY_MEMBER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            Log.e(TAG, "setMemberData e=" + e.toString());
        }
    }

    public int getMemberId() {
        Member member = getMember();
        // 0 stands for no logged-in member.
        return member == null ? 0 : member.id;
    }

    public String getMemberAccount() {
        Member member = readMember();
        // Unlike getMember, this returns the stored account even when the password is empty. It
        // returns "" only when nothing is stored or the account is null.
        return member == null || member.username == null ? "" : member.username;
    }

    public String getMemberPassword() {
        Member member = readMember();
        return member == null || member.password == null ? "" : member.password;
    }

    /** The real name, or the account when no real name is set. */
    public String getMemberName() {
        Member member = getMember();
        if (member == null) return "";
        return member.realname != null && member.realname.length() > 0 ? member.realname : member.username;
    }

    private Member readMember() {
        String data = mPref.getString(KEY_MEMBER, "");
        if (data.length() == 0) return null;
        try {
            // Any decode or deserialisation failure returns null, and callers treat that as logged
            // out.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            Member member = (Member) in.readObject();
            in.close();
            return member;
        } catch (Exception e) {
            Log.e(TAG, "readMember e=" + e.toString());
            return null;
        }
    }

    // *************************************** Files ***************************************

    /**
     * The app's own download folder plus relDir (e.g. "video", "catalog/12"); the same folder
     * Context.getExternalFilesDir(null) gives on the primary storage.
     */
    public static String getFilePath(String relDir) {
        // Only builds the path string. The folder is not created here.
        return Environment.getExternalStorageDirectory() + "/Android/data/" + BuildConfig.APPLICATION_ID + "/files/" + relDir;
    }

    /** The public Download folder plus relDir. */
    public static String getFilePublicPath(String relDir) {
        // Only builds the path string. The folder is not created here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + relDir;
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteDir(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file, so a file skips the loop and is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child.getPath());
            }
        }
        // Children are removed first because File.delete fails on a non-empty folder. A failed
        // delete is ignored.
        file.delete();
    }
}
