/*
 * Describes a first-level gift category that owns a list of second-level SecondGiftFilter entries;
 * the constructor starts all four text fields empty and the list empty.
 */
package cn.telnolio.telnolio.model.object.gift;

import java.util.ArrayList;
import java.util.List;

public class GiftFilter {
    public String Id;                       // 种类id,一级
    public String Name;                     // 种类名称,一级
    public String ParentId;                 // 父级分类id
    public String Query;                    // GET请求所用的名称，Id为空时使用,一级
    public List<SecondGiftFilter> SecondGiftFilters = new ArrayList<>();  // 二级

    public GiftFilter() {
        Id = "";
        Name = "";
        ParentId = "";
        Query = "";
        SecondGiftFilters = new ArrayList<>();
    }
}
