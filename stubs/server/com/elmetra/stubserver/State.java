/*
 * Stand-in of the app's backend server for tests and the start command; not the real server.
 */
package com.elmetra.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Everything the stand-in keeps in memory. Guarded by the owning StubServer. */
final class State {
    static final SecureRandom RANDOM = new SecureRandom();
    static final long DAY = 24L * 3600 * 1000;

    private int lastId = 1000;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Bike> bikes = new LinkedHashMap<>();
    final Map<Integer, Device> devices = new LinkedHashMap<>();
    final Map<Integer, JSONObject> brands = new LinkedHashMap<>();
    final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, JSONObject> freeOffers = new LinkedHashMap<>();
    final Map<Integer, int[]> shares = new HashMap<>();          // share id -> {bike id, lost id, share type}
    final Map<String, String> smsCodes = new HashMap<>();        // phone -> last code sent
    final Map<String, String> captchas = new HashMap<>();        // captcha id -> answer
    final Map<String, byte[]> files = new HashMap<>();           // stored uploads by file name
    final Map<String, Integer> deviceModels = new HashMap<>();   // model name -> model id
    final Map<String, String> pagePrompts = new HashMap<>();
    final List<JSONObject> startupPages = new ArrayList<>();
    final List<JSONObject> events = new ArrayList<>();
    final List<JSONObject> insuranceBanners = new ArrayList<>();
    final List<JSONObject> alarmLines = new ArrayList<>();
    String callerNum = "", callerName = "";
    JSONObject release;                 // latest app release, set by the operator
    JSONObject insurancePrompt;
    boolean captchaRequired;
    String lastCaptchaAnswer;

    int nextId() {
        return ++lastId;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    User userByPartner(String partner, String account) {
        for (User u : users.values()) {
            if (u.partner(partner, account) != null) return u;
        }
        return null;
    }

    Device deviceByCode(String code) {
        if (code == null || code.isEmpty()) return null;
        for (Device d : devices.values()) {
            if (code.equals(d.qr) || code.equals(d.sn)) return d;
        }
        for (Device d : devices.values()) {   // a scanned link that ends with the code
            if (code.endsWith("/" + d.sn) || code.endsWith("=" + d.sn) || code.endsWith("/" + d.qr) || code.endsWith("=" + d.qr)) return d;
        }
        return null;
    }

    static String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static String fmt(long ms, String pattern) {
        return ms <= 0 ? "" : new SimpleDateFormat(pattern).format(new Date(ms));
    }

    static String time(long ms) {
        return fmt(ms, "yyyy-MM-dd HH:mm:ss");
    }

    static String day(long ms) {
        return fmt(ms, "yyyy-MM-dd");
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; -1 if none fits. */
    static long parse(String s) {
        if (s == null) return -1;
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s.trim()).getTime();
            } catch (Exception e) {
                // next pattern
            }
        }
        return -1;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    static JSONObject copy(JSONObject o) {
        return o == null ? null : JSONObject.parseObject(o.toJSONString());
    }

    static final class User {
        int id;
        String phone;
        String pwDigest;        // register/reset/change form, opaque
        boolean pwSet;
        String loginForm;       // login form learned at the first login after the password was set
        long regTime;
        boolean wxFollowed;
        final JSONObject info = new JSONObject();   // profile fields in the app's user_info shape
        final List<JSONObject> partners = new ArrayList<>();
        JSONObject push, lastLocation;
        final List<JSONObject> shareResults = new ArrayList<>();
        final JSONArray pushes = new JSONArray();   // what the server would have pushed to this user

        JSONObject partner(String partner, String account) {
            for (JSONObject p : partners) {
                if (p.getString("partner").equals(partner) && (account == null || account.equals(p.getString("partner_account")))) return p;
            }
            return null;
        }
    }

    static final class Session {
        String token, devId, kickNote;
        int userId;
        boolean kicked;
    }

    static final class Bike {
        int id, owner, type, maxSpeed, lostId, lostCount;
        String name = "", addUrl = "";
        long created;
        JSONObject brand, model, feature = new JSONObject();
        final List<Integer> devices = new ArrayList<>();
        final Map<Integer, Rel> rels = new LinkedHashMap<>();      // co-users and requests, owner not included
        final Map<Integer, Integer> seq = new HashMap<>();         // user id -> position in that user's list
        final Map<Integer, String> comments = new HashMap<>();     // user id -> note shown for that user
        final List<Lost> losts = new ArrayList<>();
        final Map<String, Long> ignoreUntil = new HashMap<>();     // alarm type -> muted until

        Lost lost(int id) {
            for (Lost l : losts) if (l.id == id) return l;
            return null;
        }

        boolean member(int userId) {
            Rel r = rels.get(userId);
            return userId == owner || (r != null && r.status == 3);
        }
    }

    static final class Rel {
        int status;     // 2 waiting for the owner, 3 agreed, 4 refused
        long created;
    }

    static final class Device {
        int id, modelId, modelTypeId, type = 1, bikeId, state, main, commMode = 1;
        String sn, qr, model, name, pcb = "", warranty = "", originFirm = "", firm = "", latestFirm, latestDesc = "";
        JSONObject func, security;
        String serviceEnd, activated, binded;
        boolean online = true, rebooting;
        int bindPending, rebootSteps, rebootLeft;
        int fwState, upgradeId;
        long upgradeBegin, latestTime;
        final List<JSONObject> upgradeHis = new ArrayList<>();
        // runtime, as reported by the device
        double lat, lon, bsLat, bsLon, battVol, devBattVol, soc = -1, range;
        String locDesc = "", bsDesc = "", fault = "", lastFind = "";
        long locTime, bsTime;
        int gps, bs, acc, controller, alertSec = 4, alertAcc = 4, prevMode, ratedV = 48;
        final List<Point> track = new ArrayList<>();
        final List<JSONObject> msgs = new ArrayList<>();   // device events {type, title, msg, ts(ms)}
    }

    static final class Point {
        long ts;
        double lat, lon, speed, heading;
        String desc;
    }

    static final class Lost {
        int id, status = 1;     // 1 searching, 2 found
        long lostTime, reportTime, foundTime;
        double lon, lat, foundLon, foundLat;
        String locDesc = "", contact = "", phone = "", foundDesc = "", shareUrl = "", lostDesc = "";
        int[] shareIds;
        final List<JSONObject> finds = new ArrayList<>();
    }

    static final class Order {
        int id, userId, type, status, productId, bikeId, deviceId, amount, months;
        double unitPrice, discount, price;
        long created, begin, end;
        boolean paid;
        JSONObject insurance;
    }
}
