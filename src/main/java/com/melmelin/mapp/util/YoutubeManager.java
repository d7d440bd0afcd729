package com.melmelin.mapp.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.andexert.library.RippleView;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.thread.NetWorkGET;
import com.melmelin.mapp.view.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a video for offline viewing: asks the video-info service (R.string.video_info_domain)
 * for the stream options of its YouTube id and downloads one into the video folder.
 */
public class YoutubeManager {
    private static final String TAG = "YoutubeManager";

    /**
     * GET {video_info_domain}info?video_id=<youtubeid>; the reply is handled on the main thread.
     */
    public static void parseVideo(Context context, Video video, View view) {
        // Encoding the id keeps characters such as '&' or spaces from breaking the query string.
        Uri uri = Uri.parse(context.getString(R.string.video_info_domain) + "info?video_id=" + Uri.encode(video.youtubeid));
        NetWorkGET.getInstance(new VideoInfoHandler(context, video, view), uri, 0, video.id).start();
    }

    private static class VideoInfoHandler extends Handler {
        private Context mContext;
        private Video mVideo;
        private View mView;

        VideoInfoHandler(Context context, Video video, View view) {
            // Bound to the main looper so the reply can show dialogs and touch mView whichever
            // thread NetWorkGET answers on.
            super(Looper.getMainLooper());
            mContext = context;
            mVideo = video;
            mView = view;
        }

        @Override
        public void handleMessage(Message msg) {
            // Stays empty unless the server itself reports failure. Bad JSON, a missing result, no
            // usable option or any other message code all fall through to the generic server_error
            // alert.
            String errMsg = "";
            try {
                if (msg.what == BaseActivity.GET_JSON_FINISHEHED) {
                    JSONObject json = new JSONObject(msg.getData().getString(NetWorkGET.TAG_JSONOBJ));
                    if ("success".equals(json.optString("status"))) {
                        JSONObject option = pickOption(json.getJSONArray("result"));
                        if (option != null) {
                            // A missing "format" is taken as mp4 and also becomes the file
                            // extension.
                            download(option.getString("url"), option.optString("format", "mp4"));
                            // Returning here is the only way to skip the warning alert below.
                            return;
                        }
                    } else {
                        errMsg = json.optString("error_msg");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "handleMessage e=" + e.toString());
            }
            WarningAlert.showWarningAlert(mContext, mContext.getString(R.string.warning),
                    errMsg.length() > 0 ? errMsg : mContext.getString(R.string.server_error));
        }

        /**
         * Saves the stream as <video id>.<format> in the video folder, the name Video.getVideoFile
         * looks for; DownloadService sends the video-success broadcast for the "video" folder.
         */
        private void download(String url, String format) {
            Log.d(TAG, "download id=" + mVideo.id + ", url=" + url);
            Video.showDownloadingUI(mContext, (RippleView) mView, true);

            // Listed under model 19 so deleting the company's data removes the file too.
            DownloadContent downloadContent = new DownloadContent();
            downloadContent.id = mVideo.id;
            downloadContent.site = mVideo.site;
            downloadContent.modelid = BaseActivity.MODEL_VIDEO;
            downloadContent.video = mVideo;
            DownloadContent.insert(DownloadContent.getDao(mContext), downloadContent);

            FileManager.downloadFile(mContext, mVideo.title, Video.dir_name, url, mVideo.id + "." + format, false);
        }
    }

    /**
     * The mp4 option with the highest resolution, else the first option.
     */
    private static JSONObject pickOption(JSONArray options) {
        JSONObject best = null;
        int bestHeight = -1;
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            // Entries that are not objects or have an empty url can never be picked, not even as
            // the fallback.
            if (option == null || option.optString("url").length() == 0) continue;
            // The first usable entry is kept as the fallback, even if it is not mp4.
            if (best == null) best = option;
            if (!"mp4".equals(option.optString("format"))) continue;
            // Keeps only the digits, with a leading "0" so an empty resolution parses as 0. For
            // example "720p" gives "0720", which is 720. Too many digits throws
            // NumberFormatException, which ends in handleMessage's catch and the server_error
            // alert.
            int height = Integer.parseInt("0" + option.optString("resolution").replaceAll("\\D", ""));
            // Strict '>' keeps the first of equal heights. Since bestHeight starts at -1, any mp4,
            // even one of height 0, replaces a non-mp4 fallback.
            if (height > bestHeight) {
                best = option;
                bestHeight = height;
            }
        }
        // Null only when no entry has a url; the caller then shows server_error.
        return best;
    }
}
