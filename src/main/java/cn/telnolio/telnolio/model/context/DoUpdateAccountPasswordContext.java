/*
 * Builds form pairs for a password change. The old password goes under "oldpassword" and the new
 * one under "newpassword", each Base64-encoded with DEFAULT flags.
 */
package cn.telnolio.telnolio.model.context;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DoUpdateAccountPasswordContext {
	
	// 声明类变量
	private String author_password_org = null;
	private String author_password_new = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param author_password_org原密码
	 * @param author_password_new新密码
	 */
	public DoUpdateAccountPasswordContext(String author_password_org, String author_password_new) {
		this.author_password_org = author_password_org;
		this.author_password_new = author_password_new;
	}

	/**
	 * 功能：组装参数
	 * 
	 * @return NameValuePair 数组
	 */
	public List<NameValuePair> getRpcParam() {
		// 声明名值对
		List<NameValuePair> params = null;

		// Exceptions are swallowed. A null old password yields an empty list, and a null new
		// password yields a list with only "oldpassword".
		try {
			// 创建名值对集合
			params = new ArrayList<NameValuePair>();
			// 设置参数
			params.add(new BasicNameValuePair("oldpassword", Base64.encodeToString(
					this.author_password_org.getBytes(), android.util.Base64.DEFAULT)));
			// Encoding matches the old password, e.g. "abc" becomes "YWJj\n" with the trailing
			// newline.
			params.add(new BasicNameValuePair("newpassword", Base64.encodeToString(
					this.author_password_new.getBytes(), android.util.Base64.DEFAULT)));
		} catch (Exception ex) {
		}

		// 反馈
		return params;
	}

}
