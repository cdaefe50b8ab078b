/*
 * Stand-in backend, the paths of the tabs' common screens: hot cities, the user's notices (a page
 * read is marked seen), the newest app version and its package (TelnoLio_Update.apk beside this file:
 * a manifest-only APK of this app, versionName 1.1, signed with the project's key), static pages and
 * feedback. All work on the store (HotCities, Notices, AppVersions, StaticPages, FeedBacks).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CommonApi {

    private final BackendServer s;

    public CommonApi(BackendServer server) {
        s = server;
        s.route("GET", "/api/Merchant/GetHotCityList", r -> s.table("HotCities"));
        s.route("GET", "/api/Notice/GetNoticeListByUserId", r -> notices(r.param("userId"), r.intParam("pageIndex", 0), r.intParam("pageSize", 20)));
        s.route("GET", "/api/AppVersion", r -> {
            JSONObject newest = null;
            JSONArray versions = s.table("AppVersions");
            for (int i = 0; i < versions.length(); i++) {
                JSONObject v = versions.getJSONObject(i);
                if (newest == null || v.optString("CreateTime").compareTo(newest.optString("CreateTime")) > 0) newest = v;
            }
            if (newest == null) throw new BackendServer.Fail("没有版本");
            return newest;
        });
        s.route("GET", "/download/TelnoLio_Update.apk", r -> {
            try (InputStream in = CommonApi.class.getResourceAsStream("TelnoLio_Update.apk")) {
                return new BackendServer.Raw(in.readAllBytes(), "application/vnd.android.package-archive");
            }
        });
        s.route("GET", "/api/StaticPage", r -> {
            JSONObject page = s.find("StaticPages", "Type", r.param("type"));
            if (page == null) throw new BackendServer.Fail("页面不存在");
            return page;
        });
        s.route("POST", "/api/User/FeedBack", r -> {
            JSONObject body = r.json();
            s.user(body.optString("UserId"));
            s.table("FeedBacks").put(new JSONObject().put("Id", s.nextId("FeedBacks", "Id")).put("UserId", body.optString("UserId"))
                    .put("FeedBackContent", body.optString("FeedBackContent"))
                    .put("ContactInformation", body.optString("ContactInformation")).put("CreateTime", BackendServer.now()));
            return JSONObject.NULL;
        });
    }

    /** Page pageIndex (from 0) of the user's notices, newest first; the notices sent are seen from then on. */
    private JSONObject notices(String userId, int pageIndex, int pageSize) throws Exception {
        s.user(userId);
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = s.table("Notices");
        for (int i = 0; i < all.length(); i++) {
            if (userId.equals(all.getJSONObject(i).optString("UserId"))) mine.add(all.getJSONObject(i));
        }
        mine.sort((a, b) -> b.optString("CreateTime").compareTo(a.optString("CreateTime")));
        JSONArray list = new JSONArray();
        for (int i = pageIndex * pageSize; i >= 0 && i < Math.min(mine.size(), (pageIndex + 1) * pageSize); i++) {
            list.put(new JSONObject(mine.get(i).toString()));
            mine.get(i).put("IsSee", true);
        }
        return new JSONObject().put("IsSuccess", true).put("Message", "OK")
                .put("TotalPages", BackendServer.totalPages(mine.size(), pageSize)).put("NoticeList", list);
    }
}
