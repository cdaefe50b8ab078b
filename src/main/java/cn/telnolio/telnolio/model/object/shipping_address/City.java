package cn.telnolio.telnolio.model.object.shipping_address;

/*
 * 地址：市
 * */
public class City {
    /**
     * Every field defaults to empty, so unset values read as "" rather than null.
     */
    public String Id = "";//市Id
    public String Name = "";//区域名
    public String RegionCode = "";//行政编码
    public String PinYin = "";//拼音
}
