/*
 * Supplies a one-page pager whose only page is an IndextFragment, reached through getInstance
 * since the constructor is private. Each getItem call builds a fresh fragment and records it as
 * current.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.fragment.IndextFragment;

public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	/**
	 * Null until the pager first calls getItem, then the last fragment created.
	 */
	private Fragment mCurrentFragment;
	/**
	 * getCount returns this, so positions other than 0 are never requested.
	 */
	private final int PAGE_NUMBER = 1;
	
	private MainFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}
	
	public static MainFragmentPagerAdapter getInstance(FragmentManager fm, Context context) {
		return new MainFragmentPagerAdapter(fm, context);
        
	}

	@Override
	public Fragment getItem(int position) {
		Log.d(TAG, "getItem start, position="+position);
		mCurrentFragment = IndextFragment.getInstance();
		
		return mCurrentFragment;
	}
	
	public Fragment getCurrentFragment(){
		return mCurrentFragment;
	}

	@Override
	public int getCount() {
		return PAGE_NUMBER;
	}
	
}
