/*
 * Carries one gift line for order creation: gift id, quantity and per-item points, all kept as
 * text and started as empty strings.
 */
package cn.telnolio.telnolio.model.object.gift_order;

public class CreatGiftLineNumModel {

    public String GiftId = "";          //礼品id
    public String Quantity = "";        //礼品数量
    public String UnitIntegral = "";    //单个礼品积分

    public CreatGiftLineNumModel() {
        GiftId = "";          //礼品id
        Quantity = "";        //礼品数量
        UnitIntegral = "";    //单个礼品积分
    }
}
