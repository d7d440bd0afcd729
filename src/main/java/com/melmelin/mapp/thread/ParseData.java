/*
 * Turns one JSON reply from the server into local database changes or handler data on a worker
 * thread, then reports back to the UI thread through a Handler. run() picks a parser by the
 * request type given to the constructor. Every parser first passes the reply through checkResult,
 * which accepts only status "success", and then reads the "result" member. Parsed rows are written
 * through each model's DAO helpers, scoped by the site id that parseMainData stores in
 * BaseActivity.mSiteid, or handed to the handler through setters chosen by the handler's concrete
 * class. Each successful parser ends in backMainThread, which tags the message with the request
 * type and id; a run sends at most one message, and none for an unlisted type or an unrecognised
 * status. As with any Thread, an instance can be started only once, so each reply needs its own
 * instance.
 */
package com.melmelin.mapp.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.j256.ormlite.dao.Dao;
import com.melmelin.mapp.model.Ad;
import com.melmelin.mapp.model.Catalog;
import com.melmelin.mapp.model.Category;
import com.melmelin.mapp.model.Country;
import com.melmelin.mapp.model.MBACategory;
import com.melmelin.mapp.model.MBACompany;
import com.melmelin.mapp.model.Member;
import com.melmelin.mapp.model.Msg;
import com.melmelin.mapp.model.News;
import com.melmelin.mapp.model.NotifyHistory;
import com.melmelin.mapp.model.Order;
import com.melmelin.mapp.model.OrderDetail;
import com.melmelin.mapp.model.Product;
import com.melmelin.mapp.model.QA;
import com.melmelin.mapp.model.SiteData;
import com.melmelin.mapp.model.Thumb;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.API;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;
import com.melmelin.mapp.view.activity.CatalogActivity;
import com.melmelin.mapp.view.activity.CatalogCategoryActivity;
import com.melmelin.mapp.view.activity.CatalogDetailActivity;
import com.melmelin.mapp.view.activity.CatalogPicViewerActivity;
import com.melmelin.mapp.view.activity.LoginActivity;
import com.melmelin.mapp.view.activity.MBAMainActivity;
import com.melmelin.mapp.view.activity.NewsActivity;
import com.melmelin.mapp.view.activity.ProductActivity;
import com.melmelin.mapp.view.activity.UpdateActivity;
import com.melmelin.mapp.view.fragment.IndextFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseData extends Thread{
	private final String TAG = getClass().getSimpleName();
	/**
	 * Needed by every parser that touches the database, through the models' getDao and clearTable
	 * helpers.
	 */
	private Context mContext;
	/**
	 * Receives the single result message and must be non-null, because backMainThread calls
	 * sendMessage on it without a check. Its concrete class also decides which setters the parsers
	 * call and, for several lists, whether anything is stored at all.
	 */
	private Handler mHandler;
	/**
	 * The whole server reply; parsers read its "status", "error_msg" and "result" members.
	 */
	private JSONObject mJSONObject;
	/**
	 * Selects the parser in run() and, for pictures and thumbnails, which setter receives the
	 * data; it is echoed in every message under "dataType".
	 */
	private int mDataType;
	/**
	 * No parser reads this; it only travels back in every message under "dataId", so the receiver
	 * can match a reply to its request.
	 */
	private int mDataId;

	public static final String TAG_MAINMAP="mainMap";
	/**
	 * Bundle key under which showError puts the server's error text.
	 */
	public static final String TAG_MSG="msg";

	/**
	 * Blocks construction without the five values that every run depends on.
	 */
	private ParseData(){}
	/**
	 * Only stores the arguments, without checking them; nothing is parsed until the thread is
	 * started and run() executes.
	 */
	public ParseData(Context context, Handler handler, JSONObject jsonObject, int dataType, int dataId){
		mContext=context;
		mHandler=handler;
		mJSONObject=jsonObject;
		mDataType=dataType;
		mDataId=dataId;
	}
	/**
	 * Gatekeeper for every parser. Status "error" sends the server's error_msg to the handler and
	 * returns false. "success" returns true and sends nothing, which leaves the message to the
	 * caller. A missing status makes getString throw, which is reported as an error with no text.
	 * Any other status value returns false and sends nothing.
	 */
	private boolean checkResult(){
		try {
			String status=mJSONObject.getString("status");
			if(status.equals("error")){
				// optString does not throw, so a reply without error_msg is still reported through
				// this branch.
				String msg=mJSONObject.optString("error_msg");
				Log.e(TAG, "error_msg="+msg);
				showError(msg);
				return false;
			}else if(status.equals("success")){
				return true;
			}
		} catch (JSONException e) {
			Log.e(TAG, "checkResult - JSONException e="+e.toString());
			showError(null);
		}
		return false;
	}
	/**
	 * Sets BaseActivity.mSiteid, the site id that the id, cart and other site-scoped parsers below
	 * read. When SiteData.parseData returns null, the finished message is still sent but the
	 * static fields keep their old values.
	 */
	private void parseMainData(){
		try {
			if(checkResult()){
				SiteData siteData = SiteData.parseData(mJSONObject.getJSONObject("result"));
				if(siteData!=null){
					SiteData.insert(SiteData.getDao(mContext), siteData);
					BaseActivity.mSiteid=siteData.siteid;
					BaseActivity.mStyle=siteData.style;
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseMainData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Adds MBA categories without clearing the table first, unlike parseMBACompanyData. Rows are
	 * written only for the MBA main screen's handler. Any other handler gets just the finished
	 * message, and the parsed list is dropped.
	 */
	private void parseMBACategoryData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<MBACategory> dataList = MBACategory.parseData(jsonArray);
				if(dataList.size()>0 && mHandler instanceof MBAMainActivity.GetDataHandler){
					if(dataList!=null && dataList.size()>0){
						Dao<MBACategory, Integer> dao = MBACategory.getDao(mContext);
						MBACategory.insert(dao, dataList);
					}
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseMBACategoryData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Companies are fully replaced: the table is cleared and then refilled. This happens only when
	 * the list is non-empty and the handler is the MBA main screen's.
	 */
	private void parseMBACompanyData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<MBACompany> dataList = MBACompany.parseData(jsonArray);
				if(dataList.size()>0 && mHandler instanceof MBAMainActivity.GetDataHandler){
					if(dataList!=null && dataList.size()>0){
						Dao<MBACompany, Integer> dao = MBACompany.getDao(mContext);
						MBACompany.clearTable(mContext);
						MBACompany.insert(dao, dataList);
					}
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseMBACompanyData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Receives the category ids still listed by the server for one content kind; run() derives the
	 * kind from the IDS_CATEGORY request type. The ids go to Category.deleteNotInIds together with
	 * the current site id and the kind.
	 */
	private synchronized void parseCategoryIdsData(int kind){
		try {
			if(checkResult()){
				JSONArray json = mJSONObject.getJSONArray("result");				
				ArrayList<Integer> ids=new ArrayList<Integer>();
				for(int i=0;i<json.length(); i++){
					// getInt throws on an entry it cannot read as an int, which reports an error
					// before any row is touched.
					ids.add(json.getInt(i));
				}
				// An empty id list skips the delete, so an empty reply never changes the stored
				// categories.
				if(ids.size()>0){					
					Dao<Category, Integer> dao = Category.getDao(mContext);
					Category.deleteNotInIds(dao,BaseActivity.mSiteid, kind, ids);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCategoryIdsData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same pattern as parseCategoryIdsData for products, scoped only by site id and not by kind;
	 * an empty list again deletes nothing.
	 */
	private void parseProductContentIdsData(){
		try {
			if(checkResult()){
				JSONArray json = mJSONObject.getJSONArray("result");				
				ArrayList<Integer> ids=new ArrayList<Integer>();
				for(int i=0;i<json.length(); i++){
					ids.add(json.getInt(i));
				}
				if(ids.size()>0){					
					Dao<Product, Integer> dao = Product.getDao(mContext);
					Product.deleteNotInIds(dao,BaseActivity.mSiteid, ids);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same id-list pattern for news rows of the current site.
	 */
	private void parseNewsContentIdsData(){
		try {
			if(checkResult()){
				JSONArray json = mJSONObject.getJSONArray("result");				
				ArrayList<Integer> ids=new ArrayList<Integer>();
				for(int i=0;i<json.length(); i++){
					ids.add(json.getInt(i));
				}
				if(ids.size()>0){					
					Dao<News, Integer> dao = News.getDao(mContext);
					News.deleteNotInIds(dao,BaseActivity.mSiteid, ids);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseNewsContentIdsData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same id-list pattern for catalog rows of the current site.
	 */
	private void parseCatalogContentIdsData(){
		try {
			if(checkResult()){
				JSONArray json = mJSONObject.getJSONArray("result");				
				ArrayList<Integer> ids=new ArrayList<Integer>();
				for(int i=0;i<json.length(); i++){
					ids.add(json.getInt(i));
				}
				if(ids.size()>0){					
					Dao<Catalog, Integer> dao = Catalog.getDao(mContext);
					Catalog.deleteNotInIds(dao,BaseActivity.mSiteid, ids);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCatalogContentIdsData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same id-list pattern for video rows of the current site.
	 */
	private void parseVideoContentIdsData(){
		try {
			if(checkResult()){
				JSONArray json = mJSONObject.getJSONArray("result");				
				ArrayList<Integer> ids=new ArrayList<Integer>();
				for(int i=0;i<json.length(); i++){
					ids.add(json.getInt(i));
				}
				if(ids.size()>0){					
					Dao<Video, Integer> dao = Video.getDao(mContext);
					Video.deleteNotInIds(dao,BaseActivity.mSiteid, ids);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseVideoContentIdsData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same id-list pattern for QA rows of the current site.
	 */
	private void parseQAContentIdsData(){
		try {
			if(checkResult()){
				JSONArray json = mJSONObject.getJSONArray("result");				
				ArrayList<Integer> ids=new ArrayList<Integer>();
				for(int i=0;i<json.length(); i++){
					ids.add(json.getInt(i));
				}
				if(ids.size()>0){					
					Dao<QA, Integer> dao = QA.getDao(mContext);
					QA.deleteNotInIds(dao,BaseActivity.mSiteid, ids);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseQAContentIdsData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Merges the server's cart into the local OrderDetail rows of the current site. The reply is
	 * an array of objects with "id" and "num". optJSONObject skips entries that are not objects
	 * instead of failing the whole reply.
	 */
	private void parseCartData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				TreeMap<Integer, Integer> cartMap = new TreeMap<Integer, Integer>();
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject json = jsonArray.optJSONObject(i);
					if(json!=null){
						// A missing id or num reads as 0 through optInt, and a repeated id keeps
						// the last num, because put overwrites.
						cartMap.put(json.optInt("id"), json.optInt("num"));
					}
				}
				// Example: the server sends ids 5 (num 2) and 7 (num 1), and the local cart holds
				// pids 5 and 9. Pid 5 is updated to qty 2. Pid 9 is not in the map, so it reads as
				// 0 and is deleted. Both are then marked 0, so the second loop skips them and
				// inserts only pid 7.
				if(cartMap.size()>0){
					List<OrderDetail> orderDetails = OrderDetail.query(OrderDetail.getDao(mContext), BaseActivity.mSiteid);
					Integer num;
					for(int i=0; i<orderDetails.size(); i++){
						OrderDetail orderDetail = orderDetails.get(i);
						if(orderDetail!=null){
							// cartMap.get returns null for a pid the server no longer lists, and
							// that case is treated as 0.
							num = cartMap.get(orderDetail.pid)!=null ? cartMap.get(orderDetail.pid) : 0;
							// A pid that is absent from the reply, or has num 0 or less, removes
							// the local line.
							if(num<=0){//delete
								OrderDetail.deleteByPid(OrderDetail.getDao(mContext), BaseActivity.mSiteid, orderDetail.pid);
							}else{// update
								orderDetail.qty=num;
								OrderDetail.update(OrderDetail.getDao(mContext), BaseActivity.mSiteid, orderDetail.id, orderDetail);
							}
							// Marks the pid as handled, adding it to the map if it was absent, so
							// the insert loop below cannot add a second line for it.
							cartMap.put(orderDetail.pid, 0);
						}
					}
					for(Map.Entry<Integer, Integer> entry : cartMap.entrySet()) {
						Integer pid = entry.getKey();
						Integer qty = entry.getValue();
						
						// Only pids that were never on the local cart still have a positive qty.
						// They become new lines, built from the cached Product row of the current
						// site; a pid without one is skipped.
						if(qty>0){// insert
							Product product = Product.queryById(Product.getDao(mContext), BaseActivity.mSiteid, pid);
							if(product==null) continue;
							OrderDetail orderDetail = new OrderDetail();
							orderDetail.pid=product.id;
							orderDetail.qty=qty;
							orderDetail.site=BaseActivity.mSiteid;
							orderDetail.pname=product.title;
							orderDetail.url=product.url;
							orderDetail.thumb=product.thumb;
							OrderDetail.insert(OrderDetail.getDao(mContext), orderDetail);
						}
					}
				}else{
					// An empty reply array, or one with no object entries, clears the whole cart
					// for this site.
					OrderDetail.deleteAll(OrderDetail.getDao(mContext), BaseActivity.mSiteid);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCartData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Replaces all notification history. The table is cleared before the insert, even when the new
	 * list is empty, so an empty result leaves no history.
	 */
	private void parseNotifyData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<NotifyHistory> notifyHistories=new ArrayList<NotifyHistory>();
				JSONObject jsonObject;
				for(int i=0; i<jsonArray.length();i++){
					jsonObject=jsonArray.optJSONObject(i);
					// Entries that are not objects come back as null here and are skipped, rather
					// than aborting the refresh.
					if(jsonObject!=null){
						notifyHistories.add(NotifyHistory.parseData(jsonObject));
					}
				}
				NotifyHistory.clearTable(mContext);
				NotifyHistory.insert(NotifyHistory.getDao(mContext), notifyHistories);
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseNotifyData JSONException e="+e.toString());
			showError(null);
		}
	}
	private void parseMSGContentIdsData(){
		try {
			if(checkResult()){
				JSONArray json = mJSONObject.getJSONArray("result");				
				ArrayList<Integer> ids=new ArrayList<Integer>();
				for(int i=0;i<json.length(); i++){
					ids.add(json.getInt(i));
				}
				if(ids.size()>0){					
					Dao<Msg, Integer> dao = Msg.getDao(mContext);
					Msg.deleteNotInIds(dao,BaseActivity.mSiteid, ids);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseMSGContentIdsData, JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * The result is a JSON object whose values are country names. The keys are dropped, and each
	 * value, read with optString, becomes a new Country.
	 */
	private void parseCountryListData(){
		try {
			if(checkResult()){
				JSONObject jsonObject = mJSONObject.getJSONObject("result");
				Iterator<?> it = jsonObject.keys();
				List<Country> countries=new ArrayList<Country>();
				while(it.hasNext()){
					String title = jsonObject.optString((String)it.next());
					Country country = new Country();
					country.country=title;
					countries.add(country);
				}
				// An empty object leaves the stored country list unchanged.
				if(countries.size()>0){
					Dao<Country, Integer> dao = Country.getDao(mContext);
					// The list replaces the stored one; its rows get new generated ids each time.
					Country.deleteAll(dao);
					Country.insert(dao, countries);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCountryListData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Shared by the six category request types in run(). Rows are added without clearing the
	 * table, and only when the handler is the update screen's. Any other handler gets just the
	 * finished message.
	 */
	private synchronized void parseCategoryData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<Category> dataList = Category.parseData(jsonArray);
				if(dataList.size()>0 && mHandler instanceof UpdateActivity.GetDataHandler){
					if(dataList!=null && dataList.size()>0){
						Dao<Category, Integer> dao = Category.getDao(mContext);
						Category.insert(dao, dataList);
					}
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCategoryData, JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Handles a single news item for the index screen. The item is stored and then handed over
	 * through setNotifyNews before the finished message is sent, so the setter has already run
	 * when the handler processes that message. For other handlers nothing is stored.
	 */
	private void parseNewsData(){
		try {
			if(checkResult()){
				JSONObject jsonObject = mJSONObject.getJSONObject("result");
				News news = News.parseData(jsonObject);
				if(news!=null && mHandler instanceof IndextFragment.ThreadHandler){					
					Dao<News, Integer> dao = News.getDao(mContext);
					News.insert(dao, news);
					((IndextFragment.ThreadHandler) mHandler).setNotifyNews(news);					
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseNewsData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Builds the whole list before storing. A non-object entry makes getJSONObject throw, and the
	 * batch is dropped with an error message; unlike parseNotifyData, nothing is skipped. Rows are
	 * inserted only for the update screen's handler.
	 */
	private void parseNewsListData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<News> dataList=new ArrayList<News>();
				for(int i=0; i<jsonArray.length(); i++){
					News news = News.parseData(jsonArray.getJSONObject(i));
					dataList.add(news);
				}
				if(mHandler instanceof UpdateActivity.GetDataHandler && dataList.size()>0){
					Dao<News, Integer> dao = News.getDao(mContext);
					News.insert(dao, dataList);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseNewsListData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Single-product counterpart of parseNewsData: the product is stored and given to the index
	 * screen through setNotifyProd, and nothing happens for other handlers.
	 */
	private void parseProductData(){
		try {
			if(checkResult()){
				JSONObject jsonObject = mJSONObject.getJSONObject("result");
				Product product = Product.parseData(jsonObject);
				if(product!=null && mHandler instanceof IndextFragment.ThreadHandler){	
					Dao<Product, Integer> dao = Product.getDao(mContext);
					Product.insert(dao, product);
					((IndextFragment.ThreadHandler) mHandler).setNotifyProd(product);					
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseProductData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same all-or-nothing list handling as parseNewsListData, for products.
	 */
	private void parseProductListData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<Product> dataList=new ArrayList<Product>();
				for(int i=0; i<jsonArray.length(); i++){
					Product product = Product.parseData(jsonArray.getJSONObject(i));
					dataList.add(product);
				}
				if(dataList.size()>0 && mHandler instanceof UpdateActivity.GetDataHandler){
					Dao<Product, Integer> dao = Product.getDao(mContext);
					Product.insert(dao, dataList);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseProductListData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same all-or-nothing list handling, for QA rows, stored only for the update screen's handler.
	 */
	private void parseQAListData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<QA> dataList=new ArrayList<QA>();
				for(int i=0; i<jsonArray.length(); i++){
					QA dataModel = QA.parseData(jsonArray.getJSONObject(i));
					dataList.add(dataModel);
				}
				if(dataList.size()>0 && mHandler instanceof UpdateActivity.GetDataHandler){
					Dao<QA, Integer> dao = QA.getDao(mContext);
					QA.insert(dao, dataList);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseQAListData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same all-or-nothing list handling, for Msg rows.
	 */
	private void parseMSGListData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<Msg> dataList=new ArrayList<Msg>();
				for(int i=0; i<jsonArray.length(); i++){
					Msg dataModel = Msg.parseData(jsonArray.getJSONObject(i));
					dataList.add(dataModel);
				}
				if(dataList.size()>0 && mHandler instanceof UpdateActivity.GetDataHandler){
					Dao<Msg, Integer> dao = Msg.getDao(mContext);
					Msg.insert(dao, dataList);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseMSGListData, JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same all-or-nothing list handling, for videos.
	 */
	private void parseVideoListData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<Video> dataList=new ArrayList<Video>();
				for(int i=0; i<jsonArray.length(); i++){
					Video dataModel = Video.parseData(jsonArray.getJSONObject(i));
					dataList.add(dataModel);
				}
				if(dataList.size()>0 && mHandler instanceof UpdateActivity.GetDataHandler){
					Dao<Video, Integer> dao = Video.getDao(mContext);
					Video.insert(dao, dataList);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseVideoListData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Ads are never written to the database. A non-empty list only reaches the index screen's
	 * handler, through setAdData.
	 */
	private void parseADListData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<Ad> dataList=new ArrayList<Ad>();
				for(int i=0; i<jsonArray.length(); i++){
					Ad dataModel = Ad.parseData(jsonArray.getJSONObject(i));
					dataList.add(dataModel);
				}
				if(dataList.size()>0 && mHandler instanceof IndextFragment.ThreadHandler){
					((IndextFragment.ThreadHandler)mHandler).setAdData(dataList);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseADListData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Same all-or-nothing list handling, for catalogs, stored only for the update screen's
	 * handler.
	 */
	private void parseCatalogListData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				List<Catalog> dataList=new ArrayList<Catalog>();
				for(int i=0; i<jsonArray.length(); i++){
					Catalog dataModel = Catalog.parseData(jsonArray.getJSONObject(i));
					dataList.add(dataModel);
				}
				if(dataList.size()>0 && mHandler instanceof UpdateActivity.GetDataHandler){
					Dao<Catalog, Integer> dao = Catalog.getDao(mContext);
					Catalog.insert(dao, dataList);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCatalogListData JSONException e="+e.toString());
			showError(null);
		}
	}		
	/**
	 * The result is an array of picture strings read with optString, which does not throw on odd
	 * entries. mDataType, which run() limits to the two picture types here, picks between the
	 * small and full setters. The handler's class, tried in a fixed order, picks the screen that
	 * receives them. An empty array or an unlisted handler class sets nothing, but the finished
	 * message is still sent.
	 */
	private void parsePicData(){
		try {
			if(checkResult()){
				JSONArray jsonArray = mJSONObject.getJSONArray("result");
				Vector<String> vector=new Vector<String>();
				for(int i=0; i<jsonArray.length(); i++){
					vector.add(jsonArray.optString(i));
				}
				if(vector.size()>0){
					switch (mDataType) {
						case API.DATA_PIC_SMALL:
							if(mHandler instanceof CatalogPicViewerActivity.GetDataHandler){
								((CatalogPicViewerActivity.GetDataHandler)mHandler).setPicVectorSmall(vector);
							}else if(mHandler instanceof IndextFragment.ThreadHandler){
								((IndextFragment.ThreadHandler)mHandler).setPicVectorSmall(vector);
							}else if(mHandler instanceof CatalogCategoryActivity.GetDataHandler){
								((CatalogCategoryActivity.GetDataHandler)mHandler).setPicVectorSmall(vector);
							}else if(mHandler instanceof CatalogActivity.GetDataHandler){
								((CatalogActivity.GetDataHandler)mHandler).setPicVectorSmall(vector);
							}else if(mHandler instanceof CatalogDetailActivity.GetDataHandler){
								((CatalogDetailActivity.GetDataHandler)mHandler).setPicVectorSmall(vector);
							}
							break;
						case API.DATA_PIC:
							if(mHandler instanceof CatalogPicViewerActivity.GetDataHandler){
								((CatalogPicViewerActivity.GetDataHandler)mHandler).setPicVector(vector);
							}else if(mHandler instanceof IndextFragment.ThreadHandler){
								((IndextFragment.ThreadHandler)mHandler).setPicVector(vector);
							}else if(mHandler instanceof CatalogCategoryActivity.GetDataHandler){
								((CatalogCategoryActivity.GetDataHandler)mHandler).setPicVector(vector);
							}else if(mHandler instanceof CatalogActivity.GetDataHandler){
								((CatalogActivity.GetDataHandler)mHandler).setPicVector(vector);
							}else if(mHandler instanceof CatalogDetailActivity.GetDataHandler){
								((CatalogDetailActivity.GetDataHandler)mHandler).setPicVector(vector);
							}
							break;
					}
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parsePicData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Passes the parsed member to the login screen's handler as it is, with no null check. Other
	 * handlers get only the finished message.
	 */
	private void parseMemberData(){
		try {
			if(checkResult()){
				Member member = Member.parseData(mJSONObject.getJSONObject("result"));
				if(mHandler instanceof LoginActivity.ThreadHandler){
					((LoginActivity.ThreadHandler)mHandler).setMember(member);
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseMemberData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * The return value of Order.parseOrderSn is not used here, and the handler receives only the
	 * finished message, with no order data in its bundle.
	 */
	private void parseSendOrderData(){
		try {
			if(checkResult()){
				JSONObject jsonObject = mJSONObject.getJSONObject("result");				
				Order.parseOrderSn(jsonObject);
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseSendOrderData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Hands thumbnails straight to the product or news screen. The index screen's handler accepts
	 * both kinds, so there mDataType chooses between setProdThumbArray and setNewsThumbArray.
	 */
	private void parseThumbData(){
		try {
			if(checkResult()){
				ArrayList<Thumb> thumbs = Thumb.parseData(mJSONObject.getJSONObject("result"));				
				if(mHandler instanceof ProductActivity.ThreadHandler){
					((ProductActivity.ThreadHandler)mHandler).setThumbArray(thumbs);
				}else if(mHandler instanceof NewsActivity.ThreadHandler){
					((NewsActivity.ThreadHandler)mHandler).setThumbArray(thumbs);
				}else if(mHandler instanceof IndextFragment.ThreadHandler){
					if(mDataType==API.DATA_PRODUCT_THUMB){
						((IndextFragment.ThreadHandler)mHandler).setProdThumbArray(thumbs);
					}else if(mDataType==API.DATA_NEWS_THUMB){
						((IndextFragment.ThreadHandler)mHandler).setNewsThumbArray(thumbs);
					}
				}
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseThumbData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * Shared by five request types in run(); nothing from their reply is kept.
	 */
	private void parseMessageData(){
		try {
			if(checkResult()){
				// only checks that a result is present
				mJSONObject.getString("result");				
				backMainThread(BaseActivity.PARSE_JSON_FINISHEHED, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseMessageData JSONException e="+e.toString());
			showError(null);
		}
	}
	/**
	 * A null msg puts no TAG_MSG entry in the bundle, so the handler sees only dataType and
	 * dataId. Every JSON parse failure takes this path.
	 */
	private void showError(String msg){
		Bundle data=null;
		if(msg!=null){
			data = new Bundle();
			data.putString(TAG_MSG, msg);
		}		
		backMainThread(BaseActivity.PARSE_JSON_ERROE, data);
	}
	/**
	 * Every result to the UI goes through here. The "what" code is PARSE_JSON_FINISHEHED on
	 * success and PARSE_JSON_ERROE on error.
	 * mDataType and mDataId are always added to the bundle, so the handler can tell which request
	 * finished even when several ParseData threads share one handler.
	 */
	private void backMainThread(int what, Bundle data){
		// The new bundle lets the type and id be attached even to a success message that carries
		// no other data.
		if(data==null)data=new Bundle();
		Message msg = new Message();
		msg.what=what;
		data.putInt("dataType", mDataType);
		data.putInt("dataId", mDataId);
		msg.setData(data);
		mHandler.sendMessage(msg);
		// Sets the interrupt flag on the calling thread, which is this ParseData thread, because
		// every caller runs inside run(). The call does not end the method, and each caller
		// returns right after it.
		ParseData.currentThread().interrupt();
	}
	/**
	 * Let code holding the thread object tell which request it is parsing.
	 */
	public int getDataType(){
		return mDataType;
	}
	public int getDataId(){
		return mDataId;
	}	
	@Override
	public void run(){
		// Dispatches on mDataType. Several types share one parser, and the IDS_CATEGORY types pass
		// a BaseActivity model kind so that one method serves all six. An unlisted type falls to
		// default, and no message reaches the handler.
		switch (mDataType) {
			case API.DATA_MAIN:
				parseMainData();
				break;
			case API.DATA_NEWS_CATEGORY:
			case API.DATA_PRODUCT_CATEGORY:
			case API.DATA_CATALOG_CATEGORY:
			case API.DATA_QA_CATEGORY:
			case API.DATA_MSG_CATEGORY:
			case API.DATA_VIDEO_CATEGORY:
				parseCategoryData();
				break;
			case API.DATA_PRODUCT_LIST:
				parseProductListData();
				break;
			case API.DATA_CATALOG_LIST:
				parseCatalogListData();
				break;
			case API.DATA_QA_LIST:
				parseQAListData();
				break;
			case API.DATA_MSG_LIST:
				parseMSGListData();
				break;
			case API.DATA_VIDEO_LIST:
				parseVideoListData();
				break;
			case API.DATA_NEWS_LIST:
				parseNewsListData();
				break;
			case API.DATA_PIC_SMALL:
			case API.DATA_PIC:
				parsePicData();
				break;
			case API.DATA_COUNTRY_LIST:
				parseCountryListData();
				break;
			case API.DATA_SEND_ORDER:
				parseSendOrderData();
				break;
			case API.DATA_AD_LIST:
				parseADListData();
				break;
			case API.DATA_LOGIN:
				parseMemberData();
				break;
			case API.DATA_REPASS:
			case API.DATA_SEND_CONTACT:
			case API.DATA_MEM_UPDATE:
			case API.DATA_MEM_REGIST:
			case API.DATA_REGIST_NOTIFICATION:
				parseMessageData();
				break;
			case API.DATA_PRODUCT_THUMB:
			case API.DATA_NEWS_THUMB:
				parseThumbData();				
				break;
			case API.DATA_PRODUCT:
				parseProductData();
				break;
			case API.DATA_NEWS:
				parseNewsData();
				break;
			case API.DATA_MBA_CATEGORY:
				parseMBACategoryData();
				break;
			case API.DATA_MBA_COMPANY:
				parseMBACompanyData();
				break;
			case API.DATA_IDS_CATEGORY_NEWS:
				parseCategoryIdsData(BaseActivity.MODEL_NEWS);
				break;
			case API.DATA_IDS_CATEGORY_PRODUCT:
				parseCategoryIdsData(BaseActivity.MODEL_PRODUCT);
				break;
			case API.DATA_IDS_CATEGORY_CATALOG:
				parseCategoryIdsData(BaseActivity.MODEL_CATALOG);
				break;
			case API.DATA_IDS_CATEGORY_QA:
				parseCategoryIdsData(BaseActivity.MODEL_QA);
				break;
			case API.DATA_IDS_CATEGORY_VIDEO:
				parseCategoryIdsData(BaseActivity.MODEL_VIDEO);
				break;
			case API.DATA_IDS_CATEGORY_MSG:
				parseCategoryIdsData(BaseActivity.MODEL_MSG);
				break;
			case API.DATA_IDS_PRODUCTION:
				parseProductContentIdsData();
				break;
			case API.DATA_IDS_NEWS:
				parseNewsContentIdsData();
				break;
			case API.DATA_IDS_CATALOG:
				parseCatalogContentIdsData();
				break;
			case API.DATA_IDS_VIDEO:
				parseVideoContentIdsData();
				break;
			case API.DATA_IDS_QA:
				parseQAContentIdsData();
				break;
			case API.DATA_IDS_MSG:
				parseMSGContentIdsData();
				break;
			case API.DATA_GET_CART:
				parseCartData();
				break;
			case API.DATA_NOTIFY_HISTORY:
				parseNotifyData();
				break;
			default:
				break;
		}
	}
}
