/*
 * Builds form pairs for a profile update. The nickname and signature are always included, while
 * the image value is added only when it is non-empty.
 */
package cn.telnolio.telnolio.model.context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DoUpdateAccountInfoContext {

	// 声明类变量
	private String nickname = null;
	private String report = null;
	private String logo = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param nickname
	 *            昵称
	 * @param report
	 *            签名
	 * @param logo
	 *            图像
	 */
	public DoUpdateAccountInfoContext(String nickname, String report,
			String logo) {
		this.nickname = nickname;
		this.report = report;
		this.logo = logo;
	}

	/**
	 * 功能：组装参数
	 * 
	 * @return NameValuePair 数组
	 */
	public List<NameValuePair> getRpcParam() {
		// 声明名值对
		List<NameValuePair> params = null;

		try {
			// 创建名值对集合
			params = new ArrayList<NameValuePair>();
			// 设置参数
			params.add(new BasicNameValuePair("nickname", this.nickname));
			params.add(new BasicNameValuePair("report", this.report));
			// A null or "" logo leaves the "logo" pair out entirely, so the list then has two
			// entries instead of three.
			if (logo != null && !logo.equals("")) {
				params.add(new BasicNameValuePair("logo", this.logo));
			}
		} catch (Exception ex) {
		}

		// 反馈
		return params;
	}

}
