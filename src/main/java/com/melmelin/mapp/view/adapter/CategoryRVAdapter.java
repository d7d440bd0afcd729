/*
 * Shows a filterable list of category names and turns a tap on a row into a delayed activity
 * launch. The constructor copies the given list into the displayed list. The filter rebuilds the
 * displayed list from the untouched original, so the original is never narrowed. On a tap,
 * mModelid picks the route. Collection and download modes match the category name against string
 * resources. Other modes open CategoryListActivity for categories with children, or otherwise a
 * per-model screen. For messages that screen is a message list, a web page or an external viewer.
 * Launches are posted 300 ms later on the tapped view.
 */
package com.melmelin.mapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.util.Config;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CatalogActivity;
import com.melmelin.mapp.view.activity.CategoryListActivity;
import com.melmelin.mapp.view.activity.MsgActivity;
import com.melmelin.mapp.view.activity.NewsActivity;
import com.melmelin.mapp.view.activity.ProductActivity;
import com.melmelin.mapp.view.activity.QAActivity;
import com.melmelin.mapp.view.activity.VideoActivity;
import com.melmelin.mapp.view.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CategoryRVAdapter extends RecyclerView.Adapter implements Filterable {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Must be a BaseActivity, because every holder constructor casts it; it also starts the
	 * activities and reads strings.
	 */
	private Context mContext;
	/**
	 * Kept as passed in; the filter always searches this list, so widening a query brings back
	 * items that a narrower one dropped.
	 */
	private List<Category> mOriginalCategoryList;
	/**
	 * The list the rows show; it starts as a copy of the original and publishResults replaces it
	 * as a whole.
	 */
	private List<Category> mCategoryList;
    /**
     * Compared with the BaseActivity.MODEL_* constants to route taps, and forwarded as "modelid"
     * to CategoryListActivity.
     */
    private int mModelid;

	public CategoryRVAdapter(Context context, List<Category> categoryList, int modelid) {
		Log.d(TAG, "CategoryRVAdapter start");
		mContext = context;
		mOriginalCategoryList = categoryList;
		mCategoryList = new ArrayList<>();
		// Copying into a new ArrayList means later edits to the caller's list are not shown until
		// a filter runs, since the filter reads the original.
		mCategoryList.addAll(mOriginalCategoryList);
		mModelid = modelid;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.d(TAG, "onCreateViewHolder start");
		// Inflating with attachToRoot false gives the row the parent's layout params while leaving
		// RecyclerView to attach it.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.linear_item_category, parent, false);
		ItemViewHolder holder = new ItemViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Log.d(TAG, "onBindViewHolder start,position="+position);
		// The position indexes the filtered list, not the original.
		Category category = mCategoryList.get(position);
		((ItemViewHolder)holder).title.setText(category.cat_name);
	}

	@Override
	public int getItemCount() {
		Log.d(TAG, "CategoryRVAdapter start,mCategoryList.size()="+mCategoryList.size());
		return mCategoryList.size();
	}

	/**
	 * An inner class, so each holder reaches the adapter's mContext and mModelid.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
		
		private TextView title;
        
		public ItemViewHolder(View itemView) {
			super(itemView);
			Log.d(TAG, "ItemViewHolder start");
			itemView.setOnClickListener(this);

			title = (TextView) itemView.findViewById(R.id.title);
			if(BaseActivity.mStyle==1){
				title.setTextColor(mContext.getResources().getColor(R.color.tx_white));
			}
			// The cast here means constructing any holder fails with ClassCastException unless the
			// context is a BaseActivity.
			title.setTextSize(((BaseActivity)mContext).getTextSize(1));
		}

		public void onClick(View v) {
			Log.d(TAG, "onClick start");
            // The position is resolved at tap time, so after a filter the tap maps to the item now
            // shown, not the one bound earlier. It is NO_POSITION until the next layout.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            final Category category = getItem(getAdapterPosition());
            Log.d(TAG, "category.id="+category.id);
            Log.d( TAG, "收藏分類");

            // Only the default branch uses this shared intent; the collection and download
            // branches build their own intents and return before the shared postDelayed.
            final Intent intent = new Intent();
            
            // Routes on the display name alone: names other than the product, catalog and video
            // strings fall through to the return and start nothing.
            if(mModelid==BaseActivity.MODEL_COLLECTION){//收藏
                if (category.cat_name.equals(mContext.getString(R.string.product))) {
                	final Intent intentProd = new Intent(mContext, ProductActivity.class);
                	// The bar title joins two labels with a dash, for example "Collection" and
                	// "Video" give "Collection-Video".
                	intentProd.putExtra("app_bar_title", mContext.getString(R.string.collection)+"-"+category.cat_name);
                	intentProd.putExtra("dataType", ProductActivity.DATA_COLLECTION);
                	
                	// The Runnable captures the final intent, so the launch happens 300 ms after
                	// the tap on the view's handler.
                	v.postDelayed(new Runnable() {
            		    public void run() {
                			mContext.startActivity(intentProd);
                		}
                	}, 300);
                	
                }else if (category.cat_name.equals(mContext.getString(R.string.catalog))) {
                	final Intent intentCatalog = new Intent(mContext, CatalogActivity.class);
    				Bundle bundle = new Bundle();
    				bundle.putInt("dataType", CatalogActivity.DATA_COLLECTION);
    				bundle.putString("title", mContext.getString(R.string.collection)+"-"+category.cat_name);
    				bundle.putSerializable("category", null);
    				intentCatalog.putExtras(bundle);
    				v.postDelayed(new Runnable() {
            		    public void run() {
                			mContext.startActivity(intentCatalog);
                		}
                	}, 300);
    				return;
                }else if (category.cat_name.equals(mContext.getString(R.string.video))) {
                	final Intent intentVideo = new Intent(mContext, VideoActivity.class);
                	intentVideo.putExtra("app_bar_title", mContext.getString(R.string.collection)+"-"+category.cat_name);
                	intentVideo.putExtra("dataType", VideoActivity.DATA_COLLECTION);
                	
                	v.postDelayed(new Runnable() {
            		    public void run() {
                			mContext.startActivity(intentVideo);
                		}
                	}, 300);
                }
                return;
            }else if (mModelid==BaseActivity.MODEL_DOWNLOAD) {//離線下載
                if (category.cat_name.equals(mContext.getString(R.string.catalog))) {
                	final Intent intentCatalog = new Intent(mContext, CatalogActivity.class);
    				Bundle bundle = new Bundle();
    				bundle.putString("title", mContext.getString(R.string.download_manager)+"-"+category.cat_name);
    				bundle.putInt("dataType", CatalogActivity.DATA_DOWNLOAD);
    				bundle.putSerializable("category", null);
    				
    				intentCatalog.putExtras(bundle);
    				
    				v.postDelayed(new Runnable() {
            		    public void run() {
                			mContext.startActivity(intentCatalog);
                		}
                	}, 300);
    				return;
                }else if (category.cat_name.equals(mContext.getString(R.string.video))) {
                	final Intent intentVideo = new Intent(mContext, VideoActivity.class);
                	intentVideo.putExtra("app_bar_title", mContext.getString(R.string.download_manager)+"-"+category.cat_name);
                	intentVideo.putExtra("dataType", VideoActivity.DATA_DOWNLOAD);
                	
                	v.postDelayed(new Runnable() {
            		    public void run() {
                			mContext.startActivity(intentVideo);
                		}
                	}, 300);
                }
                return;
            } else {
            	// Set before the child check, so both the sub-list and the leaf screens receive
            	// the title and "catid".
            	intent.putExtra("app_bar_title", category.cat_name);
            	intent.putExtra("catid", category.id);
                if (category.is_child) {
                	Log.d(TAG, "有子分類, mModelid="+mModelid);
                	
                	intent.setClass(mContext, CategoryListActivity.class);
                	// Passing modelid on lets the next level of categories route taps the same
                	// way.
                	intent.putExtra("modelid", mModelid);
                }else{
                	Log.d(TAG, "無子分類, mModelid="+mModelid);
					// Leaf categories put "catid" on every route; product and message routes add
					// it again under "cat_id".
					switch (mModelid) {
						case BaseActivity.MODEL_PRODUCT:{
							intent.setClass(mContext, ProductActivity.class);
							intent.putExtra("dataType", ProductActivity.DATA_PRODUCT);
							intent.putExtra("cat_id", category.id);
						}
							break;
						case BaseActivity.MODEL_MSG:{
							Log.d(TAG, "category.redirect="+category.redirect);
							Log.d(TAG, "category.url="+category.url);
							
							// Loads every message for the current site and the configured
							// language, then keeps those whose multi_cat lookup by this category
							// id is not null.
							List<Msg> msgList = Msg.query(Msg.getDao(mContext), BaseActivity.mSiteid, Config.getInstance(mContext).getLanguageCode(BaseActivity.mDefaultLang));	
							List<Msg> showList = new ArrayList<Msg>();
							Log.d(TAG, "msgList.size()="+msgList.size());
							if(msgList!=null&&msgList.size()>0){
								for (Msg msg : msgList) {
									if(msg.multi_cat.get(category.id)!=null){
										showList.add(msg);
									}
								}
							}
							Log.d(TAG, "showList.size()="+showList.size());
							// Any matching message opens MsgActivity; otherwise control falls to
							// the link handling below.
							if(showList.size()>0){
								intent.setClass(mContext, MsgActivity.class);
			                	intent.putExtra("dataType", category.cat_name);
			                	intent.putExtra("cat_id", category.id);
								break;
							}
							
							// A non-empty redirect wins over url.
							String redirect = "";
							if(category.redirect!=null&&category.redirect.length()>0){
								redirect = category.redirect;
							}else{
								redirect = category.url;
							}
							// relative links are resolved against the site domain
					        if(!redirect.contains("http://")&&!redirect.contains("https://")){
					        	// The domain string loses any "/api/" part, and a slash is
					        	// inserted only when needed, so "a/b" and "/a/b" both become
					        	// domain + "/a/b".
					        	String domain = mContext.getString(R.string.domain).replace("/api/", "");
					        	if(redirect.startsWith("/")){
					        		redirect = domain+redirect;
					        	}else{
					        		redirect = domain+"/"+redirect;
					        	}
					        }
							// The external ACTION_VIEW is chosen only when redirect itself is
							// non-empty and redirect_blank is set; a link taken from url always
							// opens in WebActivity.
							if(category.redirect!=null&&category.redirect.length()>0&&category.redirect_blank){
				            	intent.setAction(android.content.Intent.ACTION_VIEW);
				            	intent.setData(Uri.parse(redirect)); 
							}else{
								intent.setClass(mContext, WebActivity.class);
				            	intent.putExtra("app_bar_title", category.cat_name);
				            	intent.putExtra("url", redirect);
							}

						}
							break;
						case BaseActivity.MODEL_QA:{
							intent.setClass(mContext, QAActivity.class);
						}
							break;
						case BaseActivity.MODEL_NEWS:{
							intent.setClass(mContext, NewsActivity.class);
						}
							break;
						case BaseActivity.MODEL_VIDEO:{
							intent.setClass(mContext, VideoActivity.class);
							intent.putExtra("dataType", VideoActivity.DATA_VIDEO);
						}
							break;
					}
					intent.putExtra("catid", category.id);
                }
            }

            // 延遲300毫秒執行
		    v.postDelayed(new Runnable() {
		    	public void run() {
		    		Log.d(TAG, "go to startActivity");
		    		mContext.startActivity(intent);
		        }
		    }, 300);
            
		}
	}
	
	@Override
	public Filter getFilter() {
		// Each call returns a new ItemFilter, which has no state of its own.
		return new ItemFilter();
	}
	
	private class ItemFilter extends Filter {

		/**
		 * Matching lowercases both sides and tests for a substring. For example "pro" keeps
		 * "Products" and "Improve", and an empty constraint keeps every category.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String filterString = constraint.toString().toLowerCase();
			
			FilterResults results = new FilterResults();

			List<Category> nList = new Vector<Category>();
			Log.d(TAG, "filterString="+filterString);
			for (Category category : mOriginalCategoryList) {
				if(category.cat_name.toLowerCase().contains(filterString)){
					nList.add(category);
				}
			}
			
			results.values = nList;
			results.count = nList.size();

			return results;
		}
		@SuppressWarnings("unchecked")		
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; the list is swapped whole and notifyDataSetChanged redraws
			// every row.
			mCategoryList = (List<Category>) results.values;
			notifyDataSetChanged();
		}

	}
	
	public static CategoryRVAdapter getInstance(Context context, List<Category> list, int modelid) {
		return new CategoryRVAdapter(context, list, modelid);
        
	}
	
	/**
	 * Indexes the displayed list, so positions are relative to the current filter result.
	 */
	public Category getItem(int i) {
		return mCategoryList.get(i);
	}
	
}
