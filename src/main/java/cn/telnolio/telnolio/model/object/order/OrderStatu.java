/*
 * Status snapshot for one order, every field defaulting to an empty string.
 */
package cn.telnolio.telnolio.model.object.order;

public class OrderStatu {
    public String OrderId = "";//订单Id
    public String Status = "";//订单状态（0：未付款、1：超时未支付、2：已付款、3：待配送、4：已配送、5：已收货、6：未评价、7：完成）
    public String LastUpdateTime = "";//最后更新
}
