/*
 * Holds an order's status snapshot (order id, status code and last update time), all started as
 * empty strings.
 */
package cn.telnolio.telnolio.model.object.gift_order;

public class GiftOrderStatu {
    public String OrderId;         //订单id
    public String Status;          //订单状态,1-待审核, 2-已拒绝, 3-待发货, 4-待收货
    public String LastUpdateTime;  //最后更新时间

    public GiftOrderStatu() {
        OrderId = "";
        Status = "";
        LastUpdateTime = "";
    }
}
