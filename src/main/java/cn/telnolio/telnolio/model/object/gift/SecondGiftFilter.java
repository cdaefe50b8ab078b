/*
 * Describes a second-level gift category with the same id, name, parent id and query fields as
 * GiftFilter, all started as empty strings.
 */
package cn.telnolio.telnolio.model.object.gift;

public class SecondGiftFilter {
    public String Id;                      // 种类id
    public String Name;                    // 种类名称
    public String ParentId;                // 父级分类id
    public String Query;                   // GET请求所用的名称，Id为空时使用

    public SecondGiftFilter() {
        Id = "";
        Name = "";
        ParentId = "";
        Query = "";
    }
}
