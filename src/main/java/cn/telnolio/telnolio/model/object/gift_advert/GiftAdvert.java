/*
 * Pairs a gift id with the carousel image URL shown for it; both start null.
 */
package cn.telnolio.telnolio.model.object.gift_advert;

public class GiftAdvert {
    public String Id;          //礼品id
    public String ImageUrl;    //首页轮播礼品图片url
}
