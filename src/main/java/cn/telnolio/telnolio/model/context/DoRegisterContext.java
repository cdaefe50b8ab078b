/*
 * Builds the same two form pairs as the login context. The name goes under "email", and the
 * password goes Base64-encoded under "pass".
 */
package cn.telnolio.telnolio.model.context;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DoRegisterContext {
	// Context 容器类，也就是将数据封装成对象的形式 (Key Vars) 
	// 名值对写成成员变量

	// 声明类变量
	private String author_name = null;
	private String author_password = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param author_name作者名
	 * @param author_password作者密码
	 */
	public DoRegisterContext(String author_name, String author_password) {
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

		// Exceptions are swallowed. A null password therefore yields a list holding just the
		// "email" pair instead of an error.
		try {
			// 创建名值对集合
			params = new ArrayList<NameValuePair>();
			// 设置参数
			params.add(new BasicNameValuePair("email", this.author_name));
			// The password bytes come from the platform default charset. DEFAULT flags add a
			// trailing newline, e.g. "abc" becomes "YWJj\n".
			params.add(new BasicNameValuePair("pass", Base64.encodeToString(
					this.author_password.getBytes(), android.util.Base64.DEFAULT)));
		} catch (Exception ex) {
		}

		// 反馈
		return params;
	}

}
