/*
 * Carries six registration or profile fields and sends them unchanged as JSON strings for a remote
 * call. Unlike the other contexts nothing is parsed here, so no format is checked before sending.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class UpdateUserContext {

	private String UserName;
	private String PassWord;
	private String PassWord2;
	private String Telephone;
	private String VerificationCode;
	private String BeInvitedCode;

	public UpdateUserContext(String UserName, String PassWord, String PassWord2, String Telephone,
			String VerificationCode, String BeInvitedCode) {
		this.UserName = UserName;
		this.PassWord = PassWord;
		this.PassWord2 = PassWord2;
		this.Telephone = Telephone;
		this.VerificationCode = VerificationCode;
		this.BeInvitedCode = BeInvitedCode;
	}

	/**
	 * Returns an empty string only if building the JSON throws. org.json's put drops a key whose
	 * value is null, so unset fields are simply absent from the output.
	 */
	public String getRpcParam() {
		String rpcParam = "";
		try {
			JSONObject params = new JSONObject();
			params.put("UserName", UserName);
			params.put("PassWord", PassWord);
			params.put("PassWord2", PassWord2);
			params.put("Telephone", Telephone);
			params.put("VerificationCode", VerificationCode);
			params.put("BeInvitedCode", BeInvitedCode);
			rpcParam = new String(params.toString().getBytes(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rpcParam;
	}

}
