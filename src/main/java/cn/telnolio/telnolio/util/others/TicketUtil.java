/*
 * Builds GET URLs for a cinema ticketing web service. Each public builder writes a JSON body
 * fragment starting with a comma, and getRequestUrl prepends the signed head object. It then
 * closes the outer brace, URL-encodes the whole JSON and appends it as the param value of the base
 * address. formatTicketTime separately trims service time strings for display.
 */
package cn.telnolio.telnolio.util.others;

import cn.telnolio.telnolio.util.common.UTIL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TicketUtil {
	 private static final String TAG = "TicketUtil";

	 //网络请求类型
	 public static final int TYPE_AREALIST = 0;
	 public static final int TYPE_HOTFILMS = 1;
	 public static final int TYPE_SHOWINGFILMS = 2;
	 public static final int TYPE_COMINGFILMS = 3;
	 public static final int TYPE_CINEMAS = 4;
	 public static final int TYPE_CINEMAINFO = 5;
	 public static final int TYPE_COMMTICKETS = 6;
	 
	 //HEAD参数
	 public static final String METHOD_GET = "GET";
	 public static final String METHOD_POST = "POST";
	 public static final String METHOD_DELETE = "DELETE";
	 public static final String METHOD_PUT = "PUT";
	
	 //HEAD中tradeId参数
	 public static final String ACTION_GETAREALIST = "getAreaList";
	 public static final String ACTION_GETHOTFILMS = "getHotFilms";
	 public static final String ACTION_GETCOMINGFILMS = "getComingFilms";
	 public static final String ACTION_GETCINEMAS = "getCinemas";
	 public static final String ACTION_GETCINEMAINFO = "getCinemaInfo";
	 public static final String ACTION_GETCOMMTICKETS = "getCommTickets";

	 public static String getHotFilmsUrl(String areaNo,int imageSizeType,String cinemaNo){
		 // With areaNo "110", imageSizeType 2 and an empty cinemaNo, the fragment is
		 // ,"body":{"areaNo":"110","imageSizeType":2}. Values are inserted as is, without JSON
		 // escaping.
		 StringBuffer sb = new StringBuffer();
		 sb.append(",\"body\":{\"areaNo\":\"");
		 sb.append(areaNo);
		 sb.append("\",\"imageSizeType\":");
		 sb.append(imageSizeType);
		 if(cinemaNo!=null&&!"".equals(cinemaNo)){
			 sb.append(",\"cinemaNo\":\"");
			 sb.append(cinemaNo);
			 sb.append("\"");
		 }
		 sb.append("}");
		 String bodyStr = sb.toString();

		 return getRequestUrl(ACTION_GETHOTFILMS,bodyStr);
	 }
	 public static String getComingFilmsUrl(int imageSizeType){
		 StringBuffer sb = new StringBuffer();
		 // imageSizeType is written as a bare JSON number, not a quoted string.
		 sb.append(",\"body\":{\"imageSizeType\":");
		 sb.append(imageSizeType);
		 sb.append("}");
		 String bodyParam = sb.toString();
		 return getRequestUrl(ACTION_GETCOMINGFILMS,bodyParam);
	 }
	 public static String getAreaListUrl(){
		 // A null body makes getRequestUrl send only the head object.
		 return getRequestUrl(ACTION_GETAREALIST,null);
	 }
	 public static String getCinemasUrl(String areaNo,String filmNo){
		 StringBuffer sb = new StringBuffer();
		 sb.append(",\"body\":{\"areaNo\":\"");
		 sb.append(areaNo);
		 sb.append("\"");
		 // filmNo is added only when it is non-null and non-empty; areaNo is always written, even
		 // when null.
		 if(filmNo!=null&&!"".equals(filmNo)){
			 sb.append(",\"filmNo\":\"");
			 sb.append(filmNo);
			 sb.append("\"");
		 }
		 sb.append("}");
		 String bodyParams = sb.toString();

		 return getRequestUrl(ACTION_GETCINEMAS,bodyParams);
	 }
	 public static String getCinemaInfoUrl(String cinemaNo){
		 StringBuffer sb = new StringBuffer();
		 // cinemaNo is always written; a null argument appears as the text null inside the quotes.
		 sb.append(",\"body\":{\"cinemaNo\":\"");
		 sb.append(cinemaNo);
		 sb.append("\"}");
		 String bodyParams = sb.toString();
		 return getRequestUrl(ACTION_GETCINEMAINFO,bodyParams);
	 }
	 public static String getCommTicketsUrl(String cinemaNo){
		 StringBuffer sb = new StringBuffer();
		 sb.append(",\"body\":{\"cinemaNo\":\"");
		 sb.append(cinemaNo);
		 sb.append("\"}");
		 String bodyParams = sb.toString();

		 return getRequestUrl(ACTION_GETCOMMTICKETS,bodyParams);
	 }

	 //HTTP Url参数格式: 基础地址 + URL编码后的 {"head":{...}[,"body":{...}]}
	 private static String getRequestUrl(String tradeId ,String bodyParams){
			String requestUrl;
			// getHeaderParams leaves the outer object open after the head, so the body's leading
			// comma fits, and this final brace closes it: {"head":{...},"body":{...}}.
			if(bodyParams==null||"".equals(bodyParams)){
				requestUrl = getBaseUrl()+encoderString(getHeaderParams(tradeId)+"}");
			}else{
				requestUrl = getBaseUrl()+encoderString(getHeaderParams(tradeId)+bodyParams+"}");
			}
			
		 return requestUrl;
	 }
	 
		private static String getHeaderParams(String tradeId){
			// The timestamp is taken once so the validCode and the timestamp field are computed
			// from the same value.
			String timeStamp = getTimeStamp();
			final String appKey = "YOUR_APP_KEY";
			final String key = "YOUR_SECRET_KEY";
			// 校验码为 MD5(时间戳 + 密钥) 的大写形式
			String validCode = UTIL.MD5(timeStamp + key);
			
			StringBuffer sb = new StringBuffer();
			sb.append("{\"head\":{\"appKey\":\"");
			sb.append(appKey);
			sb.append("\",\"tradeId\":\"");
			sb.append(tradeId);
			sb.append("\",\"validCode\":\"");
			// The validCode is upper-cased here, after hashing, not inside UTIL.MD5.
			sb.append(validCode.toUpperCase());
			sb.append("\",\"timestamp\":\"");
			sb.append(timeStamp);
			sb.append("\"}");
			
			return sb.toString();
		}
		
		private static String getBaseUrl(){
			final String baseUrl = "http://cinema-api.example:7030/External/Mobile/CinemaPlatWsThri.ashx";
			// The caller appends the encoded JSON directly after param=.
			return  baseUrl + "?zip=false&param=";
		}
		
		private static String encoderString(String str){
			String result = null;
			try {
				// URLEncoder uses form encoding, so quotes, braces, colons and commas become %XX
				// escapes and spaces become "+". UTF-8 is a standard charset, so the catch path
				// does not occur in practice.
				result = URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		private static String getTimeStamp(){
			// Gives 14 digits with no separators (year, month, day, hour, minute, second) in the
			// device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date(System.currentTimeMillis());
			String timeStamp = sdf.format(date);
			return timeStamp;
		}


		/**
		 * Turns "YYYY-MM-DDThh:mm:ss" into "YYYY-MM-DD hh:mm" by cutting at the last colon. Input
		 * with no colon throws StringIndexOutOfBoundsException, and a leading T is not replaced
		 * because indexOf must be above 0.
		 */
		public static String formatTicketTime(String timeStr){
		String result = timeStr;
			// 将日期与时间之间的 T 替换为空格
			if(timeStr.indexOf("T")>0){
				result = timeStr.replace('T', ' ');
			}

		// 去掉最后一个冒号及其后的秒
			return result.substring(0 , result.lastIndexOf(":"));
	}

}
