/*
 * Fetches data from public web services over HTTP GET: a list of trending search terms, and pages
 * of image search results from three image search endpoints. The image results come back as an
 * ArrayList of DrawImageYahoo carrying at least a full-size and a thumbnail URL. Every method is
 * static and synchronized on the class, so at most one of these requests runs at a time, and each
 * call creates its own DefaultHttpClient and shuts its connection manager down in a finally block.
 * XML replies are read with an XmlPullParser event loop and the JSON reply with org.json. Failures
 * are logged and reach the caller as a null return rather than an exception, and the Yahoo lookup
 * falls back to the Google lookup for certain HTTP statuses.
 */
package jp.mb.android.dynamic.utility;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds no per-instance state; callers use the static lookup methods directly.
 */
public class DrawImageAccess {
	private static final String TAG = "DynaDrawImageAccess";

//------------------------------------------------------------------------------
// constructor
	public DrawImageAccess(Context context) {
		// The Context is neither stored nor used, so creating an instance does nothing beyond this
		// debug log.
		if (Global.DBG_HTTP) Log.d(TAG, "DrawImageAccess() start");
	}

//------------------------------------------------------------------------------
// Googleトレンドの検索語を取得
	static public synchronized ArrayList<String> getTrandResult() {
		// Returns the text of every element whose name matches Const.XML_TAG_GOOGLE_TRAND_QUERY,
		// ignoring case, in document order. It returns null for a non-200 status or for an
		// exception outside the per-event handler. An empty list means the document parsed but had
		// no matching element.
		if (Global.DBG) Log.d(TAG, "getTrandResult() start");
		ArrayList<String> queryList = null;
		XmlPullParser xppInternet = Xml.newPullParser();
		HttpClient httpClient = new DefaultHttpClient();
		String strUrl = "";
		int iEventType = 0;
		String strTagName = "";
		try {
			strUrl = "http://www.google.co.jp/m/services/trends/get";
			HttpGet httpGet = new HttpGet(strUrl);
			if (Global.DBG) Log.d(TAG, "strUrl=" + strUrl);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// No charset is given to the InputStreamReader, so the body is decoded with the
				// platform default charset.
				xppInternet.setInput(new InputStreamReader(httpResponse.getEntity().getContent()));
				iEventType = xppInternet.getEventType();
				if (Global.DBG_HTTP) Log.d(TAG, "iEventType="+iEventType);
				// The parser moves forward one event per pass via next() at the bottom of the
				// loop; if next() itself throws, control goes to the outer catch and the terms
				// already collected are discarded in favour of null.
				while (iEventType != XmlPullParser.END_DOCUMENT) {
					strTagName = null;
					//XMLのquery部分を切り出す
					try {
						switch(iEventType){
						case XmlPullParser.START_DOCUMENT:
							// After setInput the parser's first event is START_DOCUMENT, so the
							// list exists before any tag is handled.
							queryList = new ArrayList<String>();
							if (Global.DBG_HTTP) Log.d(TAG, "START_DOCUMENT");
							break;
						case XmlPullParser.START_TAG:
							strTagName = xppInternet.getName();
							if (strTagName.equalsIgnoreCase(Const.XML_TAG_GOOGLE_TRAND_QUERY)){
	    		            	// nextText() consumes the element's text and leaves the parser on
	    		            	// its END_TAG, so the following next() moves past that element.
	    		            	String strTmp = xppInternet.nextText();
	    		            	if (Global.DBG_HTTP) Log.d(TAG, "query:" + strTmp);
	    		            	queryList.add(strTmp);
							}
							break;
						case XmlPullParser.END_TAG:
							strTagName = xppInternet.getName();
							break;
						}
					} catch (Exception ex) {
						// A failure on one event is only logged; the loop still calls next() and
						// keeps going, so one unreadable element does not lose the whole list.
						Log.e(TAG, "getTrandResult() *** data can not read ***");
						// TODO 通信出来ない状態になった事を通知すべき
						ex.printStackTrace();
					}
					iEventType = xppInternet.next();
				}
				if (Global.DBG_HTTP) Log.d(TAG, "getTrandResult(" + queryList.size() + ") end");
				return queryList;
			} else {
				Log.e(TAG, "getTrandResult(" + httpResponse.getStatusLine().getStatusCode() + ") as response fail");
			}
		} catch (Exception e) {
			Log.e(TAG, "getTrandResult() as Exception");
			e.printStackTrace();
		} finally {
			// Closes the reply stream and the connection on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

//==============================================================================
//==============================================================================
//　picasawebの画像を検索
	static public synchronized ArrayList<DrawImageYahoo> getInternetResult(int start, int results, String keyword) {
		// Asks the public photo feed for photos tagged with keyword and returns one item per feed
		// entry. url comes from the content element's url attribute and thumbnail_url from the
		// thumbnail element's. It returns null for a null or empty keyword, a non-200 status, or
		// an exception outside the per-event handler.
		if (Global.DBG) Log.d(TAG, "getInternetResult(" + start + "," + results + "," + keyword + ") start");
		ArrayList<DrawImageYahoo> list = null;
		XmlPullParser xppInternet = Xml.newPullParser();
		HttpClient httpClient = null;
		String strUrl = "";
		DrawImageYahoo item = null;
		int iEventType = 0;
		String strTagName = "";
		if ((keyword != null) && (keyword.length()>0)){
			httpClient = new DefaultHttpClient();
			try {
				// The keyword is URL-encoded as UTF-8, while results and start are inserted
				// unchecked; for example start 1, results 20 and keyword cat give
				// tag=cat&access=public&kind=photo&max-results=20&start-index=1.
				strUrl = "http://picasaweb.google.com/data/feed/api/all?tag="
						+ java.net.URLEncoder.encode(keyword,"UTF-8")
						+ "&access=public&kind=photo&max-results=" + String.valueOf(results)
						+ "&start-index=" + String.valueOf(start);
				HttpGet httpGet = new HttpGet(strUrl);
				if (Global.DBG) Log.d(TAG, "strUrl=" + strUrl);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					xppInternet.setInput(new InputStreamReader(httpResponse.getEntity().getContent()));
					iEventType = xppInternet.getEventType();
					if (Global.DBG_HTTP) Log.d(TAG, "iEventType="+iEventType);
					parseLoop:
					while (iEventType != XmlPullParser.END_DOCUMENT) {
						strTagName = null;
						//XMLのエントリー部分を切り出す
						try {
							switch(iEventType){
							case XmlPullParser.START_DOCUMENT:
								list = new ArrayList<DrawImageYahoo>();
								if (Global.DBG_HTTP) Log.d(TAG, "START_DOCUMENT:list = new ArrayList<DrawImageYahoo>()");
								break;
							case XmlPullParser.START_TAG:
								strTagName = xppInternet.getName();
								if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_ENTRY)){
						            // Each entry start tag begins a new item, and thumbnail_url is
						            // reset to null so the size rewrite at the entry's end can
						            // tell whether a thumbnail was seen.
						            item = new DrawImageYahoo();
						            item.thumbnail_url = null;
									if (Global.DBG_HTTP) Log.d(TAG, "Result:item = new DrawImageYahoo()");
								} else if (item != null){
					            	// id, title, link and time are read only to be logged; only
					            	// content and thumbnail fill the item.
					            	if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_ID)){
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "id:" + strTmp);
					            	} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_TITLE)){
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "title:" + strTmp);
					            	} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_CONTENT)){
										// content and thumbnail carry their address in an
										// attribute rather than as text, so the parser is not
										// advanced here and their END_TAG events still arrive
										// later and fall through harmlessly.
										String strTmp = xppInternet.getAttributeValue(null,Const.XML_TAG_PICASA_ATTRI_URL);
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "content:" + strTmp);
					            		item.url = strTmp;
									} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_LINK)){
											String strTmp = xppInternet.nextText();
		    		            			if (Global.DBG_HTTP) Log.d(TAG, "link:" + strTmp);
					            	} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_TIME)){
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "time:" + strTmp);
									} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_THUMBNAIL)){
										String strTmp = xppInternet.getAttributeValue(null,Const.XML_TAG_PICASA_ATTRI_URL);
										if (Global.DBG_HTTP) Log.d(TAG, "thumbnail:" + strTmp);
										// If an entry has several thumbnail elements, the last one
										// read wins.
										item.thumbnail_url = strTmp;
									}
								}
								break;
							case XmlPullParser.END_TAG:
								strTagName = xppInternet.getName();
								if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_ENTRY) && (item != null)){
									// Runs only when the entry had a thumbnail. Each replace
									// rewrites every occurrence, so .../s72/a.jpg and
									// .../s288/a.jpg both become .../s144/a.jpg, while any other
									// size segment is left unchanged.
									if (item.thumbnail_url != null){
										// サムネイルは144サイズに揃える
										item.thumbnail_url = item.thumbnail_url.replace("/s288/", "/s144/");
										item.thumbnail_url = item.thumbnail_url.replace("/s72/", "/s144/");
									}
									if (Global.DBG_HTTP) Log.d(TAG, "item.thumbnail_url="+item.thumbnail_url);
									if (Global.DBG_HTTP) Log.d(TAG, "add item");
									// item is not cleared after being added, so it stays non-null
									// from the first entry onward, which is what the feed-end
									// check below tests.
									list.add(item);
								} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_PICASA_FEED) && (item != null)){
									if (Global.DBG_HTTP) Log.d(TAG, "break list.size()="+list.size());
									// Leaving at the closing feed tag skips the rest of the
									// stream. A feed with no entries never takes this path; it
									// runs to END_DOCUMENT and returns an empty list.
									break parseLoop;
								}
								break;
							}
						} catch (Exception ex) {
							Log.e(TAG, "getResponse() *** data can not read ***");
							// TODO 通信出来ない状態になった事を通知すべき
							ex.printStackTrace();
						}
						iEventType = xppInternet.next();
					}
					if (Global.DBG_HTTP) Log.d(TAG, "getResponse(" + list.size() + ") end");
					return list;
				} else {
					Log.e(TAG, "getResponse(" + httpResponse.getStatusLine().getStatusCode() + ") as response fail");
				}
			} catch (Exception e) {
				Log.e(TAG, "getResponse() as Exception");
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			if (Global.DBG) Log.w(TAG, "keyword is null");
		}
		return null;
	}

//==============================================================================
//==============================================================================
//　googleの画像を検索
	static public synchronized ArrayList<DrawImageYahoo> getInternetResult(int start, int results, String keyword, int safe) {
		// Queries the JSON image search service and maps each element of responseData.results to
		// an item, with url taken from unescapedUrl and thumbnail_url from tbUrl; title and url
		// are only logged. Unlike the XML parsers there is no per-item recovery: a missing key
		// throws, and the outer catch turns the whole call into null.
		if (Global.DBG) Log.d(TAG, "getInternetResult(" + start + "," + results + "," + keyword + "," + safe + ") start");
		ArrayList<DrawImageYahoo> list = null;
		HttpClient httpClient = null;
		String strUrl = "";
		DrawImageYahoo item = null;
		if ((keyword != null) && (keyword.length()>0)){
			httpClient = new DefaultHttpClient();
			try {
				// A safe value of 1 adds safe=off to the query; any other value omits the safe
				// parameter. rsz and start take results and start unchanged, so results 8 and
				// start 0 give rsz=8&start=0.
				if (safe == 1){
					strUrl = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz="
							+ String.valueOf(results)
							+ "&start=" + String.valueOf(start)
							+ "&safe=off&q="
							+ java.net.URLEncoder.encode(keyword,"UTF-8");
				} else {
					strUrl = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz="
							+ String.valueOf(results)
							+ "&start=" + String.valueOf(start)
							+ "&q="
							+ java.net.URLEncoder.encode(keyword,"UTF-8");
				}
				HttpGet httpGet = new HttpGet(strUrl);
				if (Global.DBG) Log.d(TAG, "strUrl=" + strUrl);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The whole body is read into a string first because the JSONObject is built
					// from text, not from a stream.
					String jsonStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jObj = new JSONObject(jsonStr);
					// getString turns a numeric responseStatus into its text, so a body status of
					// 200 passes this string comparison; it is checked on top of the HTTP status.
					String strStatus = jObj.getString("responseStatus");
					if (strStatus.equals("200")){
						JSONObject jObject = jObj.getJSONObject("responseData");
						JSONArray jsonObjResultArray = jObject.getJSONArray("results");
						// An empty results array yields null, the same value returned on errors.
						if (jsonObjResultArray.length() > 0 ){
							if (Global.DBG) Log.d(TAG, "jsonObjResultArray.length()=" + jsonObjResultArray.length());
							list = new ArrayList<DrawImageYahoo>();
							for ( int i=0; i < jsonObjResultArray.length(); i++ ) {
								JSONObject jsonObjResult = jsonObjResultArray.getJSONObject(i);
								item = new DrawImageYahoo();
								if (Global.DBG_HTTP) Log.d(TAG, "title        :"+jsonObjResult.getString("title"));
								if (Global.DBG_HTTP) Log.d(TAG, "url          :"+jsonObjResult.getString("url"));
								String strTmp  = jsonObjResult.getString("unescapedUrl");
								if (Global.DBG_HTTP) Log.d(TAG, "unescapedUrl :"+strTmp);
								item.url = strTmp;
								strTmp  = jsonObjResult.getString("tbUrl");
								if (Global.DBG_HTTP) Log.d(TAG, "tbUrl        :"+strTmp);
								item.thumbnail_url = strTmp;
								list.add(item);
							}
							if (Global.DBG_HTTP) Log.d(TAG, "getResponse(" + list.size() + ") end");
						} else {
							Log.e(TAG, "getResponse(jsonObjResultArray.length()="+jsonObjResultArray.length()+") as response fail");
						list = null;
						}
					} else {
						Log.e(TAG, "getResponse(JSONObject.responseStatus="+strStatus+") as response fail");
						list = null;
					}
				} else {
					Log.e(TAG, "getResponse(" + httpResponse.getStatusLine().getStatusCode() + ") as response fail");
					list = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "getResponse() as Exception");
				e.printStackTrace();
				list = null;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			if (Global.DBG) Log.w(TAG, "keyword is null");
			list = null;
		}
		return list;
	}

//==============================================================================
//==============================================================================
//　yahooの画像を検索
	static public synchronized ArrayList<DrawImageYahoo> getInternetResult(int start, int results, String keyword, int adult_ok, String yahooid, int id_type) {
		// Queries one of two image search services and parses the XML result set into items
		// holding url, width, height, fileFormat and thumbnail_url. Null keyword, empty keyword
		// and exceptions give null, and some HTTP error statuses are answered by the Google lookup
		// instead.
		if (Global.DBG) Log.d(TAG, "getInternetResult(" + start + "," + results + "," + keyword + "," + adult_ok + ") start");
		ArrayList<DrawImageYahoo> list = null;
		XmlPullParser xppInternet = Xml.newPullParser();
		HttpClient httpClient = null;
		String strUrl = "";
		// This fixed value is replaced by yahooid only when that argument is longer than 50
		// characters, so a 40-character id is ignored and the fixed value is sent.
		String appid = "YOUR_YAHOO_APP_ID";
		DrawImageYahoo item = null;
		int iEventType = 0;
		String strTagName = "";
		boolean in_thumbnail = false;
		if ((keyword != null) && (keyword.length()>0)){
			httpClient = new DefaultHttpClient();
			try {
				if ((yahooid != null) && (yahooid.length()>50)){
					appid = yahooid;
					if (Global.DBG) Log.d(TAG, "yahoo app id is update");
				}
				// id_type 1 selects the V2 ImageSearchService path and any other value the V1
				// Premium path. In either case adult_ok 1 adds adult_ok=1, giving four URL forms
				// that differ only in path and that parameter.
				if (id_type == 1){
					if (adult_ok == 1) {
						strUrl = "http://search.yahooapis.jp/ImageSearchService/V2/imageSearch?appid="
								+ appid
								+ "&adult_ok=1&results="
								+ String.valueOf(results)
								+ "&start=" + String.valueOf(start)
								+ "&query="
								+ java.net.URLEncoder.encode(keyword,"UTF-8");
					} else {
						strUrl = "http://search.yahooapis.jp/ImageSearchService/V2/imageSearch?appid="
								+ appid
								+ "&results="
								+ String.valueOf(results)
								+ "&start=" + String.valueOf(start)
								+ "&query="
								+ java.net.URLEncoder.encode(keyword,"UTF-8");
					}
				} else {
					if (adult_ok == 1) {
						strUrl = "http://search.yahooapis.jp/PremiumImageSearchService/V1/imageSearch?appid="
								+ appid
								+ "&adult_ok=1&results="
								+ String.valueOf(results)
								+ "&start=" + String.valueOf(start)
								+ "&query="
								+ java.net.URLEncoder.encode(keyword,"UTF-8");
					} else {
						strUrl = "http://search.yahooapis.jp/PremiumImageSearchService/V1/imageSearch?appid="
								+ appid
								+ "&results="
								+ String.valueOf(results)
								+ "&start=" + String.valueOf(start)
								+ "&query="
								+ java.net.URLEncoder.encode(keyword,"UTF-8");
					}
				}
				HttpGet httpGet = new HttpGet(strUrl);
				// Every occurrence of the app id in the logged URL is replaced by the word appid,
				// so the id itself stays out of the debug log.
				if (Global.DBG) Log.d(TAG, "strUrl=" + strUrl.replace(appid, "appid"));
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					xppInternet.setInput(new InputStreamReader(httpResponse.getEntity().getContent()));
					iEventType = xppInternet.getEventType();
					if (Global.DBG_HTTP) Log.d(TAG, "iEventType="+iEventType);
					parseLoop:
					while (iEventType != XmlPullParser.END_DOCUMENT) {
						strTagName = null;
						//XMLのエントリー部分を切り出す
						try {
							switch(iEventType){
							case XmlPullParser.START_DOCUMENT:
								list = new ArrayList<DrawImageYahoo>();
								if (Global.DBG_HTTP) Log.d(TAG, "START_DOCUMENT:list = new ArrayList<DrawImageYahoo>()");
								break;
							case XmlPullParser.START_TAG:
								strTagName = xppInternet.getName();
								// A Result start tag begins a new item; tags met before the first
								// Result are skipped because item is still null.
								if (strTagName.equalsIgnoreCase(Const.XML_TAG_RESULT)){
						            item = new DrawImageYahoo();
									if (Global.DBG_HTTP) Log.d(TAG, "Result:item = new DrawImageYahoo()");
								} else if (item != null){
					            	if (strTagName.equalsIgnoreCase(Const.XML_TAG_REFERERURL)){	// RefererUrl
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "RefererUrl:" + strTmp);
					            	} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_CLICKURL)){
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "ClickUrl:" + strTmp);
					            	} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_URL)){
										String strTmp = xppInternet.nextText();
										if (in_thumbnail){
											if (Global.DBG_HTTP) Log.d(TAG, "THUMBNAIL_Url:" + strTmp);
											item.thumbnail_url = strTmp;
										} else {
											if (Global.DBG_HTTP) Log.d(TAG, "Url:" + strTmp);
											item.url = strTmp;
										}
									} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_TITLE)){	// Title
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "Title:" + strTmp);
									} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_SUMMARY)){	// Summary
											String strTmp = xppInternet.nextText();
		    		            			if (Global.DBG_HTTP) Log.d(TAG, "Summary:" + strTmp);
						          	} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_WIDTH)){
										String strTmp = xppInternet.nextText();
										if (in_thumbnail){
											if (Global.DBG_HTTP) Log.d(TAG, "THUMBNAIL_Width:" + strTmp);
										} else {
											if (Global.DBG_HTTP) Log.d(TAG, "Width:" + strTmp);
											// A non-numeric width such as 12px is logged and
											// stored as 0 instead of abandoning the item.
											try {
												item.width = Integer.parseInt(strTmp);
											} catch (Exception e) {
												Log.e(TAG, "error:Width:" + strTmp);
												item.width = 0;
											}
										}
									} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_HEIGHT)){
										String strTmp = xppInternet.nextText();
										if (in_thumbnail){
											if (Global.DBG_HTTP) Log.d(TAG, "THUMBNAIL_Height:" + strTmp);
										} else {
											if (Global.DBG_HTTP) Log.d(TAG, "Height:" + strTmp);
											try {
												item.height = Integer.parseInt(strTmp);
											} catch (Exception e) {
												Log.e(TAG, "error:Height:" + strTmp);
												item.height = 0;
											}
										}
									} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_FILESIZE)){
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "FileSize:" + strTmp);
									} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_FILEFORMAT)){
										String strTmp = xppInternet.nextText();
	    		            			if (Global.DBG_HTTP) Log.d(TAG, "FileFormat:" + strTmp);
					            		item.fileFormat = strTmp;
					            	} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_THUMBNAIL)){	// Thumbnail
										if (Global.DBG_HTTP) Log.d(TAG, "Thumbnail:");
										in_thumbnail = true;
									}
								}
								break;
							case XmlPullParser.END_TAG:
								strTagName = xppInternet.getName();
								// The item is added at its Result end tag whether or not a Url was
								// seen; fields the reply lacked are simply not set here.
								if (strTagName.equalsIgnoreCase(Const.XML_TAG_RESULT) && (item != null)){			// Result Tag
									if (Global.DBG_HTTP) Log.d(TAG, "add item");
									list.add(item);
								} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_THUMBNAIL) && (item != null)){
									in_thumbnail = false;
								} else if (strTagName.equalsIgnoreCase(Const.XML_TAG_RESULT_SET) && (item != null)){
									if (Global.DBG_HTTP) Log.d(TAG, "break list.size()="+list.size());
									// Stops at the end of the result set once an item has been
									// seen; an empty result set runs to END_DOCUMENT and returns
									// an empty list.
									break parseLoop;
								}
								break;
							}
						} catch (Exception ex) {
							Log.e(TAG, "getResponse() *** data can not read ***");
							// TODO 通信出来ない状態になった事を通知すべき
							ex.printStackTrace();
						}
						iEventType = xppInternet.next();
					}
					if (Global.DBG_HTTP) Log.d(TAG, "getResponse(" + list.size() + ") end");
					return list;
				} else {
					Log.e(TAG, "getResponse(" + httpResponse.getStatusLine().getStatusCode() + ") as response fail");
					// 403/404/503の場合はgoogleの画像検索で代替する
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN){
						list = getInternetResult(start, results, keyword, adult_ok);
					} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
						list = getInternetResult(start, results, keyword, adult_ok);
					} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE){
						list = getInternetResult(start, results, keyword, adult_ok);
					} else {
						list = null;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getResponse() as Exception");
				e.printStackTrace();
				// Any exception thrown while building the URL, sending the request or reading the
				// reply makes the call return null.
				list = null;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			if (Global.DBG) Log.w(TAG, "keyword is null");
			list = null;
		}
		return list;
	}

}
