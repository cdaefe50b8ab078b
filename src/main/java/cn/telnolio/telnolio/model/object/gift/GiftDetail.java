/*
 * Holds one gift's detail record as public fields: name, promo line, cover image, prices, stock,
 * description, follow and arrival-reminder flags, and a list of GiftImage entries. The constructor
 * sets every text field to an empty string, the stock count to 0, both flags to false and the
 * image list to a new empty list, so a fresh object has no null fields.
 */
package cn.telnolio.telnolio.model.object.gift;

import java.util.ArrayList;
import java.util.List;

public class GiftDetail {
    public String GiftId;               //礼品id
    public String GiftName;             //礼品名称
    public String ShortTitle;           //促销语
    public String GiftImage;            //礼品首图
    public String MarketPrice = "";     //市场价格
    public String MemberPrice = "";     //会员价格
    public int SurplusTotalNumber = 0;  //剩余库存
    public String Describe;             //礼品简介
    /**
     * Kept as text, unlike the int SurplusTotalNumber, so comparing the two needs a parse first.
     */
    public String TotalNumber;          //总数量
    public boolean IsAttention;          //礼品是佛已经关注
    public boolean IsSetArrivalRemind;   //礼品是佛设置到货提醒
    public String Introduction;         //商品介绍

    public List<GiftImage> GiftImages = new ArrayList<>();

    public GiftDetail() {
        GiftId = "";
        GiftName = "";
        ShortTitle = "";
        GiftImage = "";
        MarketPrice = "";
        MemberPrice = "";
        SurplusTotalNumber = 0;
        Describe = "";
        TotalNumber = "";
        IsAttention = false;
        IsSetArrivalRemind = false;
        Introduction = "";
        GiftImages = new ArrayList<>();
    }
}
