/*
 * Holds one movie ticket voucher with its id, code, password, creation date and validity window,
 * all as strings.
 */
package cn.telnolio.telnolio.model.object.gift_order;

import java.io.Serializable;

public class MovieTicket implements Serializable {

    private static final long serialVersionUID = 1L;
    public String Id;//券号id
    public String MovieTicket;
    public String PassWord;
    public String CreateDate;
    public String ValidityStartTime;
    public String ValidityEndTime;
}
