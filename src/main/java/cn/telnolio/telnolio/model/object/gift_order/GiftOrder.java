/*
 * Gathers one gift order as public fields: shipping address parts and contact, pay type, points
 * total and times, plus three nested objects for status (GiftOrderStatu), the order line
 * (GiftLineNum) and movie-order details (MovieMessageModel). Both the field initializers and the
 * constructor set every string empty and build fresh nested objects, so callers can read nested
 * fields without null checks. The order id also appears in GiftOrderStatu and GiftLineNum, and
 * nothing in this class keeps those copies equal.
 */
package cn.telnolio.telnolio.model.object.gift_order;

public class GiftOrder {
    public String OrderId = "";                         // 订单id
    public String UserId = "";                          // 用户Id
    public String MerchantId = "";                      // 发货方id
    public String ProvinceId = "";                      // 省份id
    public String CityId = "";                          // 市id
    public String CountyId = "";                        // 县、区id
    public String AreaAddress = "";                     // 区域标识组合
    public String ShippingAddress = "";                 // 用户地址
    public String ShippingName = "";                    // 用户名称
    public String Telephone1 = "";                      // 用户手机号码
    public String Telephone2 = "";                      // 电话号码
    public String Postcode = "";                        // 邮编
    /**
     * Stored as the text "0" or "1" rather than a number, so compare it with equals, not ==.
     */
    public String PayType = "";                         // 支付方式,值为0, 表示积分支付, 值为1,表示先付款后兑换
    /**
     * Kept as text here, while GiftMovieOrder holds its total as an int.
     */
    public String TotalIntegral = "";                   // 总积分
    public String PaymentTime = "";                     // 付款时间
    public String CreateTime = "";                      // 创建时间
    public String LastUpdateTime = "";                  // 最后更新时间
    /**
     * Its status codes run from 1 to 4, while GiftLineNum also names codes 5 to 7 for its own
     * status.
     */
    public GiftOrderStatu GiftOrderStatu = new GiftOrderStatu(); // 礼品订单状态对象
    public GiftLineNum GiftLineNum = new GiftLineNum(); // 礼品行对象
    public MovieMessageModel MovieMessageModel = new MovieMessageModel();         // 电影订单信息

    /**
     * Runs after the field initializers, so the values set here are the ones that hold; a changed
     * default has to be changed in both places.
     */
    public GiftOrder() {
        OrderId = "";                         // 订单id
        UserId = "";                          // 用户Id
        MerchantId = "";                      // 发货方id
        ProvinceId = "";                      // 省份id
        CityId = "";                          // 市id
        CountyId = "";                        // 县、区id
        AreaAddress = "";                     // 区域标识组合
        ShippingAddress = "";                 // 用户地址
        ShippingName = "";                    // 用户名称
        Telephone1 = "";                      // 用户手机号码
        Telephone2 = "";                      // 电话号码
        Postcode = "";                        // 邮编
        PayType = "";                         // 支付方式,值为0, 表示积分支付, 值为1,表示先付款后兑换
        TotalIntegral = "";                   // 总积分
        PaymentTime = "";                     // 付款时间
        CreateTime = "";                      // 创建时间
        LastUpdateTime = "";                  // 最后更新时间
        // Each new GiftOrder gets its own nested objects, so a change through one order never
        // shows up in another.
        GiftOrderStatu = new GiftOrderStatu(); // 礼品订单状态对象
        GiftLineNum = new GiftLineNum(); // 礼品行对象
        MovieMessageModel = new MovieMessageModel();         // 电影订单信息
    }
}
