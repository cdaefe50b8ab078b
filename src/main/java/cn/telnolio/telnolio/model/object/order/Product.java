package cn.telnolio.telnolio.model.object.order;

/**
 * MarketPrice stays a string; parse it before doing any arithmetic.
 */
public class Product {
    public String ProductId = "";//货品Id
    public String ProductName = "";//货品名
    public String ProductImage = "";//货品图片
    public String MarketPrice = "";//货品市场价（单价） (单位 元)

}
