/*
 * Describes one area in a level hierarchy: name, numeric level, its own number, its parent's
 * number and whether online ticketing is on.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

public class TicketArea {
    public String areaName;  //区域名称
    public int    areaLevel; //区域级别
    public String areaNo;    //区域编号:下一级的去找调用上一接口
    public String pAreaNo;   //上级区域编号
    public boolean isSellTicket;//是否已开启电影票在线出票功能
}
