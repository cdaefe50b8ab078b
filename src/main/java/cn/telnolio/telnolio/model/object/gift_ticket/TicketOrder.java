/*
 * Holds a ticket order summary, including any extra goods: float prices, goods number, list and
 * name, sign, order time, image and order number.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

public class TicketOrder {
    public float    orderPrice;
    public String   goodsNo;
    public String[] goods;
    public String   sign;
    public String   orderTime;  //订单时间
    public float    price;      //电影票总售价
    public float    priceForShow;//原前台只提提呈现的券价 例如：套餐和外带券价差额
    public boolean  hasGoods;   //是否有电影票以外的商品
    public String   imageUrl;
    public String   orderNo;
    public String   goodsName;
}
