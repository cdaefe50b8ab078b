/*
 * Names one cinema service with an int support flag and a remark.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

public class TicketSpecialService {
    public String serviceName;
    public int    isSupport;
    public String remark;
}
