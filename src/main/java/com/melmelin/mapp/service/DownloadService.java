/*
 * Watches downloads already queued with the system DownloadManager and shows their progress as
 * notifications. Each start command reads the download id, title, file name, folder key and public
 * flag from the intent, registers the delete receiver and starts a DownloadThread. The thread
 * polls DownloadManager once a second until the download succeeds, fails or no longer exists. On
 * success it replaces the progress notification with a completion notification and stops the
 * service, but only if the file is on disk; the file-type broadcasts go out either way. Swiping
 * the progress notification sends a broadcast with a token, which removes the download; the
 * polling loop then finds no row and ends.
 */
package com.melmelin.mapp.service;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melmelin.mapp.R;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.DownloadUtil;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.PDFViewerActivity;

import java.io.File;
import java.util.UUID;

public class DownloadService extends Service {
    private final String TAG = getClass().getSimpleName();

    //用戶滑除已完成的通知後, 通知會同時從系統中移除
    public static final String ACTION_DOWNLOAD_DELETE = "DownloadService.ACTION_DOWNLOAD_DELETE";

    //額外資訊的key
    public static final String ARG_DOWNLOAD_ID = "download";
    /**
     * Key under which the delete PendingIntent carries the download id back to mDeleteReceiver.
     */
    public static final String REMOVE_PENDING_INTENT_DOWNLOAD_ID = "downloadId";
    public static final String ARG_DOWNLOAD_FILENAME = "fileName";
    public static final String ARG_DOWNLOAD_FILE_PACKAGE = "filePackage";
    public static final String ARG_TITLE = "title";
    public static final String ARG_IS_PUBLIC_DOWNLOAD = "isPublicDownload";
    /**
     * Key for the per-instance token that mDeleteReceiver requires before it removes anything.
     */
    private static final String EXTRA_DELETE_TOKEN = "deleteToken";

    /**
     * Sent on success: PDF when ".pdf" occurs after the first character of the name, PIC for
     * .png/.jpg/.jpeg in any letter case, and VIDEO when the folder key is exactly "video"; one
     * download can send more than one.
     */
    public static final String DOWNLOAD_PDF_SUCCESS_BROADCAST = "download_pdf_success";
    public static final String DOWNLOAD_PIC_SUCCESS_BROADCAST = "download_pic_success";
    public static final String DOWNLOAD_VIDEO_SUCCESS_BROADCAST = "download_video_success";

    //額外資訊回傳整數常數
    public static final int NOTIFY_DOWNLOAD = 1;
    /**
     * Used as the id for every image and PDF completion, so all of them share notification id
     * 10000 + 2 = 10002 and each new one replaces the last.
     */
    public static final int NOTIFY_OK = 2;

    /**
     * Keeps progress ids apart from completion ids: download 57 shows as 57 while running and as
     * 10057 when finished.
     */
    private static final long NOTIFICATION_RUNNING_ID_OFFSET = 0;
    private static final long NOTIFICATION_FINISH_ID_OFFSET = 10000;

    /**
     * Reassigned on every start command; the threads and the receiver read the field when they
     * run.
     */
    private DownloadManager mDownloadManager;

    /**
     * A new random value for each service instance, so a delete broadcast from a notification
     * built by an earlier instance carries a different token.
     */
    private final String mDeleteToken = UUID.randomUUID().toString();

    /**
     * Overwritten by each start command; each DownloadThread takes its own copies, so a later
     * start doesn't change a thread that is already running.
     */
    private String mTitle;
    private String mFileName;
    private String mFilePackage;
    private Boolean mIsPublicDownload;

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind start");
        return null;
    }


    //當要開始載入檔案時會執行此方法
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand start");
        //取得DownloadManager物件
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        //接收要下載檔案的Id
        long downloadId = intent.getLongExtra(ARG_DOWNLOAD_ID, 0);

        // A missing download id reads as 0. These extras are cast after reading, so callers must
        // put a String under each of the three keys and a Boolean for the public flag.
        mTitle = (String) intent.getSerializableExtra(ARG_TITLE);
        mFileName = (String) intent.getSerializableExtra(ARG_DOWNLOAD_FILENAME);
        mFilePackage = (String) intent.getSerializableExtra(ARG_DOWNLOAD_FILE_PACKAGE);
        // The Boolean is unboxed here, so a missing or null public flag throws
        // NullPointerException.
        mIsPublicDownload = ((Boolean) intent.getSerializableExtra(ARG_IS_PUBLIC_DOWNLOAD)).booleanValue();
        Log.d(TAG, "downloadId=" + downloadId);
        Log.d(TAG, "mFileName=" + mFileName);
        Log.d(TAG, "mFilePackage=" + mFilePackage);
        Log.d(TAG, "mIsPublicDownload=" + mIsPublicDownload);

        IntentFilter filter = new IntentFilter();

        //監聽刪除事件
        filter.addAction(ACTION_DOWNLOAD_DELETE);
        registerReceiver(mDeleteReceiver, filter);

        Log.d(TAG, "開始監視下載進度 downloadId=" + downloadId);
        //開啟執行緒執行背景作業
        new DownloadThread(downloadId, mTitle, mFilePackage, mFileName, mIsPublicDownload).start();

        // If the process is killed, the system restarts the service with this same intent; the
        // extras are read again and a new thread resumes watching the same id.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy start");
        super.onDestroy();
        // Undoes the registration from onStartCommand; stopSelf in showDownloadSuccessNotification
        // leads here.
        unregisterReceiver(mDeleteReceiver);
    }

    /**
     * Polls one download from its own copies of the start command's values, updating a
     * notification that is built once and reused.
     */
    private class DownloadThread extends Thread {
        final long downloadId;
        String title, filepackage, filename;
        boolean isPublic;

        public DownloadThread(long downloadId, String t, String fp ,String fn, boolean pub) {
            this.downloadId = downloadId;
            this.title = t;
            this.filepackage = fp;
            this.filename = fn;
            this.isPublic = pub;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void run() {
            Log.d(TAG, "DownloadThread start, filename=" + filename);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String channelId = getString(R.string.default_notification_channel_id);

            // From Android O on, a notification needs an existing channel; creating a channel
            // whose id already exists doesn't add a second one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.BigTextStyle bigTextStyle = new
                    NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(String.format(getString(R.string.notification_download_success_text), filename));
            bigTextStyle.setBigContentTitle(title + " " + getString(R.string.notification_download_running_title));

            Intent deleteIntent;
            PendingIntent onDeletePendingIntent;
            deleteIntent = new Intent();
            deleteIntent.setAction(ACTION_DOWNLOAD_DELETE);
            // setPackage limits the broadcast to this app, and the token ties it to this service
            // instance.
            deleteIntent.setPackage(getPackageName());
            deleteIntent.putExtra(REMOVE_PENDING_INTENT_DOWNLOAD_ID, downloadId);
            deleteIntent.putExtra(EXTRA_DELETE_TOKEN, mDeleteToken);
            // The request code is the downloadId, so each download keeps its own delete intent.
            onDeletePendingIntent = PendingIntent.getBroadcast(DownloadService.this, (int) downloadId,deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Each poll reuses this single builder: setProgress and setContentInfo change it in
            // place before each notify. The delete intent fires when the user swipes the
            // notification away.
            NotificationCompat.Builder builder = new NotificationCompat
                    .Builder(DownloadService.this)
                    .setSmallIcon(R.mipmap.logo_s)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(title + " " + getString(R.string.notification_download_running_title))
                    .setContentText(String.format(getString(R.string.notification_download_success_text), filename))
                    .setAutoCancel(true)
                    .setSound(null)
                    .setVibrate(new long[]{0})
                    .setPriority(Notification.PRIORITY_MAX)
                    .setChannelId(channelId)
                    .setWhen(System.currentTimeMillis())
                    .setLights(getResources().getColor(R.color.main_color), 1000, 1000)
                    .setTicker(String.format(getString(R.string.notification_download_success_ticker), filename))
                    .setDeleteIntent(onDeletePendingIntent)
                    .setStyle(bigTextStyle);

            boolean loadding = true;
            // The loop ends on STATUS_SUCCESSFUL or STATUS_FAILED, or when the download has no row
            // any more (removed); any other status keeps it polling.
            while (loadding) {
                Cursor cursor = null;
                //取得下載進度和狀態
                try {
                    // Below, bytes[0] is used as the progress maximum and bytes[1] as the current
                    // value; a bytes[0] of -1 is treated as an unknown total.
                    long bytes[] = DownloadUtil.getBytesAndStatus(mDownloadManager, downloadId);
                    Log.d(TAG, "bytes[0]=" + bytes[0]);
                    Log.d(TAG, "bytes[1]=" + bytes[1]);
                    Log.d(TAG, "bytes[2]=" + bytes[2]);
                    Log.d(TAG, "bytes[3]=" + bytes[3]);

                    //建構查詢物件，執行查詢，並取得遊標
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Filtering by id gives at most one row. An empty cursor means DownloadManager
                    // no longer has the download, for example after mDeleteReceiver removed it.
                    query.setFilterById(downloadId);
                    cursor = mDownloadManager.query(query);
                    //如果有開啟下載狀態的遊標

                    if (null != cursor && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            // PAUSED falls through to PENDING. Neither one calls notify, so the
                            // indeterminate bar only shows once a later RUNNING poll posts the
                            // builder.
                            case DownloadManager.STATUS_PAUSED:
                                Log.d(TAG, "STATUS_PAUSED");
                            case DownloadManager.STATUS_PENDING:
                                Log.d(TAG, "STATUS_PENDING");
                                //顯示不確定的進度條
                                builder.setProgress((int) bytes[0],
                                        (int) bytes[1], true);
                                break;//等1秒後再更新進度
                            case DownloadManager.STATUS_RUNNING:
                                Log.d(TAG, "STATUS_RUNNING");

                                //顯示確定的進度條
                                if (bytes[0] == -1L) {
                                    // With the total unknown, the bar spins and the text shows
                                    // only the bytes downloaded so far.
                                    builder.setProgress((int) bytes[0],
                                            (int) bytes[1], true);
                                    builder.setContentInfo(DownloadUtil.formatSize(bytes[1]));
                                }
                                else {
                                    builder.setProgress((int) bytes[0],
                                            (int) bytes[1], false);
                                    // Integer percent: 512 of 2048 bytes gives 100*512/2048 = 25%.
                                    // A total of 0 makes this throw ArithmeticException; the
                                    // generic catch logs it and polling goes on.
                                    builder.setContentInfo(100 * (bytes[1]) / (bytes[0]) + "%");
                                }

                                // This check is case-sensitive and needs the extension after the
                                // first character. "a.pdf" or "b.png" use the shared id 1, so such
                                // downloads running at the same time overwrite one progress
                                // notification. "a.PDF" and other files use their own downloadId.
                                if ((filename.indexOf(".png") > 0 || filename.indexOf(".jpg") > 0 || filename.indexOf(".pdf") > 0)) {
                                    // 此通知可以直接被滑除
                                    notificationManager.notify(
                                            (int) (NOTIFICATION_RUNNING_ID_OFFSET + 1), builder.build());
                                }
                                else {
                                    // 此通知可以直接被滑除
                                    notificationManager.notify(
                                            (int) (NOTIFICATION_RUNNING_ID_OFFSET + downloadId), builder.build());
                                }
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                Log.d(TAG, "STATUS_SUCCESSFUL, filename=" + filename + ", " + ", isPublic=" + isPublic);

                                File file;
                                // The folder must match where the download was saved. Otherwise
                                // exists() is false, and neither the completion notification nor
                                // stopSelf happens.
                                if (isPublic) {
                                    file = new File(Config.getFilePublicPath(filepackage) + "/" + filename);
                                }
                                else {
                                    file = new File(Config.getFilePath(filepackage) + "/" + filename);
                                }
                                if(file.exists()){

                                    Log.d(TAG, "file.getPath()=" + file.getPath());
                                    if ((filename.indexOf(".png") > 0 || filename.indexOf(".jpg") > 0 || filename.indexOf(".pdf") > 0)) {
                                        // Cancels the shared progress id 1, then posts the
                                        // completion under 10002.
                                        notificationManager.cancel((int) (NOTIFICATION_RUNNING_ID_OFFSET + 1));
                                        //下載完成, 則清空進度通知, 並加入下載完成通知
                                        showDownloadSuccessNotification(NOTIFY_OK, title, filename, file.getPath());
                                    }
                                    else {
                                        // For download 57: cancels 57 and posts 10057.
                                        notificationManager.cancel((int) (NOTIFICATION_RUNNING_ID_OFFSET + downloadId));
                                        showDownloadSuccessNotification(downloadId, title, filename, file.getPath());
                                    }


                                }

                                // These broadcasts go out whether or not the file was found.
                                if(filename.indexOf(".pdf")>0){
                                    Log.d(TAG, "action DOWNLOAD_PDF_SUCCESS_BROADCAST");
                                    Intent intentNewEvent = new Intent().setAction(DOWNLOAD_PDF_SUCCESS_BROADCAST);
                                    sendBroadcast(intentNewEvent);
                                }

                                // Lower-casing makes this check case-insensitive, unlike the
                                // notification checks. "photo.JPG" therefore gets the pic
                                // broadcast but uses its own downloadId for notifications.
                                String lowerName = filename.toLowerCase();
                                if(lowerName.indexOf(".png")>0 || lowerName.indexOf(".jpg")>0 || lowerName.indexOf(".jpeg")>0){
                                    Log.d(TAG, "action DOWNLOAD_PIC_SUCCESS_BROADCAST");
                                    Intent intentNewEvent = new Intent().setAction(DOWNLOAD_PIC_SUCCESS_BROADCAST);
                                    sendBroadcast(intentNewEvent);
                                }

                                if(filepackage.equals("video")){
                                    Intent intentNewEvent = new Intent().setAction(DOWNLOAD_VIDEO_SUCCESS_BROADCAST);
                                    sendBroadcast(intentNewEvent);
                                }

                                loadding = false;//關閉目前的迴圈
                                break;
                            case DownloadManager.STATUS_FAILED:
                                // The failed entry is removed and the loop ends, with no
                                // completion notification and no stopSelf.
                                Log.d(TAG, "STATUS_FAILED");
                                //將下載資訊從下載管理員中刪除
                                mDownloadManager.remove(downloadId);
                                loadding = false;//關閉目前的迴圈
                                break;

                        }
                    }
                    else {
                        loadding = false;//下載已被移除
                    }
                    // The one-second pause sets how often the progress updates.
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    // An interrupted pause is only logged; loadding stays true, so the next poll
                    // starts at once.
                    Log.e(TAG, "InterruptedException, e = " + e.toString());
                }catch (Exception e){
                    // Every failure is only logged; the loop keeps polling, including after an
                    // interrupt, and waits here the second that the skipped sleep would have.
                    Log.e(TAG, "Exception, e = " + e.toString());
                    try {
                        Thread.sleep(1000);
                    }catch (InterruptedException ie){
                        Log.e(TAG, "InterruptedException, e = " + ie.toString());
                    }
                }finally {
                    // Runs on every path, including after an exception, so each poll releases its
                    // cursor.
                    if (null != cursor) cursor.close();
                }

            }
        }

    }

    //顯示下載完成的通知
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showDownloadSuccessNotification(long downloadId, String title, String filename, String filepath) {

        // The completion id is 10000 plus the given id; callers pass the real download id or
        // NOTIFY_OK.
        Log.d(TAG, "showDownloadSuccessNotification start, filename=" + filename);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelId = getString(R.string.default_notification_channel_id);
        // Request code 1 with FLAG_UPDATE_CURRENT makes completions that open the same activity
        // share one PendingIntent. Its extras are replaced by the latest call, so an older PDF
        // notification opens the newest path.
        Intent intent = new Intent();
        // contains is case-sensitive and matches ".pdf" anywhere in the name, including at the
        // start, unlike the indexOf checks in the thread.
        if(filename.contains(".pdf")){
            intent.setClass(this, PDFViewerActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a viewer already on top instead of stacking a new
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("app_bar_title", filename);
            intent.putExtra("pdf_url", filepath);
        }
        else{
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        //啟動Activity物件的意圖
        PendingIntent pi = PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigTextStyle = new
                NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(String.format(getString(R.string.notification_download_success_text), filename));
        bigTextStyle.setBigContentTitle(title + " " + getString(R.string.notification_download_success_title));

        //建構通知物件
        Notification notification = new NotificationCompat
                .Builder(this)
                .setSmallIcon(R.mipmap.logo_s)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setTicker(String.format(getString(R.string.notification_download_success_ticker), filename))
                .setContentTitle(title + " " + getString(R.string.notification_download_success_title))
                .setContentText(String.format(getString(R.string.notification_download_success_text), filename))
                .setAutoCancel(true)
                .setSound(null)
                .setVibrate(new long[]{0})
                .setPriority(Notification.PRIORITY_MAX)
                .setChannelId(channelId)
                .setWhen(System.currentTimeMillis())
                .setLights(getResources().getColor(R.color.main_color), 1000, 1000)
                .setTicker(String.format(getString(R.string.notification_download_success_ticker), filename))
                .setContentIntent(pi)
                .setStyle(bigTextStyle)
                .build();


        // stopSelf() with no start id stops the service even while other DownloadThreads are still
        // polling. onDestroy then unregisters mDeleteReceiver.
        notificationManager.notify(
                (int) (NOTIFICATION_FINISH_ID_OFFSET + downloadId),
                notification);

        //關閉服務
        stopSelf();
    }


    //廣播接收器for 使用者滑除已完成通知
    private final BroadcastReceiver mDeleteReceiver
            = new BroadcastReceiver() {
        //接收廣播事件
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any broadcast without this instance's token. After a match, the removal
            // makes the polling loop find no row and stop.
            if (!mDeleteToken.equals(intent.getStringExtra(EXTRA_DELETE_TOKEN))) {
                return;
            }
            //從額外資訊中取得下載編號
            long downloadId
                    = intent.getLongExtra(REMOVE_PENDING_INTENT_DOWNLOAD_ID, 0);

            //將下載資訊從下載管理員中刪除
            mDownloadManager.remove(downloadId);

        }
    };

}
