/*
 * Stand-in of the app's backend server for tests and the start command; not the real server.
 */
package com.elmetra.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elmetra.stubserver.StubServer.Fail;
import com.elmetra.stubserver.StubServer.Req;
import com.elmetra.stubserver.StubServer.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Products, orders, payment and insurance. The stand-in cannot take money: an order stays unpaid
 * until StubServer.paymentReceived is called, as the payment provider's notice would.
 */
final class Commerce {
    private static final List<String> CHANNELS = Arrays.asList("alipay", "wx", "upacp", "bfb", "jdpay_wap");
    private final StubServer s;
    private final State st;

    Commerce(StubServer s) {
        this.s = s;
        this.st = s.st;
    }

    void register(Map<String, Route> r) {
        r.put("product/listprod", this::listProducts);
        r.put("order/submitorder", this::submit);
        r.put("order/listorder", this::listOrders);
        r.put("order/cancelorder", this::cancel);
        r.put("order/servicepayfinished", q -> finished(q, 1, 5));
        // done (5): the app reads 4 (accepted) as still waiting for payment
        r.put("insurance/payfinished", q -> finished(q, 2, 5));
        r.put("pay/pingpppay", this::pay);
        r.put("insurance/insurancestatus", this::insuranceStatus);
        r.put("insurance/getinsuranceactivity", this::activities);
        r.put("insurance/checkinsurancefree", this::checkFree);
        r.put("insurance/checkinsuranceprompt", this::prompt);
        r.put("insurance/getinsuranceorder", this::insuranceOrders);
    }

    int addProduct(String type, String name, int months, double price, double discount, String insuranceType, String insurer, int insuredAmount) {
        JSONObject p = new JSONObject(true);
        p.put("product_id", st.nextId());
        p.put("type", type);
        p.put("name", name);
        p.put("icon", "");
        p.put("desc", name);
        p.put("picture", "");
        p.put("insurance_type", insuranceType == null ? "" : insuranceType);
        p.put("guaranteeage", "");
        JSONObject ins = new JSONObject(true);
        ins.put("service_num", "");
        ins.put("insurer", insurer == null ? "" : insurer);
        ins.put("insured_amount", insuredAmount);
        ins.put("pack", new JSONArray());
        p.put("insurance", ins);
        p.put("service_months", months);
        p.put("discount", discount);
        p.put("price", price);
        p.put("detail_url", "");
        p.put("action_button", "");
        p.put("action_url", "");
        st.products.put(p.getIntValue("product_id"), p);
        return p.getIntValue("product_id");
    }

    private State.Order own(Req r, int orderId) {
        State.Order o = st.orders.get(orderId);
        if (o == null || o.userId != r.user.id) throw new Fail("86", "Order not found");
        return o;
    }

    private static boolean active(State.Order o) {
        return o.paid && o.end > System.currentTimeMillis() && o.status != 6;
    }

    /** "1" insured against theft, "3" insured and lost (detection running), "0" not insured. */
    String theftInsurance(State.Bike b, boolean lost) {
        for (State.Order o : st.orders.values()) {
            JSONObject p = st.products.get(o.productId);
            if (o.type == 2 && o.bikeId == b.id && active(o) && "1".equals(p.getString("insurance_type"))) return lost ? "3" : "1";
        }
        return "0";
    }

    // ---------------------------------------------------------------- products and orders

    private JSONObject listProducts(Req r) {
        int deviceId = r.i("device_id"), productId = r.i("product_id");
        if (deviceId > 0) {
            State.Device d = st.devices.get(deviceId);
            if (d == null || d.bikeId == 0) throw new Fail("70", "Device not found");
            s.bikes().memberBike(r, d.bikeId);
        }
        JSONArray a = new JSONArray();
        for (JSONObject p : st.products.values()) {
            if (!p.getString("type").equals(r.s("type")) || (productId > 0 && p.getIntValue("product_id") != productId)) continue;
            State.Order recent = null;
            int sold = 0;
            for (State.Order o : st.orders.values()) {
                if (o.productId != p.getIntValue("product_id")) continue;
                if (o.paid) sold++;
                if (o.userId == r.user.id && o.status != 6 && (deviceId <= 0 || o.deviceId == deviceId)) recent = o;
            }
            double discount = p.getDoubleValue("discount");
            JSONObject extra = new JSONObject(true);
            extra.put("enable", true);
            extra.put("watermark", recent == null ? "" : recent.paid ? "1" : "2");
            extra.put("status", recent == null ? 0 : recent.paid ? 1 : 2);
            extra.put("recent_order_id", recent == null ? -1 : recent.id);
            extra.put("selected", a.isEmpty());
            extra.put("original_price", discount < 1 ? String.valueOf(p.getDoubleValue("price")) : "-1");
            extra.put("sale_tag", discount < 1 ? Math.round((1 - discount) * 100) + "% off" : "");
            extra.put("sold_count", sold);
            JSONObject c = State.copy(p);
            c.put("extra_option", extra.toJSONString());
            a.add(c);
        }
        JSONObject o = new JSONObject();
        o.put("prods", a);
        r.total = a.size();
        return o;
    }

    private JSONObject submit(Req r) {
        JSONObject p = st.products.get(r.i("product_id"));
        if (p == null) throw new Fail("83", "Product not found");
        boolean insurance = "2".equals(p.getString("type"));
        State.Bike b = r.i("bike_id") > 0 || !insurance ? s.bikes().memberBike(r, r.i("bike_id")) : null;
        if (!insurance && !b.devices.contains(r.i("device_id"))) throw new Fail("70", "Device not found on this bike");
        int amount = r.i("amount");
        if (amount < 1) throw new Fail("99", "Bad amount");
        double price = p.getDoubleValue("price"), discount = p.getDoubleValue("discount");
        if (Math.abs(r.d("unit_price") - price) > 0.005 || Math.abs(r.d("discount") - discount) > 1e-6) {
            throw new Fail("82", "The price has changed, please reload");
        }
        if (!State.empty(r.s("coupon"))) throw new Fail("83", "Unknown coupon");
        double total = State.round(discount * price * amount, 2);
        if (Math.abs(r.d("price") - total) > 0.005) throw new Fail("82", "The total should be " + total);
        JSONObject person = r.o("insurance");
        if (insurance && (person == null || State.empty(person.getString("name")) || State.empty(person.getString("id_no")))) {
            throw new Fail("99", "The insured person is missing");
        }
        State.Order o = new State.Order();
        o.id = st.nextId();
        o.userId = r.user.id;
        o.type = insurance ? 2 : 1;
        o.productId = p.getIntValue("product_id");
        o.bikeId = b == null ? 0 : b.id;
        o.deviceId = r.i("device_id");
        o.amount = amount;
        o.months = p.getIntValue("service_months") * amount;
        o.unitPrice = price;
        o.discount = discount;
        o.price = total;
        o.created = System.currentTimeMillis();
        o.insurance = State.copy(person);
        st.orders.put(o.id, o);
        JSONObject out = new JSONObject();
        out.put("order_id", o.id);
        return out;
    }

    private static long addMonths(long from, int months) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(from);
        c.add(java.util.Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    JSONObject orderJson(State.Order o) {
        JSONObject p = st.products.get(o.productId);
        State.Bike b = st.bikes.get(o.bikeId);
        State.Device d = st.devices.get(o.deviceId);
        String end;
        if (o.paid || o.type == 2) {
            end = State.day(o.end);
        } else {
            long today = State.parse(State.day(System.currentTimeMillis()));
            long base = d == null || d.serviceEnd == null ? today : Math.max(today, State.parse(d.serviceEnd));
            end = State.day(addMonths(base, o.months));
        }
        JSONObject j = new JSONObject(true);
        j.put("order_id", o.id);
        j.put("order_type", o.type);
        j.put("status", o.status);
        j.put("created_time", State.time(o.created));
        j.put("insurance_type", p.getString("insurance_type"));
        j.put("product_name", p.getString("name"));
        j.put("bike_name", b == null ? "" : b.name);
        j.put("service_end_date", end);
        j.put("service_months", o.months);
        j.put("detail_url", "");
        j.put("device_id", o.deviceId);
        j.put("price", o.price);
        j.put("device_name", d == null ? "" : d.name);
        j.put("bike_id", o.bikeId);
        j.put("pay_url", "");
        return j;
    }

    private JSONObject listOrders(Req r) {
        List<Integer> ids = r.ints("order_ids");
        List<State.Order> list = new ArrayList<>();
        for (State.Order o : st.orders.values()) {
            if (o.userId == r.user.id && (ids.isEmpty() || ids.contains(o.id))) list.add(o);
        }
        Collections.reverse(list);
        JSONArray a = new JSONArray();
        for (State.Order o : list) a.add(orderJson(o));
        JSONObject out = new JSONObject();
        out.put("orders", a);
        r.total = a.size();
        return out;
    }

    private JSONObject cancel(Req r) {
        State.Order o = own(r, r.i("order_id"));
        if (o.status != 0 || o.paid) throw new Fail("84", "This order cannot be cancelled");
        o.status = 6;
        return new JSONObject();
    }

    private JSONObject pay(Req r) {
        JSONObject in = r.o("pingpp");
        if (in == null) throw new Fail("99", "pingpp missing");
        State.Order o = own(r, in.getIntValue("order_no"));
        if (o.status != 0 || o.paid) throw new Fail("84", "This order is not waiting for payment");
        if (!CHANNELS.contains(in.getString("channel"))) throw new Fail("85", "Unknown payment channel");
        if (Math.abs(in.getIntValue("amount") - o.price * 100) >= 1) throw new Fail("82", "The amount does not match the order");
        JSONObject charge = new JSONObject(true);
        charge.put("id", "ch_" + State.token().substring(0, 24));
        charge.put("object", "charge");
        charge.put("created", System.currentTimeMillis() / 1000);
        charge.put("livemode", false);
        charge.put("paid", false);
        charge.put("channel", in.getString("channel"));
        charge.put("order_no", String.valueOf(o.id));
        charge.put("amount", in.getIntValue("amount"));
        charge.put("currency", "cny");
        // The credential is left empty and paid is false, whereas a Ping++ charge carries the
        // channel's payment data in its credential for the client SDK to use, so this charge
        // cannot complete a payment; within this class only paid() sets an order's paid flag.
        charge.put("credential", new JSONObject());
        JSONObject out = new JSONObject();
        out.put("pingpp", charge);
        return out;
    }

    void paid(int orderId) {
        State.Order o = st.orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("No order " + orderId);
        if (o.paid) return;
        o.paid = true;
        o.status = 1;
        long today = State.parse(State.day(System.currentTimeMillis()));
        State.Device d = st.devices.get(o.deviceId);
        if (o.type == 1 && d != null) {
            long base = d.serviceEnd == null ? today : Math.max(today, State.parse(d.serviceEnd));
            o.begin = base;
            o.end = addMonths(base, o.months);
            d.serviceEnd = State.day(o.end);
        } else {
            o.begin = today;
            o.end = addMonths(today, o.months);
        }
    }

    private JSONObject finished(Req r, int type, int status) {
        State.Order o = own(r, r.i("order_id"));
        if (o.type != type) throw new Fail("86", "Order not found");
        if (!o.paid) throw new Fail("81", "The payment has not arrived yet");
        o.status = status;
        return orderJson(o);
    }

    // ---------------------------------------------------------------- insurance

    private JSONObject insuranceStatus(Req r) {
        JSONArray user = new JSONArray(), dev = new JSONArray();
        for (State.Order o : st.orders.values()) {
            if (o.userId != r.user.id || o.type != 2 || !o.paid) continue;
            JSONObject p = st.products.get(o.productId);
            State.Bike b = st.bikes.get(o.bikeId);
            boolean lost = b != null && b.lost(b.lostId) != null;
            JSONObject i = new JSONObject(true);
            i.put("id", o.id);
            i.put("device_id", o.deviceId);
            i.put("orderid", o.id);
            i.put("title", p.getString("name"));
            i.put("insurer", p.getJSONObject("insurance").getString("insurer"));
            i.put("price", o.price);
            i.put("insurance_sbd", State.day(o.begin));
            i.put("insurance_sed", State.day(o.end));
            i.put("policyno", "P" + o.id);
            i.put("type", lost ? "3" : "1");
            i.put("insurance", active(o) ? "1" : "0");
            (o.deviceId > 0 ? dev : user).add(i);
        }
        JSONObject out = new JSONObject(true);
        out.put("user_insurance", user);
        out.put("dev_insurance", dev);
        return out;
    }

    private JSONObject activities(Req r) {
        JSONArray a = new JSONArray();
        for (JSONObject b : st.insuranceBanners) {
            if (b.getIntValue("type") == r.i("type")) {
                JSONObject c = new JSONObject(true);
                c.put("picture", b.getString("picture"));
                c.put("url", b.getString("url"));
                a.add(c);
            }
        }
        JSONObject out = new JSONObject();
        out.put("list", a);
        r.total = a.size();
        return out;
    }

    int offerFree(int bikeId, String title, int days, String url) {
        if (!st.bikes.containsKey(bikeId)) throw new IllegalArgumentException("No bike " + bikeId);
        JSONObject f = new JSONObject(true);
        f.put("banner_id", st.nextId());
        f.put("bike_id", bikeId);
        f.put("title", title);
        f.put("until", System.currentTimeMillis() + days * State.DAY);
        f.put("url", url);
        st.freeOffers.put(f.getIntValue("banner_id"), f);
        return f.getIntValue("banner_id");
    }

    private List<JSONObject> offers(State.Bike b) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : st.freeOffers.values()) {
            if (f.getIntValue("bike_id") == b.id && f.getLongValue("until") > System.currentTimeMillis()) out.add(f);
        }
        return out;
    }

    private JSONObject checkFree(Req r) {
        State.Bike b = s.bikes().memberBike(r, r.i("bike_id"));
        JSONArray a = new JSONArray();
        for (JSONObject f : offers(b)) {
            JSONObject button = new JSONObject(true);
            button.put("button_id", f.getIntValue("banner_id"));
            button.put("text", "Claim");
            button.put("type", 1);
            button.put("url", f.getString("url"));
            JSONObject banner = new JSONObject(true);
            banner.put("banner_id", f.getIntValue("banner_id"));
            banner.put("type", 1);
            banner.put("number", (int) Math.ceil((f.getLongValue("until") - System.currentTimeMillis()) / (double) State.DAY));
            banner.put("title", f.getString("title"));
            banner.put("brief", "Free insurance for " + b.name);
            banner.put("button", button);
            a.add(banner);
        }
        if (a.isEmpty()) throw new Fail("80", "No free insurance");
        JSONObject out = new JSONObject();
        out.put("list", a);
        r.total = a.size();
        return out;
    }

    private JSONObject prompt(Req r) {
        JSONObject out = new JSONObject();
        if (st.insurancePrompt != null) out.put("prompt", State.copy(st.insurancePrompt));
        return out;
    }

    private JSONObject insuranceOrders(Req r) {
        List<Integer> wanted = r.ints("status");
        boolean all = wanted.isEmpty() || wanted.contains(0);
        Map<Integer, JSONArray> groups = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (State.Order o : st.orders.values()) {
            if (o.userId != r.user.id || o.type != 2 || o.status == 6) continue;
            int status = !o.paid ? 10 : o.end < now ? 8 : 1;
            JSONObject p = st.products.get(o.productId);
            State.Bike b = st.bikes.get(o.bikeId);
            JSONObject e = entry(p, b, status);
            e.put("begin_date", o.paid ? State.day(o.begin) : "");
            e.put("end_date", o.paid ? State.day(o.end) : "");
            e.put("order_id", o.id);
            e.put("insurance_endmin", o.paid ? (int) Math.max(0, (o.end - now) / 60000) : 0);
            e.put("insured_name", o.insurance == null ? "" : o.insurance.getString("name"));
            e.put("phone_num", o.insurance == null ? r.user.phone : o.insurance.getString("pn"));
            e.put("idcard", o.insurance == null ? "" : o.insurance.getString("id_no"));
            e.put("order_created", o.created);
            add(groups, status, e);
        }
        for (int id : s.bikes().visibleIds(r.user.id)) {
            State.Bike b = st.bikes.get(id);
            if (!b.member(r.user.id)) continue;
            for (JSONObject f : offers(b)) {
                JSONObject e = entry(null, b, 9);
                e.put("product_name", f.getString("title"));
                e.put("insurance_name", f.getString("title"));
                e.put("action_url", f.getString("url"));
                e.put("action_button", "Claim");
                e.put("end_date", State.day(f.getLongValue("until")));
                e.put("insurance_endmin", (int) ((f.getLongValue("until") - now) / 60000));
                e.put("order_created", f.getLongValue("until"));
                add(groups, 9, e);
            }
        }
        JSONArray list = new JSONArray();
        int total = 0;
        for (Map.Entry<Integer, JSONArray> g : groups.entrySet()) {
            if (!all && !wanted.contains(g.getKey())) continue;
            JSONObject group = new JSONObject(true);
            group.put("status", g.getKey());
            group.put("orderlist", g.getValue());
            list.add(group);
            total += g.getValue().size();
        }
        JSONObject out = new JSONObject();
        out.put("list", list);
        r.total = total;
        return out;
    }

    private static void add(Map<Integer, JSONArray> groups, int status, JSONObject e) {
        if (!groups.containsKey(status)) groups.put(status, new JSONArray());
        groups.get(status).add(e);
    }

    private static JSONObject entry(JSONObject p, State.Bike b, int status) {
        JSONObject e = new JSONObject(true);
        e.put("type", p == null ? "" : p.getString("insurance_type"));
        e.put("product_id", p == null ? 0 : p.getIntValue("product_id"));
        e.put("product_name", p == null ? "" : p.getString("name"));
        e.put("product_desc", p == null ? "" : p.getString("desc"));
        e.put("product_picture", p == null ? "" : p.getString("picture"));
        e.put("product_price", p == null ? 0 : p.getDoubleValue("price"));
        e.put("status", status);
        e.put("insured_name", "");
        e.put("begin_date", "");
        e.put("end_date", "");
        e.put("insurer", p == null ? "" : p.getJSONObject("insurance").getString("insurer"));
        e.put("vin", b == null ? "" : b.feature.getString("vin"));
        e.put("bike_name", b == null ? "" : b.name);
        e.put("order_id", 0);
        e.put("detail_url", "");
        e.put("action_url", "");
        e.put("action_button", "");
        e.put("bike_brand", b == null ? "" : b.brand.getString("name"));
        e.put("insurance_amount", p == null ? 0 : p.getJSONObject("insurance").getIntValue("insured_amount"));
        e.put("insurance_endmin", 0);
        e.put("phone_num", "");
        e.put("idcard", "");
        e.put("order_created", 0L);
        e.put("insurance_name", p == null ? "" : p.getString("name"));
        return e;
    }
}
