/*
 * Loads one page of the gifts a user follows and delivers it to a delegate as a single Additional
 * holding paging totals and a GiftDetail list. doInBackground builds the paged URL, fetches it,
 * passes the reply through the DB adapter keyed by that URL, and parses the result. If the JSON is
 * malformed, the cache record keyed by the URL's MD5 is deleted before the task reports failure.
 * start must supply the DBAdapter, because both the cache lookup and that delete use it.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift.GiftDetail;
import cn.telnolio.telnolio.model.object.gift.GiftImage;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGiftAttentionListByUserIdTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private DBAdapter mDB;
	private Context mContext;

	private List<Additional> mCommentList = new ArrayList<Additional>();

	private String URL = "";
	private String userId = "";
	/**
	 * The page index is sent to the server unchanged. The task checks neither its range nor
	 * whether numbering starts at zero or one.
	 */
	private int pageIndex = 0;
	private int pageSize = 0;

	private ConnectServer mServer = new ConnectServer();

	public GetGiftAttentionListByUserIdTask(
			AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	public void start(DBAdapter aDB, Context ctx, int a_pageIndex,
			int a_pageSize, String a_userId) {
		mDB = aDB;
		mContext = ctx;
		pageIndex = a_pageIndex;
		pageSize = a_pageSize;
		userId = a_userId;

		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try {
			// With userId "u", pageIndex 2 and pageSize 10, this yields
			// "...?userId=u&pageIndex=2&pageSize=10". The URL field is also the key for the cache
			// lookup and for the cleanup in parseJson, so it is assigned before parsing.
			URL = "http://api.shop.example/api/User/GetGiftAttentionListByUserId?userId="
					+ userId
					+ "&pageIndex="
					+ pageIndex
					+ "&pageSize="
					+ pageSize;
			String json = mServer.httpGet(URL);
			// The raw reply and the URL go to the DB adapter, and the string it returns is what
			// gets parsed.
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err = parseJson(json);
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(err, null);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

	/*
	 * GiftDetail 商品详情
	 */
	private String parseJson(String jsonString) throws JSONException {
		try {
			if (jsonString != null && !jsonString.equals("")) {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");

				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;

				// The paging totals are optional. A missing AdditionalObject or Items array,
				// however, throws and sends control to the catch that deletes the cache record.
				if (IsSuccess) {
					// AdditionalObject对象
					JSONObject jsonObj = jsonRootObj
							.getJSONObject("AdditionalObject");
					try {
						data.TotalPages = jsonObj.getInt("TotalPages");
					} catch (Exception e) {
					}
					try {
						data.TotalCount = jsonObj.getInt("TotalCount");
					} catch (Exception e) {
					}
					try {
						data.PageIndex = jsonObj.getInt("PageIndex");
					} catch (Exception e) {
					}
					try {
						data.PageSize = jsonObj.getInt("PageSize");
					} catch (Exception e) {
					}
					// GiftDetailList对象
					JSONArray jsonObjs = jsonObj.getJSONArray("Items");
					for (int i = 0; i < jsonObjs.length(); i++) {
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
						GiftDetail itemObj = new GiftDetail();
						// The default is true because every item in this list is a followed gift.
						// An IsAttention value sent by the server below overrides it.
						itemObj.IsAttention = true;
						try {
							itemObj.GiftId = jsonObj1.getString("GiftId");
						} catch (Exception e) {
						}
						try {
							itemObj.GiftName = jsonObj1.getString("GiftName");
						} catch (Exception e) {
						}
						try {
							itemObj.ShortTitle = jsonObj1
									.getString("ShortTitle");
						} catch (Exception e) {
						}
						try {
							itemObj.GiftImage = jsonObj1.getString("GiftImage");
						} catch (Exception e) {
						}
						try {
							itemObj.MarketPrice = jsonObj1
									.getString("MarketPrice");
						} catch (Exception e) {
						}
						try {
							itemObj.MemberPrice = jsonObj1
									.getString("MemberPrice");
						} catch (Exception e) {
						}
						try {
							itemObj.SurplusTotalNumber = jsonObj1
									.getInt("SurplusTotalNumber");
						} catch (Exception e) {
						}
						try {
							itemObj.Describe = jsonObj1.getString("Describe");
						} catch (Exception e) {
						}
						try {
							itemObj.TotalNumber = jsonObj1
									.getString("TotalNumber");
						} catch (Exception e) {
						}

						try {
							itemObj.IsAttention = jsonObj1
									.getBoolean("IsAttention");
						} catch (Exception e) {
						}
						try {
							itemObj.IsSetArrivalRemind = jsonObj1
									.getBoolean("IsSetArrivalRemind");
						} catch (Exception e) {
						}

						try {
							itemObj.Introduction = jsonObj1
									.getString("Introduction");
						} catch (Exception e) {
						}

						// The image list is built locally and assigned only after the loop
						// finishes. If any image lacks "Image", the item's GiftImages field is
						// left unchanged rather than set to a partial list.
						try {
							JSONArray jsonObjs2 = jsonObj1
									.getJSONArray("GiftImages");
							List<GiftImage> GiftImages = new ArrayList<GiftImage>();
							for (int j = 0; j < jsonObjs2.length(); j++) {
								JSONObject jsonObj2 = (JSONObject) jsonObjs2
										.opt(j);
								GiftImage GiftImage1 = new GiftImage();
								GiftImage1.Image = jsonObj2.getString("Image");
								GiftImages.add(GiftImage1);
							}
							itemObj.GiftImages = GiftImages;
						} catch (Exception e) {
						}

						// Items are appended in the order of the reply's Items array.
						data.GiftDetailList.add(itemObj);
					}
				}

				mCommentList.add(data);
				return "OK";

			} else {
				return null;
			}
		} catch (JSONException e) {
			// 如果json字符串格式错误，抛出异常，删除cache并取得json
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
			return null;
		}
	}
}
