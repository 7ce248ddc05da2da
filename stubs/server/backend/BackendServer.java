// Stand-in for the app's own backend, which can't be had here: a small working server on loopback
// that answers every directive the app sends (form field "directives", optional "TOKEN") in the
// JSON envelope ResponseParser reads, from in-memory state seeded from seed.json beside it. It also
// serves the captcha image, file upload and read-back, the APK download, plain pages for the
// wallet's web pages and a plain WeChat access-token answer. Compiled with the tests and the start
// example only, never with the app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {
    public static final String EXPIRED = "GB2006";

    // The whole state, as the data file lays it out and the directives change it.
    public final JSONObject db;
    public final Map<String, String> tokens = new HashMap<>();        // token -> FIRMID
    public final Map<String, String> captchas = new HashMap<>();      // captcha token -> code
    public final Map<String, String> smsCodes = new HashMap<>();      // phone -> code
    public final Map<String, String> fileTokens = new HashMap<>();    // file_token -> path
    public final Map<String, byte[]> files = new HashMap<>();         // path -> bytes
    public final Map<String, JSONArray> positions = new HashMap<>();  // FIRMID -> reported points
    public final List<JSONObject> feedback = new ArrayList<>();

    private final HttpServer http;
    private final Random random = new Random();
    private int sequence = 100;

    public BackendServer() throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/seed.json")) {
            db = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        seed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to put into the app's serverAddress setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/midservice/";
    }

    /** The address that stands in for the host of the wallet's web pages. */
    public String rootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- seeding

    private void seed() throws JSONException, IOException {
        JSONArray templates = db.getJSONArray("goodsTemplates");
        JSONArray goods = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < db.getInt("goodsCount"); i++) {
            JSONObject t = templates.getJSONObject(i % templates.length());
            JSONObject g = new JSONObject();
            g.put("OBJID", "G" + (i + 1));
            g.put("FIRMNAME", t.getString("FIRMNAME"));
            g.put("SPMC", t.getString("SPMC"));
            g.put("WAITTRANNUM", t.getInt("TONS"));
            g.put("SURNUM", t.getInt("TONS"));
            putPlaces(g, t.getString("FROM"), t.getString("TO"), i);
            g.put("STARTTRAFFICDATE", day(now + 86400000L * (i % 3)));
            g.put("ENDTRAFFICDATE", day(now + 86400000L * (3 + i % 3)));
            g.put("TRANPRICE", t.getDouble("TRANPRICE"));
            g.put("APPDATE", time(now - 3600000L * (i + 1)) + ".0");
            g.put("BAILRATIO", "0");
            g.put("GOODSPRICE", t.getString("GOODSPRICE"));
            g.put("LIMITTIME", time(now + 86400000L * 2 + 3600000L * i) + ".0");
            g.put("TRANDIS", t.getString("TRANDIS"));
            g.put("SETACCMODEL", "1");
            g.put("ALLOWLOSS", "0.5");
            g.put("LINKMAN", "调度员" + (i + 1));
            g.put("CONTEL", "1390000" + String.format(Locale.US, "%04d", i + 1));
            g.put("NOTE", "");
            g.put("WAYNUM", "1");
            g.put("CARLEN", t.getString("CARLEN"));
            g.put("CARMODEL", t.getString("CARMODEL"));
            g.put("OBJSTATUS", "3");
            goods.put(g);
        }
        db.put("goods", goods);
        JSONArray trades = db.getJSONArray("trades");
        for (int i = 0; i < trades.length(); i++) {
            JSONObject tr = trades.getJSONObject(i);
            JSONObject g = goods.getJSONObject(tr.getInt("GOODS"));
            fillTrade(tr, g, byId(tr.getString("FIRMID")));
            if (tr.has("LOADNUM")) {
                tr.put("LOADBILL", "CXWL_ZCDJ_FILE/" + tr.getString("TRADEID") + ".jpg");
                files.put(tr.getString("LOADBILL"), billImage(0x3060C0));
            }
            if (tr.getString("UNLOADNUM").length() > 0) {
                tr.put("UNLOADBILL", "CXWL_XCDJ_FILE/" + tr.getString("TRADEID") + ".jpg");
                files.put(tr.getString("UNLOADBILL"), billImage(0x30A050));
            }
            JSONArray traces = new JSONArray();
            for (int s = 1; s <= tr.getInt("TSTATUS"); s++) {
                if (s == 8 && traces.length() > 0) traces = new JSONArray();
                String photo = s == 3 ? tr.optString("LOADBILL") : s == 4 ? tr.optString("UNLOADBILL") : "";
                traces.put(trace(s, tr.getString("ADDTIME").replace(".0", ""), photo));
            }
            tr.put("TRACES", traces);
            JSONArray points = db.getJSONObject("tracks").optJSONArray(tr.getString("TRADEID"));
            JSONArray track = new JSONArray();
            for (int p = 0; points != null && p < points.length(); p++) {
                JSONArray pt = points.getJSONArray(p);
                track.put(point(tr, pt.getDouble(0), pt.getDouble(1), pt.getInt(2)));
            }
            tr.put("TRACK", track);
        }
        JSONArray messages = db.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            m.put("MESSAGEID", "M" + (i + 1));
            m.put("CREATETIME", time(now - 600000L * (i + 1)) + ".0");
        }
        JSONArray flows = new JSONArray();
        JSONObject counts = db.getJSONObject("fundFlows");
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
            String firm = it.next();
            for (int i = 0; i < counts.getInt(firm); i++) {
                JSONObject f = new JSONObject();
                f.put("FIRMID", firm);
                // The first three flows are today's; the others go back one day each.
                long at = now - (i < 3 ? 60000L * i : 86400000L * (i - 1));
                f.put("FDATE", day(at));
                f.put("FTIME", new SimpleDateFormat("HHmmss", Locale.US).format(new Date(at)));
                f.put("INOROUT", i % 3 == 0 ? "B" : "A");
                f.put("INOUTMONEY", 100 + 10 * i);
                f.put("MEMO", i % 3 == 0 ? "提现" : "运费收入");
                flows.put(f);
            }
        }
        db.put("flows", flows);
        db.put("feedback", new JSONArray());
    }

    private void putPlaces(JSONObject row, String from, String to, int n) throws JSONException {
        JSONObject a = area(from), b = area(to);
        row.put("BEGINAREAID", from);
        row.put("BEGINAREANAME", a.getString("FULLNAME"));
        row.put("BEGINADDRESS", a.getString("FULLNAME") + "工业路" + (n + 1) + "号");
        row.put("BEGMAN", "发货人" + (n + 1));
        row.put("BEGPHOTO", "1370000" + String.format(Locale.US, "%04d", n + 1));
        row.put("BLONGITUDE", a.getDouble("LONGITUDE"));
        row.put("BLATITUDE", a.getDouble("LATITUDE"));
        row.put("ENDAREAID", to);
        row.put("ENDAREANAME", b.getString("FULLNAME"));
        row.put("ENDADDRESS", b.getString("FULLNAME") + "物流园" + (n + 1) + "号");
        row.put("ENDMAN", "收货人" + (n + 1));
        row.put("ENDPHOTO", "1360000" + String.format(Locale.US, "%04d", n + 1));
        row.put("ELONGITUDE", b.getDouble("LONGITUDE"));
        row.put("ELATITUDE", b.getDouble("LATITUDE"));
    }

    private void fillTrade(JSONObject tr, JSONObject g, JSONObject d) throws JSONException {
        for (String key : new String[]{"SPMC", "BEGINAREAID", "BEGINAREANAME", "BEGINADDRESS", "BEGMAN", "BEGPHOTO",
                "BLONGITUDE", "BLATITUDE", "ENDAREAID", "ENDAREANAME", "ENDADDRESS", "ENDMAN", "ENDPHOTO", "ELONGITUDE",
                "ELATITUDE", "STARTTRAFFICDATE", "ENDTRAFFICDATE", "TRANDIS", "LINKMAN", "CONTEL", "GOODSPRICE",
                "SETACCMODEL", "ALLOWLOSS", "WAYNUM"}) {
            tr.put(key, g.get(key));
        }
        tr.put("OBJID", g.getString("OBJID"));
        tr.put("WLFIRMNAME", g.getString("FIRMNAME"));
        tr.put("WAITTRANNUM", String.valueOf(g.getInt("WAITTRANNUM")));
        tr.put("TRANPRICE", String.valueOf(g.getDouble("TRANPRICE")));
        if (!tr.has("ADDTIME")) tr.put("ADDTIME", time(System.currentTimeMillis()) + ".0");
        tr.put("NOTE", "");
        tr.put("FACTFUND", "0");
        if (!tr.has("UNLOADNUM")) tr.put("UNLOADNUM", "");
        setCarrier(tr, d);
    }

    private void setCarrier(JSONObject tr, JSONObject d) throws JSONException {
        tr.put("TMFIRMID", d.getString("FIRMID"));
        tr.put("TMFIRMNAME", d.getString("FIRMNAME"));
        tr.put("TMFIRMTEL", d.getString("MOVETEL"));
        tr.put("PLATECODE", d.isNull("PLATECODE") ? "" : d.getString("PLATECODE"));
    }

    private JSONObject trace(int status, String at, String photo) throws JSONException {
        JSONObject t = new JSONObject();
        t.put("TSTATUS", status);
        t.put("OPMTIME", at + ".0");
        t.put("NOTE", new String[]{"", "运单已指派", "司机已承运", "司机已装车", "司机已卸车，单据待审核",
                "单据已审核", "单据已驳回", "运费已结算", "运单已取消"}[status]);
        t.put("PHOTO", photo);
        return t;
    }

    private JSONObject point(JSONObject tr, double lon, double lat, int status) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("TRALIID", "P" + (++sequence));
        p.put("MOVETEL", tr.getString("TMFIRMTEL"));
        p.put("LONGITUDE", lon);
        p.put("LATITUDE", lat);
        p.put("TRALITIME", time(System.currentTimeMillis()));
        p.put("TSTATUS", status);
        return p;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.endsWith("/midservice/api")) {
                String answer;
                synchronized (this) {
                    answer = api(form(new String(body, StandardCharsets.UTF_8)));
                }
                send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/midservice/captcha")) {
                String code;
                synchronized (this) {
                    code = captchas.get(query.get("value"));
                }
                if (code == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", captchaImage(code));
            } else if (path.endsWith("/midservice/upload/common")) {
                String answer;
                synchronized (this) {
                    answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                }
                send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/midservice/upload/common_read")) {
                byte[] file;
                synchronized (this) {
                    // Each type is its own store: a path is found only under the type it was stored with.
                    String stored = String.valueOf(query.get("path"));
                    file = stored.startsWith(query.get("type") + "/") ? files.get(stored) : null;
                }
                if (file == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", file);
            } else if (path.contains("/midservice/download/")) {
                send(ex, 200, "application/vnd.android.package-archive", apkBytes(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.endsWith("/BUSDEAL/SKIPVIEW")) {
                String page = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + escape(query.get("TYPE")) + "</h3>"
                        + "<p>firmId=" + escape(query.get("firmId")) + "</p>"
                        + "<a id=\"close\" href=\"javascript:czzditApp.close()\">返回</a></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/sns/oauth2/access_token")) {
                String code = query.get("code");
                // WeChat's own endpoint also checks appid, secret and grant_type, accepts each
                // code once only, and adds expires_in, refresh_token and scope to its answer; this
                // stub ignores those parameters, answers the same code any number of times, and
                // sends back only openid and access_token.
                String answer = code == null || code.isEmpty()
                        ? "{\"errcode\":40029,\"errmsg\":\"invalid code\"}"
                        : new JSONObject().put("openid", openIdFor(code)).put("access_token", "at_" + code).toString();
                send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The openid WeChat would give for an authorization code: derived from the code. */
    public static String openIdFor(String code) {
        // WeChat gives one openid per user and app, whatever the code. Here each different code
        // gives its own openid, the hex of the code's hash, so only the same code text gives the
        // same id again.
        return "o" + Integer.toHexString(code.hashCode());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }

    // ---------------------------------------------------------------- directives

    private String api(Map<String, String> form) throws JSONException {
        JSONObject directive = new JSONArray(form.get("directives")).getJSONObject(0);
        String api = directive.getString("api");
        JSONObject p = directive.optJSONObject("params");
        if (p == null) p = new JSONObject();
        switch (api) {
            case "BM0252": return ok(list(db.getJSONArray("areas")));
            case "BM0200": return ok(list(db.getJSONArray("dict")));
            case "MT1001": {
                JSONObject c = db.getJSONObject("loginConfig");
                return ok(new JSONObject()
                        .put("security", new JSONObject().put("login", new JSONObject().put("verifyCode_enable", c.getBoolean("verifyCode"))))
                        .put("sms", new JSONObject().put("captcha_enable", c.getBoolean("smsCaptcha"))));
            }
            case "BM0201": {
                JSONArray params = db.getJSONArray("params");
                if (p.has("PARACODE")) {
                    for (int i = 0; i < params.length(); i++)
                        if (params.getJSONObject(i).getString("PARACODE").equals(p.getString("PARACODE")))
                            return ok(new JSONObject().put("CONTENT", params.getJSONObject(i).getString("PARAVALUE")));
                    return fail("BM0201E", "参数不存在");
                }
                return ok(list(params));
            }
            case "MT1002": {
                String token = UUID.randomUUID().toString().replace("-", "");
                captchas.put(token, String.format(Locale.US, "%04d", random.nextInt(10000)));
                return ok(new JSONObject().put("CAPTCHA_TOKEN", token));
            }
            case "MT1100": {
                if (db.getJSONObject("loginConfig").getBoolean("verifyCode")
                        && !checkCaptcha(p.optString("CAPTCHA_TOKEN"), p.optString("VERIFYCODE")))
                    return fail("MT1002E", "图形验证码错误");
                JSONObject d = byPhone(p.optString("account"));
                if (d == null || !d.getString("PASSWORD").equals(p.optString("pwd")))
                    return fail("MT1100E", "用户名或密码错误");
                return ok(new JSONObject().put("token", newToken(d)).put("userId", d.getString("FIRMID")));
            }
            case "PA1000": {
                String firm = tokens.get(p.optString("TOKEN"));
                if (firm == null) return fail(EXPIRED, "登录已过期，请重新登录");
                return ok(new JSONObject().put("token", p.getString("TOKEN")).put("userId", firm));
            }
            case "PA9998": {
                if (!checkCaptcha(p.optString("CAPTCHA_TOKEN"), p.optString("VERIFYCODE")))
                    return ok(new JSONObject().put("ERRCODE", "PA9998E1").put("MSG", "图形验证码错误"));
                if (byPhone(p.optString("USERNAME")) == null)
                    return ok(new JSONObject().put("ERRCODE", "PA9998E2").put("MSG", "手机号未注册"));
                sendSms(p.getString("USERNAME"));
                return ok(new JSONObject().put("ERRCODE", ""));
            }
            case "PA9999": {
                JSONObject d = byPhone(p.optString("USERNAME"));
                if (d == null || !checkSms(p.optString("USERNAME"), p.optString("VERI_CODE")))
                    return ok(new JSONObject().put("MSG", "短信验证码错误"));
                return ok(new JSONObject().put("MSG", "").put("TOKEN", newToken(d)).put("USERID", d.getString("FIRMID")));
            }
            case "PA0020": return ok(new JSONObject().put("FLAG", byPhone(p.optString("MOVETEL")) != null ? 1 : 0));
            case "MT1301": {
                if (db.getJSONObject("loginConfig").getBoolean("smsCaptcha")
                        && !checkCaptcha(p.optString("CAPTCHA_TOKEN"), p.optString("CAPTCHA")))
                    return fail("MT1301E", "图形验证码错误");
                if (p.optString("phoneNumber").length() != 11) return fail("MT1301E", "手机号码非法");
                sendSms(p.getString("phoneNumber"));
                return ok(new JSONObject());
            }
            case "MT1305": {
                String phone = p.optString("phoneNumber");
                if (byPhone(phone) != null) return fail("MT1305E", "手机号已存在");
                if (p.optString("password").isEmpty()) return fail("MT1305E", "密码不能为空");
                if (!checkSms(phone, p.optString("verifyCode"))) return fail("MT1305E", "短信验证码错误");
                JSONObject d = new JSONObject();
                d.put("FIRMID", "D" + (++sequence)).put("FIRMNAME", phone).put("MOVETEL", phone).put("PASSWORD", p.getString("password"))
                        .put("OPENID", "").put("HZ_STATUS", 0).put("ZYSJ_STATUS", 0).put("GTSJ_STATUS", 0).put("CURROLE", "2")
                        .put("WFIRMID", JSONObject.NULL).put("WFIRMNAME", JSONObject.NULL).put("FIRMPHOTO", "").put("CARDID", "")
                        .put("IDCARDPHOTO", "").put("IDCARDPHOTO2", "").put("SEX", 1).put("QUACERNUM", "").put("QUACERPHOTO", "")
                        .put("DRVPHOTO", "").put("CARID", JSONObject.NULL).put("PLATECODE", JSONObject.NULL).put("CARSTATUS", 0)
                        .put("TRUCKDRIVERS", new JSONArray()).put("USEMONEY", "0.00").put("FRZMONEY", "0.00").put("MONEYPWD", "")
                        .put("MEMBERID", p.optString("memberId"));
                db.getJSONArray("drivers").put(d);
                return ok(new JSONObject().put("USERID", d.getString("FIRMID")));
            }
            case "PA0005": {
                String openId = p.optString("OTHERKEY");
                JSONArray drivers = db.getJSONArray("drivers");
                for (int i = 0; i < drivers.length() && !openId.isEmpty(); i++)
                    if (openId.equals(drivers.getJSONObject(i).getString("OPENID")))
                        return ok(new JSONObject().put("TOKEN", newToken(drivers.getJSONObject(i))));
                return ok(new JSONObject().put("TOKEN", ""));
            }
            case "WX1002": {
                JSONObject d = byPhone(p.optString("USERNAME"));
                if (p.optString("OPENID").isEmpty()) return fail("WX1002E", "微信授权已失效");
                if (d == null || !d.getString("PASSWORD").equals(p.optString("PWD"))) return fail("WX1002E", "用户名或密码错误");
                d.put("OPENID", p.getString("OPENID"));
                return ok(new JSONObject());
            }
            case "MO0024": {
                JSONObject v = db.getJSONObject("version");
                boolean newer = compareVersions(v.getString("ver"), p.optString("ver")) > 0;
                return ok(new JSONObject().put("code", newer ? "1" : "0").put("data", new JSONObject()
                        .put("file", baseUrl() + "download/" + v.getString("file")).put("force", "0")
                        .put("version", v.getString("ver")).put("remark", v.getString("remark"))));
            }
        }
        JSONObject me = byId(tokens.get(form.get("TOKEN")));
        if (me == null) return fail(EXPIRED, "登录已过期，请重新登录");
        return withSession(api, p, me);
    }

    private String withSession(String api, JSONObject p, JSONObject me) throws JSONException {
        String myId = me.getString("FIRMID");
        switch (api) {
            case "MT1102":
                tokens.values().removeIf(myId::equals);
                return ok(new JSONObject());
            case "BM0202": return ok(profile(me));
            case "BM0214": {
                JSONArray rows = new JSONArray();
                JSONArray goods = db.getJSONArray("goods");
                for (int i = 0; i < goods.length(); i++) {
                    JSONObject g = goods.getJSONObject(i);
                    if (!"3".equals(g.getString("OBJSTATUS"))) continue;
                    if (!within(g.getString("BEGINAREAID"), p.optString("BEGINAREAID"))) continue;
                    if (!within(g.getString("ENDAREAID"), p.optString("ENDAREAID"))) continue;
                    if (!g.getString("FIRMNAME").contains(p.optString("FIRMNAME"))) continue;
                    if (p.has("STARTTRAFFICDATE") && g.getString("STARTTRAFFICDATE").compareTo(p.getString("STARTTRAFFICDATE")) < 0) continue;
                    if (p.has("ENDTRAFFICDATE") && g.getString("ENDTRAFFICDATE").compareTo(p.getString("ENDTRAFFICDATE")) > 0) continue;
                    if (p.has("OBJID") && !g.getString("OBJID").equals(p.getString("OBJID"))) continue;
                    if (p.has("CARLEN") && !g.getString("CARLEN").equals(p.getString("CARLEN"))) continue;
                    if (p.has("CARMODEL") && !g.getString("CARMODEL").equals(p.getString("CARMODEL"))) continue;
                    rows.put(g);
                }
                return ok(page(rows, p));
            }
            case "BM0292":
                return ok(new JSONObject().put("PLATECODE", me.opt("PLATECODE")).put("CANLOADTON", me.opt("CANLOADTON")));
            case "BM0227": {
                JSONObject g = goods(p.optString("OBJID"));
                boolean open = g != null && "3".equals(g.getString("OBJSTATUS")) && activeTrade(myId) == null;
                return ok(new JSONObject().put("ISOPEN", open ? "1" : "0"));
            }
            case "BM0221": {
                JSONObject g = goods(p.optString("OBJID"));
                if (g == null || !"3".equals(g.getString("OBJSTATUS"))) return fail("BM0221E", "该货源已被抢走");
                if (activeTrade(myId) != null) return fail("BM0221E", "您还有未完成的运单");
                JSONObject tr = new JSONObject().put("TRADEID", "T" + (++sequence)).put("FIRMID", myId).put("TSTATUS", 2);
                fillTrade(tr, g, me);
                tr.put("TRACES", new JSONArray().put(trace(2, now(), ""))).put("TRACK", new JSONArray());
                db.getJSONArray("trades").put(tr);
                g.put("OBJSTATUS", "4");
                return ok(new JSONObject());
            }
            case "BM0219": {
                List<String> wanted = new ArrayList<>();
                for (String s : p.optString("TSTATUS").split(",")) wanted.add(s.trim());
                JSONArray rows = new JSONArray();
                JSONArray trades = db.getJSONArray("trades");
                for (int i = trades.length() - 1; i >= 0; i--) {
                    JSONObject tr = trades.getJSONObject(i);
                    if (mine(tr, myId) && wanted.contains(String.valueOf(tr.getInt("TSTATUS")))) rows.put(tr);
                }
                return ok(page(rows, p));
            }
            case "BM0222": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                if (tr == null || tr.getInt("TSTATUS") != 1) return fail("BM0222E", "运单状态已变化");
                if (p.optInt("FLAG") == 0 && activeTrade(myId) != null) return fail("BM0222E", "您还有未完成的运单");
                return move(tr, p.optInt("FLAG") == 0 ? 2 : 8, "");
            }
            case "BM0232": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                if (tr == null || tr.getInt("TSTATUS") != 2) return fail("BM0232E", "运单不是待装车状态");
                if (p.optDouble("LOADNUM", 0) <= 0 || p.optString("LOADBILL").isEmpty()) return fail("BM0232E", "请填写装车吨数并上传磅单");
                tr.put("LOADNUM", String.valueOf(p.getDouble("LOADNUM"))).put("LOADBILL", p.getString("LOADBILL")).put("LOADTIME", now() + ".0");
                return move(tr, 3, p.getString("LOADBILL"));
            }
            case "BM0231": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                if (tr == null || tr.getInt("TSTATUS") != 3) return fail("BM0231E", "运单不是待卸车状态");
                if (p.optDouble("UNLOADNUM", 0) <= 0 || p.optString("UNLOADBILL").isEmpty()) return fail("BM0231E", "请填写卸车吨数并上传磅单");
                tr.put("UNLOADNUM", String.valueOf(p.getDouble("UNLOADNUM"))).put("UNLOADBILL", p.getString("UNLOADBILL")).put("UNLOADTIME", now() + ".0");
                return move(tr, 4, p.getString("UNLOADBILL"));
            }
            case "BM0260": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                if (tr == null || tr.getInt("TSTATUS") > 2) return fail("BM0260E", "已装车的运单不能取消");
                return move(tr, 8, "");
            }
            case "BM0263": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                if (tr == null || tr.getInt("TSTATUS") != 6) return fail("BM0263E", "只有被驳回的运单可以修改");
                for (String key : new String[]{"LOADNUM", "LOADBILL", "UNLOADNUM", "UNLOADBILL"}) {
                    if (p.optString(key).isEmpty()) return fail("BM0263E", "请填写完整的装卸数据");
                    tr.put(key, p.getString(key));
                }
                tr.remove("BACKCAUSE");
                return move(tr, 4, p.getString("UNLOADBILL"));
            }
            case "BM0238": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                JSONObject d = byId(p.optString("FIRMID"));
                if (tr == null || tr.getInt("TSTATUS") < 2 || tr.getInt("TSTATUS") > 3) return fail("BM0238E", "运单状态不能更换司机");
                if (d == null) return fail("BM0238E", "司机不存在");
                setCarrier(tr, d);
                tr.put("PLATECODE", me.isNull("PLATECODE") ? "" : me.getString("PLATECODE"));
                return ok(new JSONObject());
            }
            case "BM0223": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                return tr == null ? fail("BM0223E", "运单不存在") : ok(list(tr.getJSONArray("TRACK")));
            }
            case "BM0253": {
                JSONObject tr = trade(p.optString("TRADEID"), myId);
                return tr == null ? fail("BM0253E", "运单不存在") : ok(list(tr.getJSONArray("TRACES")));
            }
            case "BM0259": {
                JSONObject pt = new JSONObject().put("MOVETEL", p.optString("MOVETEL"))
                        .put("LONGITUDE", p.optString("LONGITUDE")).put("LATITUDE", p.optString("LATITUDE")).put("TIME", now());
                if (!positions.containsKey(myId)) positions.put(myId, new JSONArray());
                positions.get(myId).put(pt);
                JSONObject active = activeTrade(myId);
                if (active != null)
                    active.getJSONArray("TRACK").put(point(active, Double.parseDouble(pt.getString("LONGITUDE")),
                            Double.parseDouble(pt.getString("LATITUDE")), active.getInt("TSTATUS")));
                return ok(new JSONObject());
            }
            case "BM0230": {
                JSONArray rows = new JSONArray();
                JSONArray lines = db.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject l = lines.getJSONObject(i);
                    if (!myId.equals(l.getString("FIRMID"))) continue;
                    JSONObject row = new JSONObject(l.toString());
                    row.put("BEGINAREANAME", area(l.getString("BEGINAREAID")).getString("FULLNAME"));
                    row.put("ENDAREANAME", area(l.getString("ENDAREAID")).getString("FULLNAME"));
                    row.put("WAITNUM", openGoodsOn(l.getString("BEGINAREAID"), l.getString("ENDAREAID")));
                    rows.put(row);
                }
                return ok(list(rows));
            }
            case "BM0229": {
                if (p.optString("LINENAME").isEmpty()) return fail("BM0229E", "请输入线路名称");
                if (area(p.optString("BEGINAREAID")) == null || area(p.optString("ENDAREAID")) == null)
                    return fail("BM0229E", "请选择起点和终点");
                if (count(db.getJSONArray("lines"), "FIRMID", myId) >= 10) return fail("BM0229E", "最多只能订阅10条线路");
                db.getJSONArray("lines").put(new JSONObject().put("LINEID", "L" + (++sequence)).put("FIRMID", myId)
                        .put("LINENAME", p.getString("LINENAME")).put("BEGINAREAID", p.getString("BEGINAREAID"))
                        .put("ENDAREAID", p.getString("ENDAREAID")).put("ISVO", 1));
                return ok(new JSONObject());
            }
            case "BM0228":
                return remove(db.getJSONArray("lines"), "LINEID", p.optString("LINEID"), myId) ? ok(new JSONObject()) : fail("BM0228E", "线路不存在");
            case "BM0258": {
                JSONArray lines = db.getJSONArray("lines");
                List<String> ids = new ArrayList<>();
                for (String s : p.optString("LINEID").split(",")) ids.add(s.trim());
                int changed = 0;
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject l = lines.getJSONObject(i);
                    if (myId.equals(l.getString("FIRMID")) && ids.contains(l.getString("LINEID"))) {
                        l.put("ISVO", p.optInt("ISVO"));
                        changed++;
                    }
                }
                return changed > 0 ? ok(new JSONObject()) : fail("BM0258E", "线路不存在");
            }
            case "BM000A": {
                List<String> types = new ArrayList<>();
                for (String s : p.optString("TYPE").split(",")) types.add(s.trim());
                JSONArray rows = new JSONArray();
                JSONArray messages = db.getJSONArray("messages");
                for (int i = messages.length() - 1; i >= 0; i--) {
                    JSONObject m = messages.getJSONObject(i);
                    if (!myId.equals(m.getString("FIRMID")) || !types.contains(String.valueOf(m.getInt("TYPE")))) continue;
                    if (p.has("STATUS") && m.getInt("STATUS") != p.getInt("STATUS")) continue;
                    rows.put(m);
                }
                return ok(page(rows, p));
            }
            case "BM000B": {
                JSONObject m = find(db.getJSONArray("messages"), "MESSAGEID", p.optString("MESSAGEID"));
                if (m == null || !myId.equals(m.getString("FIRMID"))) return fail("BM000BE", "消息不存在");
                m.put("STATUS", 1);
                return ok(new JSONObject());
            }
            case "MT1003": {
                String path = fileTokens.get(p.optString("file_token"));
                return path == null ? fail("MT1003E", "文件不存在") : ok(new JSONObject().put("path", path));
            }
            case "BW0327": return ok(list(db.getJSONArray("companies")));
            case "BM0204": {
                // The qualification number and photo are optional, as on the app's form.
                for (String key : new String[]{"FIRMNAME", "CARDID", "IDCARDPHOTO", "IDCARDPHOTO2", "FIRMPHOTO", "DRVPHOTO"})
                    if (p.optString(key).isEmpty()) return fail("BM0204E", "请填写完整的认证资料");
                for (String key : new String[]{"FIRMNAME", "CARDID", "QUACERNUM", "IDCARDPHOTO", "IDCARDPHOTO2", "QUACERPHOTO", "FIRMPHOTO", "DRVPHOTO"})
                    me.put(key, p.optString(key));
                me.put("SEX", p.optInt("SEX"));
                JSONObject company = find(db.getJSONArray("companies"), "FIRMID", p.optString("WFIRMID"));
                if (company != null) {
                    me.put("WFIRMID", company.getString("FIRMID")).put("WFIRMNAME", company.getString("FIRMNAME")).put("ZYSJ_STATUS", 1);
                } else {
                    me.put("GTSJ_STATUS", 1);
                }
                return ok(new JSONObject());
            }
            case "BM0208": {
                for (String key : new String[]{"PLATECODE", "CARMODEL", "CARLEN", "CANLOADTON", "DRILICENUM", "DRILICE_FRONT", "DRILICE_BACK"})
                    if (p.optString(key).isEmpty()) return fail("BM0208E", "请填写完整的车辆资料");
                for (String key : new String[]{"CARPHOTO", "PLATECODE", "CARMODEL", "CARLEN", "CANLOADTON", "DRILICENUM", "DRILICE_FRONT", "DRILICE_BACK"})
                    me.put(key, p.optString(key));
                me.put("CARID", p.optString("CARID", "").isEmpty() ? "C" + (++sequence) : p.getString("CARID"));
                me.put("CARSTATUS", 1);
                return ok(new JSONObject());
            }
            case "BM0205":
                if (p.optString("FIRMPHOTO").isEmpty()) return fail("BM0205E", "请上传头像");
                me.put("FIRMPHOTO", p.getString("FIRMPHOTO"));
                return ok(new JSONObject());
            case "BM0220": {
                int[] counts = new int[9];
                JSONArray trades = db.getJSONArray("trades");
                for (int i = 0; i < trades.length(); i++)
                    if (mine(trades.getJSONObject(i), myId)) counts[trades.getJSONObject(i).getInt("TSTATUS")]++;
                return ok(new JSONObject().put("DJS", counts[4] + counts[5] + counts[6]).put("YWC", counts[7]).put("YQX", counts[8]));
            }
            case "ZB0102": {
                double use = Double.parseDouble(me.getString("USEMONEY")), frozen = Double.parseDouble(me.getString("FRZMONEY"));
                return ok(list(new JSONArray().put(new JSONObject().put("USEMONEY", use).put("FRZMONEY", frozen).put("SUMMONEY", use + frozen))));
            }
            case "ZB0108":
            case "ZB0101": {
                JSONArray rows = new JSONArray();
                JSONArray flows = db.getJSONArray("flows");
                for (int i = 0; i < flows.length(); i++) {
                    JSONObject f = flows.getJSONObject(i);
                    if (!myId.equals(f.getString("FIRMID"))) continue;
                    if (p.has("BEG_DATE") && f.getString("FDATE").compareTo(p.getString("BEG_DATE")) < 0) continue;
                    if (p.has("END_DATE") && f.getString("FDATE").compareTo(p.getString("END_DATE")) > 0) continue;
                    rows.put(f);
                }
                return ok(page(rows, p));
            }
            case "BM0269": {
                JSONArray rows = new JSONArray();
                JSONArray channels = db.getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++)
                    if (myId.equals(channels.getJSONObject(i).getString("FIRMID"))) rows.put(channels.getJSONObject(i));
                return ok(page(rows, p));
            }
            case "BM0267": {
                int type = p.optInt("ACCTTYPE");
                if (type < 2 || type > 4 || p.optString("ACCTNAME").isEmpty() || p.optString("BANKNUM").isEmpty())
                    return fail("BM0267E", "请填写完整的账户信息");
                if (type == 4 && p.optString("OPENBANK").isEmpty()) return fail("BM0267E", "请填写开户银行");
                if (type != 4 && p.optString("PAYQRCODE").isEmpty()) return fail("BM0267E", "请上传收款码");
                JSONObject c = p.has("FIRMACCID") ? find(db.getJSONArray("channels"), "FIRMACCID", p.getString("FIRMACCID")) : null;
                if (p.has("FIRMACCID") && (c == null || !myId.equals(c.getString("FIRMID")))) return fail("BM0267E", "账户不存在");
                if (c == null) {
                    c = new JSONObject().put("FIRMACCID", "A" + (++sequence)).put("FIRMID", myId);
                    db.getJSONArray("channels").put(c);
                }
                for (String key : new String[]{"ACCTNAME", "OPENBANK", "OPENZBANK", "BANKNUM", "PAYQRCODE"}) c.put(key, p.optString(key));
                c.put("ACCTTYPE", type);
                return ok(new JSONObject().put("FIRMACCID", c.getString("FIRMACCID")));
            }
            case "BM0268":
                return remove(db.getJSONArray("channels"), "FIRMACCID", p.optString("FIRMACCID"), myId) ? ok(new JSONObject()) : fail("BM0268E", "账户不存在");
            case "BM0206": {
                JSONArray rows = new JSONArray();
                JSONArray drivers = db.getJSONArray("drivers");
                String keyword = p.optString("FIRMNAME");
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject d = drivers.getJSONObject(i);
                    if (d.getInt("HZ_STATUS") == 2 || d.getString("FIRMID").equals(myId)) continue;
                    if (!d.getString("FIRMNAME").contains(keyword) && !d.getString("MOVETEL").contains(keyword)) continue;
                    boolean member = p.optString("WFIRMID").equals(d.optString("WFIRMID")) && d.optInt("ZYSJ_STATUS") == 2;
                    boolean free = d.isNull("WFIRMID");
                    if (p.has("ZYSJ_STATUS") ? member : p.has("ISFREE") && free) rows.put(driverRow(d));
                }
                return ok(page(rows, p));
            }
            case "BM0241": {
                JSONArray rows = new JSONArray();
                JSONArray drivers = db.getJSONArray("drivers");
                String keyword = p.optString("KEYWORD");
                JSONArray mine = me.getJSONArray("TRUCKDRIVERS");
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject d = drivers.getJSONObject(i);
                    if (d.getInt("HZ_STATUS") == 2 || d.getString("FIRMID").equals(myId) || !d.isNull("WFIRMID")) continue;
                    if (mine.toString().contains("\"" + d.getString("FIRMID") + "\"")) continue;
                    if (d.getString("FIRMNAME").contains(keyword) || d.getString("MOVETEL").contains(keyword)) rows.put(driverRow(d));
                }
                return ok(page(rows, p));
            }
            case "BM0242": {
                JSONArray rows = new JSONArray();
                JSONArray mine = me.getJSONArray("TRUCKDRIVERS");
                for (int i = 0; i < mine.length(); i++) rows.put(driverRow(byId(mine.getString(i))));
                return ok(page(rows, p));
            }
            case "BM0240": {
                JSONObject d = byId(p.optString("DRFIRMID"));
                if (d == null || d.getString("FIRMID").equals(myId)) return fail("BM0240E", "司机不存在");
                if (!me.isNull("WFIRMID")) {
                    if (!d.isNull("WFIRMID")) return fail("BM0240E", "该司机已属于其他公司");
                    d.put("WFIRMID", me.getString("WFIRMID")).put("WFIRMNAME", me.getString("WFIRMNAME")).put("ZYSJ_STATUS", 2);
                } else {
                    JSONArray mine = me.getJSONArray("TRUCKDRIVERS");
                    if (mine.toString().contains("\"" + d.getString("FIRMID") + "\"")) return fail("BM0240E", "该司机已添加");
                    mine.put(d.getString("FIRMID"));
                }
                return ok(new JSONObject());
            }
            case "BM0239": {
                JSONObject d = byId(p.optString("DRFIRMID"));
                if (d == null) return fail("BM0239E", "司机不存在");
                if (!me.isNull("WFIRMID") && me.getString("WFIRMID").equals(d.optString("WFIRMID"))) {
                    d.put("WFIRMID", JSONObject.NULL).put("WFIRMNAME", JSONObject.NULL).put("ZYSJ_STATUS", 0);
                    return ok(new JSONObject());
                }
                JSONArray mine = me.getJSONArray("TRUCKDRIVERS");
                for (int i = 0; i < mine.length(); i++)
                    if (mine.getString(i).equals(d.getString("FIRMID"))) {
                        mine.remove(i);
                        return ok(new JSONObject());
                    }
                return fail("BM0239E", "司机不存在");
            }
            case "MT1103":
                if (!me.getString("PASSWORD").equals(p.optString("pwd"))) return fail("MT1103E", "原密码错误");
                if (p.optString("newPwd").isEmpty()) return fail("MT1103E", "新密码不能为空");
                me.put("PASSWORD", p.getString("newPwd"));
                return ok(new JSONObject());
            case "MT1104": {
                String phone = p.optString("phoneNumber");
                if (!me.getString("PASSWORD").equals(p.optString("pwd"))) return fail("MT1104E", "登录密码错误");
                if (byPhone(phone) != null) return fail("MT1104E", "手机号已存在");
                if (!checkSms(phone, p.optString("verifyCode"))) return fail("MT1104E", "短信验证码错误");
                me.put("MOVETEL", phone);
                return ok(new JSONObject().put("USERID", myId));
            }
            case "MF190301":
                if (!me.getString("MONEYPWD").equals(p.optString("CUSTMONEYPWD"))) return fail("MF190301E", "原资金密码错误");
                me.put("MONEYPWD", p.optString("NCUSTMONEYPWD"));
                return ok(new JSONObject());
            case "BM0226":
                if (p.optString("SUGGMESS").trim().isEmpty()) return fail("BM0226E", "反馈内容不能为空");
                db.getJSONArray("feedback").put(new JSONObject().put("FIRMID", myId).put("SUGGMESS", p.getString("SUGGMESS"))
                        .put("MVERSION", p.optString("MVERSION")).put("TIME", now()));
                return ok(new JSONObject());
        }
        return fail("GB0001", "未知的指令：" + api);
    }

    // ---------------------------------------------------------------- helpers

    private static String ok(Object data) throws JSONException {
        return new JSONArray().put(new JSONObject().put("result", "000000").put("data", data)).toString();
    }

    private static String fail(String code, String msg) throws JSONException {
        return new JSONArray().put(new JSONObject().put("result", code).put("msg", msg)).toString();
    }

    private static JSONObject list(JSONArray rows) throws JSONException {
        return new JSONObject().put("COUNT", rows.length()).put("DATA", rows);
    }

    /** One page of the rows, by the 1-based page number in STARTSIZE or PAGENO, SIZE rows each. */
    private static JSONObject page(JSONArray rows, JSONObject p) throws JSONException {
        if (!p.has("STARTSIZE") && !p.has("PAGENO")) return list(rows);
        int page = Math.max(1, p.has("STARTSIZE") ? p.getInt("STARTSIZE") : p.getInt("PAGENO"));
        int size = p.optInt("SIZE", 10);
        JSONArray slice = new JSONArray();
        for (int i = (page - 1) * size; i < rows.length() && i < page * size; i++) slice.put(rows.get(i));
        return new JSONObject().put("COUNT", rows.length()).put("DATA", slice);
    }

    private String move(JSONObject tr, int status, String photo) throws JSONException {
        tr.put("TSTATUS", status);
        tr.getJSONArray("TRACES").put(trace(status, now(), photo));
        return ok(new JSONObject());
    }

    private boolean checkCaptcha(String token, String code) {
        String expected = captchas.remove(token);
        return expected != null && expected.equalsIgnoreCase(code);
    }

    /** True when the code is the one last sent to the phone; a matching code is used up. */
    private boolean checkSms(String phone, String code) {
        return smsCodes.remove(phone, code);
    }

    private void sendSms(String phone) {
        // No text message goes out here, unlike an SMS gateway: the six-digit code is only kept in
        // the public smsCodes map, where it replaces any earlier code for that phone.
        smsCodes.put(phone, String.format(Locale.US, "%06d", random.nextInt(1000000)));
    }

    private String newToken(JSONObject driver) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, driver.getString("FIRMID"));
        return token;
    }

    private JSONObject profile(JSONObject d) throws JSONException {
        JSONObject p = new JSONObject(d.toString());
        for (String key : new String[]{"PASSWORD", "OPENID", "TRUCKDRIVERS", "USEMONEY", "FRZMONEY", "MONEYPWD", "MEMBERID"}) p.remove(key);
        return p;
    }

    private static JSONObject driverRow(JSONObject d) throws JSONException {
        return new JSONObject().put("FIRMID", d.getString("FIRMID")).put("FIRMNAME", d.getString("FIRMNAME"))
                .put("MOVETEL", d.getString("MOVETEL")).put("CARDID", d.getString("CARDID")).put("FIRMPHOTO", d.getString("FIRMPHOTO"));
    }

    public JSONObject byPhone(String phone) throws JSONException {
        return find(db.getJSONArray("drivers"), "MOVETEL", phone);
    }

    public JSONObject byId(String id) throws JSONException {
        return id == null ? null : find(db.getJSONArray("drivers"), "FIRMID", id);
    }

    public JSONObject area(String id) throws JSONException {
        return find(db.getJSONArray("areas"), "AREAID", id);
    }

    public JSONObject goods(String id) throws JSONException {
        return find(db.getJSONArray("goods"), "OBJID", id);
    }

    /** A trade of this driver, who took it or carries it now. */
    public JSONObject trade(String id, String firmId) throws JSONException {
        JSONObject tr = find(db.getJSONArray("trades"), "TRADEID", id);
        return tr != null && mine(tr, firmId) ? tr : null;
    }

    private static boolean mine(JSONObject tr, String firmId) throws JSONException {
        return firmId.equals(tr.getString("FIRMID")) || firmId.equals(tr.getString("TMFIRMID"));
    }

    private JSONObject activeTrade(String firmId) throws JSONException {
        JSONArray trades = db.getJSONArray("trades");
        for (int i = 0; i < trades.length(); i++) {
            JSONObject tr = trades.getJSONObject(i);
            if (mine(tr, firmId) && (tr.getInt("TSTATUS") == 2 || tr.getInt("TSTATUS") == 3)) return tr;
        }
        return null;
    }

    /** Whether an area is the wanted one or lies inside it; an empty wish takes any area. */
    private boolean within(String areaId, String wanted) throws JSONException {
        for (String id = areaId; !wanted.isEmpty(); ) {
            if (id.equals(wanted)) return true;
            JSONObject a = area(id);
            if (a == null) return false;
            id = a.getString("PARENTID");
        }
        return true;
    }

    private int openGoodsOn(String from, String to) throws JSONException {
        int n = 0;
        JSONArray goods = db.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            if ("3".equals(g.getString("OBJSTATUS")) && within(g.getString("BEGINAREAID"), from) && within(g.getString("ENDAREAID"), to)) n++;
        }
        return n;
    }

    private static JSONObject find(JSONArray rows, String key, String value) throws JSONException {
        for (int i = 0; i < rows.length(); i++)
            if (!rows.getJSONObject(i).isNull(key) && rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
        return null;
    }

    private static int count(JSONArray rows, String key, String value) throws JSONException {
        int n = 0;
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString(key).equals(value)) n++;
        return n;
    }

    private static boolean remove(JSONArray rows, String key, String value, String firmId) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString(key).equals(value) && firmId.equals(row.getString("FIRMID"))) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? parse(x[i]) : 0, v = i < y.length ? parse(y[i]) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return time(System.currentTimeMillis());
    }

    private static String time(long at) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(at));
    }

    private static String day(long at) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(at));
    }

    // ---------------------------------------------------------------- files

    /** Stores the multipart form's "file" under a new path and answers a file_token for it. */
    private String upload(String contentType, byte[] body) throws JSONException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return new JSONObject().put("result", "UP0001").put("msg", "不是文件上传").toString();
        byte[] boundary = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headersStart = at + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4, contentEnd = next - 2;
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            byte[] content = java.util.Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            if (headers.contains("filename=")) file = content;
            else fields.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
        if (byId(tokens.get(fields.get("TOKEN"))) == null)
            return new JSONObject().put("result", EXPIRED).put("msg", "登录已过期，请重新登录").toString();
        String type = fields.get("type");
        if (type == null || type.isEmpty() || file == null || file.length == 0)
            return new JSONObject().put("result", "UP0002").put("msg", "上传的文件不完整").toString();
        String path = type + "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
        String fileToken = UUID.randomUUID().toString().replace("-", "");
        files.put(path, file);
        fileTokens.put(fileToken, path);
        return new JSONObject().put("result", "000000").put("data", new JSONObject().put("file_token", fileToken)).toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The code drawn as seven-segment digits on a small PNG. */
    private static byte[] captchaImage(String code) throws IOException {
        int[][] segments = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
        String[] lit = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        BufferedImage image = new BufferedImage(20 * code.length() + 10, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, 0xFFFFFF);
        for (int c = 0; c < code.length(); c++) {
            String on = lit[code.charAt(c) - '0'];
            for (int s = 0; s < 7; s++) {
                if (on.indexOf('a' + s) < 0) continue;
                int[] seg = segments[s];
                int x0 = 8 + 20 * c + 12 * seg[0], y0 = 6 + 14 * seg[1], x1 = 8 + 20 * c + 12 * seg[2], y1 = 6 + 14 * seg[3];
                for (int x = x0; x <= x1 + 1; x++) for (int y = y0; y <= y1 + 1; y++) image.setRGB(x, y, 0x1C7A3A);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A bill photo of the seeded trades: a small picture of one colour. */
    private static byte[] billImage(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The stored APK: a file of the version's name with recognisable bytes. */
    private static byte[] apkBytes(String name) {
        byte[] bytes = new byte[64 * 1024];
        // These bytes are not a ZIP archive, which an APK must be, so a package installer would
        // not accept them. Only the leading "PK" plus the name mark the file, and the rest of the
        // 64 KiB is the repeating pattern i % 251.
        byte[] head = ("PK" + name).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = head.length; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
        return bytes;
    }
}
