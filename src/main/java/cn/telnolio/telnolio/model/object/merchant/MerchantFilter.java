/*
 * Top-level category filter; its second-level list starts empty, so callers can append without a
 * null check.
 */
package cn.telnolio.telnolio.model.object.merchant;

import java.util.ArrayList;
import java.util.List;

public class MerchantFilter {
    public String Id = "";//品类
    public String Name = "";//品类名称
    public String ParentId = "";//上品类
    public String Query = "";//搜索词
    public List<SecondMerchantFilter> SecondMerchantFilters = new ArrayList<SecondMerchantFilter>();
}
