package cn.telnolio.telnolio.model.object.merchant;

/**
 * 商家
 */
public class Merchant {
    /**
     * 店铺Id
     */
    public String MerchantId = "";
    /**
     * 店铺名
     */
    public String MerchantName = "";
    /**
     * logo
     */
    public String MerchantImage = "";
    /**
     * 菜系
     */
    public String MerchantCategory = "";
    /**
     * 营业时间
     */
    public String OpenTime = "";
    /**
     * 电话
     */
    public String Phone = "";
    /**
     * 省
     */
    public String ProviceName = "";
    /**
     * 市
     */
    public String CityName = "";
    /**
     * 区
     */
    public String AreaName = "";
    /**
     * 商圈
     */
    public String BusinessName = "";
    /**
     * 地址
     */
    public String StreetAddress = "";
    /**
     * 距离(单位 米)
     */
    public String JuLi = "";
    /**
     * 是否外卖
     */
    public String IsTakeout = "";
    /**
     * 是否加盟
     */
    public String IsCooperation = "";
    /**
     * 人均消费
     */
    public String PerCapitaConsumption = "";
    /**
     * 经度
     */
    public String Longitude = "";
    /**
     * 纬度
     */
    public String Latitude = "";
}
