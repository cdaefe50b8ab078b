package cn.telnolio.telnolio.model.object.gift_ticket;

import java.util.ArrayList;

public class TicketCinema {
    public String      cinemaNo;      //String 影院编号
    public String      cinemaName;    //String 影院名称
    public String      areaNo;        //String 所属区域编号
    public String      areaName;      //String 所属区域名称
    /**
     * A negative value means one of the two coordinates was missing, so test for < 0 before
     * showing a distance.
     */
    public float       distance;      //距离,如果2点坐标不存在,则该字段为负数
    public String      screenDate;    //String 场次时间: 格式yyyy-MM-dd HH:mm:ss,当没有场次才返回
    public int         remainCount;   //int 剩余场次
    public float       score;         //float 评分
    public String      cinemaLogo;     //String 图片
    public int         lowestPrice;   //int 场次最低价格
    public String      latlng;        //String 影院经纬度
    public String      address;       //String 地址

    /**
     * 0 means open, 1 means seat selection is paused, 2 means ticket sales are paused.
     */
    public int sellFlag;//开关,开启标志，0开启，1暂停选座，2暂停售票

    /**
     * Not initialized, so null until assigned. Guard before iterating.
     */
    public ArrayList<TicketSpecialService> specialService;
}
