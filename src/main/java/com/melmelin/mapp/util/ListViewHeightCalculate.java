/*
 * Sets the layout height of a list, grid or expandable list to the summed measured heights of its
 * adapter's rows plus divider or spacing allowances. Each row view is created fresh through the
 * adapter, with no recycled view, and measured with measure(0, 0), which is unbounded in both
 * directions. A missing adapter leaves the height unchanged.
 */
package com.melmelin.mapp.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;

public class ListViewHeightCalculate {
    private final String TAG = getClass().getSimpleName();

    /**
     * 取得 ListView Adapter 高度
     */
    public static void setListViewHeight(ListView list) {
        list.clearFocus();
        // The adapter is cast to BaseAdapter, so other ListAdapter types throw here;
        // setListViewHeightBasedOnChildren accepts any ListAdapter.
        BaseAdapter listAdapter = (BaseAdapter) list.getAdapter();
        if(listAdapter == null) {
            return;
        }
        int listHeight = 0;

        for(int i = 0; i < listAdapter.getCount(); i++){
            View item = listAdapter.getView(i, null, list);
            item.measure(0, 0);
            Log.d("ListViewHeightCalculate", "listItem.getMeasuredHeight()=" + item.getMeasuredHeight());
            listHeight += item.getMeasuredHeight();
        }

        // Adds 1.5 dividers per row rather than one per gap. For example, 4 rows of 100 px with 2
        // px dividers give 400 + 1.5×8 = 412, where setListViewHeightBasedOnChildren gives 406.
        // The existing LayoutParams are changed in place without calling setLayoutParams.
        list.getLayoutParams().height = (int) (listHeight + (1.5 * (listAdapter.getCount() * list.getDividerHeight())));
    }

    /**
     * 取得 GridView Adapter 高度
     */
    public static void setGridViewHeight(GridView gridView,int columnNum){
        BaseAdapter listAdapter = (BaseAdapter) gridView.getAdapter();
        if(listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int size;
        // The row count is the item count divided by columnNum, rounded up: 7 items in 3 columns
        // give 3 rows. A columnNum of 0 throws ArithmeticException.
        if(gridView.getCount() % columnNum > 0)
            size = gridView.getCount() / columnNum + 1;
        else
            size = gridView.getCount() / columnNum;

        for(int i = 0; i < size; i++){
            // Only adapter positions 0 to rows-1 are measured, one per row, so each row's height
            // comes from a single item. Vertical spacing is added once per row, including the last
            // row.
            View item = listAdapter.getView(i, null, gridView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                totalHeight += gridView.getVerticalSpacing();
            } else {
                // Before JELLY_BEAN the private field is read instead of calling
                // getVerticalSpacing. getDeclaredField looks only at the runtime class, so for a
                // GridView subclass it fails, the error is logged, and that row's spacing is
                // skipped.
                try {
                    // 反射： 取得 GridView mVerticalSpacing 項目
                    Field f = gridView.getClass().getDeclaredField("mVerticalSpacing");
                    f.setAccessible(true);
                    totalHeight += f.getInt(gridView);
                } catch (Exception e) {
                    Log.e("setGridViewHeight", "Exception e=" + e.toString());
                }
            }
        }

        gridView.getLayoutParams().height = totalHeight;
    }

    /**
     * 取得 ExpandableListView Adapter 高度
     */
    public static void setExListViewHeightBasedOnGroup(ExpandableListView exListView, int position) {
        ExpandableListAdapter listAdapter = exListView.getExpandableListAdapter();
        if(listAdapter == null) {
            return;
        }

        int groupHeight = 0;
        for(int i = 0; i < listAdapter.getGroupCount(); i++){
            // Every group header is measured as expanded.
            View listItem = listAdapter.getGroupView(i, true, null, exListView);
            listItem.measure(0, 0);
            groupHeight += listItem.getMeasuredHeight();
        }

        // 取得 childCount 數量
        int childCountHeight = 0;
        ViewGroup.LayoutParams params = exListView.getLayoutParams();

        // position names the one group whose children are counted; a negative value counts headers
        // only. For example, 3 headers of 50 px with 1 px dividers, plus group 0 holding 2
        // children of 40 px, give 150 + 2 + 80 + 1 = 233.
        if(position >= 0){
            for(int i = 0; i < listAdapter.getChildrenCount(position); i++){
                // Each child row of the expanded group is measured.
                View listItem = listAdapter.getChildView(position, i, i == listAdapter.getChildrenCount(position) - 1, null, exListView);
                listItem.measure(0, 0);
                childCountHeight += listItem.getMeasuredHeight();
            }
            params.height = groupHeight + (exListView.getDividerHeight() * (listAdapter.getGroupCount() - 1)) +
                    childCountHeight + (exListView.getDividerHeight() * (listAdapter.getChildrenCount(position) - 1));
        }else{
            params.height = groupHeight + (exListView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        }

        exListView.setLayoutParams(params);
    }

    /**
     * 設定 ListView Adapter 高度
     */
    public static void setListViewHeightBasedOnChildren(ListView list) {
        ListAdapter listAdapter = list.getAdapter();
        if(listAdapter == null) {
            return;
        }
        int listHeight = 0;
        for(int i = 0; i < listAdapter.getCount(); i++){
            View child = listAdapter.getView(i, null, list);
            child.measure(0, 0);
            listHeight += child.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // One divider is counted for each gap between rows, so count-1 dividers in total.
        params.height = listHeight + (list.getDividerHeight() * (listAdapter.getCount() - 1));
        list.setLayoutParams(params);
    }

}
