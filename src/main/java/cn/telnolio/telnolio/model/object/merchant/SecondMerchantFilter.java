/*
 * Second-level category filter; every field defaults to an empty string.
 */
package cn.telnolio.telnolio.model.object.merchant;

public class SecondMerchantFilter {
    public String Id = "";//品类
    public String Name = "";//品类名称
    public String ParentId = "";//父品类
    public String Query = "";//搜索词
}
