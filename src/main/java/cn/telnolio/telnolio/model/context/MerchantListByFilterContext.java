/*
 * Builds a paged merchant query as a JSON object string, carrying position strings and an optional
 * set of filters joined into one bracketed text value.
 */
package cn.telnolio.telnolio.model.context;

import java.util.List;

import org.json.JSONObject;

public class MerchantListByFilterContext {

	private static final String TAG = "MerchantListByFilterContext";
	// 声明 变量
	private String Longitude = null; // 当前经度
	private String Latitude = null; // 当前纬度
	private int PageIndex = 0; // 当前显示的页数
	private int PageSize = 0; // 每一页显示的数目
	private List<String> Filters = null; // 筛选条件的数组

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param Longitude
	 *            当前经度
	 * @param Latitude
	 *            当前纬度
	 * @param PageIndex
	 *            当前显示的页数
	 * @param PageSize
	 *            每一页显示的数目
	 * @param Filters
	 *            筛选条件的数组
	 */
	public MerchantListByFilterContext(String Longitude, String Latitude,
			int PageIndex, int PageSize, List<String> Filters) {
		this.Longitude = Longitude;
		this.Latitude = Latitude;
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
			// The coordinates are passed as strings without parsing, and a null one drops its key.
			mJsonObject.put("Longitude", this.Longitude);
			mJsonObject.put("Latitude", this.Latitude);
			mJsonObject.put("PageIndex", this.PageIndex);
			mJsonObject.put("PageSize", this.PageSize);
			// Filters are optional. A null or empty list leaves the "Filters" key out entirely.
			if (this.Filters != null && this.Filters.size() > 0) {
				// 筛选条件的数组
				String mFilters = "";
				for (int i = 0; i < Filters.size(); i++) {
					String sub = Filters.get(i);
					// A null entry adds no text but still gets its separating comma, so
					// ["a",null,"b"] becomes "[a,,b]".
					if (sub != null) {
						mFilters += sub;
					}

					if (i < Filters.size() - 1) {
						mFilters += ",";
					}
				}

				// The joined text is stored as a string value such as "Filters":"[a,b]", not as a
				// JSON array.
				mJsonObject.put("Filters", "[" + mFilters + "]");
			}
			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
