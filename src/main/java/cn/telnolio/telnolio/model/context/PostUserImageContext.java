/*
 * Packs a user id and a data string into JSON text for a remote call. Both values go in unchanged
 * as strings, and any exception yields an empty string.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class PostUserImageContext {

	private String UserId;
	private String byData;

	public PostUserImageContext(String UserId, String byData) {
		this.UserId = UserId;
		this.byData = byData;
	}

	public String getRpcParam() {
		String rpcParam = "";
		try {
			JSONObject params = new JSONObject();
			params.put("UserId", UserId);
			params.put("byData", byData);
			rpcParam = new String(params.toString().getBytes(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rpcParam;
	}

}
