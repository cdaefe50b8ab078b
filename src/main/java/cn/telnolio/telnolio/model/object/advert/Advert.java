package cn.telnolio.telnolio.model.object.advert;

/**
 * All fields, including ids and the image URL, are strings and default to null.
 */
public class Advert {

	// GIFT MERCHANT ALL IMG URL
	public String GiftId;
	public String Id;
	public String ImageUrl;
	public String MerchantId;
}
