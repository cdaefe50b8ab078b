/*
 * Stand-in backend, the merchant order paths: placing an order (its lines priced from the store's
 * products, the total and the points it brings, 1:1), the user's orders newest first and paged, one
 * order, and cancelling an order that is still open (Orders).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderApi {

    private final BackendServer s;

    public OrderApi(BackendServer server) {
        s = server;
        s.route("POST", "/api/Order", r -> place(r.json()));
        s.route("GET", "/api/Order", r -> {
            s.user(r.param("userId"));
            JSONArray mine = new JSONArray();
            JSONArray orders = s.rows("Orders", "UserId", r.param("userId"));
            for (int i = orders.length() - 1; i >= 0; i--) mine.put(withMerchant(orders.getJSONObject(i)));
            int size = r.intParam("pageSize", 20), index = r.intParam("pageIndex", 0);
            return new JSONObject().put("TotalPages", BackendServer.totalPages(mine.length(), size)).put("TotalCount", mine.length())
                    .put("PageIndex", index).put("PageSize", size).put("Items", BackendServer.page(mine, index + 1, size));
        });
        s.route("GET", "/api/Order/*", r -> withMerchant(order(r.tail)));
        s.route("DELETE", "/api/Order/*", r -> {
            JSONObject order = order(r.tail);
            if (order.getJSONObject("OrderStatu").optInt("Status") != 0) throw new BackendServer.Fail("订单已完成，不能取消");
            BackendServer.remove(s.table("Orders"), order);
            return order.optInt("OrderId");
        });
    }

    private JSONObject order(String orderId) throws BackendServer.Fail {
        JSONObject order = s.find("Orders", "OrderId", orderId);
        if (order == null) throw new BackendServer.Fail("订单不存在");
        return order;
    }

    private JSONObject withMerchant(JSONObject order) throws Exception {
        return new JSONObject(order.toString()).put("Merchant", MerchantApi.merchant(s, order.optString("MerchantId"), "", ""));
    }

    /** Stores the order; LineNums comes as the text of an array of {ProductId, UnitPrice, Quantity}. */
    private int place(JSONObject q) throws Exception {
        s.user(q.optString("UserId"));
        String merchantId = MerchantApi.merchant(s, q.optString("MerchantId"), "", "").optString("MerchantId");
        int orderId = s.nextId("Orders", "OrderId");
        String now = BackendServer.now();
        JSONArray given = new JSONArray(q.optString("LineNums", "[]")), lines = new JSONArray();
        double total = 0;
        for (int i = 0; i < given.length(); i++) {
            int quantity = given.getJSONObject(i).optInt("Quantity");
            JSONObject p = s.find("MerchantProducts", "Id", given.getJSONObject(i).optString("ProductId"));
            if (p == null || !merchantId.equals(p.optString("MerchantId"))) throw new BackendServer.Fail("商品不存在");
            if (quantity <= 0) continue;
            total += quantity * p.optDouble("MarketPrice");
            lines.put(new JSONObject().put("LineNumId", orderId + "-" + (lines.length() + 1)).put("OrderId", orderId)
                    .put("ProductId", p.opt("Id")).put("Quantity", quantity).put("UnitPrice", p.opt("MarketPrice")).put("Status", 0)
                    .put("Product", new JSONObject().put("ProductId", p.opt("Id")).put("ProductName", p.opt("Title"))
                            .put("ProductImage", p.optString("ProductImage")).put("MarketPrice", p.opt("MarketPrice"))));
        }
        if (lines.length() == 0) throw new BackendServer.Fail("请先选择商品");
        s.table("Orders").put(new JSONObject().put("OrderId", orderId).put("MerchantId", merchantId)
                .put("OrderType", q.optString("OrderType")).put("TakeOutAddress", q.optString("TakeOutAddress"))
                .put("UserId", q.optString("UserId")).put("Telephone1", q.optString("Telephone1"))
                .put("Telephone2", q.optString("Telephone2")).put("Remark", q.optString("Remark"))
                .put("TotalPrice", total).put("FinallyPrice", total).put("Integral", (int) total)
                .put("CreateTime", now).put("LastUpdateTime", now).put("LineNums", lines)
                .put("OrderStatu", new JSONObject().put("OrderId", orderId).put("Status", 0).put("LastUpdateTime", now)));
        return orderId;
    }
}
