/*
 * Copies the registration form fields unchanged into a JSON object string. The result is "" if
 * serialization throws.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class CreateUserContext {

	// 声明 变量
	private String UserName = null;
	private String PassWord = null;
	private String PassWord2 = null;
	private String Telephone = null;
	private String VerificationCode = null;
	private String BeInvitedCode = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param UserName
	 *            用户名
	 * @param PassWord
	 *            用户密码
	 * @param PassWord2
	 *            确认密码
	 * @param Telephone
	 *            手机号
	 * @param VerificationCode
	 *            验证码
	 * @param BeInvitedCode
	 *            邀请码
	 */
	public CreateUserContext(String UserName, String PassWord,
			String PassWord2, String Telephone, String VerificationCode,
			String BeInvitedCode) {
		this.UserName = UserName;
		this.PassWord = PassWord;
		this.PassWord2 = PassWord2;
		this.Telephone = Telephone;
		this.VerificationCode = VerificationCode;
		this.BeInvitedCode = BeInvitedCode;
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
			// Each value goes in as given. A null field is dropped from the output by org.json
			// rather than written as null, so for example an omitted BeInvitedCode produces no
			// "BeInvitedCode" key.
			mJsonObject.put("UserName", this.UserName);
			mJsonObject.put("PassWord", this.PassWord);
			mJsonObject.put("PassWord2", this.PassWord2);
			mJsonObject.put("Telephone", this.Telephone);
			mJsonObject.put("VerificationCode", this.VerificationCode);
			mJsonObject.put("BeInvitedCode", this.BeInvitedCode);

			// This is a UTF-8 round trip of the serialized text, with no effect on a UTF-8
			// platform.
			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
