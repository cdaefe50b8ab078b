/*
 * Holds the short gift summary nested in a GiftLineNum: id, name, image URL and market price, each
 * a string that both the initializers and the constructor set empty.
 */
package cn.telnolio.telnolio.model.object.gift_order;

public class Gift {
    public String GiftId = "";           // 礼品id
    public String GiftName = "";         // 礼品名称
    public String GiftImage = "";        // 礼品图片url
    public String MarketPrice = "";      // 礼品市场价格

    public Gift() {
        GiftId = "";           // 礼品id
        GiftName = "";         // 礼品名称
        GiftImage = "";        // 礼品图片url
        MarketPrice = "";      // 礼品市场价格
    }
}
