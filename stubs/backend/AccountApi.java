/*
 * Stand-in backend, the account paths: log in, phone captchas, register, password change, the
 * user's head image (stored and then served at /images/user/{Id}.jpg), and the user's points history.
 * All work on the store (Users, Captchas, UserImages, IntegralSerials).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Random;

public class AccountApi {

    private final BackendServer s;
    private final Random mRandom = new Random();

    public AccountApi(BackendServer server) {
        s = server;
        s.route("GET", "/api/User/GetLogin", r -> {
            JSONObject user = s.find("Users", "UserName", r.param("userName"));
            boolean ok = user != null && user.optString("PassWord").equals(r.param("passWord"));
            // The app reads AdditionalObject as the user id, "0" when the login is refused.
            return new BackendServer.Raw(new JSONObject().put("Code", ok ? 0 : 1).put("Message", ok ? "OK" : "用户名或密码错误")
                    .put("IsSuccess", ok).put("AdditionalObject", ok ? user.optString("UserId") : "0").toString());
        });
        s.route("POST", "/api/User/TelephoneCaptcha", r -> {
            String phone = r.json().optString("TelePhone");
            if (!phone.matches("1\\d{10}")) throw new BackendServer.Fail("手机号码格式不正确");
            JSONObject captcha = s.find("Captchas", "Telephone", phone);
            boolean first = captcha == null;
            if (first) {
                captcha = new JSONObject().put("CaptchaId", s.nextId("Captchas", "CaptchaId")).put("Telephone", phone);
            }
            // Sent to the phone, so the reply leaves the code out. A new row is stored only once it
            // holds its code, so no one reads it without.
            captcha.put("Code", String.format("%06d", mRandom.nextInt(1000000))).put("IsUse", false);
            if (first) {
                s.table("Captchas").put(captcha);
            }
            return new JSONObject().put("CaptchaId", captcha.optString("CaptchaId")).put("Telephone", phone).put("IsUse", false);
        });
        s.route("POST", "/api/User/CreateUser", r -> {
            JSONObject body = r.json();
            if (s.find("Users", "UserName", body.optString("UserName")) != null
                    || s.find("Users", "Telephone", body.optString("Telephone")) != null) throw new BackendServer.Fail("该手机号已注册");
            checked(body);
            JSONObject user = new JSONObject().put("UserId", s.nextId("Users", "UserId")).put("UserName", body.optString("UserName"))
                    .put("PassWord", body.optString("PassWord")).put("Telephone", body.optString("Telephone"))
                    .put("UserHeadImage", "").put("BeInvitedCode", body.optString("BeInvitedCode"));
            for (String key : new String[] {"TotalIntegral", "UseIntegral", "ExchangeCount", "FreezeIntegral", "SumIntegral", "AvailableIntegral"}) user.put(key, 0);
            s.table("Users").put(user);
            return user.optString("UserId");
        });
        s.route("PUT", "/api/User/UpdateUser", r -> {
            JSONObject body = checked(r.json());
            JSONObject user = s.find("Users", "Telephone", body.optString("Telephone"));
            if (user == null) throw new BackendServer.Fail("该手机号未注册");
            user.put("PassWord", body.optString("PassWord"));
            return user.optString("UserId");
        });
        s.route("POST", "/api/User/PostUserImage", r -> {
            JSONObject body = r.json();
            JSONObject user = s.user(body.optString("UserId"));
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(body.optString("byData"));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length == 0) throw new BackendServer.Fail("图片数据有误");
            int id = s.nextId("UserImages", "Id");
            s.table("UserImages").put(new JSONObject().put("Id", id).put("UserId", user.optString("UserId"))
                    .put("byData", Base64.getEncoder().encodeToString(image)));
            user.put("UserHeadImage", "http://" + r.host + "/images/user/" + id + ".jpg");
            return user.optString("UserHeadImage");
        });
        s.route("GET", "/images/user/*", r -> {
            JSONObject image = s.find("UserImages", "Id", r.tail.replace(".jpg", ""));
            if (image == null) throw new BackendServer.Fail("图片不存在");
            return new BackendServer.Raw(Base64.getDecoder().decode(image.optString("byData")), "image/jpeg");
        });
        s.route("GET", "/api/IntegralSerial", r -> {
            JSONArray mine = new JSONArray();
            JSONArray rows = s.table("IntegralSerials");
            for (int i = rows.length() - 1; i >= 0; i--) {
                if (rows.getJSONObject(i).optString("UserId").equals(r.param("userId"))) mine.put(rows.get(i));
            }
            int pageIndex = r.intParam("pageIndex", 0), pageSize = r.intParam("pageSize", 20);
            // The app counts pages from 0.
            return new JSONObject().put("TotalCount", mine.length()).put("TotalPages", BackendServer.totalPages(mine.length(), pageSize))
                    .put("PageIndex", pageIndex).put("PageSize", pageSize).put("Items", BackendServer.page(mine, pageIndex + 1, pageSize));
        });
    }

    /** The register or password form, once its passwords agree and its code is the one last sent to its phone (then used up). */
    private JSONObject checked(JSONObject body) throws Exception {
        if (body.optString("PassWord").isEmpty() || !body.optString("PassWord").equals(body.optString("PassWord2"))) {
            throw new BackendServer.Fail("两次输入的密码不一致");
        }
        JSONObject captcha = s.find("Captchas", "Telephone", body.optString("Telephone"));
        if (captcha == null || captcha.optBoolean("IsUse") || !captcha.optString("Code").equals(body.optString("VerificationCode"))) {
            throw new BackendServer.Fail("验证码错误");
        }
        captcha.put("IsUse", true);
        return body;
    }
}
