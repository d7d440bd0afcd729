/*
 * Feeds an ExpandableListView with question-and-answer items. Each QA becomes a group row showing
 * its title and exactly one child row that renders its content in a WebView. Group and child rows
 * are inflated from the same item_dash_menu layout, with a holder object stored as the view tag so
 * recycled rows skip re-inflation. Filtering through getFilter replaces mQAList with a subset of
 * mOriginalQAList, and notifyDataSetChanged makes the list re-read counts and views from the new
 * list.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.QA;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class QAExpandAdapter extends BaseExpandableListAdapter implements Filterable {
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;
    /**
     * mOriginalQAList holds the full list given to the constructor and is the only list filtering
     * reads. mQAList is what the list displays; it starts as that same list and is replaced by
     * each filter result.
     */
    private List<QA> mQAList, mOriginalQAList;

    /**
     * Scratch holders reused across calls. Each getGroupView or getChildView call overwrites them,
     * so they only describe the row currently being bound.
     */
    private GroupViewTag mGroupViewTag;
    private ChildViewTag mChildViewTag;

    private QAExpandAdapter(Context context, List<QA> QAList) {
        Log.d(TAG, "QAExpandAdapter start");

        mContext = context;
        mOriginalQAList = QAList;
        mQAList = QAList;
    }

    @Override
    public int getGroupCount() {
        Log.d(TAG, "getGroupCount start");

        return mQAList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Log.d(TAG, "getChildrenCount start");

        // Each question has a single child, its answer, so every group expands to one row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Log.d(TAG, "getGroup start");

        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Log.d(TAG, "getChild start");

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Log.d(TAG, "getGroupView start");

        if (convertView == null) {
            convertView = LayoutInflater
                    .from(mContext)
                    .inflate(R.layout.item_dash_menu, null);

            mGroupViewTag = new GroupViewTag();
            convertView.setTag(mGroupViewTag);
        } else {
            mGroupViewTag = (GroupViewTag) convertView.getTag();
        }

        // The title view is looked up again on every bind, so the holder saves the inflate but not
        // the findViewById. mContext must be a BaseActivity here, or the cast throws
        // ClassCastException.
        mGroupViewTag.titleTv = (TextView) convertView.findViewById(R.id.title);
        mGroupViewTag.titleTv.setTextSize(((BaseActivity) mContext).getTextSize(1));
        mGroupViewTag.titleTv.setText(mQAList.get(groupPosition).title);

        // 當使用深色版面時，字卡顏色白色
        if (BaseActivity.mStyle == 1) {
            mGroupViewTag.titleTv.setTextColor(mContext.getResources().getColor(R.color.tx_white));
        }

        mGroupViewTag.arrowImg = (ImageView) convertView.findViewById(R.id.arrowImg);
        mGroupViewTag.arrowImg.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.item_list_right_icon);

        // Since getChildrenCount returns 1, the arrow is shown here, pointing up while the group
        // is expanded and down while it is collapsed.
        if (getChildrenCount(groupPosition) > 0) {
            mGroupViewTag.arrowImg.setVisibility(View.VISIBLE);

            if (isExpanded) {
                mGroupViewTag.arrowImg.setImageResource(R.mipmap.arrow_top);
            } else {
                mGroupViewTag.arrowImg.setImageResource(R.mipmap.arrow_bottom);
            }
        } else {
            mGroupViewTag.arrowImg.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d(TAG, "getChildView start");

        if (convertView == null) {
            convertView = LayoutInflater
                    .from(mContext)
                    .inflate(R.layout.item_dash_menu, null);

            mChildViewTag = new ChildViewTag();
            convertView.setTag(mChildViewTag);
        } else {
            mChildViewTag = (ChildViewTag) convertView.getTag();
        }

        mChildViewTag.layoutOut = (LinearLayout) convertView.findViewById(R.id.layoutOut);
        // The container is cleared first because a recycled row still holds the WebView added on
        // its last bind. Without this, each reuse would stack another WebView under the old one.
        mChildViewTag.layoutOut.removeAllViews();

        int margin = (int) mContext.getResources().getDimension(R.dimen.bg_margin);

        // A fresh WebView is built on every bind and filled by WebActivity.loadDataToWv with the
        // answer's content. The container is padded by bg_margin on all four sides.
        mChildViewTag.contentWv = new WebView(mContext);
        mChildViewTag.layoutOut.setPadding(margin, margin, margin, margin);
        WebActivity.loadDataToWv(mContext, mChildViewTag.contentWv, mQAList.get(groupPosition).content);
        mChildViewTag.layoutOut.addView(mChildViewTag.contentWv);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        Log.d(TAG, "isChildSelectable start");

        return true;
    }

    @Override
    public Filter getFilter() {
        return new ItemFilter();
    }

    public static QAExpandAdapter getInstance(Context context, List<QA> QAList) {
        return new QAExpandAdapter(context, QAList);
    }

    private class GroupViewTag {
        TextView titleTv;
        ImageView arrowImg;
    }

    private class ChildViewTag {
        LinearLayout layoutOut;
        WebView contentWv;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the title: the constraint "Pay"
            // becomes "pay" and keeps a title like "How to pay?". An empty constraint matches
            // every item, because any string contains the empty string.
            String filterString = constraint.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            List<QA> mTempQAList = new ArrayList<>();

            Log.d(TAG, "filterString=" + filterString);

            // Scanning mOriginalQAList rather than mQAList means each new query starts from the
            // full list, so deleting characters can widen the results again.
            for (QA qa : mOriginalQAList) {
                if (qa.title.toLowerCase().contains(filterString)) {
                    mTempQAList.add(qa);
                }
            }

            filterResults.count = mTempQAList.size();
            filterResults.values = mTempQAList;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults filterResults) {
            // Android runs performFiltering on a worker thread and calls this method on the UI
            // thread afterwards, so the displayed list is only swapped here.
            mQAList = (List<QA>) filterResults.values;

            notifyDataSetChanged();
        }
    }

}
