package cn.telnolio.telnolio.model.object.gift_order;

public class MovieMessageModel {
    public String CinemaName;   // 当类型为0时,该字段为空串;不为空,为商店名称
    public String CinemaImage;   // 商店图片
    public String Description; // 订单描述
    public String Address;     // 商店地址
    public String LatLng;      // 位置经纬度

    /**
     * CinemaName defaults to "", which reads the same as the type-0 case.
     */
    public MovieMessageModel() {
        CinemaName = "";   // 当类型为0时,该字段为空串;不为空,为商店名称
        CinemaImage = "";   // 商店图片
        Description = ""; // 订单描述
        Address = "";     // 商店地址
        LatLng = "";      // 位置经纬度
    }
}
