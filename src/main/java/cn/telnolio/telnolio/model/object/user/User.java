package cn.telnolio.telnolio.model.object.user;

/**
 * 用户
 */
public class User {
    public String UserId;//用户Id
    public String UserName;//用户名
    public String UserHeadImage;//用户头像
    public String Telephone;//电话
    public String TotalIntegral;//用户累计积分
    /**
     * AvailableIntegral is an int defaulting to 0; the other integral fields are strings starting
     * null.
     */
    public int AvailableIntegral;//用户可用积分
    public String FreezeIntegral;//用户冻结积分
    public String UseIntegral;//用户使用积分
    public String SumIntegral;//用户拥有积分累计
    public String ExchangeCount;//卡兑换数
}
