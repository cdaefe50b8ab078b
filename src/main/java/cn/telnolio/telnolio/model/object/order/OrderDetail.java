package cn.telnolio.telnolio.model.object.order;

import cn.telnolio.telnolio.model.object.merchant.Merchant;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单
 */
public class OrderDetail {
    /**
     * Nested objects and the LineNums list start non-null, so reading them never needs a null
     * check here.
     */
    public String MerchantId = "";//商店 Id
    /**
     * OrderType is a plain string; no check limits it to the listed values.
     */
    public String OrderType = "";//订单类型(外卖(TakeOut),在线支付(Pay)，在线签到(SignIn))
    public String TakeOutAddress = "";//外卖地址
    public String OrderId = "";//订单Id
    public String UserId = "";//用户Id
    public String Telephone1 = "";//电话1
    public String Telephone2 = "";//电话2
    public String TotalPrice = "";//总价
    public String FinallyPrice = "";//最终价
    public String CreateTime = "";//创建时间
    public String LastUpdateTime = "";//最后更新时间
    public String Integral = "";//积分
    public String Remark = "";//备注
    public List<LineNum> LineNums = new ArrayList<LineNum>();//订单明细
    public OrderStatu OrderStatu = new OrderStatu();//订单状态
    public Merchant Merchant = new Merchant();//商店

}
