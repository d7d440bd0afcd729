/*
 * Drawer fragment that lists categories from the local database, each row showing how many
 * companies belong to it, and passes a tapped category's id to the host after closing the drawer.
 * The host must be a BaseActivity that implements OnMBACategoryClick, since onAttach and the click
 * and sizing code cast it to both. onResume rebuilds the rows with resetText and then applies text
 * sizes from the activity. The setData call made during view creation only resizes the lists that
 * initVars has just emptied, so the rows are first sized in onResume.
 */
package com.melmelin.mapp.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.MBACategory;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MBADrawerFragment extends BaseFragment {

    private final String TAG = getClass().getSimpleName();

    private ImageView mLogoImg;

    private LinearLayout mScrollLinear;

    private LinearLayout mMemberLinear;

    private FrameLayout mFrameLayout;

    /**
     * Title views of the current rows, in row order; setTextSize resizes these.
     */
    private List<TextView> mTvList;

    /**
     * Count views matching mTvList one to one.
     */
    private List<TextView> mSubTvList;

    private static MBADrawerFragment mDrawerFragment;

    public MBADrawerFragment() {

    }

    /**
     * The context must implement OnMBACategoryClick, or the cast throws ClassCastException.
     */
    @SuppressLint("ValidFragment")
    private MBADrawerFragment(Context context) {
        mOnMBACategoryClick = (OnMBACategoryClick) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment the system restores is built without the context, so the callback is taken
        // from the host activity here.
        mOnMBACategoryClick = (OnMBACategoryClick) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView start");

        // The frame is built once per fragment instance, and later calls return the same view tree
        // with its rows.
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(getActivity());
            View view = inflater.inflate(R.layout.fragment_drawer, null);
            mFrameLayout.addView(view);
        }
        return mFrameLayout;
    }

    @Override
    protected void initView(View fragmentView) {
        Log.d(TAG, "initView start");

        mLogoImg = (ImageView) fragmentView.findViewById(R.id.imgLogo);
        mScrollLinear = (LinearLayout) fragmentView.findViewById(R.id.scrollLinear);
        mMemberLinear = (LinearLayout) fragmentView.findViewById(R.id.memberLinear);
        mMemberLinear.setVisibility(View.GONE);

    }

    @Override
    protected void initVars() {

        mTvList = new ArrayList<>();
        mSubTvList = new ArrayList<>();
    }

    @Override
    protected void setData() {
        Log.d(TAG, "setData start");

        // mTvList was just emptied by initVars, so this changes nothing until resetText has filled
        // it.
        setTextSize();
    }

    @Override
    protected void setListener() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume start");

        // Rebuilding on each resume keeps the company counts current, and the new views then need
        // sizing.
        resetText();
        setTextSize();
    }

    /**
     * Returns mDrawerFragment when it is set, otherwise a new fragment whose callback is taken
     * from the context.
     */
    public static MBADrawerFragment getInstance(Context context) {
        Log.d("DrawerFragment", "getInstance start");

        if (mDrawerFragment == null)
            return new MBADrawerFragment(context);
        else
            return mDrawerFragment;
    }

    public void resetText() {

        // Fresh lists are created so that setTextSize never touches views from the container
        // removed below.
        mTvList = new ArrayList<>();
        mSubTvList = new ArrayList<>();

        // The layout holds one fixed child, plus the container added at the end of the previous
        // call; removing index 1 stops rows from stacking on each resume.
        if (mScrollLinear.getChildCount() == 2)
            mScrollLinear.removeViewAt(1);

        List<MBACategory> list = MBACategory.query(MBACategory.getDao(getActivity()), getString(R.string.default_lang), 0L);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < list.size(); i++) {

            final MBACategory category = list.get(i);

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.linear_item_drawer, null);

            ImageView iconImg = (ImageView) v.findViewById(R.id.imgLeftMenuIcon);
            iconImg.setVisibility(View.GONE);

            TextView tv = (TextView) v.findViewById(R.id.tvLeftMenuTitle);
            TextView subTv = (TextView) v.findViewById(R.id.tvLeftMenuMsgCount);
            tv.setPadding(10, 0, 0, 0);

            mTvList.add(tv);
            mSubTvList.add(subTv);

            tv.setText(category.trad_name);

            // onClick casts this tag to Integer, so the stored id must be an Integer.
            v.setTag(category.trad_id);
            v.setOnClickListener(mDrawerListener);

            // If queryByTrad returns three companies for this trad_id, the label reads "(3)".
            subTv.setText("(" + String.valueOf(MBACompany.queryByTrad(MBACompany.getDao(getActivity()), String.valueOf(category.trad_id)).size()) + ")");
            subTv.setVisibility(View.VISIBLE);

            linearLayout.addView(v);
        }
        mScrollLinear.addView(linearLayout);
    }

    private View.OnClickListener mDrawerListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d(TAG, "mDrawerListener, onClick start");

            // Rows without a tag id are ignored.
            if (v.getTag() == null) {
                return;
            }

            // Waits 300 ms, closes the drawer, then waits 300 ms more before the callback, so the
            // host hears about the tap about 600 ms after it.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {

                    ((BaseActivity) getActivity()).closeDrawer();
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mOnMBACategoryClick.onMBACategoryClick((Integer) v.getTag());
                        }
                    }, 300);
                }
            }, 300);
        }
    };

    public void setTextSize() {
        Log.d("DrawerFragment", "setTextSize start");

        // Minimum sizes apply, so a title size of 4 from getTextSize(1) becomes 5, and a count
        // size below 3 becomes 3.
        if (mTvList != null && mTvList.size() > 0) {
            float size = ((BaseActivity) getActivity()).getTextSize(1);
            if (size < 5F)
                size = 5F;
            for (TextView textView : mTvList)
                textView.setTextSize(size);
        }

        if (mSubTvList != null && mSubTvList.size() > 0) {
            float subSize = ((BaseActivity) getActivity()).getTextSize(2);
            if (subSize < 3F)
                subSize = 3F;
            for (TextView subTextView : mSubTvList)
                subTextView.setTextSize(subSize);
        }
    }

    /**
     * The host activity receives the trad_id stored on the tapped row.
     */
    public interface OnMBACategoryClick {
        public void onMBACategoryClick(int trad_id);
    }

    /**
     * Set in onAttach, and also by the private constructor.
     */
    private OnMBACategoryClick mOnMBACategoryClick;

}
