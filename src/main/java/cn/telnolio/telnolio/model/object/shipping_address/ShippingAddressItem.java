package cn.telnolio.telnolio.model.object.shipping_address;

/*
 * 一个收货地址项目
 * */
public class ShippingAddressItem {
    /**
     * The name fields sit beside their Id fields. Changing an Id does not update its name; Default
     * is false unless it is set.
     */
    public String ShippingAddressId = "";//收货地址Id
    public String ShippingName = "";//收货人名
    public String UserId = "";//用户Id
    public String ProvinceId = "";//省Id
    public String CityId = "";//市Id
    public String CountyId = "";//区Id
    public String DetailAddress = "";//详细地址
    public String ZipCode = "";//邮编
    public String Telephone = "";//电话
    public String ProvinceName = "";//省名
    public String CityName = "";//市名
    public String CountyName = "";//区名
    public boolean Default = false;//默认
}
