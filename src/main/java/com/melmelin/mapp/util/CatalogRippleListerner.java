/*
 * Click handler for a RippleView button that toggles a catalog between added and removed, as a
 * collection entry or as a download, and reports each change to a CatalogBtClickListener. The
 * button's state is read from its children's visibility: a hidden child 1 means "add" for
 * collections, and a hidden child 2 means "add" for downloads. In download mode, a visible child 1
 * blocks both actions with a loading toast. Adding can be refused when the site limits viewing to
 * member groups. Without setCatalog, clicks only change the views.
 */
package com.melmelin.mapp.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.view.activity.BaseActivity;

public class CatalogRippleListerner implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private CatalogBtClickListener mParent;
    private Catalog mCatalog;
    /**
     * TAG_DOWNLOAD selects the download layout; any other value, including TAG_COLLECTION, takes
     * the collection path.
     */
    private int mTagType = 0;
    public static final int TAG_COLLECTION = 1;
    public static final int TAG_DOWNLOAD = 2;
    private Context mContext;

    public interface CatalogBtClickListener {
        public void onCatalogBtClickAdd(int type, Catalog catalog);
        public void onCatalogBtClickRemove(int type, Catalog catalog);
    }

    public CatalogRippleListerner(Context context,int type, CatalogBtClickListener parent) {
        mParent = parent;
        mContext = context;
        mTagType = type;
    }

    /**
     * Each call returns a new listener, so each button keeps its own catalog.
     */
    public static CatalogRippleListerner getInstance(Context context, int type ,CatalogBtClickListener parent) {
        return new CatalogRippleListerner(context, type, parent);
    }

    public void setCatalog(Catalog catalog) {
        mCatalog = catalog;
    }

    @Override
    public void onClick(final View view) {
        if((mTagType == TAG_DOWNLOAD && ((RippleView) view).getChildAt(2).getVisibility() == View.GONE) ||
                (mTagType != TAG_DOWNLOAD && ((RippleView) view).getChildAt(1).getVisibility() == View.GONE)) {
            Log.d(TAG , "onClick 加入");

            // In download mode the button is in the add branch when child 2 is hidden, but a
            // visible child 1 still stops the add and shows the loading toast.
            if(mTagType == TAG_DOWNLOAD && ((RippleView) view).getChildAt(1).getVisibility() == View.VISIBLE) {
                Toast.makeText(mContext , mContext.getString(R.string.loading) , Toast.LENGTH_SHORT).show();
                return;
            }

            // 判斷是否開啟專屬會員觀看功能
            Dao<SiteData, Integer> siteDao = SiteData.getDao(mContext);
            // mContext is cast to BaseActivity to read its site id, so this listener fails with a
            // context of any other type.
            SiteData siteData = SiteData.queryFirst(siteDao, ((BaseActivity) mContext).mSiteid);

            if (mCatalog != null) {
                // The restriction applies only when the site flag is on and the catalog lists at
                // least one group. In that case, a logged-out user or a member whose group_id is
                // not in member_auth gets the warning, and neither the listener nor the views
                // change.
                if (siteData != null && siteData.limit_watch_enable && mCatalog.member_auth != null && mCatalog.member_auth.size() > 0) {
                    Member member = Config.getInstance(mContext).getMember();
                    if (member == null || !mCatalog.member_auth.contains(member.group_id)) {
                        WarningAlert.showWarningAlert(mContext, mContext.getString(R.string.warning), mContext.getString(R.string.limit_download));
                        return;
                    }
                }

                mParent.onCatalogBtClickAdd(mTagType, mCatalog);
            }

            ((RippleView) view).getChildAt(1).setVisibility(View.VISIBLE);
            // 動畫效果
            final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.item_bt_show);
            ((RippleView) view).getChildAt(1).startAnimation(animation);
            // Child 0 is hidden 100 ms later, after child 1 has started its show animation. This
            // visual switch also runs when no catalog was set.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((RippleView) view).getChildAt(0).setVisibility(View.GONE);
                }
            }, 100);
        }else {
            Log.d(TAG , "onClick 刪除");
            // Removing is blocked the same way while a download shows child 1. Otherwise the
            // listener is told before any view changes.
            if(mTagType == TAG_DOWNLOAD && ((RippleView) view).getChildAt(1).getVisibility() == View.VISIBLE) {
                Toast.makeText(mContext , mContext.getString(R.string.loading) , Toast.LENGTH_SHORT).show();
                return;
            }

            if(mCatalog != null) {
                mParent.onCatalogBtClickRemove(mTagType, mCatalog);
            }

            // Only collections swap back to child 0 here; in download mode the remove path leaves
            // the children as they are.
            if (mTagType != TAG_DOWNLOAD) {
                ((RippleView) view).getChildAt(1).setVisibility(View.GONE);

                ((RippleView) view).getChildAt(0).setVisibility(View.VISIBLE);
                // 動畫效果
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.item_bt_hide);
                ((RippleView) view).getChildAt(1).startAnimation(animation);
            }
        }
    }

}
