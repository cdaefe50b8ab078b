/*
 * Builds a paged gift-list query as a JSON object string. The filters are joined into one
 * bracketed text value.
 */
package cn.telnolio.telnolio.model.context;

import java.util.List;

import org.json.JSONObject;

public class GiftListByFilterContext {

	// 声明 变量
	private String UserId = null;
	private int PageIndex = 0;
	private int PageSize = 0;
	private List<String> Filters = null; // 筛选条件的数组

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param UserId
	 *            用户ID
	 * @param PageIndex
	 *            当前页数
	 * @param PageSize
	 *            数目
	 * @param Filters
	 *            筛选条件的数组
	 */
	public GiftListByFilterContext(String UserId, int PageIndex, int PageSize,
			List<String> Filters) {
		this.UserId = UserId;
		this.PageIndex = PageIndex;
		this.PageSize = PageSize;
		this.Filters = Filters;
	}

	/**
	 * 功能：组装参数
	 * 
	 * @return 参数 String
	 */
	public String getRpcParam() {
		String mParams = "";

		try {
			JSONObject mJsonObject = new JSONObject();
			mJsonObject.put("UserId", this.UserId);
			mJsonObject.put("PageIndex", this.PageIndex);
			mJsonObject.put("PageSize", this.PageSize);
			// 筛选条件的数组
			String mFilters = "";
			// Filters must be non-null here. A null list throws, the catch runs, and the method
			// returns "".
			for (int i = 0; i < Filters.size(); i++) {
				mFilters += Filters.get(i);
				if (i < Filters.size() - 1) {
					mFilters += ",";
				}
			}
			// Filters is stored as a string, not a JSON array. ["a","b"] becomes
			// "Filters":"[a,b]", and an empty list becomes "Filters":"[]".
			mJsonObject.put("Filters", "[" + mFilters + "]");
			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
