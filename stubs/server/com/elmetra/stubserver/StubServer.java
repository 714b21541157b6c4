/*
 * Stand-in of the app's backend server for tests and the start command; not the real server.
 */
package com.elmetra.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * A small HTTP server on 127.0.0.1 that answers the app's API paths (all POST with a JSON body,
 * login token in the body field "token") with the envelope
 * {"code":"00","message":"..","custdesc":"","data":{..},"total":N}, computed from state kept in
 * memory. What would come from outside the server (devices, SMS, the operator, the payment
 * provider) is fed through the public methods below.
 */
public class StubServer {
    final State st = new State();
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>(Arrays.asList("user/checktpa", "user/checkphonetp", "user/register",
            "user/login", "user/requestsmsvc", "user/requestpicvc", "user/checkpn", "user/validatesmsvc",
            "user/resetpassword", "app/checkupdate", "app/startuppage"));
    private final Set<String> tokenIfPresent = new HashSet<>(Arrays.asList("user/validatesmsvc", "app/startuppage"));
    private final Users users;
    private final Bikes bikes;
    private final Commerce commerce;
    private HttpServer http;
    private ExecutorService executor;
    private int port;
    private boolean verbose;
    private final Map<String, String> lastHeaders = new HashMap<>();
    private final List<String> calls = new ArrayList<>();

    interface Route {
        JSONObject handle(Req r);
    }

    public StubServer() {
        users = new Users(this);
        bikes = new Bikes(this);
        commerce = new Commerce(this);
        users.register(routes);
        bikes.register(routes);
        commerce.register(routes);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts listening on 127.0.0.1; port 0 takes any free port. */
    public synchronized void start(int port) throws IOException {
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        this.port = http.getAddress().getPort();
    }

    public void stop() {
        HttpServer h;
        ExecutorService e;
        synchronized (this) {
            h = http;
            e = executor;
            http = null;
        }
        if (h != null) {
            h.stop(0);
            e.shutdownNow();
        }
    }

    public synchronized int getPort() {
        return port;
    }

    /** Base URL for the app's host setting, ending with "/". */
    public synchronized String getHost() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The API paths called so far, oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** A header of the last API call (name in any case), or null. */
    public synchronized String lastRequestHeader(String name) {
        return lastHeaders.get(name.toLowerCase());
    }

    /** Logs every call on the console when on. */
    public synchronized void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        server.setVerbose(true);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server listening at " + server.getHost());
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            byte[] in = readAll(ex.getRequestBody());
            byte[] out;
            String type = "application/json;charset=utf-8";
            if (path.startsWith("file/")) {
                synchronized (this) {
                    out = st.files.get(path.substring(5));
                }
                type = "image/jpeg";
            } else if (path.startsWith("captcha/")) {
                out = captchaImage(path.substring(8).replace(".png", ""));
                type = "image/png";
            } else if (path.startsWith("logo/")) {
                out = logo(path.substring(5).replace(".png", ""));
                type = "image/png";
            } else if (path.startsWith("theme/")) {
                out = theme(path.substring(6)).getBytes(StandardCharsets.UTF_8);
            } else {
                synchronized (this) {
                    lastHeaders.clear();
                    for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                        lastHeaders.put(h.getKey().toLowerCase(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
                    }
                }
                out = answer(path, new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Answers one API call with the envelope. */
    synchronized String answer(String path, String text) {
        JSONObject env = new JSONObject(true);
        JSONObject data;
        String code = "00", message = "OK", custdesc = "";
        int total = 0;
        calls.add(path);
        try {
            JSONObject body = State.empty(text.trim()) ? new JSONObject() : JSON.parseObject(text);
            Route route = routes.get(path);
            if (route == null) throw new Fail("99", "Unknown path: " + path);
            Req r = new Req(path, body);
            if (!open.contains(path) || (tokenIfPresent.contains(path) && !State.empty(body.getString("token")))) {
                authenticate(r);
            }
            data = route.handle(r);
            total = r.total >= 0 ? r.total : 0;
        } catch (Fail f) {
            code = f.code;
            message = f.getMessage();
            custdesc = f.custdesc;
            data = f.data;
        } catch (RuntimeException e) {
            code = "99";
            message = "Bad request: " + e;
            data = null;
        }
        if (data == null) data = new JSONObject();
        env.put("code", code);
        env.put("message", message);
        env.put("custdesc", custdesc);
        env.put("data", data);
        env.put("total", total);
        if ("battery/getbattery".equals(path)) {
            // copies, so that the nested objects are not written as references to the ones in data
            for (Map.Entry<String, Object> e : data.entrySet()) env.put(e.getKey(), JSON.parse(JSON.toJSONString(e.getValue())));
        }
        if (verbose) System.out.println("[stub-server] " + path + " " + text + " -> " + code + " " + message);
        return env.toJSONString();
    }

    private void authenticate(Req r) {
        State.Session s = st.sessions.get(r.body.getString("token"));
        if (s == null || !st.users.containsKey(s.userId)) throw new Fail("06", "Login expired, please sign in again");
        if (s.kicked) {
            Fail f = new Fail("64", "Your account was signed in elsewhere");
            f.custdesc = s.kickNote;
            throw f;
        }
        r.session = s;
        r.user = st.users.get(s.userId);
    }

    private synchronized String theme(String channel) {
        for (JSONObject b : st.brands.values()) {
            if (channel.equals(b.getString("channel"))) {
                JSONObject info = new JSONObject(true);
                info.put("name", b.getString("name"));
                info.put("channel", channel);
                info.put("slogan", "");
                String logo = getHost() + "logo/" + channel + ".png";
                info.put("logo_big", logo);
                info.put("logo_mid", logo);
                info.put("logo_small", logo);
                info.put("weburl", "");
                info.put("servicenum", b.getString("service_num"));
                JSONObject t = new JSONObject(true);
                t.put("channel_info", info);
                t.put("bike_info", new JSONArray());
                return t.toJSONString();
            }
        }
        return "{}";
    }

    /** Digits 0-9 of a 3x5 pixel font: five rows top down, one octal digit a row (4 = left pixel). */
    private static final int[] DIGITS = {075557, 026227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};

    /** The picture of a captcha (PNG, 96x36): its code drawn in dark digits five times the font's size. */
    private synchronized byte[] captchaImage(String id) throws IOException {
        String code = st.captchas.get(id);
        if (code == null) return null;
        int w = 96, h = 36, scale = 5, step = 4 * scale, x0 = (w - code.length() * step + scale) / 2, y0 = (h - 5 * scale) / 2;
        int[] argb = new int[w * h];
        Arrays.fill(argb, 0xFFE0ECF8);
        for (int c = 0; c < code.length(); c++) {
            int bits = DIGITS[code.charAt(c) - '0'];
            for (int y = 0; y < 5 * scale; y++) {
                for (int x = 0; x < 3 * scale; x++) {
                    if ((bits >> (3 * (4 - y / scale) + 2 - x / scale) & 1) == 1) argb[(y0 + y) * w + x0 + c * step + x] = 0xFF203048;
                }
            }
        }
        return png(w, h, argb);
    }

    /** A channel's logo (PNG, 96x96): a disc on a clear ground, in the colour that the channel's name picks. */
    private static byte[] logo(String channel) throws IOException {
        int[] colours = {0xFFD03030, 0xFF2E7D32, 0xFF1565C0, 0xFFEF8F00, 0xFF6A1B9A, 0xFF00838F, 0xFFAD1457, 0xFF5D4037};
        int n = 96, colour = colours[Math.floorMod(channel.hashCode(), colours.length)];
        int[] argb = new int[n * n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int dx = 2 * x + 1 - n, dy = 2 * y + 1 - n;
                if (dx * dx + dy * dy <= (n - 4) * (n - 4)) argb[y * n + x] = colour;
            }
        }
        return png(n, n, argb);
    }

    /** A PNG (8-bit RGBA, no interlace) of the pixels, row by row. */
    private static byte[] png(int w, int h, int[] argb) throws IOException {
        byte[] raw = new byte[h * (1 + 4 * w)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * (1 + 4 * w) + 1 + 4 * x, p = argb[y * w + x];
                raw[i] = (byte) (p >> 16);
                raw[i + 1] = (byte) (p >> 8);
                raw[i + 2] = (byte) p;
                raw[i + 3] = (byte) (p >>> 24);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dos = new DeflaterOutputStream(z)) {
            dos.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h);
        ihdr.put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- shared helpers

    /** Stores a Base64 upload and returns its URL; URLs and empty values come back unchanged. */
    String storeImage(String s) {
        if (State.empty(s) || s.startsWith("http")) return s;
        String b64 = s.contains("base64,") ? s.substring(s.indexOf("base64,") + 7) : s;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(b64);
            if (bytes.length == 0) return s;
            String name = "f" + st.nextId() + ".jpg";
            st.files.put(name, bytes);
            return getHost() + "file/" + name;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Records (and prints) a push message the server would send to the user. */
    void push(State.User u, String errCode, int bikeId, String title, String desc, JSONObject addval) {
        push(u, errCode, bikeId, title, desc, addval, 0);
    }

    /** msgtype 1 (personal) or 2 (system) also puts the message into the app's message centre (mctitle, mcdesc). */
    void push(State.User u, String errCode, int bikeId, String title, String desc, JSONObject addval, int msgtype) {
        JSONObject p = new JSONObject(true);
        p.put("errCode", errCode);
        p.put("addval", addval == null ? "" : addval.toJSONString());
        p.put("custtitle", title);
        p.put("custdesc", desc);
        p.put("userid", u.id);
        p.put("devid", String.valueOf(bikeId));
        p.put("msgid", String.valueOf(st.nextId()));
        p.put("msgtype", msgtype);
        if (msgtype != 0) {
            p.put("mctitle", title);
            p.put("mcdesc", desc);
        }
        p.put("mcts", System.currentTimeMillis() / 1000);
        p.put("title", title);
        p.put("description", desc);
        u.pushes.add(p);
        System.out.println("[stub-server] push to " + u.phone + ": " + p.toJSONString());
    }

    JSONObject newCaptcha(int usage) {
        String id = "c" + st.nextId();
        String answer = State.digits(4);
        st.captchas.put(id, answer);
        st.lastCaptchaAnswer = answer;
        System.out.println("[stub-server] picture captcha " + id + " answer: " + answer);
        JSONObject c = new JSONObject(true);
        c.put("url", getHost() + "captcha/" + id + ".png");
        c.put("id", id);
        c.put("input", "");
        c.put("session_id", State.token());
        c.put("usage", usage);
        return c;
    }

    State.User user(String phone) {
        State.User u = st.userByPhone(phone);
        if (u == null) throw new IllegalArgumentException("No user with phone " + phone);
        return u;
    }

    State.Device device(int deviceId) {
        State.Device d = st.devices.get(deviceId);
        if (d == null) throw new IllegalArgumentException("No device " + deviceId);
        return d;
    }

    Commerce commerce() {
        return commerce;
    }

    Bikes bikes() {
        return bikes;
    }

    // ---------------------------------------------------------------- accounts (operator / SMS gateway)

    /** Creates an account as an operator would; its first password login is taken as its password. */
    public synchronized int addUser(String phone, String nickName) {
        State.User u = users.create(phone);
        u.pwSet = true;
        u.info.put("nick_name", nickName);
        return u.id;
    }

    /** The user as the server keeps it: user_info fields plus partners, push and home info. */
    public synchronized JSONObject getUser(String phone) {
        State.User u = st.userByPhone(phone);
        if (u == null) return null;
        JSONObject o = users.bean(u);
        o.put("partners", JSON.toJSON(u.partners));
        o.put("push", State.copy(u.push));
        o.put("last_location", State.copy(u.lastLocation));
        o.put("share_results", JSON.toJSON(u.shareResults));
        o.put("has_password", u.pwSet);
        return o;
    }

    /** The last SMS code sent to the phone (also printed on the console), or null. */
    public synchronized String lastSmsCode(String phone) {
        return st.smsCodes.get(phone);
    }

    /** While on, user/login and user/requestsmsvc answer "91" until a correct picture captcha comes with them. */
    public synchronized void requireCaptcha(boolean on) {
        st.captchaRequired = on;
    }

    /** Answer of the last picture captcha handed out (also printed on the console). */
    public synchronized String lastCaptchaAnswer() {
        return st.lastCaptchaAnswer;
    }

    /** Ends the user's sessions as if signed in elsewhere: their next call answers "64". */
    public synchronized void kick(String phone) {
        kick(phone, "Signed out", "Your account was signed in on another device");
    }

    public synchronized void kick(String phone, String title, String message) {
        State.User u = user(phone);
        for (State.Session s : st.sessions.values()) {
            if (s.userId == u.id) {
                s.kicked = true;
                s.kickNote = title + "|" + message;
            }
        }
        push(u, "63", 0, title, message, null);
    }

    /** Expires a token, or every token of a phone: their next call answers "06". */
    public synchronized void expireToken(String tokenOrPhone) {
        if (st.sessions.remove(tokenOrPhone) != null) return;
        State.User u = user(tokenOrPhone);
        st.sessions.values().removeIf(s -> s.userId == u.id);
    }

    /** Whether the user follows the official messaging account (user/checkwxmp "96" while not). */
    public synchronized void setWxFollowed(String phone, boolean followed) {
        user(phone).wxFollowed = followed;
    }

    /** Push messages the server would have sent to the user, oldest first. */
    public synchronized JSONArray pushesTo(String phone) {
        return (JSONArray) JSON.toJSON(user(phone).pushes);
    }

    // ---------------------------------------------------------------- devices (as the trackers report)

    /** Registers a tracker that can then be bound by its QR code or serial number; returns its device id. */
    public synchronized int registerDevice(String sn, String qrCode, String model) {
        return registerDevice(sn, qrCode, model, 0, false, false);
    }

    /**
     * @param modelTypeId 3 operator SIM, 5 lock, 6 activation unit, 11 battery, 12 motorcycle, 0 plain tracker
     * @param remoteCtrl  the device carries an alarm unit with all ten remote commands
     * @param remotePower the device can cut the controller's power
     */
    public synchronized int registerDevice(String sn, String qrCode, String model, int modelTypeId, boolean remoteCtrl, boolean remotePower) {
        return bikes.registerDevice(sn, qrCode, model, modelTypeId, remoteCtrl, remotePower).id;
    }

    /** A GPS fix reported now. */
    public synchronized void reportPosition(int deviceId, double lat, double lon) {
        reportPosition(deviceId, lat, lon, "", System.currentTimeMillis());
    }

    /** A GPS fix at the given time (track point); speed is worked out from the previous fix. */
    public synchronized void reportPosition(int deviceId, double lat, double lon, String desc, long timeMillis) {
        bikes.position(device(deviceId), lat, lon, desc, timeMillis, -1);
    }

    /** A GPS fix with the speed (km/h) the device measured. */
    public synchronized void reportPosition(int deviceId, double lat, double lon, String desc, long timeMillis, double speedKmh) {
        bikes.position(device(deviceId), lat, lon, desc, timeMillis, speedKmh);
    }

    /** A base-station (cell) position without GPS. */
    public synchronized void reportCellPosition(int deviceId, double lat, double lon, String desc) {
        State.Device d = device(deviceId);
        d.lat = 0;
        d.lon = 0;
        d.bsLat = lat;
        d.bsLon = lon;
        d.bsDesc = desc == null ? "" : desc;
        d.bsTime = System.currentTimeMillis();
        d.bs = 3;
    }

    public synchronized void setAcc(int deviceId, boolean on) {
        bikes.acc(device(deviceId), on);
    }

    /** Battery state: charge in percent, voltage, expected range in km. */
    public synchronized void setBattery(int deviceId, double socPercent, double voltage, double rangeKm) {
        State.Device d = device(deviceId);
        d.soc = socPercent;
        d.battVol = voltage;
        d.range = rangeKm;
    }

    /** The controller's fault code in the runtime ("" for none). */
    public synchronized void setFault(int deviceId, String faultCode) {
        device(deviceId).fault = faultCode == null ? "" : faultCode;
    }

    /** An alarm from the device (push errCode, e.g. "01", "05"): logged for the usage report and pushed to the bike's users. */
    public synchronized void reportAlarm(int deviceId, String errCode, String text) {
        bikes.alarm(device(deviceId), errCode, text);
    }

    /** Offline devices refuse commands (remote control, power cut, reboot, upgrade). */
    public synchronized void setOnline(int deviceId, boolean online) {
        device(deviceId).online = online;
    }

    /** Current firmware and, if different, the version offered as an upgrade (null for none). */
    public synchronized void setFirmware(int deviceId, String version, String newVersion) {
        State.Device d = device(deviceId);
        if (State.empty(d.originFirm)) d.originFirm = version;
        d.firm = version;
        d.latestFirm = newVersion;
        d.latestTime = System.currentTimeMillis();
        d.latestDesc = newVersion == null ? "" : "Firmware " + newVersion;
        d.fwState = newVersion != null && !newVersion.equals(version) ? 1 : 0;
    }

    /** Upgrade progress the device reports: 3 downloading, 4 upgrading, 0 done (new version runs), -1 failed. */
    public synchronized void reportUpgrade(int deviceId, int state) {
        bikes.upgradeProgress(device(deviceId), state);
    }

    /** Number of bike/checklocatorreboot polls that answer "75" after a reboot command. */
    public synchronized void setRebootSteps(int deviceId, int polls) {
        device(deviceId).rebootSteps = polls;
    }

    /** Number of bike/checkbind polls that answer "07" before the device confirms a bind (the bind call itself then answers "07"). */
    public synchronized void setBindPending(String qrOrSn, int polls) {
        State.Device d = st.deviceByCode(qrOrSn);
        if (d == null) throw new IllegalArgumentException("No device " + qrOrSn);
        d.bindPending = polls;
    }

    /** Service end date "yyyy-MM-dd" of a device (binding sets one year from the bind day when none is set). */
    public synchronized void setServiceEnd(int deviceId, String day) {
        device(deviceId).serviceEnd = day;
    }

    /** The device as bike/getbikelist shows it, plus bike_id and runtime. */
    public synchronized JSONObject getDevice(int deviceId) {
        State.Device d = st.devices.get(deviceId);
        if (d == null) return null;
        JSONObject o = bikes.deviceJson(d);
        o.put("bike_id", d.bikeId);
        o.put("runtime", bikes.deviceRuntime(d));
        return o;
    }

    /** The bike as its owner sees it in bike/getbikelist, plus its users and lost records. */
    public synchronized JSONObject getBike(int bikeId) {
        State.Bike b = st.bikes.get(bikeId);
        if (b == null) return null;
        JSONObject o = bikes.bikeJson(b, b.owner);
        o.put("users", bikes.usersJson(b).get("bikeusers"));
        o.put("auditing", bikes.usersJson(b).get("auditing"));
        o.put("lost", bikes.lostJson(b, null).get("lost"));
        return o;
    }

    /** Bike ids the user owns or uses, in the user's order. */
    public synchronized List<Integer> bikesOf(String phone) {
        return bikes.visibleIds(user(phone).id);
    }

    // ---------------------------------------------------------------- operator content

    /** A bike brand offered by bike/getbikebrands; its channel theme is served by this server. */
    public synchronized int addBrand(String name, String channel, String serviceNum, int bikeType) {
        int id = st.nextId();
        JSONObject b = new JSONObject(true);
        b.put("brand_id", id);
        b.put("name", name);
        b.put("channel", channel);
        b.put("channel_theme", State.empty(channel) ? "" : getHost() + "theme/" + channel);
        b.put("service_num", serviceNum);
        b.put("bike_type", bikeType);
        st.brands.put(id, b);
        return id;
    }

    public synchronized void setAppRelease(String versionName, int versionCode, String downloadUrl, String description, boolean forced) {
        JSONObject r = new JSONObject(true);
        r.put("latestversion", versionName);
        r.put("latestversioncode", versionCode);
        r.put("download", downloadUrl);
        r.put("description", description);
        r.put("upgradeflag", forced ? 1 : 0);
        st.release = r;
    }

    /** Serves the bytes at the returned URL (as a release's download, say). */
    public synchronized String addFile(String name, byte[] bytes) {
        st.files.put(name, bytes);
        return getHost() + "file/" + name;
    }

    public synchronized void addStartupPage(String picture, int displaySeconds, int priority, String url) {
        JSONObject p = new JSONObject(true);
        p.put("picture", picture);
        p.put("displaytime", displaySeconds);
        p.put("priority", priority);
        p.put("location", "");
        p.put("begintime", State.time(System.currentTimeMillis() - State.DAY));
        p.put("endtime", State.time(System.currentTimeMillis() + 30 * State.DAY));
        p.put("url", url);
        p.put("channel", "");
        st.startupPages.add(p);
    }

    public synchronized void addEvent(int type, String icon, String poster, String postUrl, String page) {
        JSONObject e = new JSONObject(true);
        e.put("eventid", st.nextId());
        e.put("begintime", State.time(System.currentTimeMillis() - State.DAY));
        e.put("endtime", State.time(System.currentTimeMillis() + 30 * State.DAY));
        e.put("action", 0);
        e.put("page", page);
        e.put("type", type);
        e.put("icon", icon);
        e.put("poster", poster);
        e.put("post_url", postUrl);
        JSONObject control = new JSONObject(true);
        control.put("icon", !State.empty(icon));
        control.put("poster", !State.empty(poster));
        e.put("control", control);
        st.events.add(e);
    }

    public synchronized void setPagePrompt(String page, String text) {
        st.pagePrompts.put(page, text);
    }

    /** Number and name the alarm calls come from (app/telephonebook, phone alarm). */
    public synchronized void setAlarmCallers(String callerNum, String callerName) {
        st.callerNum = callerNum;
        st.callerName = callerName;
    }

    public synchronized void addAlarmLine(String name, int type, String... phones) {
        JSONObject l = new JSONObject(true);
        l.put("name", name);
        l.put("type", type);
        l.put("phones", phones);
        l.put("md5", Integer.toHexString(Arrays.hashCode(phones)));
        st.alarmLines.add(l);
    }

    // ---------------------------------------------------------------- commerce (operator / payment provider)

    /** A tracking-service product (type "1"); returns its id. */
    public synchronized int addProduct(String name, int serviceMonths, double price) {
        return commerce.addProduct("1", name, serviceMonths, price, 1, null, null, 0);
    }

    /** A product with a discount multiplier (1 = none). */
    public synchronized int addProduct(String type, String name, int serviceMonths, double price, double discount) {
        return commerce.addProduct(type, name, serviceMonths, price, discount, null, null, 0);
    }

    /** An insurance product (type "2"); insuranceType "1" theft, "2" accident, "3" third party. */
    public synchronized int addInsuranceProduct(String name, String insuranceType, int months, double price, String insurer, int insuredAmount) {
        return commerce.addProduct("2", name, months, price, 1, insuranceType, insurer, insuredAmount);
    }

    /** The payment provider's notice that an order was paid; nothing else marks an order paid. */
    public synchronized void paymentReceived(int orderId) {
        commerce.paid(orderId);
    }

    public synchronized JSONObject getOrder(int orderId) {
        State.Order o = st.orders.get(orderId);
        return o == null ? null : commerce.orderJson(o);
    }

    /** A free insurance offer shown on the bike's home card for the given days. */
    public synchronized int offerFreeInsurance(int bikeId, String title, int days, String url) {
        return commerce.offerFree(bikeId, title, days, url);
    }

    public synchronized void setInsurancePrompt(String desc, String url) {
        JSONObject p = new JSONObject(true);
        p.put("prompt_id", st.nextId());
        p.put("type", 1);
        p.put("desc", desc);
        p.put("url", url);
        st.insurancePrompt = p;
    }

    /** A banner for insurance/getinsuranceactivity (type 0 home card, 1 insurance screen). */
    public synchronized void addInsuranceBanner(int type, String picture, String url) {
        JSONObject b = new JSONObject(true);
        b.put("type", type);
        b.put("picture", picture);
        b.put("url", url);
        st.insuranceBanners.add(b);
    }

    // ---------------------------------------------------------------- request / failure

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final JSONObject data;
        String custdesc = "";

        Fail(String code, String message) {
            this(code, message, null);
        }

        Fail(String code, String message, JSONObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    static final class Req {
        final String path;
        final JSONObject body;
        State.User user;
        State.Session session;
        int total = -1;

        Req(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }

        int i(String k) {
            return body.getIntValue(k);
        }

        double d(String k) {
            return body.getDoubleValue(k);
        }

        String s(String k) {
            String v = body.getString(k);
            return v == null ? "" : v;
        }

        JSONObject o(String k) {
            return body.getJSONObject(k);
        }

        List<Integer> ints(String k) {
            JSONArray a = body.getJSONArray(k);
            return a == null ? new java.util.ArrayList<Integer>() : a.toJavaList(Integer.class);
        }
    }
}
