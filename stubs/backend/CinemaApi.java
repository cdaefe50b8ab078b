/*
 * Stand-in for the cinema platform (GET /External/Mobile/CinemaPlatWsThri.ashx?zip=false&param=<json>)
 * and the app backend's movie ticket order paths. The platform checks the head's validCode, MD5 of the
 * timestamp and the key that TicketUtil holds, upper-cased, and answers by tradeId in its own envelope
 * {"head":{"errCode","errMsg"},"body":{…}}: areas, films showing in an area or cinema (first date passed)
 * and coming (first date ahead), an area's cinemas (by district's city, or for one film) with their
 * lowest ticket price, and a cinema's tickets. Store: CinemaAreas, CinemaFilms, Cinemas (with the
 * filmNos and ticketNos they hold), CinemaTickets. Movie orders (MovieOrders) cost 240 or 280 points a
 * ticket (MovieId 1 or 2), spend them, and get ticket numbers and passwords issued here, valid 90 days.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CinemaApi {

    /** The platform key, as TicketUtil holds it. */
    static final String KEY = "YOUR_SECRET_KEY";
    private static final int VALID_DAYS = 90;

    private final BackendServer s;
    private final SecureRandom mRandom = new SecureRandom();

    public CinemaApi(BackendServer server) {
        s = server;
        s.route("GET", "/External/Mobile/CinemaPlatWsThri.ashx", r -> {
            JSONObject param = new JSONObject(r.param("param")), head = param.getJSONObject("head");
            JSONObject body = param.optJSONObject("body") == null ? new JSONObject() : param.getJSONObject("body");
            if (!md5(head.optString("timestamp") + KEY).equals(head.optString("validCode"))) {
                return answer("1001", "校验码错误", new JSONObject());
            }
            switch (head.optString("tradeId")) {
                case "getAreaList": return answer("0", "", new JSONObject().put("areas", s.table("CinemaAreas")));
                case "getHotFilms": return answer("0", "", new JSONObject().put("films", films(body, false)));
                case "getComingFilms": return answer("0", "", new JSONObject().put("films", films(body, true)));
                case "getCinemas": return answer("0", "", new JSONObject().put("cinemas", cinemas(body)));
                case "getCommTickets":
                    return answer("0", "", new JSONObject().put("tickets", tickets(s.find("Cinemas", "cinemaNo", body.optString("cinemaNo")))));
                default: return answer("1002", "未知的交易：" + head.optString("tradeId"), new JSONObject());
            }
        });
        s.route("POST", "/api/GiftOrder/MovieOrder", r -> order(r.json()));
        s.route("GET", "/api/GiftOrder/GetMovieOrderListByUserId", r -> {
            JSONArray out = new JSONArray(), orders = s.rows("MovieOrders", "UserId", r.param("userId"));
            for (int i = orders.length() - 1; i >= 0; i--) out.put(orders.get(i));
            return out;
        });
    }

    private static BackendServer.Raw answer(String errCode, String errMsg, JSONObject body) throws Exception {
        return new BackendServer.Raw(new JSONObject().put("head", new JSONObject().put("errCode", errCode).put("errMsg", errMsg))
                .put("body", body).toString());
    }

    /** Coming films, or the films that some cinema of the area (or the one cinema) shows. */
    private JSONArray films(JSONObject body, boolean coming) throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONArray out = new JSONArray(), films = s.table("CinemaFilms"), cinemas = cinemas(body);
        for (int i = 0; i < films.length(); i++) {
            JSONObject film = films.getJSONObject(i);
            boolean shown = false;
            for (int j = 0; j < cinemas.length(); j++) shown |= has(cinemas.getJSONObject(j).getJSONArray("films"), film.optString("filmNo"));
            if (coming ? film.optString("firstDate").compareTo(today) > 0 : film.optString("firstDate").compareTo(today) <= 0 && shown) out.put(film);
        }
        return out;
    }

    /** The cinemas of the area (a cinema's district belongs to the city), of the one cinema, or showing the film. */
    private JSONArray cinemas(JSONObject body) throws Exception {
        JSONArray out = new JSONArray(), cinemas = s.table("Cinemas");
        for (int i = 0; i < cinemas.length(); i++) {
            JSONObject cinema = cinemas.getJSONObject(i), district = s.find("CinemaAreas", "areaNo", cinema.optString("areaNo"));
            String areaNo = body.optString("areaNo"), cinemaNo = body.optString("cinemaNo"), filmNo = body.optString("filmNo");
            if (!areaNo.isEmpty() && !areaNo.equals(cinema.optString("areaNo")) && (district == null || !areaNo.equals(district.optString("pAreaNo")))) continue;
            if (!cinemaNo.isEmpty() && !cinemaNo.equals(cinema.optString("cinemaNo"))) continue;
            if (!filmNo.isEmpty() && !has(cinema.getJSONArray("films"), filmNo)) continue;
            int lowest = Integer.MAX_VALUE;
            JSONArray tickets = tickets(cinema);
            for (int j = 0; j < tickets.length(); j++) lowest = Math.min(lowest, (int) Math.ceil(tickets.getJSONObject(j).optDouble("price")));
            out.put(new JSONObject(cinema.toString()).put("lowestPrice", tickets.length() == 0 ? 0 : lowest));
        }
        return out;
    }

    private JSONArray tickets(JSONObject cinema) throws Exception {
        JSONArray out = new JSONArray(), ticketNos = cinema == null ? new JSONArray() : cinema.getJSONArray("tickets");
        for (int i = 0; i < ticketNos.length(); i++) out.put(s.find("CinemaTickets", "ticketNo", ticketNos.getString(i)));
        return out;
    }

    private static boolean has(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }

    /** Stores the movie order: Quantity tickets at 240 (MovieId 1) or 280 (MovieId 2) points, each with its number and password. */
    private String order(JSONObject body) throws Exception {
        JSONObject user = s.user(body.optString("UserId")), movie = body.optJSONObject("MovieMessageModel");
        int price = body.optInt("MovieId") == 1 ? 240 : body.optInt("MovieId") == 2 ? 280 : 0, quantity = body.optInt("Quantity");
        if (price == 0) throw new BackendServer.Fail("影票类型有误");
        if (quantity < 1 || quantity > 10) throw new BackendServer.Fail("兑换数量有误");
        if (body.optString("ShippingName").isEmpty()) throw new BackendServer.Fail("请设置收货地址");
        s.movePoints(user, -price * quantity, "兑换电影票：" + (movie == null ? "" : movie.optString("CinemaName")));
        String now = BackendServer.now(), orderId = new SimpleDateFormat("yyyyMMdd").format(new Date())
                + String.format("%04d", s.table("MovieOrders").length() + 1);
        String end = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + VALID_DAYS * 86400000L));
        JSONArray tickets = new JSONArray();
        for (int i = 1; i <= quantity; i++) {
            tickets.put(new JSONObject().put("Id", orderId + i).put("MovieTicket", digits(12)).put("PassWord", digits(8))
                    .put("ValidityStartTime", now).put("ValidityEndTime", end).put("CreateDate", now));
        }
        JSONObject order = new JSONObject().put("OrderId", orderId).put("UserId", user.optString("UserId"))
                .put("ShippingName", body.optString("ShippingName")).put("Telephone", body.optString("Telephone"))
                .put("TotalIntegral", price * quantity).put("CreateTime", now).put("LastUpdateTime", now).put("MovieTickets", tickets);
        for (String field : new String[] {"CinemaName", "CinemaImage", "Description", "Address", "LatLng"}) {
            order.put(field, movie == null ? "" : movie.optString(field));
        }
        s.table("MovieOrders").put(order);
        return orderId;
    }

    private String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(mRandom.nextInt(10));
        return sb.toString();
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
