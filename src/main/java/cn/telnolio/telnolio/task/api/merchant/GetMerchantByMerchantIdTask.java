/*
 * Fetches one merchant's detail record by id, optionally with the user's longitude and latitude,
 * and passes it to an AsyncTaskDelegate through the start, willStart, doInBackground,
 * onPostExecute sequence. parseJson copies each field of AdditionalObject into the Merchant held
 * by a single Additional, skipping any field that is absent or unreadable. When IsSuccess is false
 * it still produces a success result whose Additional carries only code, flag and message. A body
 * that does not parse as expected removes the DB record keyed by the URL's UTIL.MD5 and nulls the
 * list.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据获取商家详情
 * 
 *
 */

public class GetMerchantByMerchantIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>{
	private List<Additional> mCommentList;
	
	private DBAdapter mDB;
	private Context mContext;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	private String URL="";
	private ConnectServer mServer;
	//参数部分
	private String MerchantId;
	private String Longitude;
	private String Latitude;

	public GetMerchantByMerchantIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mCommentList = new ArrayList<Additional>();
		mServer = new ConnectServer();
		mDelegate = delegate;
	}

	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Stores the id and coordinates for doInBackground, then executes. Longitude and Latitude are
	 * expected to be non-null, and an empty string means that parameter is left out.
	 */
	public  void start(DBAdapter aDB,Context ctx,String a_MerchantId,String a_Longitude,String a_Latitude){
		//DB
	    mDB = aDB;
	    //Context
	    mContext = ctx;
	    //输入参数
	    MerchantId=a_MerchantId;
	    Longitude=a_Longitude;
	    Latitude=a_Latitude;
	    //执行
	    execute();
	}

	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result ;		
		String err=null;
		try {
			//经纬度部分
			String location_param="";
			//用户位置经度
			if(!Longitude.equals("")){
				location_param=location_param+"&Longitude="+Longitude;
			}
			//用户位置纬度
			if(!Latitude.equals("")){
				location_param=location_param+"&Latitude="+Latitude;
			}
			URL="http://api.example/api/Merchant/GetMerchantByMerchantId?MerchantId="+MerchantId+location_param;
			String json = mServer.httpGet(URL);
			// The string the DB adapter returns for this URL and body replaces the server response
			// before parsing.
			json=mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err= parseJson(json);
			// parseJson returns "OK" only when it completed parsing, so non-null here means
			// success.
			if(err!=null){
				result = AsyncTaskResult.createNormalResult(mCommentList);
			}else{
				result = AsyncTaskResult.createErrorResult(err,null);
			}
		} catch (JSONException e) {
			result = AsyncTaskResult.createErrorResult(err,null);
		}
		return result;
	}

	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}
	
	@SuppressWarnings({ "unused", "static-access" })
	private String parseJson(String jsonString) throws JSONException {
		String err=null;
		
		// A null or empty body returns null, a failure.
		if(jsonString!=null&&!jsonString.equals("")){
			try {
				JSONObject jsonRootObj=new JSONObject(jsonString);
				//Code
				int Code=jsonRootObj.getInt("Code");
				//Message
				String Message=jsonRootObj.getString("Message");
				//IsSuccess
				boolean IsSuccess=jsonRootObj.getBoolean("IsSuccess");
				// The Additional is built separately in each branch, so when IsSuccess is false
				// AdditionalObject is never read and may be absent.
				if(IsSuccess){
					//AdditionalObject
					JSONObject jsonObj=jsonRootObj.getJSONObject("AdditionalObject");
					Additional data=new Additional();
					data.code=Code;
					data.isSuccess=IsSuccess;
					data.message=Message;
					//MerchantId *
					try{ data.Merchant.MerchantId    =jsonObj.getString("MerchantId");    }catch(Exception e){ }
					//MerchantName *
					try{ data.Merchant.MerchantName  =jsonObj.getString("MerchantName");  }catch(Exception e){ }
					//MerchantImage
					try{ data.Merchant.MerchantImage  =jsonObj.getString("MerchantImage");  }catch(Exception e){ }
					
					//MerchantCategory
					try{ data.Merchant.MerchantCategory =jsonObj.getString("MerchantCategory"); }catch(Exception e){ }
					
					//OpenTime 
					try{ data.Merchant.OpenTime =jsonObj.getString("OpenTime"); }catch(Exception e){ }
					//Phone 
					try{ data.Merchant.Phone =jsonObj.getString("Phone"); }catch(Exception e){ }
					//ProviceName 
					try{ data.Merchant.ProviceName =jsonObj.getString("ProviceName"); }catch(Exception e){ }
					//CityName 
					try{ data.Merchant.CityName =jsonObj.getString("CityName"); }catch(Exception e){ }
					//AreaName 
					try{ data.Merchant.AreaName =jsonObj.getString("AreaName"); }catch(Exception e){ }
					//BusinessName 
					try{ data.Merchant.BusinessName =jsonObj.getString("BusinessName"); }catch(Exception e){ }
					//StreetAddress  *
					try{ data.Merchant.StreetAddress =jsonObj.getString("StreetAddress");  }catch(Exception e){ }
					//JuLi  *
					try{ data.Merchant.JuLi =jsonObj.getString("JuLi");  }catch(Exception e){ }
					//IsTakeout  *
					try{ data.Merchant.IsTakeout =jsonObj.getString("IsTakeout");  }catch(Exception e){ }
					//IsCooperation  *
					try{ data.Merchant.IsCooperation =jsonObj.getString("IsCooperation");  }catch(Exception e){ }
					//PerCapitaConsumption  *
					try{ data.Merchant.PerCapitaConsumption =jsonObj.getString("PerCapitaConsumption");  }catch(Exception e){ }
					
					//Longitude
					try{ data.Merchant.Longitude =jsonObj.getString("Longitude");  }catch(Exception e){ }
					//Latitude
					try{ data.Merchant.Latitude =jsonObj.getString("Latitude");  }catch(Exception e){ }
					
					//加入到列表中
					mCommentList.add(data);
				}else{
					// A failure response from the server still counts as a completed parse, and
					// onSuccess receives this Additional with isSuccess false and the server's
					// message.
					Additional data=new Additional();
					data.code=Code;
					data.isSuccess=IsSuccess;
					data.message=Message;
					mCommentList.add(data);
				}
				err="OK";
			} catch (JSONException e) {
				// Deletes the DB record keyed by UTIL.MD5 of the current URL; URL must already be
				// set, which doInBackground does before calling parseJson.
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				mCommentList=null;
			}
		}else{
			err=null;
		}
		return err;
	}
}
