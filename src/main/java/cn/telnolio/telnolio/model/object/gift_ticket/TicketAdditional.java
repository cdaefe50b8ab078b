/*
 * Carries a ticket service response: error code and message, a sell-ticket flag, trade id and
 * timestamp, plus lists of areas, showing films, upcoming films, cinemas and tickets. The five
 * lists start empty, so they can be iterated without a null check, while the scalar fields start
 * null or false.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

import java.util.ArrayList;
import java.util.List;

public class TicketAdditional {


    public String                   errCode;
    public String                   errMsg;
    /** 是否开放出票  */
    public boolean                  isSellTicket;
    public String                   tradeId;         //交易流水ID
    public String                   timestamp;
    public List<TicketArea>         TicketAreaList   = new ArrayList<>();
    public List<TicketFilm>         TicketFilmList   = new ArrayList<>();
    /**
     * Uses the same TicketFilm type as the showing-film list above it.
     */
    public List<TicketFilm>         TicketCommingFilmList   = new ArrayList<>();
    public List<TicketCinema>       TicketCinemaList = new ArrayList<>();
    public List<CommonTicket>       CommonTicketList = new ArrayList<>();
}
