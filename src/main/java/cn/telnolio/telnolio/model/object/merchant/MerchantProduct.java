package cn.telnolio.telnolio.model.object.merchant;

import java.io.Serializable;

/*
 * 商家货品类
 * */
public class MerchantProduct implements Serializable {
    /**
     * Fixed serialVersionUID: adding or removing fields must keep serialized copies readable, or
     * this value must change.
     */
    private static final long serialVersionUID = 1L;
    public String Id = "";//货品Id
    public String CategoryId = "";//货品一级分类
    public String SubCategoryId = "";//货品二级分类
    public String ThirdCategoryId = "";//货品三级分类
    public String ProductImage = "";//货品图片
    public String ProductId = "";//货品Id
    public String MerchantId = "";//Merchant Id
    public String ProviceId = "";//货品省
    public String CityId = "";//货品市
    public String AreaId = "";//货品区
    public String BusinessId = "";//货品商圈
    public String Title = "";//货品名
    public String ShortTitle = "";//货品短标题
    public String AdvertTitle = "";//货品广告词
    /**
     * Prices stay strings in yuan; parse before any arithmetic, e.g. "12.5" × 2 = 25.0.
     */
    public String MarketPrice = "";//货品市场价（单价） (单位 元)
    public String MemberPrice = "";//货品会员价（单价） (单位 元)
    public String Number = "";//规格
    public String Describe = "";//货品描述
    public String ProviceName = "";//省
    public String CityName = "";//市
    public String AreaName = "";//区
    public String BusinessName = "";//商圈
    /**
     * Status is compared as a string code, so use "1", not 1.
     */
    public String Status = "";//货品状态（0：未上架、1：可上架 2：可下架 ）
    public String IsDelete = "";//是否删除
    public String CreateTime = "";//货品创建时间

    /*
     * 本地变量
     */
    public int selectThisProductCount;//选择的商品数量(用于购物车页面显示用)

}
