/*
 * Describes one screening: number, length, standard, type, language, hall, time, price, web URL,
 * and flags for extra and sellable shows.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

public class TicketShow {
    public String   showNo;      //场次编号
    public float    duration;    //电影时长
    public float    standard;    //放映标准
    public String   showType;
    public String   lang;
    public String   hallNo;
    public String   hallName;
    public String[] shows;
    public String   time;
    public float    price;
    public String   webUrl;
    public boolean  isExtra;     //是否加映场次
    public boolean  isCanSell;   //系统是否可售
}
