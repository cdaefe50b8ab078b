/*
 * Stand-in backend, the gift paths: gifts (all, by category, by keyword, by filters, one gift),
 * brands, gift filters, favourites, arrival reminders, and gift orders, which are stored, spend the
 * user's points and lower the stock, with their receipt. Store: Gifts, Brands, GiftFilters,
 * GiftAttentions, GiftArrivalReminds, GiftOrders. Pages count from 0, as the app asks for them. A
 * filter's Query is "Field:value" or "Field:from-to" (from included, to excluded) on a gift's field.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GiftApi {

    private final BackendServer s;

    public GiftApi(BackendServer server) {
        s = server;
        s.route("GET", "/api/Gift", this::gifts);
        s.route("GET", "/api/Brand/GetBrandList", r -> paged(s.table("Brands"), r.intParam("pageIndex", 0), r.intParam("pageSize", 20)));
        s.route("GET", "/api/Gift/GetGiftFilterList", r -> s.table("GiftFilters"));
        s.route("POST", "/api/Gift/PostGiftListByFilter", r -> {
            JSONObject body = r.json();
            return paged(views(byFilters(body.optString("Filters")), body.optString("UserId")), body.optInt("PageIndex"), body.optInt("PageSize"));
        });
        s.route("POST", "/api/Gift/PostGiftArrivalRemind", r -> {
            JSONObject body = r.json();
            JSONObject gift = gift(body.optString("GiftId"));
            s.user(body.optString("UserId"));
            if (gift.optInt("SurplusTotalNumber") > 0) throw new BackendServer.Fail("礼品有货，可直接兑换");
            if (!mark("GiftArrivalReminds", body.optString("UserId"), gift.optString("GiftId"), true)) throw new BackendServer.Fail("您已设置过到货提醒");
            return ok("到货后将第一时间提醒您", gift.optString("GiftId"));
        });
        s.route("POST", "/api/User/CreatGiftAttention", r -> {
            JSONObject body = r.json();
            s.user(body.optString("UserId"));
            mark("GiftAttentions", body.optString("UserId"), gift(body.optString("GiftId")).optString("GiftId"), true);
            return ok("收藏成功", body.optString("GiftId"));
        });
        s.route("DELETE", "/api/User/CancelGiftAttention", r -> {
            mark("GiftAttentions", r.param("userId"), r.param("giftId"), false);
            return ok("已取消收藏", r.param("giftId"));
        });
        s.route("GET", "/api/User/GetGiftAttentionListByUserId", r -> {
            JSONArray gifts = new JSONArray(), marks = s.table("GiftAttentions");
            for (int i = marks.length() - 1; i >= 0; i--) {
                JSONObject mark = marks.getJSONObject(i);
                if (mark.optString("UserId").equals(r.param("userId"))) gifts.put(gift(mark.optString("GiftId")));
            }
            return paged(views(gifts, r.param("userId")), r.intParam("pageIndex", 0), r.intParam("pageSize", 20));
        });
        s.route("POST", "/api/GiftOrder", r -> ok("兑换成功", order(r.json())));
        s.route("PUT", "/api/GiftOrder/GiftOrderStatus", r -> {
            String orderId = r.json().optString("OrderId");
            JSONObject order = s.find("GiftOrders", "OrderId", orderId);
            if (order == null) throw new BackendServer.Fail("订单不存在");
            JSONObject status = order.getJSONObject("GiftOrderStatu");
            if (status.optString("Status").equals("2")) throw new BackendServer.Fail("订单已确认收货");
            order.put("LastUpdateTime", BackendServer.now());
            order.getJSONObject("GiftLineNum").put("Status", "6");
            status.put("Status", "2").put("LastUpdateTime", order.optString("LastUpdateTime"));
            return ok("确认收货成功", orderId);
        });
        s.route("GET", "/api/GiftOrder/GetGiftOrderListByUserId", r -> {
            JSONArray out = new JSONArray(), orders = s.table("GiftOrders");
            for (int i = orders.length() - 1; i >= 0; i--) {
                if (orders.getJSONObject(i).optString("UserId").equals(r.param("userId"))) out.put(orders.get(i));
            }
            return paged(out, r.intParam("pageIndex", 0), r.intParam("pageSize", 20));
        });
    }

    /** GET /api/Gift: one gift by giftId, else the gifts of a categoryId or holding a Keyword, else all. */
    private Object gifts(BackendServer.Request r) throws Exception {
        if (!r.param("giftId").isEmpty()) return view(gift(r.param("giftId")), r.param("userId"));
        JSONArray out = new JSONArray(), gifts = s.table("Gifts");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.getJSONObject(i);
            String keyword = r.param("Keyword").trim();
            if (!r.param("categoryId").isEmpty() && !r.param("categoryId").equals(gift.optString("CategoryId"))) continue;
            if (!keyword.isEmpty() && !gift.optString("GiftName").contains(keyword) && !gift.optString("ShortTitle").contains(keyword)) continue;
            out.put(gift);
        }
        return paged(views(out, r.param("userId")), r.intParam("pageIndex", 0), r.intParam("pageSize", 20));
    }

    /** The gifts matching every filter of Filters, e.g. "[MemberPrice:0-500,CategoryId:77]". */
    private JSONArray byFilters(String filters) throws JSONException {
        JSONArray out = new JSONArray(), gifts = s.table("Gifts");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.getJSONObject(i);
            boolean match = true;
            for (String filter : filters.replaceAll("[\\[\\]]", "").split(",")) {
                String[] query = filter.trim().split(":", 2);
                if (query.length < 2) continue;
                String value = gift.optString(query[0]);
                String[] range = query[1].split("-", 2);
                match &= range.length < 2 ? value.equals(query[1])
                        : Double.parseDouble(range[0]) <= gift.optDouble(query[0]) && gift.optDouble(query[0]) < Double.parseDouble(range[1]);
            }
            if (match) out.put(gift);
        }
        return out;
    }

    /** Stores the order of CreatGiftLineNumModel's gift: checks address, count and stock, spends the points. */
    private String order(JSONObject body) throws Exception {
        JSONObject user = s.user(body.optString("UserId"));
        JSONObject line = body.optJSONObject("CreatGiftLineNumModel");
        JSONObject gift = gift(line == null ? "" : line.optString("GiftId"));
        if (body.optString("ShippingName").isEmpty() || body.optString("ShippingAddress").isEmpty()) throw new BackendServer.Fail("请设置收货地址");
        int quantity = line.optInt("Quantity"), stock = gift.optInt("SurplusTotalNumber");
        if (quantity < 1) throw new BackendServer.Fail("兑换数量有误");
        if (quantity > stock) throw new BackendServer.Fail("库存只剩" + stock + "件");
        int total = (int) (gift.optDouble("MemberPrice") * quantity);
        s.movePoints(user, -total, "兑换礼品：" + gift.optString("GiftName"));
        gift.put("SurplusTotalNumber", stock - quantity);
        String now = BackendServer.now();
        String orderId = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", s.table("GiftOrders").length() + 1);
        JSONObject giftOfLine = new JSONObject().put("GiftId", gift.optString("GiftId")).put("GiftName", gift.optString("GiftName"))
                .put("GiftImage", gift.optString("GiftImage")).put("MarketPrice", gift.optString("MarketPrice"));
        s.table("GiftOrders").put(new JSONObject().put("OrderId", orderId).put("UserId", user.optString("UserId")).put("MerchantId", "")
                .put("ProvinceId", body.optString("ProvinceId")).put("CityId", body.optString("CityId")).put("CountyId", body.optString("CountyId"))
                .put("AreaAddress", body.optString("AreaAddress")).put("ShippingAddress", body.optString("ShippingAddress"))
                .put("ShippingName", body.optString("ShippingName")).put("Telephone1", body.optString("Telephone1")).put("Telephone2", "")
                .put("Postcode", "").put("PayType", "0").put("TotalIntegral", String.valueOf(total)).put("PaymentTime", now)
                .put("CreateTime", now).put("LastUpdateTime", now)
                .put("GiftLineNum", new JSONObject().put("LineNumId", orderId).put("OrderId", orderId).put("GiftId", gift.optString("GiftId"))
                        .put("Quantity", String.valueOf(quantity)).put("UnitIntegral", gift.optString("MemberPrice")).put("Status", "4")
                        .put("CreateTime", now).put("Gift", giftOfLine))
                .put("GiftOrderStatu", new JSONObject().put("OrderId", orderId).put("Status", "0").put("LastUpdateTime", now)));
        return orderId;
    }

    private JSONObject gift(String giftId) throws BackendServer.Fail {
        JSONObject gift = s.find("Gifts", "GiftId", giftId);
        if (gift == null) throw new BackendServer.Fail("礼品不存在");
        return gift;
    }

    /** A copy of the gift with the user's favourite and reminder marks. */
    private JSONObject view(JSONObject gift, String userId) throws JSONException {
        String giftId = gift.optString("GiftId");
        return new JSONObject(gift.toString()).put("IsAttention", has("GiftAttentions", userId, giftId))
                .put("IsSetArrivalRemind", has("GiftArrivalReminds", userId, giftId));
    }

    private JSONArray views(JSONArray gifts, String userId) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < gifts.length(); i++) out.put(view(gifts.getJSONObject(i), userId));
        return out;
    }

    private boolean has(String table, String userId, String giftId) {
        JSONArray rows = s.table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString("UserId").equals(userId) && row.optString("GiftId").equals(giftId)) return true;
        }
        return false;
    }

    /** Adds (on) or removes the user's mark on the gift; false when there was nothing to change. */
    private boolean mark(String table, String userId, String giftId, boolean on) throws JSONException {
        if (has(table, userId, giftId) == on) return false;
        JSONArray rows = s.table(table);
        if (on) rows.put(new JSONObject().put("UserId", userId).put("GiftId", giftId));
        for (int i = rows.length() - 1; !on && i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("UserId").equals(userId) && row.optString("GiftId").equals(giftId)) rows.remove(i);
        }
        return true;
    }

    /** Page pageIndex (from 0) of the rows, with the paging numbers the app reads. */
    private static JSONObject paged(JSONArray rows, int pageIndex, int pageSize) throws JSONException {
        if (pageSize <= 0) pageSize = 20;
        return new JSONObject().put("TotalCount", rows.length()).put("TotalPages", BackendServer.totalPages(rows.length(), pageSize))
                .put("PageIndex", pageIndex).put("PageSize", pageSize).put("Items", BackendServer.page(rows, pageIndex + 1, pageSize));
    }

    /** A success reply with its own message, which the app shows. */
    private static BackendServer.Raw ok(String message, Object additional) throws JSONException {
        return new BackendServer.Raw(new JSONObject().put("Code", 0).put("Message", message).put("IsSuccess", true)
                .put("AdditionalObject", additional).toString());
    }
}
