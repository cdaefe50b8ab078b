/*
 * Holds a movie-ticket gift order with its user, points total, contact, store location and list of
 * MovieTicket entries.
 */
package cn.telnolio.telnolio.model.object.gift_order;

import java.io.Serializable;
import java.util.ArrayList;

public class GiftMovieOrder implements Serializable {

	/**
	 * A fixed serial version keeps saved orders readable while the field layout is unchanged;
	 * MovieTicket is also Serializable, so the ticket list serializes with the order.
	 */
	private static final long serialVersionUID = 1L;
	public String OrderId;               // 订单id
    public String UserId;                  // 用户Id
    /**
     * Points are an int here but a string in GiftOrder.
     */
    public int TotalIntegral;             // 总积分
    public String ShippingName;          // 用户名称
    public String Telephone;             // 用户手机号码
    public String Description;          //订单描述
    public String CreateTime;
    public String LastUpdateTime;        //从订单备注栏取出
    public String Address;        //商店地址
    public String CinemaName;     //商店名称
    public String CinemaImage;    //商店图片url
    public String LatLng;         //位置经纬度

    public ArrayList<MovieTicket> MovieTicketList = new ArrayList<>();
}
