package cn.telnolio.telnolio.model.object.merchant;

/**
 * 商家类别
 */
public class MerchantCategory {
    /**
     * 货品类别 Id
     */
    public String CategoryId = "";
    /**
     * 货品类别名
     */
    public String CategoryName = "";
    /**
     * Merchant Id
     */
    public String MerchantId = "";
}
