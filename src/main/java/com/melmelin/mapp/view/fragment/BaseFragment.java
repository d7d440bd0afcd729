/*
 * Base for fragments whose setup is split into four hooks that onViewCreated runs in a fixed
 * order, after reading the app bar height from resources.
 */
package com.melmelin.mapp.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melmelin.mapp.R;

public abstract class BaseFragment extends Fragment {

    protected abstract void initVars();

    protected abstract void initView(View fragmentView);

    protected abstract void setData();

    protected abstract void setListener();

    protected int mAppBarHeight;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getResources needs a host activity, so without one the height and every hook are
        // skipped.
        if (getActivity() == null) {
            return;
        }

        mAppBarHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_size);
        initView(view);

        initVars();

        setData();

        setListener();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
