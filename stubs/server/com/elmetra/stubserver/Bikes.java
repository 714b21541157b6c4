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
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Bikes, their devices and users, runtime and tracks, security, lost reports, firmware, battery. */
final class Bikes {
    private static final List<Integer> LEVELS = Arrays.asList(3, 2, 1, -1, 9);
    private static final long TRIP_GAP = 10 * 60 * 1000L;
    private final StubServer s;
    private final State st;

    Bikes(StubServer s) {
        this.s = s;
        this.st = s.st;
    }

    void register(Map<String, Route> r) {
        r.put("bike/getbikelist", this::bikeList);
        r.put("bike/getbikeruntime", this::runtimes);
        r.put("bike/getbiketrack", this::track);
        r.put("bike/securitysetting", this::securitySetting);
        r.put("bike/getsecurityscore", this::securityScore);
        r.put("bike/listdevmsg", this::deviceMessages);
        r.put("bike/bikeusagesummarydaily", this::usageSummary);
        r.put("bike/adddevice", q -> bind(q, q.i("bike_id"), st.deviceByCode(q.s("qr"))));
        r.put("bike/scanningbind", q -> bind(q, q.i("bike_id"), st.devices.get(q.i("device_id"))));
        r.put("bike/checkbind", this::checkBind);
        r.put("bike/changelocator", this::changeLocator);
        r.put("bike/readddevice", this::rebind);
        r.put("bike/deletedevice", this::deleteDevice);
        r.put("bike/deletebike", this::deleteBike);
        r.put("bike/deletebikeuser", this::deleteBikeUser);
        r.put("bike/getbikebrands", this::brands);
        r.put("bike/updatebikeseq", this::sort);
        r.put("bike/grantdevprivs", this::grant);
        r.put("bike/addbike", this::addBike);
        r.put("bike/updatebikeprofile", this::updateProfile);
        r.put("bike/getbikefeature", q -> featureJson(memberBike(q, q.i("bike_id"))));
        r.put("bike/setbikefeature", this::setMaxSpeed);
        r.put("bike/setbikecover", this::setCover);
        r.put("bike/getbikeusers", q -> usersJson(memberBike(q, q.i("bike_id"))));
        r.put("bike/controllerlock", this::controllerLock);
        r.put("bike/operatealertor", this::operateAlertor);
        r.put("bike/setalertorsound", this::alarmSound);
        r.put("bike/ignoresamepush", this::ignoreSamePush);
        r.put("bike/ignoreorfind", this::ignoreOrFind);
        r.put("bike/setsamepushignore", q -> security(q, "ignore_notify_time", q.i("ignore_notify_time")));
        r.put("bike/setaccnotify", q -> security(q, "acc_on_notify", q.i("notify") == 1 ? 1 : 0));
        r.put("bike/setwxnotify", this::wxNotify);
        r.put("bike/setphonenotify", this::phoneNotify);
        r.put("bike/sharebikelost", this::shareLost);
        r.put("bike/rebootlocator", this::reboot);
        r.put("bike/checklocatorreboot", this::checkReboot);
        r.put("bike/reportbikelost", this::reportLost);
        r.put("bike/getbikelostrecord", q -> lostJson(memberBike(q, q.i("bike_id")), q.ints("lostid")));
        r.put("bike/getfindlostrecord", this::findRecords);
        r.put("bike/delfindlostrecord", this::deleteFindRecord);
        r.put("bike/addfindlostrecord", this::addFindRecord);
        r.put("bike/endfindlost", this::endLost);
        r.put("bike/checkdevicefirm", this::checkFirmware);
        r.put("bike/confirmdevicefirmupgrade", this::confirmUpgrade);
        r.put("warn/testnotify", this::testNotify);
        r.put("social/getshare", this::share);
        r.put("battery/getbattery", this::battery);
    }

    // ---------------------------------------------------------------- lookups

    List<Integer> visibleIds(final int userId) {
        List<State.Bike> list = new ArrayList<>();
        for (State.Bike b : st.bikes.values()) {
            State.Rel rel = b.rels.get(userId);
            if (b.owner == userId || (rel != null && rel.status != 4)) list.add(b);
        }
        Collections.sort(list, new Comparator<State.Bike>() {
            @Override
            public int compare(State.Bike a, State.Bike b) {
                int x = a.seq.containsKey(userId) ? a.seq.get(userId) : Integer.MAX_VALUE;
                int y = b.seq.containsKey(userId) ? b.seq.get(userId) : Integer.MAX_VALUE;
                return x != y ? Integer.compare(x, y) : Integer.compare(a.id, b.id);
            }
        });
        List<Integer> ids = new ArrayList<>();
        for (State.Bike b : list) ids.add(b.id);
        return ids;
    }

    /** A bike the caller owns or uses, or a pending request of the caller. */
    State.Bike visibleBike(Req r, int id) {
        State.Bike b = st.bikes.get(id);
        if (b == null || !visibleIds(r.user.id).contains(id)) throw new Fail("70", "Bike not found");
        return b;
    }

    State.Bike memberBike(Req r, int id) {
        State.Bike b = visibleBike(r, id);
        if (!b.member(r.user.id)) throw new Fail("18", "Waiting for the owner's approval");
        return b;
    }

    private State.Bike ownBike(Req r, int id) {
        State.Bike b = memberBike(r, id);
        if (b.owner != r.user.id) throw new Fail("35", "Only the bike's owner can do this");
        return b;
    }

    private State.Device bikeDevice(State.Bike b, int deviceId) {
        if (!b.devices.contains(deviceId)) throw new Fail("70", "Device not found on this bike");
        return st.devices.get(deviceId);
    }

    State.Device main(State.Bike b) {
        State.Device first = null;
        for (int id : b.devices) {
            State.Device d = st.devices.get(id);
            if (d.main == 1) return d;
            if (first == null) first = d;
        }
        return first;
    }

    private State.Device alertor(State.Bike b) {
        for (int id : b.devices) {
            State.Device d = st.devices.get(id);
            if (d.func.getJSONObject("alertor").getIntValue("remote_ctrl") == 1) return d;
        }
        return null;
    }

    private static void online(State.Device d) {
        if (!d.online) throw new Fail("20", "The device is offline");
    }

    private boolean lost(State.Bike b) {
        State.Device m = main(b);
        return m != null && m.security.getIntValue("mode") == 8;
    }

    // ---------------------------------------------------------------- JSON views

    JSONObject bikeJson(State.Bike b, int viewer) {
        boolean member = b.member(viewer);
        JSONObject o = new JSONObject(true);
        o.put("bike_id", b.id);
        o.put("user_id", b.owner);
        o.put("is_master", b.owner == viewer ? "1" : "0");
        o.put("state", member ? 1 : 3);
        o.put("name", b.name);
        o.put("bike_type", b.type);
        o.put("bike_seq", b.seq.containsKey(viewer) ? b.seq.get(viewer) : 0);
        o.put("created_time", b.created);
        o.put("lost_count", b.lostCount);
        o.put("lost_id", b.lostId);
        o.put("max_speed", b.maxSpeed);
        o.put("add_url", b.addUrl);
        o.put("user_count", 1 + count(b, 3));
        o.put("brand", State.copy(b.brand));
        o.put("model", State.copy(b.model));
        JSONObject f = State.copy(b.feature);
        f.put("name", b.name);
        f.put("integrity", integrity(b.feature));
        o.put("feature", f);
        JSONArray devices = new JSONArray();
        if (member) for (int id : b.devices) devices.add(deviceJson(st.devices.get(id)));
        o.put("devices", devices);
        return o;
    }

    private static int count(State.Bike b, int status) {
        int n = 0;
        for (State.Rel r : b.rels.values()) if (r.status == status) n++;
        return n;
    }

    JSONObject deviceJson(State.Device d) {
        JSONObject o = new JSONObject(true);
        o.put("device_id", d.id);
        o.put("type", d.type);
        o.put("model_id", d.modelId);
        o.put("state", d.state);
        o.put("main_device", d.main);
        o.put("name", d.name);
        o.put("sn", d.sn);
        o.put("qr", d.qr);
        o.put("pcb", d.pcb);
        o.put("comm_mode", d.commMode);
        o.put("warranty", d.warranty);
        o.put("origin_firm", d.originFirm);
        o.put("firm", d.firm);
        o.put("model_type_id", d.modelTypeId);
        o.put("func", State.copy(d.func));
        JSONObject sec = State.copy(d.security);
        JSONObject phone = sec.getJSONObject("phone_notify");
        phone.put("caller_num", st.callerNum);
        phone.put("caller_name", st.callerName);
        o.put("security", sec);
        o.put("service", service(d));
        return o;
    }

    private static JSONObject service(State.Device d) {
        long today = State.parse(State.day(System.currentTimeMillis()));
        JSONObject o = new JSONObject(true);
        o.put("activated_date", d.activated == null ? "" : d.activated);
        o.put("binded_date", d.binded == null ? "" : d.binded);
        o.put("binded_days", d.binded == null ? 0 : (int) ((today - State.parse(d.binded)) / State.DAY));
        o.put("end_date", d.serviceEnd == null ? "" : d.serviceEnd);
        o.put("left_days", d.serviceEnd == null ? 0 : (int) Math.round((State.parse(d.serviceEnd) - today) / (double) State.DAY));
        return o;
    }

    private static int integrity(JSONObject f) {
        String[] keys = {"color", "plate_number", "vin", "motor_number", "other_feature"};
        int n = 0;
        for (String k : keys) if (!State.empty(f.getString(k))) n++;
        if (f.getIntValue("type") > 0) n++;
        JSONArray p = f.getJSONArray("pictures");
        if (p != null && !p.isEmpty()) n++;
        return n * 100 / (keys.length + 2);
    }

    private JSONObject featureJson(State.Bike b) {
        JSONObject o = State.copy(b.feature);
        o.put("integrity", integrity(b.feature));
        return o;
    }

    JSONObject usersJson(State.Bike b) {
        JSONArray users = new JSONArray(), auditing = new JSONArray();
        users.add(userJson(b, b.owner, null));
        for (Map.Entry<Integer, State.Rel> e : b.rels.entrySet()) {
            if (e.getValue().status == 3) users.add(userJson(b, e.getKey(), e.getValue()));
            if (e.getValue().status == 2) auditing.add(userJson(b, e.getKey(), e.getValue()));
        }
        JSONObject o = new JSONObject(true);
        o.put("bikeusers", users);
        o.put("auditing", auditing);
        return o;
    }

    private JSONObject userJson(State.Bike b, int userId, State.Rel rel) {
        State.User u = st.users.get(userId);
        JSONObject o = new JSONObject(true);
        o.put("user_id", userId);
        o.put("account", u.phone);
        for (String k : new String[]{"nick_name", "real_name", "icon", "gender", "birthday", "id_card_no", "location"}) {
            o.put(k, u.info.getString(k));
        }
        String note = b.comments.get(userId);
        o.put("comment", note == null ? "" : note);
        o.put("is_master", rel == null ? "1" : "0");
        o.put("phone_num", u.phone);
        o.put("ub_status", rel == null ? "3" : String.valueOf(rel.status));
        o.put("reg_time", State.time(u.regTime));
        o.put("created_time", State.time(rel == null ? b.created : rel.created));
        o.put("integrity", Users.integrity(u));
        return o;
    }

    JSONObject deviceRuntime(State.Device d) {
        JSONObject o = new JSONObject(true);
        o.put("device_id", d.id);
        o.put("longi", d.lon);
        o.put("lati", d.lat);
        o.put("loc_desc", d.locDesc);
        o.put("loc_time", State.time(d.locTime));
        o.put("gps_level", d.gps);
        o.put("bs_level", d.bs);
        o.put("acc", d.acc);
        o.put("batt_vol", d.battVol);
        o.put("device_batt_vol", d.devBattVol);
        o.put("bs_longi", d.bsLon);
        o.put("bs_lati", d.bsLat);
        o.put("bs_loc_desc", d.bsDesc);
        o.put("bs_loc_time", State.time(d.bsTime));
        return o;
    }

    private JSONObject runtime(State.Bike b) {
        State.Device m = main(b), al = alertor(b), batt = null;
        for (int id : b.devices) {
            State.Device d = st.devices.get(id);
            if (d.soc >= 0 && (batt == null || d == m)) batt = d;
        }
        JSONObject o = new JSONObject(true);
        o.put("bike_id", b.id);
        o.put("longi", m == null ? 0 : m.lon);
        o.put("lati", m == null ? 0 : m.lat);
        o.put("loc_desc", m == null ? "" : m.locDesc);
        o.put("loc_time", m == null ? "" : State.time(Math.max(m.locTime, m.bsTime)));
        o.put("gps_level", m == null ? 0 : m.gps);
        o.put("bs_level", m == null ? 0 : m.bs);
        o.put("acc", m == null ? 0 : m.acc);
        o.put("batt_vol", batt == null ? 0 : batt.battVol);
        o.put("device_batt_vol", m == null ? 0 : m.devBattVol);
        o.put("batt_soc", batt == null ? 0 : batt.soc / 100); // the app reads a fraction (0.57 = 57 %)
        o.put("expected_distance", batt == null ? 0 : batt.range);
        o.put("compute", batt == null ? 0 : 1);
        o.put("controller_status", m == null ? 0 : m.controller);
        o.put("fault_code", m == null ? "" : m.fault);
        o.put("gps_conn_mode", 0);
        JSONObject alert = new JSONObject(true);
        alert.put("acc", al == null ? -1 : al.alertAcc);
        alert.put("security", al == null ? -1 : al.alertSec);
        o.put("alertor_status", alert);
        String insured = s.commerce().theftInsurance(b, lost(b));
        o.put("theft_insurance", insured);
        State.Lost open = b.lost(b.lostId);
        o.put("detection_begin_date", "3".equals(insured) && open != null ? State.day(open.reportTime) : "");
        JSONArray devices = new JSONArray();
        for (int id : b.devices) devices.add(deviceRuntime(st.devices.get(id)));
        o.put("device_runtimes", devices);
        return o;
    }

    /** The device carries out pending commands between two runtime reads. */
    private static void settle(State.Device d) {
        if (!d.online) return;
        if (d.alertSec == 1) d.alertSec = 2;
        if (d.alertSec == 3) d.alertSec = 4;
        if (d.alertAcc == 1) {
            d.alertAcc = 2;
            d.acc = 1;
        }
        if (d.alertAcc == 3) {
            d.alertAcc = 4;
            d.acc = 0;
        }
        if (d.controller == 1) d.controller = 2;
        if (d.controller == 3) d.controller = 0;
    }

    // ---------------------------------------------------------------- devices from outside

    State.Device registerDevice(String sn, String qr, String model, int modelTypeId, boolean remoteCtrl, boolean remotePower) {
        if (st.deviceByCode(sn) != null || st.deviceByCode(qr) != null) throw new IllegalArgumentException("Device already registered: " + sn);
        State.Device d = new State.Device();
        d.id = st.nextId();
        d.sn = sn;
        d.qr = qr == null ? sn : qr;
        d.model = model;
        d.name = model;
        if (!st.deviceModels.containsKey(model)) st.deviceModels.put(model, st.nextId());
        d.modelId = st.deviceModels.get(model);
        d.modelTypeId = modelTypeId;
        JSONObject alertor = new JSONObject(true);
        alertor.put("remote_ctrl", remoteCtrl ? 1 : 0);
        int[] funcs = new int[10];
        Arrays.fill(funcs, remoteCtrl ? 1 : 0);
        alertor.put("remote_ctrl_func", funcs);
        alertor.put("switch", remoteCtrl ? 1 : 0);
        alertor.put("version", "");
        JSONObject sound = new JSONObject(true);
        sound.put("enable", remoteCtrl ? 1 : 0);
        // an entry for each function of the unit, as the app names them (disarm, arm, find the bike, low and high
        // alarm: func 1-5), all at the standard tone (sound 2) until bike/setalertorsound sets another
        JSONArray sounds = new JSONArray();
        for (int f = 1; remoteCtrl && f <= 5; f++) {
            JSONObject e = new JSONObject(true);
            e.put("func", f);
            e.put("sound", 2);
            sounds.add(e);
        }
        sound.put("sounds", sounds);
        alertor.put("alertor_sound", sound);
        d.func = new JSONObject(true);
        d.func.put("controller_key", "");
        d.func.put("alertor", alertor);
        d.func.put("remote_power", remotePower ? 1 : 0);
        d.security = defaultSecurity();
        st.devices.put(d.id, d);
        return d;
    }

    private static JSONObject defaultSecurity() {
        JSONObject sec = new JSONObject(true);
        sec.put("mode", 2);
        sec.put("acc_on_notify", 0);
        sec.put("ignore_notify_time", 0);
        JSONObject wx = new JSONObject(true);
        wx.put("switch", 0);
        wx.put("nick_name", "");
        wx.put("label", "");
        sec.put("wx_notify", wx);
        JSONObject phone = new JSONObject(true);
        phone.put("switch", 0);
        phone.put("caller_name", "");
        phone.put("caller_num", "");
        phone.put("callee_num", "");
        phone.put("label", "");
        phone.put("used", 0);
        phone.put("month_limit", 30);
        sec.put("phone_notify", phone);
        return sec;
    }

    void position(State.Device d, double lat, double lon, String desc, long ts, double speed) {
        State.Point p = new State.Point();
        p.ts = ts;
        p.lat = lat;
        p.lon = lon;
        p.desc = desc == null ? "" : desc;
        State.Point prev = null;
        for (State.Point q : d.track) if (q.ts < ts && (prev == null || q.ts > prev.ts)) prev = q;
        if (prev != null) {
            p.heading = heading(prev, p);
            if (speed < 0 && ts - prev.ts <= TRIP_GAP) speed = distance(prev, p) / ((ts - prev.ts) / 3600000.0);
        }
        p.speed = speed < 0 || Double.isInfinite(speed) || Double.isNaN(speed) ? 0 : State.round(speed, 1);
        d.track.add(p);
        Collections.sort(d.track, (a, b) -> Long.compare(a.ts, b.ts));
        if (ts >= d.locTime) {
            d.lat = lat;
            d.lon = lon;
            d.locDesc = p.desc;
            d.locTime = ts;
            d.gps = 4;
        }
        State.Bike b = st.bikes.get(d.bikeId);
        if (b != null && b.lost(b.lostId) != null && b.lost(b.lostId).status == 1) {
            find(b.lost(b.lostId), 3, "Position " + p.desc + " (" + lat + ", " + lon + ")", null);
        }
    }

    void acc(State.Device d, boolean on) {
        d.acc = on ? 1 : 0;
        d.alertAcc = on ? 2 : 4;
        State.Bike b = st.bikes.get(d.bikeId);
        if (b == null) return;
        State.Lost l = b.lost(b.lostId);
        if (l != null && l.status == 1) find(l, on ? 1 : 2, on ? "ACC switched on" : "ACC switched off", null);
        if (on && d.security.getIntValue("acc_on_notify") == 1) alarm(d, "09", "ACC switched on");
    }

    void alarm(State.Device d, String code, String text) {
        JSONObject m = new JSONObject(true);
        m.put("type", code);
        m.put("title", "Alarm " + code);
        m.put("msg", text);
        m.put("ts", System.currentTimeMillis());
        d.msgs.add(m);
        State.Bike b = st.bikes.get(d.bikeId);
        if (b == null) return;
        for (Map.Entry<String, Long> e : b.ignoreUntil.entrySet()) {
            if (e.getKey().startsWith(code) && e.getValue() > System.currentTimeMillis()) return;
        }
        JSONObject addval = new JSONObject();
        addval.put("devid", d.id);
        for (State.User u : st.users.values()) {
            if (b.member(u.id)) s.push(u, code, b.id, "Alarm", text, addval, 1);
        }
    }

    void upgradeProgress(State.Device d, int state) {
        if (state == 3 || state == 4) {
            if (d.fwState >= 2) d.fwState = state;
            return;
        }
        if (d.fwState < 2) return;
        JSONObject h = new JSONObject(true);
        h.put("device_id", d.id);
        h.put("upgrade_id", d.upgradeId);
        h.put("from_firm", d.firm);
        h.put("to_firm", d.latestFirm);
        h.put("result", state == 0 ? 1 : 0);
        h.put("reason", state == 0 ? 1 : 6); // as upgrade_his reasons read: 1 done, 6 failed
        h.put("begin_time", d.upgradeBegin);
        h.put("end_time", System.currentTimeMillis());
        d.upgradeHis.add(0, h);
        if (state == 0) {
            d.firm = d.latestFirm;
            d.fwState = 0;
        } else {
            d.fwState = 1;
        }
    }

    // ---------------------------------------------------------------- list, runtime, track

    private JSONObject bikeList(Req r) {
        List<Integer> wanted = r.ints("bike_ids");
        JSONArray a = new JSONArray();
        for (int id : visibleIds(r.user.id)) {
            if (wanted.isEmpty() || wanted.contains(id)) a.add(bikeJson(st.bikes.get(id), r.user.id));
        }
        JSONObject o = new JSONObject();
        o.put("bikes", a);
        r.total = a.size();
        return o;
    }

    private JSONObject runtimes(Req r) {
        List<Integer> wanted = r.ints("bike_ids");
        JSONArray a = new JSONArray();
        List<State.Bike> read = new ArrayList<>();
        for (int id : visibleIds(r.user.id)) {
            State.Bike b = st.bikes.get(id);
            if ((wanted.isEmpty() || wanted.contains(id)) && b.member(r.user.id)) {
                a.add(runtime(b));
                read.add(b);
            }
        }
        for (State.Bike b : read) for (int id : b.devices) settle(st.devices.get(id));
        JSONObject o = new JSONObject();
        o.put("runtime", a);
        r.total = a.size();
        return o;
    }

    private List<State.Point> points(State.Bike b, long from, long to) {
        List<State.Point> out = new ArrayList<>();
        State.Device m = main(b);
        if (m != null) for (State.Point p : m.track) if (p.ts >= from && p.ts <= to) out.add(p);
        return out;
    }

    private static long[] range(Req r) {
        long from = State.parse(r.s("begin_time")), to = State.parse(r.s("end_time"));
        if (from < 0 || to < 0) throw new Fail("99", "Bad time range");
        return new long[]{from, to + 999}; // the end second is whole: points keep their milliseconds
    }

    private JSONObject track(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        long[] t = range(r);
        List<State.Point> pts = points(b, t[0], t[1]);
        State.Device m = main(b);
        JSONArray loc = new JSONArray();
        double dist = 0, over = 0;
        int max = 0;
        for (int i = 0; i < pts.size(); i++) {
            State.Point p = pts.get(i);
            JSONObject o = new JSONObject(true);
            o.put("longi", p.lon);
            o.put("lati", p.lat);
            o.put("desc", p.desc);
            o.put("ts", State.time(p.ts));
            o.put("bssignal", m.bs);
            o.put("controllerstatus", m.controller);
            o.put("speed", p.speed);
            o.put("heading", p.heading);
            o.put("gpssvs", 8);
            o.put("faultcode", m.fault);
            loc.add(o);
            max = Math.max(max, (int) Math.round(p.speed));
            if (i > 0 && p.ts - pts.get(i - 1).ts <= TRIP_GAP) {
                double step = distance(pts.get(i - 1), p);
                dist += step;
                if (b.maxSpeed > 0 && p.speed > b.maxSpeed) over += step;
            }
        }
        JSONObject sum = new JSONObject(true);
        sum.put("addr_b", pts.isEmpty() ? "" : pts.get(0).desc);
        sum.put("addr_e", pts.isEmpty() ? "" : pts.get(pts.size() - 1).desc);
        sum.put("distance", State.round(dist, 2));
        sum.put("time", pts.size() < 2 ? 0 : (int) ((pts.get(pts.size() - 1).ts - pts.get(0).ts) / 1000));
        sum.put("begin_time", pts.isEmpty() ? r.s("begin_time") : State.time(pts.get(0).ts));
        sum.put("end_time", pts.isEmpty() ? r.s("end_time") : State.time(pts.get(pts.size() - 1).ts));
        sum.put("max_speed", max);
        sum.put("over_speed_dis", State.round(over, 2));
        JSONObject o = new JSONObject(true);
        o.put("loc", loc);
        o.put("summary", sum);
        r.total = loc.size();
        return o;
    }

    static double distance(State.Point a, State.Point b) {
        double rad = Math.PI / 180, dLat = (b.lat - a.lat) * rad, dLon = (b.lon - a.lon) * rad;
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static double heading(State.Point a, State.Point b) {
        double deg = Math.toDegrees(Math.atan2(b.lon - a.lon, b.lat - a.lat));
        return State.round(deg < 0 ? deg + 360 : deg, 1);
    }

    /** Rides: runs of track points with no gap over ten minutes. */
    private List<List<State.Point>> trips(State.Bike b, long from, long to) {
        List<List<State.Point>> trips = new ArrayList<>();
        List<State.Point> cur = new ArrayList<>();
        for (State.Point p : points(b, from, to)) {
            if (!cur.isEmpty() && p.ts - cur.get(cur.size() - 1).ts > TRIP_GAP) {
                if (cur.size() > 1) trips.add(cur);
                cur = new ArrayList<>();
            }
            cur.add(p);
        }
        if (cur.size() > 1) trips.add(cur);
        return trips;
    }

    private static JSONObject tripMsg(List<State.Point> t) {
        double dist = 0, max = 0;
        for (int i = 1; i < t.size(); i++) dist += distance(t.get(i - 1), t.get(i));
        for (State.Point p : t) max = Math.max(max, p.speed);
        long secs = (t.get(t.size() - 1).ts - t.get(0).ts) / 1000;
        JSONObject m = new JSONObject(true);
        m.put("begintime", State.time(t.get(0).ts));
        m.put("endtime", State.time(t.get(t.size() - 1).ts));
        m.put("road", t.get(0).desc);
        m.put("area", t.get(t.size() - 1).desc);
        m.put("distance", State.round(dist, 1));
        m.put("time", secs);
        m.put("speed", secs == 0 ? 0 : State.round(dist / (secs / 3600.0), 1));
        m.put("maxspeed", (int) Math.round(max));
        return m;
    }

    private JSONObject deviceMessages(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        long[] t = range(r);
        List<JSONObject> items = new ArrayList<>();
        for (List<State.Point> trip : trips(b, t[0], t[1])) {
            JSONObject m = new JSONObject(true);
            m.put("type", "50");
            m.put("title", "Ride");
            m.put("msg", tripMsg(trip).toJSONString());
            m.put("ts", trip.get(0).ts);
            items.add(m);
        }
        for (int id : b.devices) {
            for (JSONObject m : st.devices.get(id).msgs) {
                long ts = m.getLongValue("ts");
                if (ts >= t[0] && ts <= t[1]) items.add(State.copy(m));
            }
        }
        Collections.sort(items, (x, y) -> x.getLongValue("ts") != y.getLongValue("ts")
                ? Long.compare(x.getLongValue("ts"), y.getLongValue("ts"))
                : Boolean.compare(!"50".equals(x.getString("type")), !"50".equals(y.getString("type"))));
        JSONArray a = new JSONArray();
        for (JSONObject m : items) {
            m.put("ts", State.time(m.getLongValue("ts")));
            a.add(m);
        }
        JSONObject o = new JSONObject();
        o.put("devmsg", a);
        r.total = a.size();
        return o;
    }

    private JSONObject usageSummary(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        long today = State.parse(State.day(System.currentTimeMillis()));
        JSONArray a = new JSONArray();
        for (int i = 0; i < 30; i++) {
            long from = today - i * State.DAY, to = from + State.DAY - 1;
            List<List<State.Point>> trips = trips(b, from, to);
            int alerts = 0;
            for (int id : b.devices) {
                for (JSONObject m : st.devices.get(id).msgs) {
                    long ts = m.getLongValue("ts");
                    if (ts >= from && ts <= to) alerts++;
                }
            }
            if (trips.isEmpty() && alerts == 0) continue;
            double dist = 0;
            long secs = 0;
            for (List<State.Point> t : trips) {
                JSONObject m = tripMsg(t);
                dist += m.getDoubleValue("distance");
                secs += m.getLongValue("time");
            }
            JSONObject d = new JSONObject(true);
            d.put("day", State.day(from));
            d.put("speed", secs == 0 ? 0 : State.round(dist / (secs / 3600.0), 1));
            d.put("distance", State.round(dist, 1));
            d.put("time", secs);
            d.put("ride_count", trips.size());
            d.put("alert_count", alerts);
            a.add(d);
        }
        JSONObject o = new JSONObject();
        o.put("usage_summary", a);
        r.total = a.size();
        return o;
    }

    // ---------------------------------------------------------------- security

    private JSONObject securitySetting(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Device m = main(b);
        if (m == null) throw new Fail("40", "The bike has no device");
        int mode = r.i("mode");
        if (!LEVELS.contains(mode)) throw new Fail("38", "Unknown security mode " + mode);
        if (m.security.getIntValue("mode") == 8) m.prevMode = mode;
        else m.security.put("mode", mode);
        return new JSONObject();
    }

    private JSONObject security(Req r, String key, int value) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        if (b.devices.isEmpty()) throw new Fail("40", "The bike has no device");
        for (int id : b.devices) st.devices.get(id).security.put(key, value);
        return new JSONObject();
    }

    private JSONObject wxNotify(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        if (b.devices.isEmpty()) throw new Fail("40", "The bike has no device");
        boolean on = r.i("notify") == 1;
        JSONObject wx = r.user.partner("wx", null);
        if (on && wx == null) throw new Fail("95", "Link your messaging account first");
        for (int id : b.devices) {
            JSONObject n = st.devices.get(id).security.getJSONObject("wx_notify");
            n.put("switch", on ? 1 : 0);
            n.put("nick_name", on ? wx.getString("partner_account") : "");
            n.put("label", on ? "On" : "Off");
        }
        return new JSONObject();
    }

    private JSONObject phoneNotify(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        if (b.devices.isEmpty()) throw new Fail("40", "The bike has no device");
        boolean on = r.i("notify") == 1;
        // without a number the calls go to the account's own phone (callee_num stays empty)
        if (on && !r.s("phone_num").isEmpty() && !r.s("phone_num").matches("1\\d{10}")) throw new Fail("09", "Invalid phone number");
        for (int id : b.devices) {
            JSONObject n = st.devices.get(id).security.getJSONObject("phone_notify");
            n.put("switch", on ? 1 : 0);
            if (on) n.put("callee_num", r.s("phone_num"));
            n.put("label", on ? "On" : "Off");
        }
        return new JSONObject();
    }

    private static JSONObject scoreItem(int id, String item, String text, int deduct, int cls, String button, int bonus) {
        JSONObject o = new JSONObject(true);
        o.put("item", item);
        o.put("description", text);
        o.put("checking_desc", "Checking " + item);
        o.put("item_id", id);
        o.put("parent_id", 0);
        o.put("type", 1);
        o.put("deduct", deduct);
        o.put("security_class", cls);
        JSONObject sug = new JSONObject(true);
        sug.put("description", deduct < 0 ? text : "");
        JSONArray buttons = new JSONArray();
        if (deduct < 0 && button != null) {
            JSONObject bt = new JSONObject(true);
            bt.put("text", button);
            bt.put("path", "");
            bt.put("bonus", bonus);
            bt.put("action", 1);
            buttons.add(bt);
        }
        sug.put("action_buttons", buttons);
        o.put("suggestions", sug);
        return o;
    }

    private JSONObject securityScore(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Device m = main(b);
        JSONArray a = new JSONArray();
        int mode = m == null ? 9 : m.security.getIntValue("mode");
        int sd = mode == 9 ? -20 : mode == 1 ? -10 : 0;
        a.add(scoreItem(1, "securitysetting", sd < 0 ? "The security level is low" : "Security level is fine", sd, 1, "Set to medium", -sd));
        int left = m == null ? 0 : service(m).getIntValue("left_days");
        int svc = m == null || left <= 0 ? -20 : left <= 30 ? -5 : 0;
        a.add(scoreItem(2, "serviceterm", svc < 0 ? "The tracking service ends soon or has ended" : "Tracking service is active", svc, 1, "Renew", -svc));
        int gps = m == null || m.locTime == 0 ? -10 : 0;
        a.add(scoreItem(3, "gps", gps < 0 ? "No position from the tracker yet" : "Tracker reports its position", gps, 1, null, 0));
        int fi = integrity(b.feature);
        int bp = fi < 100 ? -(100 - fi) / 10 - 1 : 0;
        a.add(scoreItem(4, "bikeprofile", bp < 0 ? "The bike profile is incomplete" : "Bike profile complete", bp, 2, "Complete", -bp));
        int ui = Users.integrity(r.user);
        int up = ui < 100 ? -5 : 0;
        a.add(scoreItem(5, "userprofile", up < 0 ? "Your profile is incomplete" : "Profile complete", up, 2, "Complete", -up));
        double soc = m == null ? -1 : m.soc;
        int bat = soc >= 0 && soc < 20 ? -5 : 0;
        a.add(scoreItem(6, "batterypower", bat < 0 ? "The battery is low" : "Battery fine", bat, 2, null, 0));
        JSONArray ranges = new JSONArray();
        String[][] texts = {{"0,59", "Your bike needs attention"}, {"60,79", "Room for improvement"}, {"80,100", "Well protected"}};
        for (String[] t : texts) {
            JSONObject g = new JSONObject(true);
            g.put("range", t[0]);
            g.put("content", t[1]);
            ranges.add(g);
        }
        JSONObject o = new JSONObject(true);
        o.put("security_scores", a);
        o.put("score_ranges", ranges);
        return o;
    }

    // ---------------------------------------------------------------- binding

    private JSONObject bindInfo(State.Device d, State.Bike b) {
        JSONObject o = new JSONObject(true);
        o.put("bike_id", b == null ? 0 : b.id);
        o.put("device_id", d == null ? 0 : d.id);
        o.put("modelid", d == null ? 0 : d.modelId);
        o.put("ownerphone", "");
        o.put("locatorname", d == null ? "" : d.name);
        o.put("channel", b == null ? "" : b.brand.getString("channel"));
        o.put("channeltheme", b == null ? "" : b.brand.getString("channel_theme"));
        o.put("logo_small", "");
        o.put("model", d == null ? "" : d.model);
        o.put("pic_small", "");
        o.put("pic_big", "");
        o.put("locmodeltype", d == null ? 0 : d.modelTypeId);
        return o;
    }

    private JSONObject bind(Req r, int bikeId, State.Device d) {
        State.User u = r.user;
        if (d == null) throw new Fail("16", "Unknown QR code", bindInfo(null, null));
        if (d.bikeId != 0) {
            State.Bike cur = st.bikes.get(d.bikeId);
            if (cur.owner == u.id) {
                if (d.state == 2) throw new Fail("07", "Waiting for the device to confirm", bindInfo(d, cur));
                throw new Fail("08", "The device is already bound to your bike " + cur.name, bindInfo(d, cur));
            }
            JSONObject info = bindInfo(d, cur);
            info.put("ownerphone", st.users.get(cur.owner).phone);
            if (cur.member(u.id)) throw new Fail("08", "You already use this bike", info);
            request(cur, u);
            throw new Fail("34", "The bike's owner has to approve", info);
        }
        if (bikeId <= 0) throw new Fail("110", "Choose the bike for this device", bindInfo(d, null));
        State.Bike b = st.bikes.get(bikeId);
        if (b == null || b.owner != u.id) throw new Fail("70", "Only the owner can add devices to this bike", bindInfo(d, null));
        attach(d, b, d.bindPending > 0);
        if (d.state == 2) throw new Fail("07", "Waiting for the device to confirm", bindInfo(d, b));
        return bindInfo(d, b);
    }

    private void request(State.Bike b, State.User u) {
        State.Rel rel = b.rels.get(u.id);
        if (rel != null && rel.status == 2) return;
        rel = new State.Rel();
        rel.status = 2;
        rel.created = System.currentTimeMillis();
        b.rels.put(u.id, rel);
        JSONObject addval = new JSONObject(true);
        addval.put("devid", b.id);
        addval.put("requestor", u.id);
        addval.put("nickname", u.info.getString("nick_name"));
        addval.put("phone", u.phone);
        s.push(st.users.get(b.owner), "61", b.id, "Share request", u.phone + " asks to use " + b.name, addval);
    }

    private void attach(State.Device d, State.Bike b, boolean pending) {
        boolean hasMain = false;
        for (int id : b.devices) if (st.devices.get(id).main == 1) hasMain = true;
        d.bikeId = b.id;
        d.main = hasMain ? 0 : 1;
        d.state = pending ? 2 : 1;
        long now = System.currentTimeMillis();
        d.binded = State.day(now);
        if (d.activated == null) d.activated = d.binded;
        if (d.serviceEnd == null) d.serviceEnd = State.day(now + 365 * State.DAY);
        if (!b.devices.contains(d.id)) b.devices.add(d.id);
    }

    private void detach(State.Device d) {
        State.Bike b = st.bikes.get(d.bikeId);
        if (b != null) {
            b.devices.remove((Integer) d.id);
            if (d.main == 1 && !b.devices.isEmpty()) st.devices.get(b.devices.get(0)).main = 1;
        }
        d.bikeId = 0;
        d.state = 0;
        d.main = 0;
        d.security = defaultSecurity();
        d.alertSec = 4;
        d.alertAcc = 4;
        d.controller = 0;
    }

    private JSONObject checkBind(Req r) {
        State.Device d = st.devices.get(r.i("device_id"));
        if (d == null || d.bikeId != r.i("bike_id")) throw new Fail("33", "Binding failed");
        memberBike(r, d.bikeId);
        if (d.state == 2) {
            if (d.bindPending > 0) {
                d.bindPending--;
                throw new Fail("07", "Waiting for the device to confirm");
            }
            d.state = 1;
        }
        return bindInfo(d, st.bikes.get(d.bikeId));
    }

    private JSONObject changeLocator(Req r) {
        State.Bike b = ownBike(r, r.i("bike_id"));
        State.Device old = bikeDevice(b, r.i("device_id"));
        State.Device d = st.deviceByCode(r.s("qr"));
        if (d == null) throw new Fail("16", "Unknown QR code", bindInfo(null, b));
        if (d.bikeId != 0) throw new Fail("08", "The new device is already bound", bindInfo(d, b));
        String end = old.serviceEnd;
        int main = old.main;
        detach(old);
        attach(d, b, false);
        if (d.serviceEnd == null || (end != null && end.compareTo(d.serviceEnd) > 0)) d.serviceEnd = end;
        if (main == 1) {
            for (int id : b.devices) st.devices.get(id).main = id == d.id ? 1 : 0;
        }
        return bindInfo(d, b);
    }

    private JSONObject rebind(Req r) {
        State.Device d = st.devices.get(r.i("device_id"));
        if (d != null && d.bikeId == r.i("bike_id") && d.bikeId != 0) {
            ownBike(r, d.bikeId);
            d.state = 1;
            d.binded = State.day(System.currentTimeMillis());
            return bindInfo(d, st.bikes.get(d.bikeId));
        }
        return bind(r, r.i("bike_id"), d);
    }

    private JSONObject deleteDevice(Req r) {
        State.Bike b = ownBike(r, r.i("bike_id"));
        detach(bikeDevice(b, r.i("device_id")));
        return new JSONObject();
    }

    private JSONObject deleteBike(Req r) {
        JSONObject info = r.o("bike_info");
        State.Bike b = visibleBike(r, info == null ? r.i("bike_id") : info.getIntValue("bike_id"));
        if (b.owner == r.user.id) {
            for (int id : new ArrayList<>(b.devices)) detach(st.devices.get(id));
            st.bikes.remove(b.id);
        } else {
            b.rels.remove(r.user.id);
            b.seq.remove(r.user.id);
        }
        return new JSONObject();
    }

    private JSONObject deleteBikeUser(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        int target = r.i("user_id");
        if (target == b.owner) throw new Fail("35", "The owner cannot be removed");
        if (r.user.id != b.owner && target != r.user.id) throw new Fail("35", "Only the bike's owner can remove other users");
        if (b.rels.remove(target) == null) throw new Fail("39", "This user does not use the bike");
        b.seq.remove(target);
        b.comments.remove(target);
        return new JSONObject();
    }

    private JSONObject grant(Req r) {
        State.Bike b = ownBike(r, r.i("bike_id"));
        State.Rel rel = b.rels.get(r.i("user_id"));
        if (rel == null || rel.status != 2) throw new Fail("39", "No pending request from this user");
        boolean yes = "1".equals(r.s("grant"));
        rel.status = yes ? 3 : 4;
        State.User u = st.users.get(r.i("user_id"));
        s.push(u, yes ? "41" : "42", b.id, yes ? "Request accepted" : "Request refused",
                "The owner " + (yes ? "accepted" : "refused") + " your request for " + b.name, null);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- bike profile

    private JSONObject brandFrom(JSONObject in) {
        JSONObject known = in == null ? null : st.brands.get(in.getIntValue("brand_id"));
        JSONObject o = new JSONObject(true);
        o.put("brand_id", known != null ? known.getIntValue("brand_id") : 0);
        for (String k : new String[]{"name", "channel", "channel_theme", "service_num"}) {
            String v = known != null ? known.getString(k) : in == null ? null : in.getString(k);
            o.put(k, v == null ? "" : v);
        }
        if (known == null && in != null && !State.empty(in.getString("service_num"))) o.put("service_num", in.getString("service_num"));
        return o;
    }

    private void mergeFeature(State.Bike b, JSONObject in) {
        if (in == null) return;
        for (String k : new String[]{"color", "plate_number", "other_feature", "vin", "motor_number"}) {
            if (in.containsKey(k)) b.feature.put(k, in.getString(k) == null ? "" : in.getString(k));
        }
        for (String k : new String[]{"type", "batt_vol", "batt_class_id"}) if (in.containsKey(k)) b.feature.put(k, in.getIntValue(k));
        if (!State.empty(in.getString("cover_picture"))) b.feature.put("cover_picture", s.storeImage(in.getString("cover_picture")));
        JSONArray pics = in.getJSONArray("pictures");
        if (pics != null) {
            JSONArray stored = new JSONArray();
            for (Object p : pics) if (p != null && !p.toString().isEmpty()) stored.add(s.storeImage(p.toString()));
            b.feature.put("pictures", stored);
        }
    }

    private JSONObject addBike(Req r) {
        JSONObject in = r.o("bike_info");
        if (in == null) throw new Fail("99", "bike_info missing");
        int id = in.getIntValue("bike_id");
        JSONObject o = new JSONObject();
        if (id > 0) {
            State.Bike b = st.bikes.get(id);
            if (b == null) throw new Fail("70", "Bike not found");
            o.put("bike_info", bikeJson(b, r.user.id));
            if (b.member(r.user.id)) return o;
            request(b, r.user);
            o.put("ownerphone", st.users.get(b.owner).phone);
            throw new Fail("34", "The bike's owner has to approve", o);
        }
        State.Bike b = new State.Bike();
        b.id = st.nextId();
        b.owner = r.user.id;
        b.name = State.empty(in.getString("name")) ? "My bike" : in.getString("name");
        b.type = in.getIntValue("bike_type");
        b.created = System.currentTimeMillis();
        b.addUrl = s.getHost() + "bind/bike/" + b.id;
        b.brand = brandFrom(in.getJSONObject("brand"));
        b.model = new JSONObject(true);
        b.model.put("model_id", 0);
        b.model.put("name", "");
        b.model.put("pic_big", "");
        b.model.put("pig_small", "");
        for (String k : new String[]{"color", "plate_number", "other_feature", "vin", "motor_number", "cover_picture"}) b.feature.put(k, "");
        b.feature.put("pictures", new JSONArray());
        b.feature.put("type", b.type == 1 ? 6 : 0);
        b.feature.put("batt_vol", 0);
        b.feature.put("batt_class_id", 0);
        mergeFeature(b, in.getJSONObject("feature"));
        b.seq.put(b.owner, visibleIds(r.user.id).size() + 1);
        st.bikes.put(b.id, b);
        o.put("bike_info", bikeJson(b, r.user.id));
        return o;
    }

    private JSONObject updateProfile(Req r) {
        JSONObject in = r.o("bike_info");
        if (in == null) throw new Fail("99", "bike_info missing");
        State.Bike b = ownBike(r, in.getIntValue("bike_id"));
        if (!State.empty(in.getString("name"))) b.name = in.getString("name");
        if (in.get("brand") instanceof JSONObject) b.brand = brandFrom(in.getJSONObject("brand"));
        if (in.containsKey("bike_type")) b.type = in.getIntValue("bike_type");
        mergeFeature(b, in.getJSONObject("feature"));
        JSONObject o = new JSONObject(true);
        o.put("picture", State.copy(b.feature).getJSONArray("pictures"));
        o.put("featureintegrity", integrity(b.feature));
        return o;
    }

    private JSONObject setMaxSpeed(Req r) {
        State.Bike b = ownBike(r, r.i("bike_id"));
        if (r.i("max_speed") < 0) throw new Fail("99", "Bad speed");
        b.maxSpeed = r.i("max_speed");
        return new JSONObject();
    }

    private JSONObject setCover(Req r) {
        State.Bike b = ownBike(r, r.i("bike_id"));
        b.feature.put("cover_picture", s.storeImage(r.s("cover_picture")));
        return new JSONObject();
    }

    private JSONObject brands(Req r) {
        JSONArray a = new JSONArray();
        for (JSONObject b : st.brands.values()) {
            if (b.getIntValue("bike_type") == r.i("bike_type")) {
                JSONObject c = State.copy(b);
                c.remove("bike_type");
                a.add(c);
            }
        }
        JSONObject o = new JSONObject();
        o.put("brands", a);
        r.total = a.size();
        return o;
    }

    private JSONObject sort(Req r) {
        JSONArray seq = r.body.getJSONArray("bike_seq");
        if (seq == null) throw new Fail("99", "bike_seq missing");
        List<Integer> mine = visibleIds(r.user.id);
        for (int i = 0; i < seq.size(); i++) {
            JSONObject e = seq.getJSONObject(i);
            if (mine.contains(e.getIntValue("bike_id"))) st.bikes.get(e.getIntValue("bike_id")).seq.put(r.user.id, e.getIntValue("bike_seq"));
        }
        return new JSONObject();
    }

    // ---------------------------------------------------------------- commands

    private JSONObject controllerLock(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Device d = bikeDevice(b, r.i("device_id"));
        if (d.func.getIntValue("remote_power") != 1) throw new Fail("21", "This device cannot cut the power");
        online(d);
        int lock = r.i("lock");
        if (lock == 1) d.controller = d.controller == 2 ? 2 : 1;
        else if (lock == 2) d.controller = d.controller == 0 ? 0 : 3;
        else throw new Fail("99", "Unknown lock command");
        JSONObject o = new JSONObject();
        o.put("controller_status", d.controller);
        return o;
    }

    private JSONObject operateAlertor(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Device d = bikeDevice(b, r.i("device_id"));
        JSONObject alertor = d.func.getJSONObject("alertor");
        if (alertor.getIntValue("remote_ctrl") != 1) throw new Fail("22", "This device has no remote control");
        online(d);
        int cmd = r.i("command");
        JSONObject params = r.o("commandparams");
        int type = params == null ? 0 : params.getIntValue("type");
        int[] index = {-1, 0, 1, type == 2 ? 3 : 2, 6, 4, 5, 7, 8, 9};
        if (cmd < 1 || cmd > 9) throw new Fail("99", "Unknown command " + cmd);
        JSONArray funcs = alertor.getJSONArray("remote_ctrl_func");
        if (funcs.size() <= index[cmd] || funcs.getIntValue(index[cmd]) != 1) throw new Fail("22", "The device does not offer this command");
        if (cmd == 1) d.alertSec = 1;
        if (cmd == 2) d.alertSec = 3;
        if (cmd == 3) d.alertAcc = type == 2 ? 3 : 1;
        if (cmd == 8) d.alertAcc = 1;
        JSONObject status = new JSONObject(true);
        status.put("acc", d.alertAcc);
        status.put("security", d.alertSec);
        JSONObject o = new JSONObject(true);
        o.put("locatorconnmode", d.commMode);
        o.put("alertstatus", status);
        return o;
    }

    private JSONObject alarmSound(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Device d = bikeDevice(b, r.i("device_id"));
        JSONObject sound = d.func.getJSONObject("alertor").getJSONObject("alertor_sound");
        if (sound.getIntValue("enable") != 1) throw new Fail("22", "This device has no alarm sounds");
        JSONArray sounds = sound.getJSONArray("sounds");
        JSONObject entry = null;
        for (int i = 0; i < sounds.size(); i++) if (sounds.getJSONObject(i).getIntValue("func") == r.i("func")) entry = sounds.getJSONObject(i);
        if (entry == null) {
            entry = new JSONObject(true);
            entry.put("func", r.i("func"));
            sounds.add(entry);
        }
        entry.put("sound", r.i("sound"));
        return new JSONObject();
    }

    private void mute(State.Bike b, String type) {
        State.Device m = main(b);
        int minutes = m == null ? 0 : m.security.getIntValue("ignore_notify_time");
        b.ignoreUntil.put(type, System.currentTimeMillis() + (minutes > 0 ? minutes : 30) * 60000L);
    }

    private JSONObject ignoreSamePush(Req r) {
        mute(memberBike(r, r.i("bike_id")), r.s("pushtype"));
        return new JSONObject();
    }

    private JSONObject ignoreOrFind(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Device d = bikeDevice(b, r.i("device_id"));
        String type = r.s("type");
        if (!"ignore".equals(type) && !"find".equals(type)) throw new Fail("99", "Unknown type " + type);
        d.lastFind = type;
        if ("ignore".equals(type)) mute(b, "08");
        return new JSONObject();
    }

    private JSONObject reboot(Req r) {
        State.Device d = bikeDevice(memberBike(r, r.i("bike_id")), r.i("device_id"));
        online(d);
        d.rebooting = true;
        d.rebootLeft = d.rebootSteps;
        return new JSONObject();
    }

    private JSONObject checkReboot(Req r) {
        State.Device d = bikeDevice(memberBike(r, r.i("bike_id")), r.i("device_id"));
        if (d.rebooting && d.rebootLeft > 0) {
            d.rebootLeft--;
            throw new Fail("75", "The device is rebooting");
        }
        if (d.rebooting && !d.online) throw new Fail("76", "The device did not come back");
        d.rebooting = false;
        return new JSONObject();
    }

    private JSONObject testNotify(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Device m = main(b);
        if (m == null) throw new Fail("40", "The bike has no device");
        int type = r.i("type");
        JSONObject sec = m.security;
        if (type == 2 && (sec.getJSONObject("wx_notify").getIntValue("switch") != 1 || !r.user.wxFollowed)) {
            throw new Fail("97", "The messaging alarm is off");
        }
        if (type == 3) {
            JSONObject phone = sec.getJSONObject("phone_notify");
            if (phone.getIntValue("switch") != 1) throw new Fail("97", "The phone alarm is off");
            if (phone.getIntValue("used") >= phone.getIntValue("month_limit")) throw new Fail("98", "No alarm calls left this month");
            phone.put("used", phone.getIntValue("used") + 1);
        }
        String[] names = {"", "app", "messaging", "phone"};
        s.push(r.user, "98", b.id, "Test alarm", "Test alarm by " + (type >= 1 && type <= 3 ? names[type] : "app"), null);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- firmware

    private JSONObject firmJson(State.Device d) {
        long total = 10 * 60 * 1000L;
        boolean running = d.fwState >= 2;
        JSONObject o = new JSONObject(true);
        o.put("device_id", d.id);
        o.put("current", d.firm);
        o.put("latest", d.latestFirm == null ? d.firm : d.latestFirm);
        o.put("latest_time", d.latestTime);
        o.put("latest_desc", d.latestDesc);
        o.put("upgrade_prompt", d.fwState == 1 ? "New firmware " + d.latestFirm + " is available" : "");
        o.put("upgrade_id", d.upgradeId);
        o.put("upgrade_begin_time", running ? d.upgradeBegin : 0);
        o.put("upgrade_left_est", running ? Math.max(0, d.upgradeBegin + total - System.currentTimeMillis()) : 0);
        o.put("upgrade_total_est", running ? total : 0);
        o.put("state", d.fwState);
        return o;
    }

    private JSONObject checkFirmware(Req r) {
        State.Device d = bikeDevice(memberBike(r, r.i("bike_id")), r.i("device_id"));
        JSONObject o = new JSONObject(true);
        o.put("firm", firmJson(d));
        JSONArray his = new JSONArray();
        for (JSONObject h : d.upgradeHis) his.add(State.copy(h));
        o.put("upgrade_his", his);
        o.put("ts", System.currentTimeMillis());
        return o;
    }

    private JSONObject confirmUpgrade(Req r) {
        State.Device d = bikeDevice(memberBike(r, r.i("bike_id")), r.i("device_id"));
        if (d.fwState != 1) throw new Fail("42", "No new firmware to install");
        online(d);
        d.fwState = 2;
        d.upgradeId = st.nextId();
        d.upgradeBegin = System.currentTimeMillis();
        JSONObject o = new JSONObject(true);
        o.put("firm", firmJson(d));
        o.put("ts", System.currentTimeMillis());
        return o;
    }

    // ---------------------------------------------------------------- lost bike

    private static int minutes(long from, long to) {
        return from <= 0 ? 0 : (int) Math.max(0, (to - from) / 60000);
    }

    JSONObject lostJson(State.Bike b, List<Integer> ids) {
        boolean filter = false;
        if (ids != null) for (int id : ids) if (id != 0) filter = true;
        JSONArray a = new JSONArray();
        for (State.Lost l : b.losts) {
            if (filter && !ids.contains(l.id)) continue;
            long end = l.status == 2 ? l.foundTime : System.currentTimeMillis();
            JSONObject o = new JSONObject(true);
            o.put("lostid", l.id);
            o.put("lostminute", minutes(l.lostTime, end));
            o.put("reportminute", minutes(l.reportTime, end));
            o.put("reporttime", State.time(l.reportTime));
            o.put("foundtime", State.time(l.foundTime));
            o.put("losttime", State.fmt(l.lostTime, "yyyy-MM-dd HH:mm"));
            o.put("contact", l.contact);
            o.put("phonenum", l.phone);
            o.put("lostdesc", l.lostDesc);
            o.put("foundlocdesc", l.foundDesc);
            o.put("lostlocdesc", l.locDesc);
            o.put("lostlongi", l.lon);
            o.put("lostlati", l.lat);
            o.put("foundlongi", l.foundLon);
            o.put("foundlati", l.foundLat);
            o.put("status", l.status);
            o.put("shareurl", l.shareUrl);
            o.put("shareids", l.shareIds);
            a.add(o);
        }
        JSONObject o = new JSONObject();
        o.put("lost", a);
        return o;
    }

    private String previewUrl(State.Bike b, State.Lost l) {
        return s.getHost() + "web/lost?bikeid=" + b.id + "&lostid=" + l.id;
    }

    private void find(State.Lost l, int type, String desc, JSONArray pictures) {
        JSONObject f = new JSONObject(true);
        f.put("findlostid", st.nextId());
        f.put("time", State.time(System.currentTimeMillis()));
        f.put("type", type);
        f.put("desc", desc);
        f.put("picture", pictures == null ? new JSONArray() : pictures);
        l.finds.add(0, f);
    }

    private JSONObject reportLost(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        int lostId = r.i("lostid");
        State.Lost l;
        if (lostId > 0) {
            l = b.lost(lostId);
            if (l == null) throw new Fail("41", "Lost report not found");
        } else {
            State.Lost open = b.lost(b.lostId);
            if (open != null && open.status == 1) throw new Fail("36", "The bike is already reported lost");
            l = new State.Lost();
            l.id = st.nextId();
            l.reportTime = System.currentTimeMillis();
            l.shareIds = new int[]{st.nextId(), st.nextId(), st.nextId()};
            for (int i = 0; i < 3; i++) st.shares.put(l.shareIds[i], new int[]{b.id, l.id, i + 1});
            b.losts.add(0, l);
            b.lostId = l.id;
            b.lostCount++;
            State.Device m = main(b);
            if (m != null && m.security.getIntValue("mode") != 8) {
                m.prevMode = m.security.getIntValue("mode");
                m.security.put("mode", 8);
            }
        }
        long when = State.parse(r.s("losttime"));
        l.lostTime = when > 0 ? when : l.reportTime;
        l.lon = r.d("lostlongi");
        l.lat = r.d("lostlati");
        l.locDesc = r.s("lostlocdesc");
        l.contact = r.s("contact");
        l.phone = r.s("phonenum");
        l.lostDesc = "Lost at " + l.locDesc;
        if (lostId == 0) {
            find(l, 7, "Lost at " + l.locDesc, null);
            find(l, 5, "Search started", null);
        }
        JSONObject o = new JSONObject(true);
        o.put("lostid", l.id);
        o.put("previewshareurl", previewUrl(b, l));
        return o;
    }

    private State.Lost lostOf(State.Bike b, int lostId) {
        State.Lost l = b.lost(lostId == 0 ? b.lostId : lostId);
        if (l == null) throw new Fail("41", "Lost report not found");
        return l;
    }

    private JSONObject endLost(Req r) {
        State.Bike b = memberBike(r, r.i("bike_id"));
        State.Lost l = lostOf(b, r.i("lostid"));
        if (l.status != 1) throw new Fail("41", "The search has already ended");
        l.status = 2;
        l.foundTime = System.currentTimeMillis();
        l.foundLon = r.d("foundlongi");
        l.foundLat = r.d("foundlati");
        l.foundDesc = r.s("foundlocdesc");
        find(l, 6, "Found at " + l.foundDesc, null);
        if (b.lostId == l.id) b.lostId = 0;
        State.Device m = main(b);
        if (m != null && m.security.getIntValue("mode") == 8) m.security.put("mode", m.prevMode);
        return new JSONObject();
    }

    private JSONObject findRecords(Req r) {
        State.Lost l = lostOf(memberBike(r, r.i("bike_id")), r.i("lostid"));
        int size = r.i("size") > 0 ? r.i("size") : 20, from = Math.max(0, r.i("page") - 1) * size; // pages count from 1 (ListPagingState.reset)
        JSONArray a = new JSONArray();
        for (int i = from; i < Math.min(l.finds.size(), from + size); i++) a.add(State.copy(l.finds.get(i)));
        JSONObject o = new JSONObject();
        o.put("findlost", a);
        r.total = l.finds.size();
        return o;
    }

    private JSONObject deleteFindRecord(Req r) {
        State.Lost l = lostOf(memberBike(r, r.i("bike_id")), r.i("lostid"));
        for (JSONObject f : l.finds) {
            if (f.getIntValue("findlostid") == r.i("findlostid")) {
                if (f.getIntValue("type") != 4) throw new Fail("37", "Only records you added can be deleted");
                l.finds.remove(f);
                return new JSONObject();
            }
        }
        throw new Fail("41", "Record not found");
    }

    private JSONObject addFindRecord(Req r) {
        State.Lost l = lostOf(memberBike(r, r.i("bike_id")), r.i("lostid"));
        JSONArray pics = new JSONArray();
        JSONArray in = r.body.getJSONArray("pictures");
        if (in != null) for (Object p : in) if (p != null && !p.toString().isEmpty()) pics.add(s.storeImage(p.toString()));
        if (State.empty(r.s("desc")) && pics.isEmpty()) throw new Fail("99", "Nothing to record");
        find(l, 4, r.s("desc"), pics);
        JSONObject o = new JSONObject();
        o.put("findlostid", l.finds.get(0).getIntValue("findlostid"));
        return o;
    }

    private JSONObject shareLost(Req r) {
        State.Lost l = lostOf(memberBike(r, r.i("bike_id")), r.i("lostid"));
        l.shareUrl = r.s("shareurl");
        return new JSONObject();
    }

    private JSONObject share(Req r) {
        int[] ref = st.shares.get(r.i("shareid"));
        if (ref == null) throw new Fail("41", "Share not found");
        State.Bike b = memberBike(r, ref[0]);
        State.Lost l = lostOf(b, ref[1]);
        String[] titles = {"", "Help me find my bike " + b.name, "My bike " + b.name + " was found", "Claim for " + b.name};
        JSONArray a = new JSONArray();
        for (int to = 1; to <= 5; to++) {
            JSONObject o = new JSONObject(true);
            o.put("shareto", to);
            o.put("icon", "");
            o.put("title", titles[ref[2]]);
            o.put("content", l.status == 2 ? "Found at " + l.foundDesc : "Lost at " + l.locDesc + ", " + State.fmt(l.lostTime, "yyyy-MM-dd HH:mm"));
            o.put("topic", "");
            o.put("url", s.getHost() + "web/lost?bikeid={bikeid}&lostid={lostid}&type=" + ref[2]);
            o.put("at", "");
            a.add(o);
        }
        JSONObject o = new JSONObject();
        o.put("share", a);
        r.total = a.size();
        return o;
    }

    // ---------------------------------------------------------------- battery

    private JSONObject battery(Req r) {
        int id = r.body.containsKey("batteryid ") ? r.i("batteryid ") : r.i("batteryid");
        State.Device d = st.devices.get(id);
        if (d == null || d.bikeId == 0) throw new Fail("70", "Battery not found");
        State.Bike b = memberBike(r, d.bikeId);
        JSONObject o = new JSONObject(true);
        o.put("battery_id", d.id);
        o.put("type", 1);
        o.put("use_advice", "");
        o.put("status", d.soc >= 0 && d.soc < 20 ? 2 : 1);
        o.put("charging_status", 0);
        o.put("charging_status_des", "");
        o.put("remain_charging_time", 0);
        o.put("expe_distance", (int) Math.round(d.range));
        JSONObject perf = new JSONObject(true);
        perf.put("status_des", "");
        perf.put("status", 1);
        perf.put("rated_c", 0);
        perf.put("valid_c", 0);
        perf.put("use_advice", "");
        o.put("performance", perf);
        JSONObject cycle = new JSONObject(true);
        cycle.put("status", 1);
        cycle.put("status_des", "");
        cycle.put("use_num", 0);
        cycle.put("use_duration", 0);
        cycle.put("rated_num", 0);
        cycle.put("use_advice", "");
        o.put("use_cycle", cycle);
        o.put("use_duration", 0);
        o.put("rated_v", d.ratedV);
        o.put("current_elec", d.soc < 0 ? 0 : (int) Math.round(d.soc));
        o.put("temperature", 0);
        JSONObject last = new JSONObject(true);
        last.put("last_charging", "");
        last.put("charging_duration", 0);
        last.put("charging_elec", 0);
        o.put("last_use", last);
        JSONObject bind = new JSONObject(true);
        bind.put("status", 1);
        bind.put("bike_id", b.id);
        bind.put("user_id", b.owner);
        o.put("bind_status", bind);
        return o;
    }
}
