/*
 * Caches JSON text in one SQLite table, where each row pairs a key string with a data string.
 * DBHelper creates the database and table. open() must run before any other call, because it
 * builds the helper and the writable database that the query methods and close() rely on. The
 * insert, update, select and delete methods are synchronized on the adapter, and they either
 * swallow or print their exceptions rather than throw. GetCacheJsonWhenGetNullFromServer ties them
 * together. It stores a Base64 copy of a non-empty server response under the UTIL.MD5 value of the
 * URL. When the response is empty, it returns the decoded cached copy instead.
 */
package cn.telnolio.telnolio.db.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import cn.telnolio.telnolio.util.common.UTIL;

public class DBAdapter {

	// 定义 Context
	private Context mContext = null;

	// 定义数据库名称常量
	private static final String DB_NAME = "TelnoLioDB.db";

	// 定义数据库版本规格
	private static final int DB_VERSION = 1;

	/************************* 缓存表 start ***************************************/
	// 定义数据库操作实例
	private SQLiteDatabase mSQLiteTableJsonCache = null;
	// 定义数据库操作助手
	private DBHelper mTableJsonCacheDh = null;
	// 定义列名
	public final String json_cache_key = "json_key";
	/**
	 * Queries refer to columns through these two fields, but CREATE_TABLE_JSON_CACHE spells out
	 * "json_key" and "json_data" literally, so a rename must change both places.
	 */
	public final String json_cache_data = "json_data";
	// 定义建表 sql 语句
	private static final String TABLE_JSON_CACHE = "JSON_CACHE";
	/**
	 * IF NOT EXISTS lets open() call onCreate on every open without failing on an existing table.
	 * The table has no unique constraint on json_key, so GetCacheJsonWhenGetNullFromServer checks
	 * for an existing row before inserting to keep one row per key.
	 */
	private final String CREATE_TABLE_JSON_CACHE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_JSON_CACHE
			+ " ("
			+ "json_key"
			+ " text, "
			+ "json_data"
			+ " text "
			+ ");";
	/************************* 缓存表 end *****************************************/

	// ================================= DB Adapter start ===============================================

	/**
	 * 功能：构造函数，初始化 Context
	 * 
	 * @param context
	 */
	public DBAdapter(Context context) {
		// The context is only read in open(), where it is handed to DBHelper.
		this.mContext = context;
	}

	// ===================================================================================
	// 打开数据库，获取可写的 SQLiteDatabase 对象
	public synchronized void open() {
		// 表操作帮助类的实例化
		mTableJsonCacheDh = new DBHelper(mContext, DB_NAME, null, DB_VERSION,
				CREATE_TABLE_JSON_CACHE, TABLE_JSON_CACHE);
		// 可写的数据库
		mSQLiteTableJsonCache = mTableJsonCacheDh.getWritableDatabase();
		// 创建表
		mTableJsonCacheDh.onCreate(mSQLiteTableJsonCache);
	}

	// ===================================================================================
	// 关闭数据库
	public synchronized void close() {
		// 关闭数据库助手
		mTableJsonCacheDh.close();

	}

	// ==================================== 基础缓存 ==========================================

	/**
	 * 功能：插入一条缓存数据
	 * 
	 * @param json_key
	 *            标识,如url地址
	 * @param json_data
	 *            缓存实体,如json内容
	 */
	public synchronized void insertTableJsonCache(String json_key,
			String json_data) {
		// A failed insert is ignored silently, so the caller gets no sign that nothing was stored.
		try {
			// Keys are the column-name fields, so the values land in json_key and json_data.
			ContentValues cv = new ContentValues();
			cv.put(this.json_cache_key, json_key);
			cv.put(this.json_cache_data, json_data);
			// 插入
			mSQLiteTableJsonCache.insert(TABLE_JSON_CACHE, null, cv);
		} catch (Exception ex) {
		}
	}

	/**
	 * 功能：根据 json_key 来更新 json 数据
	 * 
	 * @param json_key
	 *            标识,如url地址
	 * @param json_data
	 *            缓存实体,如json内容
	 */
	public synchronized void updateTableJsonCacheByKey(String json_key,
			String json_data) {
		// Both values are bound as arguments. If no row has the key, the statement changes nothing
		// and raises no error, so a missing row must be inserted instead.
		try {
			// 更新语句
			String sql = "UPDATE " + TABLE_JSON_CACHE + " SET "
					+ this.json_cache_data + " = ? "
					+ " WHERE " + this.json_cache_key + " = ?";
			// 执行更新
			mSQLiteTableJsonCache.execSQL(sql, new Object[] { json_data, json_key });
		} catch (Exception ex) {
		}
	}

	/**
	 * 功能：根据 json_key 获取 json数据
	 * 
	 * @param json_key
	 *            标识,如url地址
	 * @return String
	 */
	public synchronized String selectTableJsonCacheByKey(String json_key) {
		// A null return means either that no row matched or that the query threw.
		String jsonString = null;
		// If several rows share a key, only the first row the cursor yields is read.
		try {
			// sql语句
			String sql = "SELECT * FROM " + TABLE_JSON_CACHE + " WHERE "
					+ this.json_cache_key + " = ?";
			// 游标
			Cursor cursor = mSQLiteTableJsonCache.rawQuery(sql, new String[] { json_key });
			// 不为空的话
			if (cursor.getCount() != 0) {
				// 第一
				cursor.moveToFirst();
				// 取json
				jsonString = cursor.getString(cursor
						.getColumnIndex(this.json_cache_data));
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// 反馈
		return jsonString;
	}

	// 删除单条记录
	public synchronized void deleteTableJsonCacheRecord(String json_key) {
		try {
			// Removes every row with this key, including any duplicates.
			mSQLiteTableJsonCache.delete(TABLE_JSON_CACHE, this.json_cache_key
					+ " = ?", new String[] { json_key });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 删除所有记录
	public synchronized void deleteTableJsonCacheAllRecord() {
		try {
			// A null where clause deletes all rows but leaves the table in place.
			mSQLiteTableJsonCache.delete(TABLE_JSON_CACHE, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ===================================================================================

	/**
	 * 功能：服务器返回数据不为空时写入缓存，为空时从缓存中读取
	 * 
	 * @param URL
	 *            : 请求地址
	 * @param json
	 *            : json
	 * @return 服务器数据或缓存中的数据
	 */
	public synchronized String GetCacheJsonWhenGetNullFromServer(String URL, String json) {
		// A null or "" response counts as a failed server call, so the method answers from the
		// cache. For example, with json "" and no cached row, the method returns null. With a
		// cached row, it returns the decoded text.
		if (json == null || json.equals("")) {
			//在数据库中查找
			json = selectTableJsonCacheByKey(UTIL.MD5(URL));
			// An empty cached value is returned as "" without decoding.
			if (json != null && !json.equals("")) {
				// Base64.DEFAULT output carries line breaks, which decode ignores. The bytes
				// become text in the platform default charset, matching how they were encoded.
				byte []temp=Base64.decode(json.getBytes(), Base64.DEFAULT);//解码本地缓存
				json=new String(temp);
			}
		} else {
			//如果之前已有缓存则更新，否则插入
			if (selectTableJsonCacheByKey(UTIL.MD5(URL)) == null) {				
				//Base64 编码后存本地						
				insertTableJsonCache(UTIL.MD5(URL),Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT));//存入
			}
			else
			{
				// Whether a row is inserted or updated, the stored value is Base64 text, while the
				// caller gets back the original unencoded json.
				updateTableJsonCacheByKey(UTIL.MD5(URL),Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT));
			}
		}
		return json;
	}
}
