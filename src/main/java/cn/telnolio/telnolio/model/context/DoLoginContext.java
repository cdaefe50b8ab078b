/*
 * Builds form name/value pairs for a login request. The name goes under "email", and the password
 * goes Base64-encoded under "pass".
 */
package cn.telnolio.telnolio.model.context;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DoLoginContext {

	// 声明类变量
	private String author_name = null;
	private String author_password = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param author_name作者名
	 * @param author_password作者密码
	 */
	public DoLoginContext(String author_name, String author_password) {
		this.author_name = author_name;
		this.author_password = author_password;
	}

	/**
	 * 功能：组装参数
	 * 
	 * @return NameValuePair 数组
	 */
	public List<NameValuePair> getRpcParam() {
		// 声明名值对
		List<NameValuePair> params = null;

		// If author_password is null, getBytes throws after the email pair is added. The exception
		// is swallowed and a list holding only "email" is returned.
		try {
			// 创建名值对集合
			params = new ArrayList<NameValuePair>();
			// 设置参数
			params.add(new BasicNameValuePair("email", this.author_name));
			// Base64.DEFAULT appends a newline, so "abc" is sent as "YWJj\n".
			params.add(new BasicNameValuePair("pass", Base64.encodeToString(
					this.author_password.getBytes(), android.util.Base64.DEFAULT)));			
		} catch (Exception ex) {
		}

		// 反馈
		return params;
	}

}
