/*
 * Stand-in backend, the paths the app's start shows: home and gift adverts, preferred merchants,
 * the user, merchant counts by city and by coordinates, and the unread notice count (the count of
 * unfinished tasks is TaskApi's). All are computed from the store (HomeAdverts, GiftAdverts,
 * Merchants, Users, Notices).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartApi {

    /** Merchants within this many metres of a point count as near it. */
    public static final double NEAR_METRES = 5000;

    private final BackendServer s;

    public StartApi(BackendServer server) {
        s = server;
        s.route("GET", "/api/Advert/GetHomeAdvert", r -> s.table("HomeAdverts"));
        s.route("GET", "/api/Advert/GetPreferredMerchant", r -> preferredMerchants());
        s.route("GET", "/api/GiftAdvert", r -> s.rows("GiftAdverts", "Type", r.param("type")));
        s.route("GET", "/api/User", r -> {
            JSONObject user = new JSONObject(s.user(r.param("userId")).toString());
            user.remove("PassWord");
            return user;
        });
        s.route("GET", "/api/Merchant/GetMerchantCountByCityId", r -> s.rows("Merchants", "CityId", r.param("cityId")).length());
        s.route("GET", "/api/Merchant/GetMerchantCountByCoordinates", r -> {
            int count = 0;
            JSONArray merchants = s.table("Merchants");
            for (int i = 0; i < merchants.length(); i++) {
                JSONObject m = merchants.getJSONObject(i);
                if (distance(r.param("Longitude"), r.param("Latitude"), m.optString("Longitude"), m.optString("Latitude")) <= NEAR_METRES) count++;
            }
            return count;
        });
        s.route("GET", "/api/Notice/GetUnreadNoticeCountByUserId", r -> {
            int count = 0;
            JSONArray notices = s.rows("Notices", "UserId", r.param("userId"));
            for (int i = 0; i < notices.length(); i++) if (!notices.getJSONObject(i).optBoolean("IsSee")) count++;
            return count;
        });
    }

    /** Metres between two points given as text; infinite when one does not parse. */
    public static double distance(String lon1, String lat1, String lon2, String lat2) {
        try {
            double a1 = Math.toRadians(Double.parseDouble(lat1)), a2 = Math.toRadians(Double.parseDouble(lat2));
            double dLon = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));
            double h = Math.pow(Math.sin((a2 - a1) / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dLon / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(h));
        } catch (NumberFormatException e) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /** The preferred merchants as adverts whose Id is the merchant's. */
    private JSONArray preferredMerchants() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray merchants = s.rows("Merchants", "IsPreferred", "true");
        for (int i = 0; i < merchants.length(); i++) {
            JSONObject m = merchants.getJSONObject(i);
            out.put(new JSONObject().put("Id", m.optString("MerchantId")).put("MerchantId", m.optString("MerchantId"))
                    .put("GiftId", "").put("ImageUrl", m.optString("MerchantImage")));
        }
        return out;
    }
}
