package cn.telnolio.telnolio.model.object.gift_order;

public class GiftLineNum {
    public String LineNumId = "";         // 行Id
    public String OrderId = "";           // 所属订单Id
    public String GiftId = "";            // 礼品id
    public String Quantity = "";          // 礼品数量
    public String UnitIntegral = "";      // 单个礼品积分
    public String Status = "";            // 1-待审核, 2-已拒绝, 3-待发货, 4-待收货 , 5 -超时失败,6 - 交易完成（已全部发货） ,7 - 交易取消
    public String CreateTime = "";        // 创建时间
    /**
     * The field initializer already gives every line its own Gift object, so it is never null on
     * construction.
     */
    public Gift Gift = new Gift();      // 礼品对象

    /**
     * Status is text, not a number, and uses codes 1 to 7. The order-level status lists only 1 to
     * 4.
     */
    public GiftLineNum() {
        LineNumId = "";         // 行Id
        OrderId = "";           // 所属订单Id
        GiftId = "";            // 礼品id
        Quantity = "";          // 礼品数量
        UnitIntegral = "";      // 单个礼品积分
        Status = "";            // 1-待审核, 2-已拒绝, 3-待发货, 4-待收货 , 5 -超时失败,6 - 交易完成（已全部发货） ,7 - 交易取消
        CreateTime = "";
    }

}
