/*
 * Binds a list of Catalog records to RecyclerView rows in a grid or list layout, and lets the user
 * open, bookmark, download or delete each catalog. The constructor loads the site settings once
 * into mSiteData. Those settings decide whether the bookmark and download buttons show and whether
 * a tap must pass a member check. Each bind queries the collection table and the local catalog
 * folder to pick which child icon of the two RippleViews to show, and attaches
 * CatalogRippleListerner instances that call back into onCatalogBtClickAdd and
 * onCatalogBtClickRemove. ItemFilter narrows mOrignalCatalogVector by title or summary into
 * mCatalogVector, which every position lookup reads.
 */
package com.melmelin.mapp.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.CollectionContent;
import com.melmelin.mapp.model.DownloadContent;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.util.CatalogRippleListerner;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.FileManager;
import com.melmelin.mapp.util.InitImageLoader;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CatalogActivity;
import com.melmelin.mapp.view.activity.CatalogCategoryActivity;
import com.melmelin.mapp.view.activity.CatalogDetailActivity;
import com.melmelin.mapp.view.activity.MainActivity;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the click target for the row buttons and as its own Filterable. The hosting context must
 * be a BaseActivity, because binding, clicks and event sending all cast mContext to it.
 */
public class CatalogRvAdapter extends RecyclerView.Adapter implements CatalogRippleListerner.CatalogBtClickListener, Filterable {

    private final String TAG = this.getClass().getSimpleName();

    private ImageLoader mImageLoader;
    private Context mContext;
    /**
     * mOrignalCatalogVector holds the full list passed in and is the list that filtering scans.
     * mCatalogVector is the list shown and indexed by position. Both start as the same object
     * until a filter result replaces mCatalogVector.
     */
    private List<Catalog> mCatalogVector, mOrignalCatalogVector;
    /**
     * Site settings for BaseActivity.mSiteid, read once in the constructor. When no row is found
     * it stays null: the download button is then hidden on bind, the bookmark button stays shown,
     * and taps skip the member check.
     */
    private SiteData mSiteData;

    private ItemFilter mItemFilter;

    /**
     * Pixel size for grid cards, applied only when mViewType is VIEW_GRID.
     */
    private int mThumbWidth = 0;
    private int mThumbHeight = 0;

    /**
     * Compared with CatalogActivity.VIEW_GRID and VIEW_LIST in view creation, binding and holder
     * setup. It is fixed for the adapter's lifetime once the constructor sets it.
     */
    private int mViewType = 1;

    /**
     * Implemented by a hosting context that rebuilds its own list after downloaded files are
     * deleted. When the host does not implement it, the adapter calls notifyDataSetChanged itself.
     */
    public interface ResetAdapter {
        void onResetAdapter();
    }

    public static CatalogRvAdapter getInstance(Context cxt, List<Catalog> catalogList, int viewType, int thumbWidth, int thumbHeight) {
        return new CatalogRvAdapter(cxt, catalogList, viewType, thumbWidth, thumbHeight);
    }

    public CatalogRvAdapter(Context context, List<Catalog> CatalogVector, int viewType, int thumbWidth, int thumbHeight) {
        mContext = context;
        mCatalogVector = mOrignalCatalogVector = CatalogVector;

        // init runs on the shared ImageLoader singleton each time an adapter is built, using the
        // configuration from InitImageLoader.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(InitImageLoader.getImgConfig(mContext));

        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;

        mViewType = viewType;

        mItemFilter = new ItemFilter();

        // The site row is read once here, so later changes to the site settings reach rows only
        // through a new adapter.
        Dao<SiteData, Integer> siteDataDao = SiteData.getDao(mContext);
        mSiteData = SiteData.queryFirst(siteDataDao, BaseActivity.mSiteid);
    }

    /**
     * The position indexes the filtered list, not the original list.
     */
    public Catalog getItem(int position) {
        return mCatalogVector.get(position);
    }

    /**
     * Callback for picture-based catalogs, which this adapter does not download itself.
     * onCatalogBtClickAdd hands them to the parent set through setDownloadPicParent.
     */
    public interface DownloadPic {
        public void onDownloadPic(Catalog item);
    }

    private DownloadPic mDownloadPicParent;

    /**
     * If no parent is set, a download tap on a picture catalog still records the DownloadContent
     * row but starts no transfer.
     */
    public void setDownloadPicParent(DownloadPic parent) {
        mDownloadPicParent = parent;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        // The layout is chosen by mViewType for every row, not by the viewType argument. VIEW_GRID
        // inflates the card layout and VIEW_LIST inflates the list layout.
        switch (mViewType) {
            case CatalogActivity.VIEW_GRID:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_catalog_rv, viewGroup, false);
                break;
            case CatalogActivity.VIEW_LIST:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_catalog_list, viewGroup, false);
                break;
            default:
                break;
        }
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Catalog cur_Catalog = mCatalogVector.get(position);
        Log.d(TAG, "catalog.thumb=" + cur_Catalog.thumb);
        // The thumbnail is loaded into the row's image view with display options built from the
        // no_data_h drawable.
        mImageLoader.displayImage(cur_Catalog.thumb, ((ItemViewHolder) viewHolder).thumb, InitImageLoader.getOptions(R.mipmap.no_data_h));
        // A null or empty title hides the title view so it takes no space. Recycled rows need both
        // branches to reset the visibility.
        if (cur_Catalog.title != null && cur_Catalog.title.length() > 0) {
            ((ItemViewHolder) viewHolder).title.setVisibility(View.VISIBLE);
            ((ItemViewHolder) viewHolder).title.setText(cur_Catalog.title);
        } else {
            ((ItemViewHolder) viewHolder).title.setVisibility(View.GONE);
        }
        switch (mViewType) {
            case CatalogActivity.VIEW_GRID:
                ((ItemViewHolder) viewHolder).title.setTextSize(((BaseActivity) mContext).getTextSize(2));
                break;
            case CatalogActivity.VIEW_LIST:
                ((ItemViewHolder) viewHolder).title.setTextSize(((BaseActivity) mContext).getTextSize(1));
                ((ItemViewHolder) viewHolder).summery.setTextSize(((BaseActivity) mContext).getTextSize(1));
                // The separator line is hidden for the first row only, so no line sits above the
                // top item. Both branches set visibility because a holder used at position 0 may
                // be reused further down.
                if (position == 0) {
                    ((ItemViewHolder) viewHolder).lineImg.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) viewHolder).lineImg.setVisibility(View.VISIBLE);
                }
                ((ItemViewHolder) viewHolder).summery.setText(cur_Catalog.summary);
                break;
            default:
                break;
        }
        Dao<CollectionContent, Integer> collcetionContentDao = CollectionContent.getDao(mContext);

        // A collection row for this site and catalog id means the catalog is bookmarked. Child 1
        // of rpCollection is then shown and child 0 hidden; when there is no row the visibilities
        // are reversed.
        CollectionContent cur_CollectionContent = CollectionContent.queryByPid(collcetionContentDao, BaseActivity.mSiteid, cur_Catalog.id);
        if (cur_CollectionContent != null) {
            ((ItemViewHolder) viewHolder).rpCollection.getChildAt(1).setVisibility(View.VISIBLE);
            ((ItemViewHolder) viewHolder).rpCollection.getChildAt(0).setVisibility(View.GONE);
        } else {
            ((ItemViewHolder) viewHolder).rpCollection.getChildAt(1).setVisibility(View.GONE);
            ((ItemViewHolder) viewHolder).rpCollection.getChildAt(0).setVisibility(View.VISIBLE);
        }
        // A new listener is made on every bind and tied to this row's catalog, so a recycled
        // holder reports the catalog it currently shows.
        CatalogRippleListerner catalogRippleListerner = CatalogRippleListerner.getInstance(mContext, CatalogRippleListerner.TAG_COLLECTION, this);
        catalogRippleListerner.setCatalog(cur_Catalog);
        ((ItemViewHolder) viewHolder).rpCollection.setOnClickListener(catalogRippleListerner);

        // The download button shows only when all three hold: the site settings exist, downloads
        // are enabled for the site, and the catalog is marked downloadable.
        if (mSiteData != null && mSiteData.download_enable && cur_Catalog.is_download) {
            ((ItemViewHolder) viewHolder).rpDownload.setVisibility(View.VISIBLE);
        } else {
            ((ItemViewHolder) viewHolder).rpDownload.setVisibility(View.GONE);
        }

        File dir;
        File[] files;

        // Download state comes from the file system, not from the DownloadContent table. A PDF
        // catalog counts as downloaded when catalog/<id> holds any file, and a picture catalog
        // when catalog/<id>/b does. A catalog with neither uppdf nor pic counts as not downloaded.
        boolean is_exist = false;
        //pdf
        if (cur_Catalog.uppdf != null && cur_Catalog.uppdf.length() > 0) {
            String folder = "catalog/" + cur_Catalog.id;
            dir = new File(Config.getFilePath(folder));
            Log.d(TAG, "dir = " + dir.getPath());
            files = dir.listFiles();
            if (dir.exists() && files.length > 0) {
                is_exist = true;
            }
        } else if (cur_Catalog.pic != null && cur_Catalog.pic.length() > 0) {
            String folder = "catalog/" + cur_Catalog.id + "/b";
            dir = new File(Config.getFilePath(folder));
            Log.d(TAG, "dir = " + dir.getPath());
            files = dir.listFiles();
            if (dir.exists() && files.length > 0) {
                is_exist = true;
            }
        }

        // Child 2 of rpDownload marks a finished download and child 0 the idle state. Child 1 is
        // hidden in both branches.
        if (is_exist) {
            ((ItemViewHolder) viewHolder).rpDownload.getChildAt(2).setVisibility(View.VISIBLE);
            ((ItemViewHolder) viewHolder).rpDownload.getChildAt(1).setVisibility(View.GONE);
            ((ItemViewHolder) viewHolder).rpDownload.getChildAt(0).setVisibility(View.GONE);
        } else {
            ((ItemViewHolder) viewHolder).rpDownload.getChildAt(2).setVisibility(View.GONE);
            ((ItemViewHolder) viewHolder).rpDownload.getChildAt(1).setVisibility(View.GONE);
            ((ItemViewHolder) viewHolder).rpDownload.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // The download listener is bound the same way as the bookmark listener, per bind and per
        // catalog.
        CatalogRippleListerner downloadRippleListerner = CatalogRippleListerner.getInstance(mContext, CatalogRippleListerner.TAG_DOWNLOAD, this);
        downloadRippleListerner.setCatalog(cur_Catalog);
        ((ItemViewHolder) viewHolder).rpDownload.setOnClickListener(downloadRippleListerner);

    }

    /**
     * Looks up the row's views once per holder and sizes them for the current layout mode. The
     * whole row is the click target that opens the catalog.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView thumb, lineImg;
        private TextView title, summery;
        private RippleView rpCollection, rpDownload;
        private CardView outCdv;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // The row itself opens the detail screen. The two RippleViews get their own listeners
            // in onBindViewHolder.
            itemView.setOnClickListener(this);

            title = (TextView) itemView.findViewById(R.id.title);
            // Style 1 switches titles to the white text color; other styles keep the layout's
            // color.
            if (BaseActivity.mStyle == 1) {
                title.setTextColor(mContext.getResources().getColor(R.color.tx_white));
            }
            thumb = (ImageView) itemView.findViewById(R.id.imgThumb);

            rpCollection = (RippleView) itemView.findViewById(R.id.rpCollection);
            rpDownload = (RippleView) itemView.findViewById(R.id.rpDownload);

            outCdv = (CardView) itemView.findViewById(R.id.imgCdv);
            switch (mViewType) {
                case CatalogActivity.VIEW_GRID:
                    outCdv.getLayoutParams().width = mThumbWidth;
                    // Card height is the given thumb height minus bg_margin on both sides. For
                    // example, 300 px with a 10 px margin gives 280 px.
                    outCdv.getLayoutParams().height = (int) (mThumbHeight - (mContext.getResources().getDimension(R.dimen.bg_margin) * 2));
                    Log.d(TAG, "outCdv.getLayoutParams().width=" + outCdv.getLayoutParams().width);
                    break;
                case CatalogActivity.VIEW_LIST:
                    // lineImg and summery are looked up only in list mode. They stay null in grid
                    // mode, and only the VIEW_LIST bind branch touches them.
                    lineImg = (ImageView) itemView.findViewById(R.id.lineImg);
                    summery = (TextView) itemView.findViewById(R.id.summery);
                    // The separator spans the screen width minus bg_margin on each side. For
                    // example, 1080 − 2 × 16 = 1048 px.
                    lineImg.getLayoutParams().width = (int) (mContext.getResources().getDisplayMetrics().widthPixels - (mContext.getResources().getDimension(R.dimen.bg_margin) * 2));
                    break;
                default:
                    break;
            }

            // The bookmark button is hidden only here, once per holder. The download button is
            // also set again on every bind by the same site switch plus the catalog's is_download
            // flag.
            if (mSiteData != null && !mSiteData.collection_enable) {
                rpCollection.setVisibility(View.GONE);
            }
            if (mSiteData != null && !mSiteData.download_enable) {
                rpDownload.setVisibility(View.GONE);
            }

        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick start");

            // getAdapterPosition indexes the currently filtered list, the same list the row was
            // bound from. It is NO_POSITION between a filter's new list and the next layout.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The row's catalog is read from mCatalogVector, so after filtering it matches what
            // the row displays.
            Catalog tmp_Catalog = mCatalogVector.get(getAdapterPosition());

            //  Permission Setting

            boolean is_permission = true;
            // Access is checked only when the site enables limited watching and the catalog lists
            // member groups. In that case a logged-in member passes only if their group_id is in
            // member_auth, and no logged-in member fails. For example, with member_auth [2, 5],
            // group 5 opens the detail screen and group 3 gets the warning.
            if (mSiteData != null && mSiteData.limit_watch_enable && tmp_Catalog.member_auth != null && tmp_Catalog.member_auth.size() > 0) {
                Member member = Config.getInstance(mContext).getMember();
                if (member != null) {
                    if (!tmp_Catalog.member_auth.contains(member.group_id)) {
                        is_permission = false;
                    }
                } else {
                    is_permission = false;
                }
            }
            if (is_permission) {
                Intent intent = new Intent(mContext, CatalogDetailActivity.class);
                // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                // The whole Catalog travels as a Serializable extra under the key "catalog".
                bundle.putSerializable("catalog", tmp_Catalog);
                intent.putExtras(bundle);

                mContext.startActivity(intent);
                ((BaseActivity) mContext).overridePendingTransition(R.anim.activity_enter, R.anim.activity_out);
            } else {
                WarningAlert.showWarningAlert(mContext, mContext.getString(R.string.warning), mContext.getString(R.string.limit_watch));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the count follows the last published filter.
        return mCatalogVector.size();
    }

    /**
     * Handles the add action reported by CatalogRippleListerner. The type picks the bookmark path
     * or the download path.
     */
    @Override
    public void onCatalogBtClickAdd(int type, Catalog tmp_Catalog) {
        switch (type) {
            case CatalogRippleListerner.TAG_COLLECTION:
                CollectionContent collcetionContent = new CollectionContent();
                collcetionContent.site = tmp_Catalog.site;
                collcetionContent.modelid = BaseActivity.MODEL_CATALOG;
                collcetionContent.id = tmp_Catalog.id;
                collcetionContent.catalog = tmp_Catalog;
                Dao<CollectionContent, Integer> collectionDao = CollectionContent.getDao(mContext);
                // The bookmark row is stored at once on tap. The view is not refreshed from here.
                CollectionContent.insert(collectionDao, collcetionContent);
                // MainActivity is tested before the two catalog activities, so a context matching
                // more than one class gets the first matching event label. Any other host sends no
                // event. The same pattern repeats for every event below.
                if (mContext instanceof MainActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "首頁型錄加入收藏");
                } else if (mContext instanceof CatalogCategoryActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "分類型錄加入收藏");
                } else if (mContext instanceof CatalogActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "列表型錄加入收藏");
                }
                break;
            case CatalogRippleListerner.TAG_DOWNLOAD:
                Log.d(TAG, "開始下載");
                // The DownloadContent row is written before any transfer starts, for PDF and
                // picture catalogs alike.
                DownloadContent downloadContent = new DownloadContent();
                downloadContent.site = BaseActivity.mSiteid;
                downloadContent.modelid = BaseActivity.MODEL_CATALOG;
                downloadContent.id = tmp_Catalog.id;
                downloadContent.catalog = tmp_Catalog;
                Dao<DownloadContent, Integer> downloadDao = DownloadContent.getDao(mContext);
                DownloadContent.insert(downloadDao, downloadContent);
                // A PDF wins when both uppdf and pic are set. It is fetched through FileManager
                // into catalog/<id>, the same folder that binding checks.
                if (tmp_Catalog.uppdf != null && tmp_Catalog.uppdf.length() > 0) {
                    Log.d(TAG, "下載pdf");
                    String folder = "catalog/" + tmp_Catalog.id;
                    FileManager.downloadFile(mContext, tmp_Catalog.title, folder, tmp_Catalog.uppdf, false);
                } else if (tmp_Catalog.pic != null && tmp_Catalog.pic.length() > 0) {
                    Log.d(TAG, "下載pic");
                    // The instanceof test also fails for null, so an unset parent skips the
                    // picture download without error.
                    if (mDownloadPicParent instanceof DownloadPic) {
                        Log.d(TAG, "下載pic onDownloadPic");
                        mDownloadPicParent.onDownloadPic(tmp_Catalog);
                    }
                }
                if (mContext instanceof MainActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "首頁型錄下載");
                } else if (mContext instanceof CatalogCategoryActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "分類型錄下載");
                } else if (mContext instanceof CatalogActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "列表型錄下載");
                }
                break;
        }
    }

    /**
     * Handles the remove action reported by CatalogRippleListerner for the bookmark or download
     * button.
     */
    @Override
    public void onCatalogBtClickRemove(int type, final Catalog tmp_Catalog) {
        switch (type) {
            case CatalogRippleListerner.TAG_COLLECTION:
                Dao<CollectionContent, Integer> collcetionContentDao = CollectionContent.getDao(mContext);
                // A bookmark is deleted immediately with no prompt, unlike a download.
                CollectionContent.deleteById(collcetionContentDao, BaseActivity.mSiteid, tmp_Catalog.id);

                if (mContext instanceof MainActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "首頁型錄移除收藏");
                } else if (mContext instanceof CatalogCategoryActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "分類型錄移除收藏");
                } else if (mContext instanceof CatalogActivity) {
                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "列表型錄移除收藏");
                }
                break;
            case CatalogRippleListerner.TAG_DOWNLOAD:
                // Deleting a download asks first. Everything below runs only on the positive
                // button; the negative button just closes the dialog.
                new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.warning))
                        .setMessage(mContext.getString(R.string.check_del))
                        .setPositiveButton(mContext.getString(R.string.check), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mContext instanceof MainActivity) {
                                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "首頁型錄移除下載");
                                } else if (mContext instanceof CatalogCategoryActivity) {
                                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "分類型錄移除下載");
                                } else if (mContext instanceof CatalogActivity) {
                                    ((BaseActivity) mContext).sendFirbaseEventData("電子型錄", "列表型錄移除下載");
                                }
                                Dao<DownloadContent, Integer> downloadDao = DownloadContent.getDao(mContext);
                                // The DownloadContent row is deleted before the files, whether or
                                // not any files are found.
                                DownloadContent.deleteById(downloadDao, BaseActivity.mSiteid, tmp_Catalog.id);

                                File dir;
                                boolean is_del = false;
                                File[] files;
                                //pdf
                                if (tmp_Catalog.uppdf != null && tmp_Catalog.uppdf.length() > 0) {
                                    String folder = "catalog/" + tmp_Catalog.id;
                                    dir = new File(Config.getFilePath(folder));
                                    files = dir.listFiles();
                                    if (dir.exists() && files.length > 0) {
                                        for (int i = 0; i < files.length; i++) {
                                            File file = new File(files[i].getPath());
                                            file.delete();
                                        }
                                        dir.delete();
                                        is_del = true;
                                    }
                                } else if (tmp_Catalog.pic != null && tmp_Catalog.pic.length() > 0) {
                                    // Picture catalogs keep their files one level down, for
                                    // example in catalog/<id>/b. Each subfolder that holds files
                                    // is emptied and removed. The top folder is removed only if at
                                    // least one subfolder was.
                                    String folder = "catalog/" + tmp_Catalog.id;
                                    dir = new File(Config.getFilePath(folder));
                                    files = dir.listFiles();
                                    if (dir.exists() && files.length > 0) {
                                        is_del = false;
                                        for (int i = 0; i < files.length; i++) {
                                            File file = new File(files[i].getPath());
                                            File[] files_sub;
                                            files_sub = file.listFiles();
                                            if (file.exists() && files_sub.length > 0) {
                                                for (int j = 0; j < files_sub.length; j++) {
                                                    File tmp_file = new File(files_sub[j].getPath());
                                                    tmp_file.delete();
                                                }
                                                file.delete();
                                                is_del = true;
                                            }
                                        }
                                        if (is_del) {
                                            dir.delete();
                                        }
                                    }
                                }

                                // Rows are refreshed only when some files were actually removed. A
                                // host implementing ResetAdapter rebuilds its own list instead of
                                // this adapter notifying itself.
                                if (is_del) {
                                    if (mContext instanceof ResetAdapter) {
                                        ((ResetAdapter) mContext).onResetAdapter();
                                    } else {
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.cancel), null).show();
                break;
        }
    }

    /**
     * mItemFilter is built in the constructor, so the null branch only matters if the field has
     * been cleared. Every caller shares one filter.
     */
    @Override
    public Filter getFilter() {
        Log.d(TAG, "getFilter start");
        if (mItemFilter == null) {
            mItemFilter = new ItemFilter();
        }
        Log.d(TAG, "mItemFilter=" + mItemFilter);
        return mItemFilter;
    }

    /**
     * Keeps catalogs whose title or summary contains the query, ignoring case. It always scans the
     * full original list, so each new query starts from every catalog, not from the last result.
     */
    private class ItemFilter extends Filter {

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the main
         * thread. Only the final list swap therefore touches the shown data.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.d(TAG, "performFiltering start");

            // The constraint must be non-null. An empty string matches every catalog that has a
            // non-null title or summary. For example, "ab" keeps the title "Lab Gear", because
            // "lab gear" contains "ab".
            String filterString = constraint.toString().toLowerCase();
            // A fresh Vector collects the matches, so filtering never changes the original list.
            List<Catalog> newList = new Vector<Catalog>();
            List<Catalog> tmp_Catalog_vector = mOrignalCatalogVector;
            Log.d(TAG, "mOrignalCatalogVector.size()=" + mOrignalCatalogVector.size());

            Log.d(TAG, "filterString=" + filterString);
            for (Catalog tmp_catalog : tmp_Catalog_vector) {
                if ((tmp_catalog.title != null && tmp_catalog.title.toLowerCase().contains(filterString)) || (tmp_catalog.summary != null && tmp_catalog.summary.toLowerCase().contains(filterString))) {
                    newList.add(tmp_catalog);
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
            // Swaps the displayed list. Positions, getItem and getItemCount then refer to the new
            // list until the next filter publishes.
            mCatalogVector = (List<Catalog>) results.values;
            notifyDataSetChanged();
        }
    }
}
