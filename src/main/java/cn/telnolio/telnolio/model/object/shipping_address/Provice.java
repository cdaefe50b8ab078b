package cn.telnolio.telnolio.model.object.shipping_address;

/*
 * 地址: 省
 * */
public class Provice {
    /**
     * Every field defaults to empty, so unset values read as "" rather than null.
     */
    public String Id = "";//省Id
    public String Name = "";//区域名
    public String RegionCode = "";//行政编码
    public String PinYin = "";//拼音
}
