package cn.telnolio.telnolio.model.object.user;

/**
 * Fields start null and IsUse false; InvalidTime is an unparsed string.
 */
public class TelephoneCaptcha {
    public String CaptchaId;//验证码Id
    public String Telephone;//电话
    public String Captha;//验证码
    public String InvalidTime;//失效时间
    public boolean IsUse;//是否用过

}
