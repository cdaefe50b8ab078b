/*
 * Records one points entry with its source type, details, amount and time, all kept as strings.
 */
package cn.telnolio.telnolio.model.object.integral_serial;

public class IntegralSerial {
    public String SerialType;       // 来源,1-积分获取:2-积分消费
    public String IntegralDetails;  //积分详细
    public String Integral;         //积分数目
    public String CreateTime;       //缴费时间
}
