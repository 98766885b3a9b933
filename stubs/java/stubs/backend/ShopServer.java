/*
 * Stand-in for the shop's backend server at http://203.0.113.10/index.php/Api/ (which cannot be
 * reached). A small in-memory HTTP server on 127.0.0.1 that the app reaches through the JVM proxy
 * setting (http.proxyHost/http.proxyPort). It answers only the endpoints the app calls, computing
 * every answer from its own state, seeded from stubs/backend/seed.json. Image URLs (.png/.jpg) get
 * one placeholder PNG; /award.html is the award page. Written from the app's callers.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** State lives in the public fields below; request handling and readers lock on the instance. */
public class ShopServer implements HttpHandler {
    public static final String HOST = "http://203.0.113.10";
    public static final String AWARD_URL = HOST + "/award.html";

    public static class Merchant {
        public int id; public String name, startTime, endTime; public double lat, lng, radiusKm;
        public final Map<Integer, String> typeImages = new HashMap<>();      // -2 / -3 → page image
        public final Map<String, List<Integer>> categories = new LinkedHashMap<>(); // name → product ids
        public final List<Activity> activities = new ArrayList<>();
    }
    /** type -1: ad; any other type: a recommendation with a topic and products. */
    public static class Activity { public int id, type; public String image, topic; public final List<Integer> products = new ArrayList<>(); }
    /** type: 0 plain, -2 promotion, -3 exchange (also the home page's hot sale). */
    public static class Product {
        public int id, type, stock; public String name, spec, brand, expire, cover;
        public double orgPrice, salePrice; public final List<String> images = new ArrayList<>();
    }
    public static class User { public int id; public String phone, regId; }
    public static class Address {
        public int id, uid; public String name, phone, province = "", city, county = "", community = "", address;
        public boolean isDefault;
    }
    public static class Message { public int id, uid; public String title, content; public long time; public boolean read; }
    /** uid 0: not bound yet. */
    public static class Coupon { public int id, uid; public String code, title; public double price, minPrice; public long endTime; public boolean used; }
    public static class Advice { public int uid; public String content; public long time; }
    public static class Item { public int productId, amount; public double price; public String name, cover; }
    /** state: 0 待支付, 1 等待发货, 2 等待收货, 3 已完成, 4 已取消; payType 0 until paid; couponId 0 = none. */
    public static class Order {
        public int id, uid, merId, state, payType, couponId; public long time;
        public String code, sendTime, remark, receiver, phone, address;
        public double total, couponPrice, payCash; public final List<Item> items = new ArrayList<>();
    }

    public final List<Merchant> merchants = new ArrayList<>();
    public final Map<Integer, Product> products = new LinkedHashMap<>();
    public final List<User> users = new ArrayList<>();
    public final Map<String, String> codes = new HashMap<>();   // phone → last SMS code
    public final List<Address> addresses = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Coupon> coupons = new ArrayList<>();
    public final List<Advice> advices = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public JSONArray problems = new JSONArray();
    public String awardTitle;
    /** Bodies sent as they are in place of an endpoint's answer (key: the endpoint in lower case, e.g. "order/getorderlist"). */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    public final List<String> prizes = new ArrayList<>();

    private HttpServer http;
    private byte[] png;
    private final Random random = new Random();

    /** Seed from stubs/backend/seed.json under the working directory (the project root). */
    public static ShopServer start() { return start(new File("stubs/backend/seed.json")); }

    public static ShopServer start(File seed) {
        try {
            ShopServer s = new ShopServer();
            s.load(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
            s.png = Files.readAllBytes(new File(seed.getAbsoluteFile().getParentFile(), "placeholder.png").toPath());
            // The server binds the loopback interface on port 0, so the system picks a free port
            // on each start. Unlike the fixed host in HOST, the port is known only after start
            // returns, and callers must read it through port().
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.http.createContext("/", s);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    // ---- seed ----

    private void load(JSONObject s) throws Exception {
        JSONArray a = s.getJSONArray("products");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Product p = new Product();
            p.id = j.getInt("id"); p.name = j.getString("name"); p.spec = j.getString("spec");
            p.brand = j.getString("brand"); p.expire = j.getString("expire");
            p.orgPrice = j.getDouble("orgin_price"); p.salePrice = j.getDouble("sale_price");
            p.stock = j.getInt("stock"); p.type = j.optInt("type"); p.cover = j.getString("cover");
            strings(j.optJSONArray("images"), p.images);
            products.put(p.id, p);
        }
        a = s.getJSONArray("merchants");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Merchant m = new Merchant();
            m.id = j.getInt("id"); m.name = j.getString("name");
            m.lat = j.getDouble("lat"); m.lng = j.getDouble("lng"); m.radiusKm = j.getDouble("radius");
            m.startTime = j.getString("work_start_time"); m.endTime = j.getString("work_end_time");
            JSONObject ti = j.getJSONObject("type_images");
            for (java.util.Iterator<String> k = ti.keys(); k.hasNext(); ) { String t = k.next(); m.typeImages.put(Integer.parseInt(t), ti.getString(t)); }
            JSONArray c = j.getJSONArray("categories");
            for (int n = 0; n < c.length(); n++) m.categories.put(c.getJSONObject(n).getString("name"), ints(c.getJSONObject(n).getJSONArray("products"), new ArrayList<>()));
            JSONArray ac = j.getJSONArray("activities");
            for (int n = 0; n < ac.length(); n++) {
                JSONObject o = ac.getJSONObject(n);
                Activity v = new Activity();
                v.id = o.getInt("id"); v.type = o.getInt("type"); v.image = o.getString("image"); v.topic = o.optString("topic");
                ints(o.optJSONArray("products"), v.products);
                m.activities.add(v);
            }
            merchants.add(m);
        }
        a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            User u = new User(); u.id = a.getJSONObject(i).getInt("id"); u.phone = a.getJSONObject(i).getString("phone");
            users.add(u);
        }
        a = s.getJSONArray("addresses");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Address d = new Address();
            d.id = j.getInt("id"); d.uid = j.getInt("uid"); d.isDefault = j.optBoolean("is_default");
            fill(d, j);
            addresses.add(d);
        }
        a = s.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Message m = new Message();
            m.id = j.getInt("id"); m.uid = j.getInt("uid"); m.title = j.getString("title"); m.content = j.getString("content");
            m.time = j.getLong("create_time"); m.read = j.optBoolean("read");
            messages.add(m);
        }
        problems = s.getJSONArray("problems");
        a = s.getJSONArray("coupons");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Coupon c = new Coupon();
            c.id = j.getInt("id"); c.uid = j.optInt("uid"); c.code = j.getString("code"); c.title = j.getString("title");
            c.price = j.getDouble("price"); c.minPrice = j.getDouble("minprice"); c.endTime = j.getLong("end_time");
            coupons.add(c);
        }
        a = s.getJSONArray("orders");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            JSONArray it = j.getJSONArray("items");
            Map<Product, Integer> want = new LinkedHashMap<>();
            for (int n = 0; n < it.length(); n++) want.put(products.get(it.getJSONArray(n).getInt(0)), it.getJSONArray(n).getInt(1));
            Order o = newOrder(j.getInt("id"), j.getInt("uid"), j.getInt("mer_id"), j.getLong("order_time"), want,
                    find(addresses, d -> d.id == j.optInt("address_id")), j.getString("send_time"), j.getString("buyer_comment"));
            o.code = j.getString("order_code"); o.state = j.getInt("order_status"); o.payType = j.optInt("pay_type");
            orders.add(o);
        }
        JSONObject aw = s.optJSONObject("award");
        if (aw != null) { awardTitle = aw.getString("title"); strings(aw.getJSONArray("prizes"), prizes); }
    }

    private static List<Integer> ints(JSONArray a, List<Integer> to) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) to.add(a.getInt(i));
        return to;
    }

    private static void strings(JSONArray a, List<String> to) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) to.add(a.getString(i));
    }

    private static void fill(Address d, JSONObject j) {
        d.name = j.optString("receiver_name"); d.phone = j.optString("telephone"); d.city = j.optString("city");
        d.address = j.optString("address"); d.province = j.optString("province");
        d.county = j.optString("county"); d.community = j.optString("community");
    }

    // ---- HTTP ----

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            int i = path.toLowerCase().indexOf("/index.php/api/");
            if (i >= 0) {
                String ep = path.substring(i + 15).toLowerCase();
                body = (replies.containsKey(ep) ? replies.get(ep) : api(ep, query(ex.getRequestURI().getRawQuery())).toString()).getBytes(StandardCharsets.UTF_8);
            } else if (path.toLowerCase().matches(".*\\.(png|jpe?g)")) {
                type = "image/png"; body = png;
            } else if (path.equals("/award.html") && awardTitle != null) {
                type = "text/html; charset=utf-8";
                StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(awardTitle)
                        .append("</title></head><body><h2>").append(awardTitle).append("</h2><ul>");
                for (String p : prizes) h.append("<li>").append(p).append("</li>");
                body = h.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404; type = "text/plain"; body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500; type = "text/plain; charset=utf-8"; body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            String v = e < 0 ? "" : kv.substring(e + 1);
            try { v = URLDecoder.decode(v, "UTF-8"); } catch (Exception ignored) { }
            q.put(e < 0 ? kv : kv.substring(0, e), v);
        }
        return q;
    }

    // ---- endpoints ----

    private JSONObject api(String ep, Map<String, String> q) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        User u = find(users, x -> x.id == num(q.get("uid")));
        Merchant m = find(merchants, x -> x.id == num(q.containsKey("mer_id") ? q.get("mer_id") : q.get("merchant_id")));
        Order o = find(orders, x -> x.id == num(q.get("order_id")));
        Address ad = find(addresses, x -> x.id == num(q.get("address_id")));
        String phone = str(q.get("phone"));
        switch (ep) {
            case "sms/getphonecode": {
                if (!phone.matches("\\d{11}")) return fail("手机号码格式不正确");
                String c = String.format("%04d", random.nextInt(10000));
                codes.put(phone, c);
                return ok("验证码已发送", new JSONObject().put("code", c));
            }
            case "user/airegister": {
                if (!phone.matches("\\d{11}")) return fail("手机号码格式不正确");
                if (find(users, x -> x.phone.equals(phone)) != null) return ok("该用户已注册", null);
                User n = new User(); n.id = next(users, x -> x.id); n.phone = phone;
                users.add(n);
                return ok("注册成功", new JSONObject().put("id", n.id));
            }
            case "user/login": {
                User n = find(users, x -> x.phone.equals(phone));
                if (n == null) return fail("该用户不存在");
                n.regId = q.get("reg_id");
                return ok("登录成功", new JSONObject().put("id", n.id).put("telephone", n.phone));
            }
            case "merchants/getmerchant": {
                Merchant best = null; double bd = 0;
                try {
                    double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
                    for (Merchant x : merchants) {
                        double d = km(lat, lng, x.lat, x.lng);
                        if (d <= x.radiusKm && (best == null || d < bd)) { best = x; bd = d; }
                    }
                } catch (RuntimeException ignored) { }
                if (best == null) return fail("该地区暂无服务");
                return ok("成功", new JSONObject().put("id", best.id).put("name", best.name)
                        .put("work_start_time", best.startTime).put("work_end_time", best.endTime));
            }
            case "banner/getactivitybymer": {
                Merchant mm = q.containsKey("mer_id") || merchants.isEmpty() ? m : merchants.get(0);
                if (mm == null || mm.activities.isEmpty()) return fail("暂无活动");
                JSONArray arr = new JSONArray();
                for (Activity v : mm.activities) arr.put(new JSONObject().put("id", v.id).put("image", v.image).put("type", v.type));
                return ok("成功", arr);
            }
            case "merchants/getmerprobytype": {
                int t = num(q.get("type"));
                if (m == null) return fail("商家不存在");
                if (!m.typeImages.containsKey(t)) return fail("暂无数据");
                JSONArray arr = new JSONArray();
                for (Product p : merProducts(m)) if (p.type == t) arr.put(p(p));
                return ok("成功", new JSONObject().put("img", m.typeImages.get(t)).put("goodslist", arr));
            }
            case "merchants/getmerprobycate": {
                Activity v = m == null ? null : find(m.activities, x -> x.type != -1 && x.type == num(q.get("type")));
                if (v == null) return fail("暂无数据");
                JSONArray arr = new JSONArray();
                for (int id : v.products) arr.put(p(products.get(id)));
                return ok("成功-" + v.topic, arr);
            }
            case "merchants/getproductsbymer": {
                if (m == null) return fail("商家不存在");
                JSONArray arr = new JSONArray();
                for (Map.Entry<String, List<Integer>> c : m.categories.entrySet()) {
                    JSONArray ps = new JSONArray();
                    for (int id : c.getValue()) { Product p = products.get(id); ps.put(p(p).put("filename", p.cover)); }
                    arr.put(new JSONObject().put("category_name", c.getKey()).put("products", ps));
                }
                return ok("成功", arr);
            }
            case "merchants/getproductdetail": {
                Product p = products.get(num(q.get("product_id")));
                if (p == null) return fail("商品不存在");
                JSONArray imgs = new JSONArray();
                for (String s : p.images) imgs.put(new JSONObject().put("filename", s));
                return ok("成功", p(p).put("brand", p.brand).put("expire", p.expire).put("product_images", imgs));
            }
            case "merchants/searchproductinfo": {
                String key = str(q.get("product_name")).trim();
                if (m == null) return fail("商家不存在");
                JSONArray arr = new JSONArray();
                for (Product p : merProducts(m)) if (!key.isEmpty() && p.name.contains(key)) arr.put(p(p));
                return arr.length() == 0 ? fail("暂无数据") : ok("成功", arr);
            }
            case "address/getaddresslist": {
                JSONArray arr = new JSONArray();
                for (Address d : addresses) {
                    if (u == null || d.uid != u.id) continue;
                    arr.put(new JSONObject().put("id", d.id).put("receiver_name", d.name).put("telephone", d.phone)
                            .put("province", d.province).put("city", d.city).put("county", d.county)
                            .put("community", d.community).put("address", d.address).put("is_default", d.isDefault ? "1" : "0"));
                }
                return arr.length() == 0 ? fail("暂无收货地址") : ok("成功", arr);
            }
            case "address/addaddress": {
                if (u == null) return fail("用户不存在");
                if (blank(q, "receiver_name", "telephone", "city", "address")) return fail("请补全信息");
                Address d = new Address(); d.id = next(addresses, x -> x.id); d.uid = u.id;
                fill(d, new JSONObject(q));
                addresses.add(d);
                return ok("增加收货地址成功", new JSONObject().put("id", d.id));
            }
            case "address/upaddress": {
                if (ad == null) return fail("收货地址不存在");
                if (blank(q, "receiver_name", "telephone", "city", "address")) return fail("请补全信息");
                ad.name = q.get("receiver_name"); ad.phone = q.get("telephone"); ad.city = q.get("city"); ad.address = q.get("address");
                return ok("修改收货地址成功", null);
            }
            case "address/updefaultaddress": {
                if (ad == null || u == null || ad.uid != u.id) return fail("收货地址不存在");
                for (Address d : addresses) if (d.uid == u.id) d.isDefault = d == ad;
                return ok("设置默认地址成功", null);
            }
            case "address/deleteaddress": {
                if (ad == null) return fail("收货地址不存在");
                addresses.remove(ad);
                return ok("删除收货地址成功", null);
            }
            case "advice/addadvice": {
                if (u == null) return fail("用户不存在");
                if (str(q.get("content")).trim().isEmpty()) return fail("反馈内容不能为空");
                Advice a = new Advice(); a.uid = u.id; a.content = q.get("content"); a.time = now;
                advices.add(a);
                return ok("反馈成功", null);
            }
            case "message/getmessage": {
                List<Message> mine = new ArrayList<>();
                for (Message x : messages) if (u != null && x.uid == u.id) mine.add(x);
                mine.sort((x, y) -> Long.compare(y.time, x.time));
                JSONArray arr = new JSONArray();
                for (Message x : mine) arr.put(new JSONObject().put("id", x.id).put("title", x.title).put("content", x.content).put("create_time", x.time));
                return arr.length() == 0 ? fail("暂无消息") : ok("成功", arr);
            }
            case "message/hasread": {
                if (u == null) return fail("用户不存在");
                for (Message x : messages) if (x.uid == u.id) x.read = true;
                return ok("成功", null);
            }
            case "message/unread": {
                if (u == null) return fail("用户不存在");
                int n = 0;
                for (Message x : messages) if (x.uid == u.id && !x.read) n++;
                return ok("成功", n);
            }
            case "problem/getproblem":
                return problems.length() == 0 ? fail("暂无数据") : ok("成功", problems);
            case "banner/award":
                return awardTitle == null ? fail("暂无活动") : ok("成功", new JSONObject().put("url", AWARD_URL));
            case "coupon/getcouponlist": {
                JSONArray arr = new JSONArray();
                for (Coupon c : coupons) {
                    if (u == null || c.uid != u.id || c.used) continue;
                    arr.put(new JSONObject().put("coupon_id", c.id).put("coupon_code", c.code).put("title", c.title)
                            .put("price", c.price).put("minprice", c.minPrice).put("end_time", c.endTime));
                }
                return arr.length() == 0 ? fail("暂无优惠券") : ok("成功", arr);
            }
            case "coupon/bindcoupon": {
                if (u == null) return fail("用户不存在");
                Coupon c = find(coupons, x -> x.code.equalsIgnoreCase(str(q.get("coupon_code")).trim()));
                if (c == null) return fail("优惠券不存在");
                if (c.uid != 0) return fail("该优惠券已被绑定");
                c.uid = u.id;
                return ok("绑定成功", null);
            }
            case "order/suborder": {
                if (u == null) return fail("用户不存在");
                if (m == null) return fail("商家不存在");
                String[] ps = str(q.get("pro_id")).split("-"), ns = str(q.get("num")).split("-");
                Map<Product, Integer> want = new LinkedHashMap<>();
                for (int i = 0; i < ps.length && ps.length == ns.length; i++) {
                    Product p = products.get(num(ps[i]));
                    int n = num(ns[i]);
                    if (p == null || n < 1) { want.clear(); break; }
                    want.merge(p, n, Integer::sum);
                }
                if (want.isEmpty()) return fail("商品信息有误");
                for (Map.Entry<Product, Integer> e : want.entrySet()) if (e.getKey().stock < e.getValue()) return fail("库存不足");
                if (ad == null || ad.uid != u.id) return fail("收货地址不存在");
                Order n = newOrder(next(orders, x -> x.id), u.id, m.id, now, want, ad, str(q.get("send_time")), str(q.get("remark")));
                n.code = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now * 1000)) + String.format("%03d", n.id);
                for (Map.Entry<Product, Integer> e : want.entrySet()) e.getKey().stock -= e.getValue();
                orders.add(n);
                return ok("提交订单成功", new JSONObject().put("order_id", n.id));
            }
            case "order/getorderlist": {
                List<Order> mine = new ArrayList<>();
                for (Order x : orders) if (u != null && x.uid == u.id) mine.add(x);
                mine.sort((x, y) -> x.time != y.time ? Long.compare(y.time, x.time) : y.id - x.id);
                JSONArray arr = new JSONArray();
                for (Order x : mine) arr.put(o(x));
                return arr.length() == 0 ? fail("暂无订单信息") : ok("成功", arr);
            }
            case "order/getorderitem":
                return o == null ? fail("订单不存在") : ok("成功", o(o));
            case "order/ordercoupon": {
                if (o == null) return fail("订单不存在");
                if (o.state != 0) return fail("订单状态不允许使用优惠券");
                Coupon c = find(coupons, x -> x.id == num(q.get("cou_id")));
                String err = couponError(c, o, now);
                if (err != null) return fail(err);
                o.couponId = c.id; o.couponPrice = c.price; o.payCash = round2(Math.max(0, o.total - c.price));
                return ok("使用优惠券成功", null);
            }
            case "order/doneorder": {
                if (o == null) return fail("订单不存在");
                if (o.state != 0) return fail("订单状态不允许支付");
                int cid = num(q.get("cou_id")) > 0 ? num(q.get("cou_id")) : o.couponId;
                Coupon c = cid > 0 ? find(coupons, x -> x.id == cid) : null;
                if (cid > 0) {
                    String err = couponError(c, o, now);
                    if (err != null) return fail(err);
                    c.used = true; o.couponId = c.id; o.couponPrice = c.price; o.payCash = round2(Math.max(0, o.total - c.price));
                }
                o.state = 1; o.payType = num(q.get("paytype"));
                return ok("支付成功", null);
            }
            case "order/finishorder":
                return o == null ? fail("订单不存在") : o.state != 2 ? fail("该订单无法确认收货") : setState(o, 3, "确认收货成功");
            case "order/cancelorder": {
                if (o == null) return fail("订单不存在");
                if (o.state != 0) return fail("该订单无法取消");
                for (Item it : o.items) { Product p = products.get(it.productId); if (p != null) p.stock += it.amount; }
                o.couponId = 0; o.couponPrice = 0; o.payCash = o.total;
                return setState(o, 4, "取消订单成功");
            }
            default:
                return fail("接口不存在");
        }
    }

    // ---- helpers ----

    private Order newOrder(int id, int uid, int merId, long time, Map<Product, Integer> want, Address ad, String sendTime, String remark) {
        Order o = new Order();
        o.id = id; o.uid = uid; o.merId = merId; o.time = time; o.sendTime = sendTime; o.remark = remark;
        if (ad != null) { o.receiver = ad.name; o.phone = ad.phone; o.address = ad.city + ad.county + ad.community + ad.address; }
        for (Map.Entry<Product, Integer> e : want.entrySet()) {
            Item it = new Item(); Product p = e.getKey();
            it.productId = p.id; it.amount = e.getValue(); it.price = p.salePrice; it.name = p.name; it.cover = p.cover;
            o.items.add(it);
            o.total += it.price * it.amount;
        }
        o.total = o.payCash = round2(o.total);
        return o;
    }

    private static String couponError(Coupon c, Order o, long now) {
        if (c == null) return "优惠券不存在";
        if (c.uid != o.uid) return "该优惠券不属于您";
        if (c.used) return "该优惠券已使用";
        if (c.endTime < now) return "该优惠券已失效";
        if (c.minPrice > o.total) return "不满足该优惠券使用条件";
        return null;
    }

    private JSONObject setState(Order o, int state, String info) throws Exception {
        o.state = state;
        return ok(info, null);
    }

    private JSONObject o(Order o) throws Exception {
        JSONArray items = new JSONArray();
        int amount = 0;
        for (Item it : o.items) {
            amount += it.amount;
            items.put(new JSONObject().put("product_id", it.productId).put("amount", it.amount).put("sale_price", it.price)
                    .put("product_info", new JSONObject().put("product_name", it.name).put("product_cover", it.cover)));
        }
        return new JSONObject().put("id", o.id).put("order_code", o.code).put("order_time", o.time)
                .put("order_status", o.state).put("total_amount", amount).put("total_price", o.total)
                .put("send_time", o.sendTime).put("buyer_comment", o.remark)
                .put("address", new JSONObject().put("receiver_name", o.receiver).put("telephone", o.phone).put("address", o.address))
                .put("orderItemInfo", items)
                .put("payInfo", new JSONObject().put("onlineInfo", new JSONObject().put("pay_type", o.payType)));
    }

    private static JSONObject p(Product p) throws Exception {
        return new JSONObject().put("id", p.id).put("product_name", p.name).put("product_specification", p.spec)
                .put("store_orgin_price", p.orgPrice).put("store_sale_price", p.salePrice).put("store_stock", p.stock)
                .put("product_cover", new JSONObject().put("filename", p.cover));
    }

    private List<Product> merProducts(Merchant m) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (List<Integer> c : m.categories.values()) ids.addAll(c);
        List<Product> out = new ArrayList<>();
        for (int id : ids) out.add(products.get(id));
        return out;
    }

    private static JSONObject ok(String info, Object object) throws Exception {
        return new JSONObject().put("ret", 1).put("info", info).put("object", object);
    }

    private static JSONObject fail(String info) throws Exception {
        return new JSONObject().put("ret", 0).put("info", info);
    }

    private static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    private static <T> int next(List<T> list, ToIntFunction<T> id) {
        return list.stream().mapToInt(id).max().orElse(0) + 1;
    }

    private static boolean blank(Map<String, String> q, String... keys) {
        for (String k : keys) if (str(q.get(k)).trim().isEmpty()) return true;
        return false;
    }

    private static String str(String s) { return s == null ? "" : s; }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    private static double round2(double d) { return Math.round(d * 100) / 100.0; }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
