package cn.telnolio.telnolio.model.context;

import cn.telnolio.telnolio.model.object.order.LineNum;

import java.util.List;

import org.json.JSONObject;

/**
 * Builds the JSON request body for placing an order. Every value arrives as a string and is
 * converted here.
 */
public class OrderContext {
	
	private String MerchantId;
	private String OrderType;
	private String TakeOutAddress;
	private String UserId;
	private String Telephone1;
	private String Telephone2;
	private String Remark;
	private String TotalPrice;
	private List<LineNum> LineNums;
	
	
	public OrderContext(String MerchantId,String OrderType,String TakeOutAddress,String UserId,String Telephone1,String Telephone2,String Remark,String TotalPrice,List<LineNum> LineNums){
		this.MerchantId = MerchantId;
		this.OrderType = OrderType;
		this.TakeOutAddress = TakeOutAddress;
		this.UserId = UserId;
		this.Telephone1 = Telephone1;
		this.Telephone2 = Telephone2;
		this.Remark = Remark;
		this.TotalPrice = TotalPrice;
		this.LineNums = LineNums;
	}

	/**
	 * Any parse failure, such as a null or non-numeric id, price or line field, is caught and the
	 * method returns an empty string.
	 */
	public String getRpcParam(){
		String rpcParam = "";
		try{
			JSONObject params = new JSONObject();
			params.put("MerchantId", Integer.parseInt(MerchantId));
			params.put("OrderType", Integer.parseInt(OrderType));
			params.put("TakeOutAddress", TakeOutAddress);
			params.put("UserId", Integer.parseInt(UserId));
			params.put("Telephone1", Telephone1);
			params.put("Telephone2", Telephone2);
			params.put("Remark", Remark);
			// TotalPrice keeps its fraction, as do the line unit prices below.
			params.put("TotalPrice", Float.parseFloat(TotalPrice));
			String itemLineNums = "[";
			for(int i = 0;i < LineNums.size();i++){
				itemLineNums += "{";
				// Line values are parsed as floats; ProductId and Quantity are then cut to int, so
				// "2.0" becomes 2, while UnitPrice keeps its fraction.
				itemLineNums += "ProductId:" + (int)Float.parseFloat(LineNums.get(i).ProductId) + ",";
				itemLineNums += "UnitPrice:" + Float.parseFloat(LineNums.get(i).UnitPrice) + ",";
				itemLineNums += "Quantity:" + (int)Float.parseFloat(LineNums.get(i).Quantity) + "}";
				if(i + 1 < LineNums.size()){
					itemLineNums += ",";
				}
			}
			itemLineNums += "]";
			// LineNums goes in as one string value with unquoted keys, e.g.
			// "[{ProductId:5,UnitPrice:12.9,Quantity:2}]", not as a nested array.
			params.put("LineNums", itemLineNums);
			rpcParam = new String(params.toString().getBytes(), "utf-8");
		}catch(Exception e){
			e.printStackTrace();
		}
		return rpcParam;
	}
	

}
