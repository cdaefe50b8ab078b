/*
 * Stand-in backend, the shipping address paths: the user's addresses, making one the user's only
 * default, adding, changing and removing an address (ShippingAddresses), and the region lists the
 * pickers show (Provinces, Cities by ProvinceId, Areas by CityId).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressApi {

    /** The fields an address takes from the app; Default is set only through DefaultShippingAddress. */
    private static final String[] FIELDS = {"ShippingName", "ProvinceId", "CityId", "CountyId", "DetailAddress", "ZipCode",
            "Telephone", "ProvinceName", "CityName", "CountyName"};

    private final BackendServer s;

    public AddressApi(BackendServer server) {
        s = server;
        s.route("GET", "/api/ShippingAddress/GetShippingAddressListByUserId", r -> new JSONObject()
                .put("ShippingAddressItems", s.rows("ShippingAddresses", "UserId", r.param("userId"))));
        s.route("PUT", "/api/ShippingAddress/DefaultShippingAddress", r -> {
            JSONObject q = r.json();
            address(q.optString("ShippId"), q.optString("UserId"));
            JSONArray mine = s.rows("ShippingAddresses", "UserId", q.optString("UserId"));
            for (int i = 0; i < mine.length(); i++) {
                JSONObject a = mine.getJSONObject(i);
                a.put("Default", a.optString("ShippingAddressId").equals(q.optString("ShippId")));
            }
            return q.optString("ShippId");
        });
        s.route("POST", "/api/ShippingAddress", r -> {
            JSONObject q = r.json();
            int id = s.nextId("ShippingAddresses", "ShippingAddressId");
            JSONObject a = new JSONObject().put("ShippingAddressId", id)
                    .put("UserId", s.user(q.optString("UserId")).optInt("UserId")).put("Default", false);
            s.table("ShippingAddresses").put(fill(a, q));
            return String.valueOf(id);
        });
        s.route("PUT", "/api/ShippingAddress", r -> {
            JSONObject q = r.json();
            fill(address(q.optString("ShippingAddressId"), q.optString("UserId")), q);
            return q.optString("ShippingAddressId");
        });
        s.route("DELETE", "/api/ShippingAddress/*", r -> {
            BackendServer.remove(s.table("ShippingAddresses"), address(r.tail, null));
            return r.tail;
        });
        s.route("GET", "/api/ShippingAddress/GetProviceList", r -> s.table("Provinces"));
        s.route("GET", "/api/ShippingAddress/GetCityListByProviceId", r -> s.rows("Cities", "ProvinceId", r.param("proviceId")));
        s.route("GET", "/api/ShippingAddress/GetAreaListByCityId", r -> s.rows("Areas", "CityId", r.param("cityId")));
    }

    /** The address with that id (and of that user, when one is given), or Fail. */
    private JSONObject address(String id, String userId) throws BackendServer.Fail {
        JSONObject a = s.find("ShippingAddresses", "ShippingAddressId", id);
        if (a == null || (userId != null && !userId.equals(a.optString("UserId")))) throw new BackendServer.Fail("收货地址不存在");
        return a;
    }

    private static JSONObject fill(JSONObject address, JSONObject q) throws Exception {
        for (String field : FIELDS) address.put(field, q.opt(field) == null ? "" : q.opt(field));
        return address;
    }
}
