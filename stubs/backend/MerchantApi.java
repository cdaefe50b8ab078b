/*
 * Stand-in backend, the merchant paths: the filter tree (MerchantFilters), the city's merchants by
 * keyword, filters and distance from the given point, paged (Merchants), one merchant, its product
 * categories and products (MerchantCategories, MerchantProducts), and the hot-pot address check.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MerchantApi {

    /** The fields a product reply carries; those a row leaves out go as "". */
    private static final String[] PRODUCT_FIELDS = {"Id", "CategoryId", "SubCategoryId", "ThirdCategoryId",
            "ProductImage", "ProductId", "MerchantId", "ProviceId", "CityId", "AreaId", "BusinessId", "Title",
            "ShortTitle", "AdvertTitle", "MarketPrice", "MemberPrice", "Number", "Describe", "ProviceName", "CityName",
            "AreaName", "BusinessName", "Status", "IsDelete", "CreateTime"};

    private final BackendServer s;

    public MerchantApi(BackendServer server) {
        s = server;
        s.route("GET", "/api/Merchant/GetMerchantFilterList", r -> s.table("MerchantFilters"));
        s.route("POST", "/api/Merchant/MerchantListBySearchCondition", r -> search(r.json()));
        s.route("GET", "/api/Merchant/GetMerchantByMerchantId",
                r -> merchant(s, r.param("MerchantId"), r.param("Longitude"), r.param("Latitude")));
        s.route("GET", "/api/Merchant/GetMerchantCategoryByMerchantId", r -> new JSONObject().put("MerchantCategoryItems",
                s.rows("MerchantCategories", "MerchantId", merchant(s, r.param("merchantId"), "", "").optString("MerchantId"))));
        s.route("GET", "/api/Merchant/GetMerchantProductByMerchantIdAndCategoryId", r -> {
            JSONArray out = new JSONArray();
            JSONArray products = s.rows("MerchantProducts", "MerchantId", r.param("merchantId"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                if (!p.optString("CategoryId").equals(r.param("categoryId"))) continue;
                JSONObject item = new JSONObject();
                for (String field : PRODUCT_FIELDS) item.put(field, p.has(field) ? p.get(field) : "");
                if (!p.has("ProductId")) item.put("ProductId", p.opt("Id"));
                out.put(item);
            }
            return new JSONObject().put("MerchantProductItem", out);
        });
        s.route("POST", "/api/Order/VerificationTiaoShiAddress", r -> {
            JSONObject q = r.json();
            JSONObject m = merchant(s, q.optString("MerchantId"), "", "");
            JSONObject address = s.find("ShippingAddresses", "ShippingAddressId", q.optString("ShippId"));
            if (address == null || !address.optString("UserId").equals(q.optString("UserId"))) throw new BackendServer.Fail("收货地址不存在");
            String city = q.optString("City").replace("市", "");
            if (city.isEmpty() || !m.optString("CityName").replace("市", "").equals(city)) throw new BackendServer.Fail("该地址不在配送范围内");
            return new JSONObject().put("Distribution", 1).put("latitude", m.optDouble("Latitude")).put("longitude", m.optDouble("Longitude"));
        });
    }

    /** A copy of the merchant with JuLi, its whole metres from the point (0 without one), or Fail. */
    public static JSONObject merchant(BackendServer s, String merchantId, String longitude, String latitude) throws Exception {
        JSONObject m = s.find("Merchants", "MerchantId", merchantId);
        if (m == null) throw new BackendServer.Fail("商家不存在");
        double metres = StartApi.distance(longitude, latitude, m.optString("Longitude"), m.optString("Latitude"));
        return new JSONObject(m.toString()).put("JuLi", Double.isInfinite(metres) ? 0 : Math.round(metres));
    }

    /** The city's merchants whose name holds the keyword, filtered and sorted as Filters name, one page. */
    private JSONObject search(JSONObject q) throws Exception {
        if (!q.has("PageSize")) throw new BackendServer.Fail("参数错误");
        String category = "", sort = "MerchantId";
        JSONArray filters = q.optJSONArray("Filters");
        for (int i = 0; filters != null && i < filters.length(); i++) {
            String[] filter = filter(filters.optString(i));
            if ("0".equals(filter[0])) category = filter[1]; else sort = filter[1];
        }
        String keyword = q.optString("Keyword").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        JSONArray merchants = s.rows("Merchants", "CityId", q.optString("CityId"));
        for (int i = 0; i < merchants.length(); i++) {
            JSONObject m = merchants.getJSONObject(i);
            if (!m.optString("MerchantName").toLowerCase().contains(keyword)) continue;
            if (!category.isEmpty() && !category.equals(m.optString("MerchantCategory"))) continue;
            found.add(merchant(s, m.optString("MerchantId"), q.optString("Longitude"), q.optString("Latitude")));
        }
        final String key = sort;
        found.sort(Comparator.comparingDouble(m -> m.optDouble(key)));
        int size = q.optInt("PageSize"), index = q.optInt("PageIndex");
        return new JSONObject().put("TotalPages", BackendServer.totalPages(found.size(), size)).put("TotalCount", found.size())
                .put("PageIndex", index).put("PageSize", size).put("Items", BackendServer.page(new JSONArray(found), index + 1, size));
    }

    /** {index of the filter group (0 categories, 1 sort orders), its Query} of a filter id, or Fail. */
    private String[] filter(String id) throws Exception {
        JSONArray groups = s.table("MerchantFilters");
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            if (group.optString("Id").equals(id)) return new String[] {g + "", group.optString("Query")};
            JSONArray subs = group.getJSONArray("SecondMerchantFilters");
            for (int i = 0; i < subs.length(); i++) {
                if (subs.getJSONObject(i).optString("Id").equals(id)) return new String[] {g + "", subs.getJSONObject(i).optString("Query")};
            }
        }
        throw new BackendServer.Fail("筛选条件不存在");
    }
}
