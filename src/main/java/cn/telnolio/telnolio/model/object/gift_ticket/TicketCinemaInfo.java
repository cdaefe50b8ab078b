/*
 * Holds a cinema's detail data: logo, name, coordinates, address, score, hall count, contact,
 * images, description, route, terminal image and text, and special services.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

import java.util.ArrayList;

public class TicketCinemaInfo {
    public String                    cinemaLogo;     // 头像图片
    public String                    cinemaName;
    public String                    latlng;
    public String                    address;
    public float                     score;
    public int                       hallCount;       // 影厅数量
    public String                    linkMethod;      // 联系方式
    public String                    images;          // 图片内容
    public String                    description;     // 影院简介
    public String                    route;           // 影院线路
    public String                    terminalImage;   // 终端图片
    public String                    terminalDesc;    // 终端描述

    /**
     * Left null until filled, unlike the lists in TicketAdditional, so check it before iterating.
     */
    public ArrayList<TicketSpecialService> specialService;//特殊服务


}
