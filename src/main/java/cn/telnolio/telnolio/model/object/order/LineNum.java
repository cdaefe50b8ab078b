/*
 * One order line; Product starts as an empty object rather than null, so fields can be read
 * directly.
 */
package cn.telnolio.telnolio.model.object.order;

public class LineNum {
    public String LineNumId = "";//订单明细Id
    public String OrderId = "";//订单Id
    public String ProductId = "";//货品Id
    public String Quantity = "";//数量
    public String UnitPrice = "";//单价
    public String Status = "";//状态
    public Product Product = new Product();
}
