/*
 * Backs the settings screen's expandable lists. Group titles come from mGroupList, and each
 * group's child titles are looked up in mChildMap by that title. mDataType, one of the DATA_TYPE
 * constants, picks which stored setting the child rows are checked against, and the row matching
 * the current value shows a dot. For the language type, setLangArrayList must supply one entry per
 * child, in child order, before child rows are bound; without it, no language row is marked.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SettingExpAdapter extends BaseExpandableListAdapter {

	/**
	 * Values for mDataType that select which Config value getChildView compares against.
	 */
	public final static int DATA_TYPE_LANGUAGE = 1;
	public final static int DATA_TYPE_UPDATE = 2;
	public final static int DATA_TYPE_TEXT_SIZE = 3;
	
	private final String TAG = this.getClass().getSimpleName();

	private Context mContext;
	private List<String> mGroupList;
	private Map<String, List<String>> mChildMap;

	/**
	 * Scratch holders shared across binds and overwritten on each one.
	 */
	private GroupViewTag mGroupViewTag;
	private ChildViewTag mChildViewTag;
    /**
     * One map per language child, indexed by child position; getChildView reads its lang_code key.
     */
    private ArrayList<TreeMap<String, String>> mLangArrayList;

	private int mDataType;

	/**
	 * Kept private so instances are only made through getInstance with their data.
	 */
	@SuppressWarnings("unused")
	private SettingExpAdapter() {
	}

	private SettingExpAdapter(Context context, List<String> groupList, Map<String, List<String>> childMap, int dataType) {
		mContext = context;
		mGroupList = groupList;
		mChildMap = childMap;
		mDataType = dataType;
	}

	@Override
	public int getGroupCount() {

		return mGroupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// Every group title must be a key of mChildMap, or get returns null and size() throws
		// NullPointerException.
		return mChildMap.get(mGroupList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		return mGroupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return mChildMap.get(mGroupList.get(groupPosition)).get(childPosition);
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_setting_group, null);
			mGroupViewTag = new GroupViewTag();
			convertView.setTag(mGroupViewTag);
		} else {
			mGroupViewTag = (GroupViewTag) convertView.getTag();
		}

		mGroupViewTag.imgExpand = (ImageView) convertView.findViewById(R.id.imgExpand);

		mGroupViewTag.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		mGroupViewTag.tvTitle.setTextSize(((BaseActivity) mContext).getTextSize(1));
		mGroupViewTag.tvTitle.setText(mGroupList.get(groupPosition));

		// 當使用深色版面時，字卡顏色白色
		if (BaseActivity.mStyle == 1) {
			mGroupViewTag.tvTitle.setTextColor(mContext.getResources().getColor(R.color.tx_white));
		}

		// Groups with no children hide the arrow entirely. Other groups point it up when expanded
		// and down when collapsed.
		if (getChildrenCount(groupPosition) > 0) {
			mGroupViewTag.imgExpand.setVisibility(View.VISIBLE);

			if (isExpanded) {
				mGroupViewTag.imgExpand.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.arrow_top));
			} else {
				mGroupViewTag.imgExpand.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.arrow_bottom));
			}

		} else {
			mGroupViewTag.imgExpand.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d(TAG, "getChildView start");
		
		// 子分類item選取狀態－是否被選取
		boolean isChoosed = false;
		Locale locale = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_setting_group, null);
			mChildViewTag = new ChildViewTag();
			// The child holder is stored under the lang_tag_01 key rather than the plain tag,
			// which leaves the keyed lang_tag_02 slot free for the language code.
			convertView.setTag(R.id.lang_tag_01, mChildViewTag);
		} else {
			Log.d(TAG, "convertView.getTag()="+convertView.getTag());
			mChildViewTag = (ChildViewTag) convertView.getTag(R.id.lang_tag_01);
		}

		mChildViewTag.imgExpand = (ImageView) convertView.findViewById(R.id.imgExpand);

		mChildViewTag.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		// Children use text size level 2 while groups use level 1.
		mChildViewTag.tvTitle.setTextSize(((BaseActivity) mContext).getTextSize(2));
		String childTitle = mChildMap.get(mGroupList.get(groupPosition)).get(childPosition);
		mChildViewTag.tvTitle.setText(childTitle);

		// 當使用深色版面時，字卡顏色白色
		if (BaseActivity.mStyle == 1) {
			mChildViewTag.tvTitle.setTextColor(mContext.getResources().getColor(R.color.tx_white));
		}

		switch (mDataType) {
			case DATA_TYPE_LANGUAGE:
				// 語言版本
				if(mLangArrayList != null && mLangArrayList.size() > 0) {
					// Language entries are matched to children by position, so mLangArrayList must
					// line up with this group's child list.
					String langCode = mLangArrayList.get(childPosition).get("lang_code");
					Log.d(TAG, "langCode="+langCode);

					// 把該語言的語言代碼放入ChildView的tag
					convertView.setTag(R.id.lang_tag_02, langCode);

					// Only these five codes map to a locale. Any other code leaves locale null, so
					// that row is never marked as chosen.
					if (langCode.equals("zh-tw")) {
						locale = Locale.TAIWAN;

					} else if (langCode.equals("zh-cn")) {
						locale = Locale.CHINA;

					} else if (langCode.equals("en")) {
						locale = Locale.ENGLISH;

					} else if (langCode.equals("ja")) {
						locale = Locale.JAPAN;

					} else if (langCode.equals("ko")) {
						locale = Locale.KOREA;

					}

					if(null != locale) {
						// 判斷是否目前的語言版本
						if(locale.equals(Config.getInstance(mContext).getLanguage(BaseActivity.mDefaultLang))) {
							isChoosed = true;
						}
					}

				}



				break;

			case DATA_TYPE_UPDATE:
				// Each stored frequency value pairs with one child title: 2 with
				// setting_update_num_one, 3 with setting_update_num_three, 4 with
				// setting_update_num_seven, 5 with setting_update_num_thirty, and 6 with
				// setting_update_manually. With a value of 4, only the child whose title equals
				// setting_update_num_seven gets the dot.
				int syncFrequency = Config.getInstance(mContext).getSyncFrequency();
				// 自動更新時間
				if ((syncFrequency == 6 && childTitle.equals(mContext.getString(R.string.setting_update_manually))) ||
					(syncFrequency == 2 && childTitle.equals(mContext.getString(R.string.setting_update_num_one))) ||
					(syncFrequency == 3 && childTitle.equals(mContext.getString(R.string.setting_update_num_three))) ||
					(syncFrequency == 4 && childTitle.equals(mContext.getString(R.string.setting_update_num_seven))) ||
					(syncFrequency == 5 && childTitle.equals(mContext.getString(R.string.setting_update_num_thirty))) ||
					(syncFrequency == 6 && childTitle.equals(mContext.getString(R.string.setting_update_manually)))) {

					isChoosed = true;
				}

				break;

			case DATA_TYPE_TEXT_SIZE:
				// 字型大小
				int textSize = Config.getInstance(mContext).getTextSize();
				if ((textSize == 0 && childTitle.equals(mContext.getString(R.string.setting_tx_small))) ||
					(textSize == 1 && childTitle.equals(mContext.getString(R.string.setting_tx_nomal))) ||
					(textSize == 2 && childTitle.equals(mContext.getString(R.string.setting_tx_large)))) {

					isChoosed = true;
				}

				break;

		}

		if(isChoosed) {
			mChildViewTag.imgExpand.setImageResource(R.drawable.dot_choosed);
			mChildViewTag.imgExpand.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the dot's space, so chosen and unchosen rows line
			// up.
			mChildViewTag.imgExpand.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	class GroupViewTag {
		ImageView imgExpand;
		TextView tvTitle;
	}

	class ChildViewTag {
		ImageView imgExpand;
		TextView tvTitle;
	}

	public static SettingExpAdapter getInstance(Context context, List<String> groupList, Map<String, List<String>> childMap, int dataType) {
		return new SettingExpAdapter(context, groupList, childMap, dataType);
	}

    /**
     * Only needed for DATA_TYPE_LANGUAGE; call it before the list binds its child rows.
     */
    public void setLangArrayList(ArrayList<TreeMap<String, String>> langArrayList) {
        mLangArrayList = langArrayList;
    }

}
