/*
 * Wraps a single gift image URL, which stays null until it is set.
 */
package cn.telnolio.telnolio.model.object.gift;

public class GiftImage {
    public String Image; //礼品图片url
}
