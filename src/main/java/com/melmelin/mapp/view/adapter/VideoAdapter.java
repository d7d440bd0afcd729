/*
 * Supplies the rows of an Android list or grid of videos and lets that list be narrowed by a text
 * search. The constructor copies the given list into a working list and drops the entry whose id
 * matches the cover video; getCount, getItem and getView all read that working list. getView
 * inflates a layout chosen by the view type, keeps the row's child views in a ViewTag stored on
 * the row, then binds the title, the HTML description, a YouTube thumbnail and the hot mark. It
 * also wires the play, share, collection and download buttons, whose state is read from local
 * storage each time a row is bound. ItemFilter searches the original list, and its results replace
 * the working list before the view is notified; the context must be a BaseActivity because several
 * steps cast it.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.VideoActivity;
import com.melmelin.mapp.view.activity.VideoOnlyActivity;
import com.melmelin.mapp.view.activity.VideoYoutubeActivity;

import java.util.List;
import java.util.Vector;

public class VideoAdapter extends BaseAdapter implements Filterable {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Compared with VideoActivity.VIEW_GRID and VIEW_LIST to pick both the row layout and the
     * thumbnail sizing.
     */
    private int mViewType = 1;
    /**
     * mOriginalVideoList is the caller's list, kept by reference, and is the source for every
     * filter pass; mVideoList is what the adapter shows and is later replaced by filter results.
     */
    private List<Video> mOriginalVideoList, mVideoList;
    private ImageLoader mImageLoader;
    private Video mCoverVideo;
    /**
     * Holds the tag of the row being bound at the moment; getView sets it before any binding, and
     * initView writes into it.
     */
    private VideoAdapter.ViewTag mViewTag;

    private VideoAdapter() {
    }

    private VideoAdapter(Context c, int viewType, List<Video> videoList, Video coverVideo) {
        Log.d(TAG, "VideoAdapter start");
        mContext = c;
        mViewType = viewType;
        mOriginalVideoList = videoList;
        mCoverVideo = coverVideo;
        // The copy goes into a new Vector, so removing the cover entry below leaves the caller's
        // list untouched.
        mVideoList = new Vector<>();
        mVideoList.addAll(mOriginalVideoList);
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));
        // the cover video is shown separately, so leave it out of the list
        for (int i = 0; i < mVideoList.size(); i++) {
            Log.d(TAG, "mCoverVideo=" + mCoverVideo);
            // Ids are compared with ==, and the break means only the first match is removed: with
            // ids 5, 7, 9 and cover id 7, the shown list is 5, 9 and getCount returns 2.
            if(mCoverVideo!=null && mCoverVideo.id==mVideoList.get(i).id){
                Log.d(TAG, "mCoverVideo.id=" + mCoverVideo.id);
                Log.d(TAG, "((Video)mVideoList.get(i)).id=" + mVideoList.get(i).id);
                mVideoList.remove(i);
                break;
            }
        }
        Log.d(TAG, "mVideoList.size()=" + mVideoList.size());
    }

    @Override
    public int getCount() {
        return mVideoList == null ? 0 : mVideoList.size();
    }

    @Override
    public Video getItem(int position) {
        return mVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView start");
        // A new row is inflated and gets a new tag; a recycled row reuses its tag, so the lookups
        // and sizing in initView run once per row view.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(mContext);
            switch (mViewType) {
                case VideoActivity.VIEW_GRID:
                    convertView = li.inflate(R.layout.item_video, null);
                    break;
                case VideoActivity.VIEW_LIST:
                    convertView = li.inflate(R.layout.item_video_list, null);
                    break;
                default:
                    break;
            }
            mViewTag = new VideoAdapter.ViewTag();
            initView(convertView);
            convertView.setTag(mViewTag);
        } else {
            mViewTag = (VideoAdapter.ViewTag) convertView.getTag();
        }

        final Video video = mVideoList.get(position);

        // When the video is not hot, the mark is hidden again, so a recycled row that showed a hot
        // mark for an earlier video does not keep it.
        mViewTag.imgMark.setVisibility(View.VISIBLE);
        if (video.hot_prod) {
            mViewTag.imgMark.setVisibility(View.VISIBLE);
            mViewTag.imgMark.setImageResource(R.mipmap.mark_hot);
        } else {
            mViewTag.imgMark.setVisibility(View.GONE);
        }

        mViewTag.titleTv.setText(video.title);

        mViewTag.descTv.setText(Html.fromHtml(video.content));
        // The thumbnail URL is built from the YouTube id, and the options carry no_data_w as the
        // fallback image.
        mImageLoader.displayImage(API.getYoutubeThumb(video.youtubeid).toString(), mViewTag.imgPhoto, InitImageLoader.getOptions(R.mipmap.no_data_w));

        // Listeners are set again on every bind, so each one captures the video now shown in the
        // row, not the one bound when the view was created.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Video.onItemClick(video);
            }
        });

        mViewTag.rpShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The share action runs 100 ms after the tap; it logs an analytics event through
                // the activity and then calls Video.onShareClick with the activity's site id.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity)mContext).sendFirbaseEventData("\u4f01\u696d\u5f71\u7247", "\u5217\u8868\u5f71\u7247\u9023\u7d50\u5206\u4eab");
                        Video.onShareClick(mContext, video, ((BaseActivity) mContext).mSiteid);
                    }
                }, 100);
            }
        });


        // A collection record found for this site id and video id means the video is already
        // collected.
        CollectionContent cc = CollectionContent.queryByPid(CollectionContent.getDao(mContext), BaseActivity.mSiteid, video.id);
        if (cc != null) {
            Video.showCollectionClickedUI(mContext, mViewTag.rpCollection, true);
        } else {
            Video.showCollectionNonClickedUI(mContext, mViewTag.rpCollection, false);
        }
        mViewTag.rpCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is looked up again at tap time because it may have changed since
                // binding; the flag passed on is true when no record exists and false when one
                // does.
                CollectionContent cc = CollectionContent.queryByPid(CollectionContent.getDao(mContext), BaseActivity.mSiteid, video.id);
                if (cc == null) {
                    Video.onCollectionClick(mContext, v, video, true);
                } else {
                    Video.onCollectionClick(mContext, v, video, false);
                }
            }
        });


        Log.d(TAG, "下載 video.id=" + video.id);
        // A non-null file from Video.getVideoFile marks the video as downloaded.
        if (Video.getVideoFile(video.id) != null) {
            Video.showDownloadClickedUI(mViewTag.rpDownload, false);
        } else {
            Video.showDownloadNonClickedUI(mContext, mViewTag.rpDownload, false);
        }
        mViewTag.rpDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "rpDownload onClick=" + video.id);
                // The file is checked again at tap time; with no file, the flag passed on is true,
                // otherwise false, and each branch logs its own analytics event.
                if (Video.getVideoFile(video.id) == null) {
                    ((BaseActivity)mContext).sendFirbaseEventData("\u4f01\u696d\u5f71\u7247", "\u5217\u8868\u5f71\u7247\u4e0b\u8f09");
                    Log.d(TAG, "下載檔案 video.id=" + video.id);
                    Video.onDownloadClick(mContext, v, video, true);
                } else {
                    ((BaseActivity)mContext).sendFirbaseEventData("\u4f01\u696d\u5f71\u7247", "\u5217\u8868\u5f71\u7247\u79fb\u9664\u4e0b\u8f09");
                    Video.onDownloadClick(mContext, v, video, false);
                }
            }
        });

        mViewTag.playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SiteData sd = SiteData.queryFirst(SiteData.getDao(mContext), ((BaseActivity) mContext).mSiteid);
                // The check applies only when site data exists and limit_watch_enable is set. A
                // non-empty member_auth then requires a logged-in member whose group_id is in it:
                // with member_auth [2, 3], a member in group 4 gets the warning and nothing plays,
                // while an empty list lets anyone play.
                if (sd != null && sd.limit_watch_enable) {
                    if (video.member_auth != null && video.member_auth.size() > 0) {
                        Member m = Config.getInstance(mContext).getMember();
                        if (m == null || !video.member_auth.contains(m.group_id)) {
                            WarningAlert.showWarningAlert(mContext, mContext.getString(R.string.warning), mContext.getString(R.string.limit_watch));
                            return;
                        }
                    }
                }
                // play the downloaded file if there is one, otherwise stream from YouTube
                if (Video.getVideoFile(video.id) == null) {
                    Intent it = new Intent(mContext, VideoYoutubeActivity.class);
                    it.putExtra("youtube_id", video.youtubeid);
                    mContext.startActivity(it);
                } else {
                    Intent it = new Intent(mContext, VideoOnlyActivity.class);
                    it.putExtra("video_id", video.id);
                    mContext.startActivity(it);
                }
            }
        });

        return convertView;
    }

    /**
     * The constructors are private, so this factory is the only way to build an adapter.
     */
    public static VideoAdapter getInstance(Context c, int viewType, List<Video> videoList, Video coverVideo) {
        return new VideoAdapter(c, viewType, videoList, coverVideo);
    }

    /**
     * Fills the current mViewTag from a newly inflated row, so getView must create the tag before
     * calling it.
     */
    private void initView(View v) {
        Log.d(TAG, "initView start");
        mViewTag.imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
        mViewTag.titleTv = (TextView) v.findViewById(R.id.titleTv);
        mViewTag.imgMark = (ImageView) v.findViewById(R.id.imgMark);
        mViewTag.descTv = (TextView) v.findViewById(R.id.descTv);
        mViewTag.rpDownload = (RippleView) v.findViewById(R.id.rpDownload);

        mViewTag.rpCollection = (RippleView) v.findViewById(R.id.rpCollection);
        mViewTag.rpShare = (RippleView) v.findViewById(R.id.rpShare);
        mViewTag.playImg = (ImageView) v.findViewById(R.id.playImg);
        // The activity supplies the text sizes: level 1 for the title and level 2 for the
        // description.
        mViewTag.titleTv.setTextSize(((BaseActivity)mContext).getTextSize(1));
        mViewTag.descTv.setTextSize(((BaseActivity)mContext).getTextSize(2));
        switch (mViewType) {
            case VideoActivity.VIEW_GRID:
                // Fits two thumbnails and three margins across the screen. With a width of 1080 px
                // and a margin of 24 px, the width is (1080 - 72) / 2 = 504; the height is 504 /
                // 16 * 9, and since integer division truncates first, that gives 31 * 9 = 279.
                mViewTag.imgPhoto.getLayoutParams().width = (mContext.getResources().getDisplayMetrics().widthPixels - mContext.getResources().getDimensionPixelSize(R.dimen.bg_margin) * 3) / 2;
                mViewTag.imgPhoto.getLayoutParams().height = mViewTag.imgPhoto.getLayoutParams().width / 16 * 9;

                // description area is three lines high
                float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,((BaseActivity)mContext).getTextSize(2),mContext.getResources().getDisplayMetrics());
                // applyDimension turns the sp text size into pixels using the display metrics, and
                // the cast truncates the three-line height to whole pixels.
                mViewTag.descTv.getLayoutParams().height = (int)(dp * 3.0);
                break;
            case VideoActivity.VIEW_LIST:
                // The thumbnail takes half the screen width: 1080 px gives 540 wide and 540 / 16 *
                // 9 = 33 * 9 = 297 high.
                mViewTag.imgPhoto.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels / 2;
                mViewTag.imgPhoto.getLayoutParams().height = mViewTag.imgPhoto.getLayoutParams().width / 16 * 9;
                break;
            default:
                break;
        }
        // Buttons are hidden only when site data exists and its flag is false; with no site data
        // both stay visible. Because this runs in initView, it applies only when a row view is
        // first created.
        SiteData sd = SiteData.queryFirst(SiteData.getDao(mContext),((BaseActivity)mContext).mSiteid);
        if(sd!=null && !sd.collection_enable){
            mViewTag.rpCollection.setVisibility(View.GONE);
        }
        if(sd!=null && !sd.download_enable){
            mViewTag.rpDownload.setVisibility(View.GONE);
        }
    }

    private class ViewTag {
        ImageView imgPhoto;
        TextView titleTv;
        ImageView imgMark;
        TextView descTv;
        RippleView rpCollection, rpShare, rpDownload;
        ImageView playImg;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new ItemFilter.
        Filter newFilter = new ItemFilter();
        return newFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching ignores case: a video is kept when its title or content contains the
            // lower-cased query.
            String filterString = constraint.toString().toLowerCase();

            List<Video> newList = new Vector<Video>();

            // The search always starts from the original list, so a narrower query does not build
            // on the results of the one before it.
            List<Video> list = mOriginalVideoList;

            Log.d(TAG, "filterString=" + filterString);
            for (Video vd : list) {

                if (vd.title.toLowerCase().contains(filterString) || vd.content.toLowerCase().contains(filterString)) {
                    newList.add(vd);
                }
            }


            // The cover video is dropped only for an empty query, so a search can return the cover
            // video even though the unfiltered list hides it.
            if (constraint.length() == 0) {
                for (int i = 0; i < newList.size(); i++) {
                    if (mCoverVideo != null && mCoverVideo.id == newList.get(i).id) {
                        newList.remove(i);
                    }
                }
            }
            Log.d(TAG, "newList.size()=" + newList.size());

            FilterResults results = new FilterResults();
            results.count = newList.size();
            results.values = newList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d(TAG, "publishResults start");
            // The Android Filter runs performFiltering off the UI thread and publishResults on it.
            // The cast holds because performFiltering always builds a Vector.
            mVideoList = (Vector<Video>) results.values;
            notifyDataSetChanged();
        }

    }
}
