/*
 * Holds one ticket entry: type, name, number, float price, range, validity and memo, all unset
 * until filled.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

/**
 * 0普通券   1代金券
 */
public class CommonTicket {
    public int ticketType;
    public String ticketName;
    public String ticketNo;
    public float price;
    public String range;
    public String validDate;
    public int validType;
    public String memo;
}
