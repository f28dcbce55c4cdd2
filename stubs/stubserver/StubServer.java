// Stands in for the app's server (api.aspx / pzapi.aspx on http :80 and https :443), with in-memory state from seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static boolean started, serving;
    private static volatile StubServer current;

    /** An error reply: {"state":2,"err":{"code":1,"msg":...}}. */
    private static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    private final JSONObject seed;
    private final Map<Integer, JSONObject> cities = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> catalogs = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> partners = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> teams = new LinkedHashMap<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextOrderId = 1001, nextAddressId = 1;
    private long nextCouponId = 880000000100L;

    StubServer(JSONObject seed) throws JSONException {
        this.seed = seed;
        for (JSONObject c : list(seed.getJSONArray("cities"))) cities.put(c.getInt("cityId"), c);
        for (JSONObject c : list(seed.getJSONArray("catalogs"))) catalogs.put(c.getInt("catalogId"), c);
        for (JSONObject p : list(seed.getJSONArray("partners"))) partners.put(p.getInt("partnerId"), p);
        for (JSONObject t : list(seed.getJSONArray("teams"))) teams.put(t.getInt("teamId"), t);
        feedbacks.addAll(list(seed.getJSONArray("feedbacks")));
        for (JSONObject u : list(seed.getJSONArray("users"))) {
            users.put(u.getString("username"), u);
            for (JSONObject a : list(u.getJSONArray("addresses"))) nextAddressId = Math.max(nextAddressId, a.getInt("addressid") + 1);
        }
        for (JSONObject c : list(seed.getJSONArray("cards"))) cards.put(c.getString("cardId"), c);
        for (JSONObject o : list(seed.getJSONArray("orders"))) {
            JSONObject t = teams.get(o.getInt("teamid"));
            o.put("card", 0.0).put("origin", o.getInt("num") * t.getDouble("teamPrice") + o.optDouble("fare", 0));
            if (o.getInt("express") == 1) {
                JSONObject a = address(users.get(o.getString("username")), o.getInt("addressid"));
                o.put("realname", a.getString("realname")).put("mobile", a.getString("mobile"))
                        .put("address", a.getString("area") + a.getString("address"));
            }
            orders.put(o.getInt("orderid"), o);
            nextOrderId = Math.max(nextOrderId, o.getInt("orderid") + 1);
        }
    }

    // ---------------------------------------------------------------- start

    /** Starts the server once per JVM; a port already bound is taken as a server already running. */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        started = true;
        try {
            load();
            HttpHandler handler = exchange -> current.handle(exchange);
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            } catch (BindException e) {
                System.out.println("[stub-server] port 80 in use: taken as the server already running");
                return;
            }
            http.createContext("/", handler);
            http.setExecutor(pool);
            HttpsServer https = null;
            File keystore = new File(System.getProperty("stub.keystore", "target/stub-server.p12"));
            if (keystore.exists()) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystore)) {
                    ks.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                try {
                    https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                } catch (BindException e) {
                    http.stop(0);
                    System.out.println("[stub-server] port 443 in use: taken as the server already running");
                    return;
                }
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", handler);
                https.setExecutor(pool);
            } else {
                System.out.println("[stub-server] no keystore at " + keystore + ": https is off");
            }
            // Threads inherit daemon-ness from their creator: started here, the servers' own
            // dispatcher threads are daemons and the JVM can end without stopping them.
            final HttpsServer secure = https;
            Thread starter = new Thread(() -> {
                http.start();
                if (secure != null) secure.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            serving = true;
            // the copy of this class in another class loader (another Robolectric sandbox) resets through this
            System.getProperties().put("stubserver.reset", (Runnable) StubServer::load);
            System.out.println("[stub-server] serving http :80" + (secure != null ? " and https :443" : ""));
        } catch (Exception e) {
            started = false;
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Loads the seed anew in the server that serves: the state that the tests start from. */
    public static void reset() {
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("stubserver.authcode.")
                || key.toString().startsWith("stubserver.once."));
        Object serving = System.getProperties().get("stubserver.reset");
        if (serving instanceof Runnable) {
            ((Runnable) serving).run();
        } else {
            load();
        }
    }

    private static void load() {
        try {
            current = new StubServer(new JSONObject(
                    new String(Files.readAllBytes(Paths.get("stubs/stubserver/seed.json")), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub server: no seed", e);
        }
    }

    /** The last SMS code issued for this mobile (kept in a system property, which every class loader sees). */
    public static String lastCode(String mobile) {
        return System.getProperty("stubserver.authcode." + mobile);
    }

    /** Tests: the next request for api gets this status and body instead of its reply. */
    public static void replyOnce(String api, int status, String body) {
        System.setProperty("stubserver.once." + api, status + " " + body);
    }

    /** Tests: the query string (the URL's part after '?') of the last request for api. */
    public static String lastQuery(String api) {
        return System.getProperty("stubserver.query." + api);
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        if (serving) Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- http

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            if (path.endsWith("/api.aspx") || path.endsWith("/pzapi.aspx")) {
                Map<String, String> p = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
                }
                System.setProperty("stubserver.query." + p.getOrDefault("api", ""), ex.getRequestURI().getRawQuery());
                String once = (String) System.getProperties().remove("stubserver.once." + p.getOrDefault("api", ""));
                if (once != null) {
                    int status = Integer.parseInt(once.substring(0, once.indexOf(' ')));
                    body = once.substring(once.indexOf(' ') + 1).getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                    ex.getResponseBody().write(body);
                    return;
                }
                synchronized (this) {
                    body = reply(p.getOrDefault("api", ""), p).toString().getBytes(StandardCharsets.UTF_8);
                }
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else {
                body = png(path);
                ex.getResponseHeaders().set("Content-Type", "image/png");
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private JSONObject reply(String api, Map<String, String> p) throws JSONException {
        try {
            return new JSONObject().put("state", 1).put("data", answer(api, p));
        } catch (Fail e) {
            return new JSONObject().put("state", 2).put("err", new JSONObject().put("code", 1).put("msg", e.getMessage()));
        }
    }

    // ---------------------------------------------------------------- actions

    private JSONObject answer(String api, Map<String, String> p) throws JSONException {
        JSONObject d = new JSONObject();
        double lng = dbl(p, "lng"), lat = dbl(p, "lat");
        switch (api) {
            case "pztaun.upgrade.android.new": {
                JSONObject app = seed.getJSONObject("app");
                d.put("VersionCode", app.getInt("VersionCode")).put("DownloadUrl", app.getString("DownloadUrl"))
                        .put("ForceUpdate", app.getInt("ForceUpdate"));
                break;
            }
            case "belmerex.city.currentcity": {
                JSONObject c = nearestCity(dbl(p, "longitude"), dbl(p, "latitude"));
                d.put("currentCityId", c.getInt("cityId")).put("cityName", c.getString("cityName"));
                break;
            }
            case "belmerex.city.getlist": {
                d.put("currentCityId", nearestCity(dbl(p, "longitude"), dbl(p, "latitude")).getInt("cityId"));
                List<JSONObject> sorted = new ArrayList<>(cities.values());
                sorted.sort(Comparator.comparing((JSONObject c) -> c.optString("letter")).thenComparing(c -> c.optString("enName")));
                JSONArray all = new JSONArray(), hot = new JSONArray();
                for (JSONObject c : sorted) {
                    all.put(new JSONObject().put("cityId", c.getInt("cityId")).put("cityName", c.getString("cityName"))
                            .put("enName", c.getString("enName")).put("letter", c.getString("letter")));
                    if (c.optBoolean("hot")) hot.put(new JSONObject().put("cityId", c.getInt("cityId")).put("cityName", c.getString("cityName")));
                }
                d.put("cityList", all).put("hotcityList", hot);
                break;
            }
            case "belmerex.city.getregionareas": {
                JSONArray regions = new JSONArray();
                for (JSONObject r : list(city(p).getJSONArray("regions"))) {
                    JSONArray areas = new JSONArray();
                    for (JSONObject a : list(r.getJSONArray("areas"))) {
                        areas.put(new JSONObject().put("areaid", a.getInt("areaid")).put("areaname", a.getString("areaname")));
                    }
                    regions.put(new JSONObject().put("regionid", r.getInt("regionid")).put("regionname", r.getString("regionname")).put("arealist", areas));
                }
                d.put("regionlist", regions);
                break;
            }
            case "belmerex.city.getsubway": {
                JSONArray lines = new JSONArray();
                for (JSONObject l : list(city(p).getJSONArray("subwaylines"))) {
                    JSONArray stations = new JSONArray();
                    for (JSONObject s : list(l.getJSONArray("stations"))) {
                        stations.put(new JSONObject().put("subwayid", s.getInt("subwayid")).put("subwayname", s.getString("subwayname")));
                    }
                    lines.put(new JSONObject().put("subwaylineid", l.getInt("subwaylineid"))
                            .put("subwaylinename", l.getString("subwaylinename")).put("subwaylist", stations));
                }
                d.put("subwaylinelist", lines);
                break;
            }
            case "belmerex.catalog.getall": {
                int cityId = city(p).getInt("cityId");
                JSONArray top = new JSONArray();
                for (JSONObject c : catalogs.values()) {
                    if (c.getInt("parent") != 18) continue;
                    JSONArray children = new JSONArray();
                    for (JSONObject child : catalogs.values()) {
                        if (child.getInt("parent") == c.getInt("catalogId")) {
                            children.put(catalogJson(child, cityId));
                        }
                    }
                    top.put(catalogJson(c, cityId).put("childCatalogs", children));
                }
                d.put("catalogs", top);
                break;
            }
            case "belmerex.team.getlist":
                d.put("teams", teamList(p, lng, lat));
                break;
            case "belmerex.search.hotkeywords": {
                JSONArray words = seed.getJSONObject("hotkeywords").optJSONArray(String.valueOf(city(p).getInt("cityId")));
                JSONArray out = new JSONArray();
                for (int i = 0; words != null && i < words.length() && i < 9; i++) out.put(new JSONObject().put("keyword", words.getString(i)));
                d.put("keywordlist", out);
                break;
            }
            case "belmerex.partner.searchbranch": {
                int cityId = city(p).getInt("cityId");
                String kw = str(p, "keyword").trim();
                List<JSONObject> hits = new ArrayList<>();
                for (JSONObject partner : partners.values()) {
                    if (partner.getInt("cityId") != cityId) continue;
                    for (JSONObject b : list(partner.getJSONArray("branches"))) {
                        if (kw.isEmpty() || b.getString("branchName").contains(kw) || b.getString("address").contains(kw)
                                || partner.getString("title").contains(kw)) hits.add(b);
                    }
                }
                if (located(lng, lat)) hits.sort(Comparator.comparingDouble(b -> km(lng, lat, b)));
                JSONArray out = new JSONArray();
                for (JSONObject b : hits) {
                    out.put(new JSONObject().put("branchname", b.getString("branchName")).put("branchaddress", b.getString("address"))
                            .put("branchphone", b.getString("phone")).put("distance", distanceText(lng, lat, b))
                            .put("lng", b.getDouble("lng")).put("lat", b.getDouble("lat")));
                }
                d.put("branchlist", out);
                break;
            }
            case "belmerex.partner.branchlist":
                d.put("branchlist", branchs(team(p), lng, lat));
                break;
            case "belmerex.testmap.getteamlist": {
                int cityId = city(p).getInt("cityId"), cata = num(p, "cataid");
                double radius = dbl(p, "distance");
                JSONArray out = new JSONArray();
                for (JSONObject partner : partners.values()) {
                    if (partner.getInt("cityId") != cityId) continue;
                    JSONArray teamlist = new JSONArray();
                    for (JSONObject t : teams.values()) {
                        if (t.getInt("partnerId") == partner.getInt("partnerId") && inCatalog(t, cata)) {
                            teamlist.put(new JSONObject().put("teamid", t.getInt("teamId")).put("title", t.getString("title"))
                                    .put("teamprice", money(t.getDouble("teamPrice"))).put("image", image(t, 120, 80)));
                        }
                    }
                    if (teamlist.length() == 0) continue;
                    for (JSONObject b : list(partner.getJSONArray("branches"))) {
                        if (km(lng, lat, b) > radius) continue;
                        out.put(new JSONObject().put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng"))
                                .put("partnercataid", partner.getInt("catalogId")).put("branchname", b.getString("branchName"))
                                .put("teamlist", teamlist));
                    }
                }
                d.put("branchlist", out);
                break;
            }
            case "belmerex.team.detail": {
                JSONObject t = team(p);
                JSONObject u = users.get(str(p, "username"));
                JSONArray bulletin = new JSONArray(), detailImage = new JSONArray();
                JSONArray names = t.optJSONArray("bulletin");
                for (int i = 0; names != null && i < names.length(); i++) bulletin.put(new JSONObject().put("buetin", names.getString(i)));
                for (int i = 1; i <= t.optInt("images", 1); i++) {
                    detailImage.put(new JSONObject().put("url", "http://app.example/img/team/" + t.getInt("teamId") + "-" + i + ".jpg"));
                }
                d.put("title", t.getString("title")).put("title2", t.getString("product")) // GraphicDetailsActivity's subtitle
                        .put("partnertitle", partner(t).getString("title")).put("image", image(t, 0, 0))
                        .put("catatype", t.getInt("catatype")).put("totalscore", score(t)).put("totalcount", feedbacksOf(t).size())
                        .put("teamPrice", money(t.getDouble("teamPrice"))).put("marketPrice", money(t.getDouble("marketPrice")))
                        .put("nowNumber", t.getInt("nowNumber"))
                        .put("endTime", String.valueOf(LocalDateTime.parse(t.getString("endtime"), TIME).atZone(ZONE).toEpochSecond()))
                        .put("collection", u != null && contains(u.getJSONArray("collects"), t.getInt("teamId")) ? 1 : 0)
                        .put("classhot", catalogs.get(topCatalog(t)).getString("catalogName") + "热门推荐")
                        .put("branchs", branchs(t, lng, lat)).put("detailInfo", t.optJSONArray("detailInfo") != null ? t.getJSONArray("detailInfo") : new JSONArray())
                        .put("detailImage", detailImage).put("bulletin", bulletin);
                break;
            }
            case "belmerex.team.otherdetail": {
                JSONObject t = team(p);
                int w = num(p, "width"), h = num(p, "height");
                List<JSONObject> like = new ArrayList<>();
                for (JSONObject o : teams.values()) {
                    if (o != t && cityOf(o) == cityOf(t) && topCatalog(o) == topCatalog(t)) like.add(o);
                }
                like.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("nowNumber")).reversed());
                JSONArray likes = new JSONArray();
                for (JSONObject o : like.subList(0, Math.min(4, like.size()))) {
                    likes.put(new JSONObject().put("lteamId", o.getInt("teamId")).put("ltitle", o.getString("title"))
                            .put("lteamprice", money(o.getDouble("teamPrice"))).put("lmarketprice", money(o.getDouble("marketPrice")))
                            .put("limage", image(o, w, h)).put("teamadvert", o.optInt("teamadvert")).put("isnew", o.optInt("isnew")));
                }
                List<JSONObject> fb = feedbacksOf(t);
                d.put("liketeamlist", likes).put("feedbacks", new JSONObject().put("feedbacklist", feedbackJson(fb.subList(0, Math.min(3, fb.size())))));
                break;
            }
            case "belmerex.partner.otherteamlist": {
                JSONObject t = team(p);
                JSONArray out = new JSONArray();
                for (JSONObject o : teams.values()) {
                    if (o != t && o.getInt("partnerId") == t.getInt("partnerId")) {
                        out.put(new JSONObject().put("ptitle", o.getString("title")).put("pteamprice", o.getDouble("teamPrice"))
                                .put("pteamId", o.getInt("teamId")));
                    }
                }
                d.put("partnerteamlist", out);
                break;
            }
            case "belmerex.team.feedbacklist": {
                JSONObject t = team(p);
                List<JSONObject> fb = feedbacksOf(t);
                d.put("totalcount", fb.size()).put("totalscore", score(t)).put("feedbacklist", feedbackJson(fb));
                break;
            }
            // ------------------------------------------------ account
            case "belmerex.user.login": {
                JSONObject u = users.get(str(p, "username"));
                if (u == null) u = userByMobile(str(p, "username"));
                if (u == null) throw new Fail("用户不存在");
                if (!u.optString("password").equals(str(p, "password"))) throw new Fail("密码错误");
                return account(u);
            }
            case "belmerex.authcode.getrecodes": {
                String mobile = str(p, "mobile"), type = str(p, "type");
                if (type.equals("2") && userByMobile(mobile) == null) throw new Fail("该手机号未注册");
                if ((type.equals("3") || type.equals("4")) && userByMobile(mobile) != null) throw new Fail("该手机号已被使用");
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                System.setProperty("stubserver.authcode." + mobile, code);
                System.out.println("[stub-server] authcode " + mobile + " " + type + " " + code);
                d.put("issuccess", 1);
                break;
            }
            case "belmerex.authcode.confirmation":
                checkCode(str(p, "mobile"), str(p, "codes"));
                break;
            case "belmerex.user.paclogin": {
                String mobile = str(p, "mobile");
                checkCode(mobile, str(p, "code"));
                JSONObject u = userByMobile(mobile);
                if (u == null) u = newUser(mobile, mobile, "");
                return account(u);
            }
            case "belmerex.user.oauthlogin": {
                String openid = str(p, "openid"), key = str(p, "type") + ":" + openid;
                if (openid.isEmpty()) throw new Fail("授权失败");
                JSONObject u = null;
                for (JSONObject x : users.values()) if (key.equals(x.optString("openid"))) u = x;
                if (u == null) {
                    String nick = str(p, "nickname").isEmpty() ? str(p, "type") + "用户" : str(p, "nickname");
                    u = newUser(nick, "", "").put("openid", key);
                }
                return account(u);
            }
            case "belmerex.user.register": {
                String mobile = str(p, "mobile");
                if (userByMobile(mobile) != null) throw new Fail("该手机号已注册");
                checkPassword(p);
                d.put("username", newUser(mobile, mobile, str(p, "password")).getString("username"));
                break;
            }
            case "belmerex.user.forgetpassword": {
                String mobile = str(p, "mobile");
                JSONObject u = userByMobile(mobile);
                if (u == null) throw new Fail("该手机号未注册");
                checkCode(mobile, str(p, "codes"));
                checkPassword(p);
                u.put("password", str(p, "password"));
                d.put("issuccess", 1);
                break;
            }
            case "belmerex.user.changepassword": {
                JSONObject u = user(p);
                if (!u.optString("password").equals(str(p, "oldpwd"))) throw new Fail("原密码错误");
                checkPassword(p);
                u.put("password", str(p, "password"));
                break;
            }
            case "belmerex.user.changeusername": {
                JSONObject u = user(p);
                String old = u.getString("username"), name = str(p, "newusername").trim();
                if (name.isEmpty()) throw new Fail("用户名不能为空");
                if (!name.equals(old) && users.containsKey(name)) throw new Fail("该用户名已存在");
                users.remove(old);
                users.put(name, u.put("username", name));
                for (JSONObject o : orders.values()) if (o.getString("username").equals(old)) o.put("username", name);
                for (JSONObject c : cards.values()) if (old.equals(c.optString("username"))) c.put("username", name);
                for (JSONObject f : feedbacks) if (f.getString("username").equals(old)) f.put("username", name);
                d.put("username", name).put("name", name);
                break;
            }
            case "belmerex.user.bindmobile": {
                JSONObject u = user(p);
                if (!str(p, "oldmobile").equals(u.optString("mobile"))) throw new Fail("原手机号不正确");
                String mobile = str(p, "newmobile");
                JSONObject owner = userByMobile(mobile);
                if (owner != null && owner != u) throw new Fail("该手机号已被使用");
                checkCode(mobile, str(p, "recode"));
                u.put("mobile", mobile);
                break;
            }
            case "belmerex.user.credit":
                d.put("money", user(p).getDouble("money"));
                break;
            // ------------------------------------------------ orders and payment
            case "belmerex.user.buy":
                d.put("orderId", newOrder(user(p), team(p), p).getInt("orderid"));
                break;
            case "belmerex.user.expressbuy": {
                JSONObject u = user(p), t = team(p);
                JSONObject a = address(u, num(p, "addressid"));
                if (a == null) throw new Fail("请选择收货地址");
                JSONObject o = newOrder(u, t, p);
                JSONArray bulletins = new JSONArray();
                for (String item : str(p, "bulletin").split("\\|")) {
                    String[] parts = item.split(",数量:");
                    if (parts.length == 2) bulletins.put(new JSONObject().put("bullname", parts[0]).put("bullnum", parts[1]));
                }
                double fare = t.optDouble("fare", 0);
                o.put("express", 1).put("origin", o.getDouble("origin") + fare).put("bulletinlist", bulletins)
                        .put("realname", a.getString("realname"))
                        .put("mobile", a.getString("mobile")).put("address", a.getString("area") + a.getString("address"));
                d.put("orderid", o.getInt("orderid")).put("fare", fare);
                break;
            }
            case "belmerex.alipay.getpayinfo":
            case "belmerex.umpay.gettradeno": {
                JSONObject u = user(p), o = order(u, p);
                if (o.getBoolean("paid")) throw new Fail("该订单已支付");
                double due = Math.max(0, o.getDouble("origin") - o.getDouble("card"));
                boolean useBalance = str(p, "iscredit").equals("1");
                if (useBalance && u.getDouble("money") >= due) {
                    u.put("money", u.getDouble("money") - due);
                    markPaid(o);
                    d.put("credit", 1);
                    break;
                }
                String tradeNo = "BX" + o.getInt("orderid") + "T" + System.currentTimeMillis();
                d.put("credit", 0);
                if (api.equals("belmerex.umpay.gettradeno")) {
                    d.put("trade_no", tradeNo);
                } else {
                    JSONObject t = teams.get(o.getInt("teamid")), pay = seed.getJSONObject("payment");
                    d.put("partner", pay.getString("alipayPartner")).put("seller", pay.getString("alipaySeller"))
                            .put("out_trade_no", tradeNo).put("subject", t.getString("title"))
                            .put("body", t.getString("title") + " x" + o.getInt("num"))
                            .put("total_fee", money(useBalance ? due - u.getDouble("money") : due))
                            .put("notify_url", pay.getString("notifyUrl"));
                    // The sign is only the hex form of the hashCode of the reply's fields put so
                    // far, made without any key. Alipay's own payment parameters carry a signature
                    // made with the merchant's private key instead. Because the sign is taken from
                    // d.toString(), any field added to d before this line changes it, and any
                    // field added after it is not covered.
                    d.put("sign", Integer.toHexString(d.toString().hashCode()));
                }
                break;
            }
            case "belmerex.card.consume": {
                JSONObject u = user(p);
                JSONObject c = cards.get(str(p, "cardid"));
                if (c == null) throw new Fail("代金券不存在");
                if (c.getBoolean("used")) throw new Fail("该代金券已使用");
                if (!c.getString("username").equals(u.getString("username"))) throw new Fail("该代金券不属于当前用户");
                JSONObject o = order(u, p);
                if (o.getBoolean("paid")) throw new Fail("该订单已支付");
                c.put("used", true).put("orderid", o.getInt("orderid"));
                o.put("card", o.getDouble("card") + c.getDouble("credit"));
                d.put("credit", c.getDouble("credit"));
                break;
            }
            case "belmerex.user.orderdetail":
                return orderJson(order(user(p), p), 0, 0);
            case "belmerex.user.orderlist": {
                JSONObject u = user(p);
                int state = num(p, "orderstate"), w = num(p, "width"), h = num(p, "height");
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject o : orders.values()) {
                    if (!o.getString("username").equals(u.getString("username"))) continue;
                    if (state == 4 && o.getBoolean("paid") || state == 2 && !o.getBoolean("paid")) continue;
                    mine.add(0, o);
                }
                JSONArray out = new JSONArray();
                for (JSONObject o : mine) out.put(orderJson(o, w, h));
                d.put("orderlist", out);
                break;
            }
            case "belmerex.user.cancelorder": {
                JSONObject o = order(user(p), p);
                if (o.getBoolean("paid")) throw new Fail("已支付的订单不能删除");
                for (JSONObject c : cards.values()) {
                    if (c.optInt("orderid") == o.getInt("orderid")) c.put("used", false).remove("orderid");
                }
                orders.remove(o.getInt("orderid"));
                d.put("issuccess", 1);
                break;
            }
            case "belmerex.order.refund": {
                JSONObject u = user(p), o = order(u, p);
                if (!o.getBoolean("paid")) throw new Fail("该订单未支付");
                int n = num(p, "num"), type = num(p, "type");
                List<JSONObject> unused = new ArrayList<>();
                for (JSONObject c : list(o.getJSONArray("coupons"))) if (couponState(o, c) == 1) unused.add(c);
                if (n < 1 || n > unused.size()) throw new Fail("可退款的券数量不足");
                double amount = n * teams.get(o.getInt("teamid")).getDouble("teamPrice");
                for (int i = 0; i < n; i++) unused.get(i).put("couponstate", type == 1 ? 5 : 4);
                if (type == 1) {
                    u.put("money", u.getDouble("money") + amount);
                    d.put("refundmsg", "退款成功，" + money(amount) + "元已退至账户余额");
                } else {
                    d.put("refundmsg", "退款申请已提交，" + money(amount) + "元将原路退回");
                }
                break;
            }
            case "belmerex.user.addcomment": {
                JSONObject u = user(p), o = order(u, p);
                if (o.optInt("review") != 1) throw new Fail("该订单不能评价");
                JSONArray params = new JSONArray();
                for (String item : str(p, "scoretxt").split("\\|")) {
                    int colon = item.lastIndexOf(':');
                    if (colon > 0) params.put(new JSONObject().put("name", item.substring(0, colon)).put("value", item.substring(colon + 1)));
                }
                o.put("review", 2).put("reviewcontent", str(p, "content")).put("reviewparameter", params);
                feedbacks.add(new JSONObject().put("teamid", o.getInt("teamid")).put("username", u.getString("username"))
                        .put("createtime", now()).put("score", reviewScore(o)).put("comment", str(p, "content")));
                d.put("issuccess", 1);
                break;
            }
            case "belmerex.user.coupon": {
                JSONObject u = user(p);
                JSONArray out = new JSONArray();
                for (JSONObject o : orders.values()) {
                    if (!o.getString("username").equals(u.getString("username"))) continue;
                    JSONObject t = teams.get(o.getInt("teamid"));
                    for (JSONObject c : list(o.getJSONArray("coupons"))) {
                        out.put(new JSONObject().put("title", t.getString("title")).put("expiretime", t.getString("endtime"))
                                .put("couponstate", couponState(o, c)).put("couponid", c.getString("couponid"))
                                .put("password", c.getString("couponpwd")));
                    }
                }
                d.put("couponlist", out);
                break;
            }
            case "belmerex.user.cardlist": {
                JSONObject u = user(p);
                JSONArray out = new JSONArray();
                for (JSONObject c : cards.values()) {
                    if (u.getString("username").equals(c.optString("username")) && !c.getBoolean("used")) {
                        out.put(new JSONObject().put("credit", money(c.getDouble("credit"))).put("cardId", c.getString("cardId"))
                                .put("begintime", c.getString("begintime")).put("endtime", c.getString("endtime")));
                    }
                }
                d.put("cardlist", out);
                break;
            }
            // ------------------------------------------------ favourites
            case "belmerex.user.addcollect":
            case "belmerex.user.cancelcollect": {
                JSONObject u = user(p), t = team(p);
                JSONArray collects = u.getJSONArray("collects");
                boolean has = contains(collects, t.getInt("teamId"));
                if (api.endsWith("addcollect")) {
                    if (has) throw new Fail("已经收藏过了");
                    collects.put(t.getInt("teamId"));
                } else {
                    if (!has) throw new Fail("尚未收藏");
                    for (int i = collects.length() - 1; i >= 0; i--) if (collects.getInt(i) == t.getInt("teamId")) collects.remove(i);
                }
                d.put("issuccess", 1);
                break;
            }
            case "belmerex.user.collectlist": {
                JSONObject u = user(p);
                JSONArray collects = u.getJSONArray("collects"), out = new JSONArray();
                for (int i = 0; i < collects.length(); i++) {
                    JSONObject t = teams.get(collects.getInt(i)), r = teamRow(t, num(p, "width"), num(p, "height"), 0, 0);
                    r.put("teamprice", r.remove("teamPrice")).put("marketprice", r.remove("marketPrice")).put("nownumber", r.remove("nowNumber"));
                    out.put(r);
                }
                d.put("collectlist", out);
                break;
            }
            // ------------------------------------------------ addresses
            case "belmerex.user.addresslist":
                d.put("addresslist", user(p).getJSONArray("addresses"));
                break;
            case "belmerex.user.addaddress":
            case "belmerex.user.editaddress": {
                JSONObject u = user(p), a;
                if (str(p, "realname").isEmpty() || str(p, "mobile").isEmpty() || str(p, "address").isEmpty()) throw new Fail("请填写完整的收货信息");
                if (api.endsWith("addaddress")) {
                    a = new JSONObject().put("addressid", nextAddressId++);
                    u.getJSONArray("addresses").put(a);
                } else {
                    a = address(u, num(p, "addressid"));
                    if (a == null) throw new Fail("地址不存在");
                }
                a.put("realname", str(p, "realname")).put("mobile", str(p, "mobile")).put("area", str(p, "area"))
                        .put("address", str(p, "address")).put("zipcode", str(p, "zipcode")).put("def", num(p, "def"));
                fixDefault(u, a);
                break;
            }
            case "belmerex.user.deladdress": {
                JSONObject u = user(p), a = address(u, num(p, "addressid"));
                if (a == null) throw new Fail("地址不存在");
                JSONArray all = u.getJSONArray("addresses");
                for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i) == a) all.remove(i);
                fixDefault(u, null);
                break;
            }
            default:
                throw new Fail("未知接口：" + api);
        }
        return d;
    }

    // ---------------------------------------------------------------- team lists

    private JSONArray teamList(Map<String, String> p, double lng, double lat) throws JSONException {
        int cityId = num(p, "currentCityId"), cata = num(p, "cataId");
        int region = num(p, "regionId"), area = num(p, "areaId"), line = num(p, "subwayLineId"), station = num(p, "subwayId");
        int price = num(p, "price"), sort = num(p, "sortOrder");
        double radius = dbl(p, "distance");
        String kw = str(p, "keyword").trim();
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject t : teams.values()) {
            if (cityId != 0 && cityOf(t) != cityId || !inCatalog(t, cata) || !inPriceBand(t.getDouble("teamPrice"), price)) continue;
            if (!kw.isEmpty() && !(t.getString("title").contains(kw) || t.getString("product").contains(kw)
                    || partner(t).getString("title").contains(kw))) continue;
            if (radius > 0 && located(lng, lat) && nearestKm(t, lng, lat) > radius) continue;
            boolean placed = false;
            for (JSONObject b : list(partner(t).getJSONArray("branches"))) {
                placed |= (region == 0 || b.optInt("regionId") == region) && (area == 0 || b.optInt("areaId") == area)
                        && (station == 0 || b.optInt("subwayId") == station) && (line == 0 || lineOf(t, b.optInt("subwayId")) == line);
            }
            if (placed) hits.add(t);
        }
        Comparator<JSONObject> cmp;
        switch (sort) {
            case 1: cmp = Comparator.comparingDouble(t -> t.optDouble("teamPrice")); break;
            case 2: cmp = Comparator.comparingDouble((JSONObject t) -> t.optDouble("teamPrice")).reversed(); break;
            case 3: cmp = Comparator.comparingInt((JSONObject t) -> t.optInt("nowNumber")).reversed(); break;
            case 4: cmp = Comparator.comparingDouble(t -> located(lng, lat) ? nearestKm(t, lng, lat) : 0); break;
            case 5: cmp = Comparator.comparing((JSONObject t) -> t.optString("createtime")).reversed(); break;
            default: cmp = Comparator.comparingDouble((JSONObject t) -> score(t).doubleValue()).reversed()
                    .thenComparing(Comparator.comparingInt((JSONObject t) -> feedbacksOf(t).size()).reversed());
        }
        hits.sort(cmp.thenComparingInt(t -> t.optInt("teamId")));
        int start = Math.max(1, num(p, "startNum")), end = num(p, "teamNum");
        JSONArray out = new JSONArray();
        for (int i = start - 1; i < Math.min(end, hits.size()); i++) out.put(teamRow(hits.get(i), num(p, "width"), num(p, "height"), lng, lat));
        return out;
    }

    private JSONObject teamRow(JSONObject t, int w, int h, double lng, double lat) throws JSONException {
        JSONObject r = new JSONObject().put("teamId", t.getInt("teamId")).put("partnertitle", partner(t).getString("title"))
                .put("title", t.getString("title")).put("product", t.getString("product")).put("image", image(t, w, h))
                .put("teamPrice", money(t.getDouble("teamPrice"))).put("marketPrice", money(t.getDouble("marketPrice")))
                .put("nowNumber", t.getInt("nowNumber")).put("catatype", t.getInt("catatype"))
                .put("distance", located(lng, lat) ? kmText(nearestKm(t, lng, lat)) : "")
                .put("teamadvert", t.optInt("teamadvert")).put("isnew", t.optInt("isnew"));
        List<JSONObject> fb = feedbacksOf(t);
        r.put("feedbackisnull", fb.isEmpty() ? "0" : "1");
        if (!fb.isEmpty()) {
            JSONObject f = fb.get(0);
            r.put("feedbackimg", f.optString("userimg")).put("feedbackcount", String.valueOf(fb.size()))
                    .put("feedbackusername", f.getString("username")).put("feedbackcreatetime", f.getString("createtime"))
                    .put("feedbackcontent", f.getString("comment"));
        }
        return r;
    }

    private static boolean inPriceBand(double price, int band) {
        switch (band) {
            case 1: return price < 50;
            case 6: return price >= 50 && price < 200;
            case 7: return price >= 200 && price < 500;
            case 8: return price >= 500 && price < 1000;
            case 9: return price >= 1000 && price < 3000;
            case 10: return price >= 3000 && price < 5000;
            case 11: return price >= 5000;
            default: return true;
        }
    }

    private boolean inCatalog(JSONObject t, int cata) throws JSONException {
        int own = t.getInt("catalogId");
        return cata == 0 || cata == 18 || own == cata || catalogs.get(own).getInt("parent") == cata;
    }

    private int topCatalog(JSONObject t) throws JSONException {
        return catalogs.get(t.getInt("catalogId")).getInt("parent");
    }

    private JSONObject catalogJson(JSONObject c, int cityId) throws JSONException {
        int count = 0;
        for (JSONObject t : teams.values()) if (cityOf(t) == cityId && inCatalog(t, c.getInt("catalogId"))) count++;
        return new JSONObject().put("catalogId", c.getInt("catalogId")).put("catalogName", c.getString("catalogName")).put("teamCount", count);
    }

    private int lineOf(JSONObject t, int subwayId) throws JSONException {
        for (JSONObject l : list(cities.get(cityOf(t)).getJSONArray("subwaylines"))) {
            for (JSONObject s : list(l.getJSONArray("stations"))) if (s.getInt("subwayid") == subwayId) return l.getInt("subwaylineid");
        }
        return -1;
    }

    private JSONArray branchs(JSONObject t, double lng, double lat) throws JSONException {
        List<JSONObject> all = list(partner(t).getJSONArray("branches"));
        if (located(lng, lat)) all.sort(Comparator.comparingDouble(b -> km(lng, lat, b)));
        JSONArray out = new JSONArray();
        for (JSONObject b : all) {
            out.put(new JSONObject().put("branchName", b.getString("branchName")).put("address", b.getString("address"))
                    .put("phone", b.getString("phone")).put("distance", distanceText(lng, lat, b))
                    .put("lng", b.getDouble("lng")).put("lat", b.getDouble("lat")));
        }
        return out;
    }

    private List<JSONObject> feedbacksOf(JSONObject t) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : feedbacks) if (f.optInt("teamid") == t.optInt("teamId")) out.add(f);
        out.sort(Comparator.comparing((JSONObject f) -> f.optString("createtime")).reversed());
        return out;
    }

    private JSONArray feedbackJson(List<JSONObject> fb) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : fb) {
            out.put(new JSONObject().put("username", f.getString("username")).put("createtime", f.getString("createtime"))
                    .put("score", money(f.getDouble("score"))).put("comment", f.getString("comment")).put("userimg", f.optString("userimg")));
        }
        return out;
    }

    /** Mean feedback score to one decimal; 0 (an int, so the app reads "0") when there is none. */
    private Number score(JSONObject t) {
        List<JSONObject> fb = feedbacksOf(t);
        if (fb.isEmpty()) return 0;
        double sum = 0;
        for (JSONObject f : fb) sum += f.optDouble("score");
        return round1(sum / fb.size());
    }

    // ---------------------------------------------------------------- orders

    private JSONObject newOrder(JSONObject u, JSONObject t, Map<String, String> p) throws JSONException {
        int n = num(p, "num");
        if (n < 1) throw new Fail("请输入正确的购买数量");
        JSONObject o = new JSONObject().put("orderid", nextOrderId++).put("username", u.getString("username"))
                .put("teamid", t.getInt("teamId")).put("num", n).put("paid", false).put("createtime", now())
                .put("express", 0).put("card", 0.0).put("origin", n * t.getDouble("teamPrice")).put("coupons", new JSONArray());
        orders.put(o.getInt("orderid"), o);
        return o;
    }

    private void markPaid(JSONObject o) throws JSONException {
        o.put("paid", true).put("review", 1);
        JSONObject t = teams.get(o.getInt("teamid"));
        t.put("nowNumber", t.getInt("nowNumber") + o.getInt("num"));
        if (o.getInt("express") == 0) {
            for (int i = 0; i < o.getInt("num"); i++) {
                o.getJSONArray("coupons").put(new JSONObject().put("couponid", String.valueOf(nextCouponId++))
                        .put("couponpwd", String.format(Locale.ROOT, "%06d", random.nextInt(1000000))).put("couponstate", 1));
            }
        }
    }

    private JSONObject orderJson(JSONObject o, int w, int h) throws JSONException {
        JSONObject t = teams.get(o.getInt("teamid"));
        JSONArray coupons = new JSONArray(), params = o.optJSONArray("reviewparameter");
        boolean refunding = false, refunded = o.getJSONArray("coupons").length() > 0;
        for (JSONObject c : list(o.getJSONArray("coupons"))) {
            int state = couponState(o, c);
            refunding |= state == 4;
            refunded &= state == 5;
            coupons.put(new JSONObject().put("couponid", c.getString("couponid")).put("couponpwd", c.getString("couponpwd"))
                    .put("expiretime", t.getString("endtime")).put("couponstate", state));
        }
        if (params == null) {
            params = new JSONArray();
            JSONArray names = catalogs.get(topCatalog(t)).optJSONArray("reviewitems");
            if (names == null) names = seed.getJSONArray("reviewitems");
            for (int i = 0; i < names.length(); i++) params.put(new JSONObject().put("name", names.getString(i)).put("value", "0"));
        }
        JSONObject team = new JSONObject().put("teamid", t.getInt("teamId")).put("title", t.getString("title"))
                .put("teamprice", money(t.getDouble("teamPrice"))).put("image", image(t, w, h)).put("num", o.getInt("num"))
                .put("bulletinlist", o.optJSONArray("bulletinlist") != null ? o.getJSONArray("bulletinlist") : new JSONArray());
        JSONObject r = new JSONObject().put("orderid", o.getInt("orderid")).put("origin", money(o.getDouble("origin")))
                .put("createtime", o.getString("createtime")).put("num", o.getInt("num")).put("express", o.getInt("express"))
                .put("ostate", !o.getBoolean("paid") ? "未付款" : refunded ? "已退款" : refunding ? "退款中" : "已付款")
                .put("teaminfo", new JSONArray().put(team)).put("couponlist", coupons)
                .put("review", o.optInt("review")).put("reviewcontent", o.optString("reviewcontent"))
                .put("reviewscore", reviewScore(o)).put("reviewparameter", params);
        if (o.getInt("express") == 1) {
            r.put("realname", o.getString("realname")).put("mobile", o.getString("mobile")).put("address", o.getString("address"));
        }
        return r;
    }

    private static Number reviewScore(JSONObject o) throws JSONException {
        JSONArray params = o.optJSONArray("reviewparameter");
        if (params == null || params.length() == 0) return 0;
        double sum = 0;
        for (int i = 0; i < params.length(); i++) sum += Double.parseDouble(params.getJSONObject(i).getString("value"));
        return round1(sum / params.length());
    }

    /** 1 unused, 2 used, 3 expired, 4 refunding, 5 refunded. */
    private int couponState(JSONObject o, JSONObject c) throws JSONException {
        int state = c.getInt("couponstate");
        String end = teams.get(o.getInt("teamid")).getString("endtime");
        return state == 1 && LocalDateTime.parse(end, TIME).isBefore(LocalDateTime.now(ZONE)) ? 3 : state;
    }

    private JSONObject order(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject o = orders.get(num(p, "orderId", "orderid"));
        if (o == null || !o.getString("username").equals(u.getString("username"))) throw new Fail("订单不存在");
        return o;
    }

    // ---------------------------------------------------------------- users

    private JSONObject user(Map<String, String> p) {
        String name = str(p, "username");
        if (name.isEmpty()) throw new Fail("请先登录");
        JSONObject u = users.get(name);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private JSONObject userByMobile(String mobile) {
        if (mobile.isEmpty()) return null;
        for (JSONObject u : users.values()) if (mobile.equals(u.optString("mobile"))) return u;
        return null;
    }

    private JSONObject newUser(String name, String mobile, String password) throws JSONException {
        String unique = name;
        for (int i = 2; users.containsKey(unique); i++) unique = name + i;
        JSONObject u = new JSONObject().put("username", unique).put("password", password).put("mobile", mobile)
                .put("money", 0.0).put("collects", new JSONArray()).put("addresses", new JSONArray());
        users.put(unique, u);
        return u;
    }

    private static JSONObject account(JSONObject u) throws JSONException {
        return new JSONObject().put("username", u.getString("username")).put("mobile", u.optString("mobile"));
    }

    private void checkCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(lastCode(mobile))) throw new Fail("验证码错误");
    }

    private static void checkPassword(Map<String, String> p) {
        if (str(p, "password").length() < 6) throw new Fail("密码不能少于6位");
        if (!str(p, "password").equals(str(p, "repassword"))) throw new Fail("两次输入的密码不一致");
    }

    private static JSONObject address(JSONObject u, int id) throws JSONException {
        for (JSONObject a : list(u.getJSONArray("addresses"))) if (a.getInt("addressid") == id) return a;
        return null;
    }

    /** One default address: the one just marked, else the one already marked, else the first. */
    private static void fixDefault(JSONObject u, JSONObject marked) throws JSONException {
        List<JSONObject> all = list(u.getJSONArray("addresses"));
        JSONObject def = marked != null && marked.getInt("def") == 1 ? marked : null;
        for (JSONObject a : all) if (def == null && a.getInt("def") == 1) def = a;
        if (def == null && !all.isEmpty()) def = all.get(0);
        for (JSONObject a : all) a.put("def", a == def ? 1 : 0);
    }

    // ---------------------------------------------------------------- places

    private JSONObject city(Map<String, String> p) {
        JSONObject c = cities.get(num(p, "currentCityId", "currentCityID"));
        if (c == null) throw new Fail("城市不存在");
        return c;
    }

    private JSONObject nearestCity(double lng, double lat) throws JSONException {
        JSONObject best = null;
        for (JSONObject c : cities.values()) if (best == null || km(lng, lat, c) < km(lng, lat, best)) best = c;
        return best;
    }

    private JSONObject team(Map<String, String> p) {
        JSONObject t = teams.get(num(p, "teamid"));
        if (t == null) throw new Fail("团购不存在");
        return t;
    }

    private JSONObject partner(JSONObject t) throws JSONException {
        return partners.get(t.getInt("partnerId"));
    }

    private int cityOf(JSONObject t) throws JSONException {
        return partner(t).getInt("cityId");
    }

    private static boolean located(double lng, double lat) {
        return lng != 0 || lat != 0;
    }

    private double nearestKm(JSONObject t, double lng, double lat) {
        double best = Double.MAX_VALUE;
        JSONArray branches = partners.get(t.optInt("partnerId")).optJSONArray("branches");
        for (int i = 0; i < branches.length(); i++) best = Math.min(best, km(lng, lat, branches.optJSONObject(i)));
        return best;
    }

    private static double km(double lng, double lat, JSONObject place) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(place.optDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(place.optDouble("lng") - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String distanceText(double lng, double lat, JSONObject place) {
        return located(lng, lat) ? kmText(km(lng, lat, place)) : "";
    }

    private static String kmText(double km) {
        return km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.ROOT, "%.1fkm", km);
    }

    // ---------------------------------------------------------------- small helpers

    private static String image(JSONObject t, int w, int h) {
        return "http://app.example/img/team/" + (w > 0 && h > 0 ? w + "x" + h + "-" : "") + t.optInt("teamId") + ".jpg";
    }

    private static String money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static double round1(double v) {
        return BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    private static String now() {
        return LocalDateTime.now(ZONE).format(TIME);
    }

    private static String str(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.containsKey(k)) return p.get(k);
        return "";
    }

    private static int num(Map<String, String> p, String... keys) {
        try {
            return (int) Double.parseDouble(str(p, keys).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(str(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean contains(JSONArray a, int v) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getInt(i) == v) return true;
        return false;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** A plain grey PNG, sized by a "WxH-" in the path (120x80 otherwise). */
    private static byte[] png(String path) throws IOException {
        Matcher m = Pattern.compile("(\\d+)x(\\d+)-").matcher(path);
        int w = 120, h = 80;
        if (m.find()) {
            w = Math.max(1, Math.min(1000, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(1000, Integer.parseInt(m.group(2))));
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + w * 3];
            java.util.Arrays.fill(row, (byte) 0xDD);
            row[0] = 0;
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(typeBytes);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
