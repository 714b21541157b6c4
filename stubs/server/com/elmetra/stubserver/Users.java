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
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Accounts, sign-in, profile, partner links, push ids and the app/ paths. */
final class Users {
    private static final String[] PROFILE = {"nick_name", "real_name", "id_card_no", "gender", "birthday", "location", "comment"};
    private final StubServer s;
    private final State st;

    Users(StubServer s) {
        this.s = s;
        this.st = s.st;
    }

    void register(Map<String, Route> r) {
        r.put("user/checktpa", this::checkTpa);
        r.put("user/checkphonetp", this::checkPhoneTp);
        r.put("user/register", this::register);
        r.put("user/login", this::login);
        r.put("user/logout", this::logout);
        r.put("user/getpartnerrelation", this::partners);
        r.put("user/bindpartnerrelation", this::bindPartner);
        r.put("user/unbindpartnerrelation", this::unbindPartner);
        r.put("user/checkwxmp", this::checkWxMp);
        r.put("user/postpush", this::postPush);
        r.put("user/requestsmsvc", this::requestSms);
        r.put("user/requestpicvc", this::requestPicture);
        r.put("user/checkpn", this::checkPhone);
        r.put("user/validatesmsvc", this::validateSms);
        r.put("user/updateprofile", this::updateProfile);
        r.put("user/commentuser", this::commentUser);
        r.put("user/getuserinfo", this::userInfo);
        r.put("user/changephone", this::changePhone);
        r.put("user/resetpassword", this::resetPassword);
        r.put("user/changepassword", this::changePassword);
        r.put("user/sethomelocation", this::setHome);
        r.put("app/telephonebook", this::telephoneBook);
        r.put("app/getpageprompt", this::pagePrompt);
        r.put("app/startuppage", this::startupPage);
        r.put("app/userlocation", this::userLocation);
        r.put("app/checkevent", this::checkEvent);
        r.put("app/socialshareresult", this::shareResult);
        r.put("app/checkupdate", this::checkUpdate);
    }

    State.User create(String phone) {
        if (st.userByPhone(phone) != null) throw new IllegalArgumentException("Phone already registered: " + phone);
        State.User u = new State.User();
        u.id = st.nextId();
        u.phone = phone;
        u.regTime = System.currentTimeMillis();
        for (String k : PROFILE) u.info.put(k, "");
        u.info.put("icon", "");
        JSONObject home = new JSONObject(true);
        home.put("homeaddr", "");
        home.put("homelat", 0.0);
        home.put("homelon", 0.0);
        home.put("home_addr_switch", 2);
        u.info.put("homeinfo", home);
        st.users.put(u.id, u);
        return u;
    }

    /** The app's user_info object. */
    JSONObject bean(State.User u) {
        JSONObject o = new JSONObject(true);
        o.put("user_id", u.id);
        o.put("phone_num", u.phone);
        o.putAll(State.copy(u.info));
        return o;
    }

    /** Share of filled profile fields, in percent. */
    static int integrity(State.User u) {
        String[] keys = {"nick_name", "real_name", "id_card_no", "gender", "birthday", "location", "icon"};
        int n = 0;
        for (String k : keys) if (!State.empty(u.info.getString(k))) n++;
        return n * 100 / keys.length;
    }

    private void checkSms(String phone, String code) {
        String sent = st.smsCodes.get(phone);
        if (sent == null) throw new Fail("05", "Request an SMS code first");
        if (!sent.equals(code)) throw new Fail("05", "Wrong SMS code");
    }

    private void captchaGate(JSONObject captcha, int usage) {
        if (!st.captchaRequired) return;
        String id = captcha == null ? null : captcha.getString("id");
        String answer = id == null ? null : st.captchas.remove(id);
        JSONObject data = new JSONObject(true);
        data.put("picture_captcha", s.newCaptcha(usage));
        if (answer == null) throw new Fail("91", "Please enter the picture code", data);
        if (!answer.equalsIgnoreCase(captcha.getString("input"))) throw new Fail("91", "Wrong picture code", data);
    }

    private static void checkPhoneFormat(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) throw new Fail("09", "Invalid phone number");
    }

    private JSONObject link(JSONObject p, String uid) {
        JSONObject l = new JSONObject(true);
        l.put("partner", p.getString("partner"));
        l.put("partner_account", p.getString("partner_account"));
        l.put("partner_account_token", p.getString("partner_account_token"));
        l.put("partner_user_uid", uid == null ? "" : uid);
        return l;
    }

    private void addPartner(State.User u, JSONObject p, String uid) {
        String partner = p.getString("partner"), account = p.getString("partner_account");
        if (State.empty(partner) || State.empty(account)) throw new Fail("59", "Social account missing");
        State.User other = st.userByPartner(partner, account);
        if (other != null && other != u) throw new Fail("58", "This social account is linked to another phone");
        JSONObject old = u.partner(partner, null);
        if (old != null) u.partners.remove(old);
        u.partners.add(link(p, uid));
    }

    // ---------------------------------------------------------------- user/

    private JSONObject checkTpa(Req r) {
        State.User u = st.userByPartner(r.s("partner"), r.s("partner_account"));
        if (u == null) throw new Fail("57", "This social account is not linked yet");
        JSONObject o = new JSONObject();
        o.put("phone_num", u.phone);
        return o;
    }

    private JSONObject checkPhoneTp(Req r) {
        checkPhoneFormat(r.s("phone_num"));
        State.User u = st.userByPhone(r.s("phone_num"));
        if (u != null && u.partner(r.s("partner"), null) != null) {
            throw new Fail("58", "This phone is already linked to another " + r.s("partner") + " account");
        }
        return new JSONObject();
    }

    private JSONObject register(Req r) {
        String phone = r.s("phone_num");
        checkPhoneFormat(phone);
        checkSms(phone, r.s("sms_vc"));
        JSONObject partner = r.o("partner");
        State.User u = st.userByPhone(phone);
        if (partner != null) {
            State.User target = u != null ? u : create(phone);
            try {
                addPartner(target, partner, partner.getString("partner_user_uid"));
            } catch (Fail f) {
                if (u == null) st.users.remove(target.id);
                throw f;
            }
            u = target;
        } else {
            if (u != null) throw new Fail("02", "This phone is already registered");
            if (State.empty(r.s("password"))) throw new Fail("04", "Password missing");
            u = create(phone);
            u.pwDigest = r.s("password");
            u.pwSet = true;
        }
        st.smsCodes.remove(phone);
        JSONObject o = new JSONObject();
        o.put("user_id", u.id);
        return o;
    }

    private JSONObject login(Req r) {
        captchaGate(r.o("picture_captcha"), 4);
        State.User u = st.userByPhone(r.s("phone_num"));
        if (u == null) throw new Fail("03", "This phone is not registered");
        JSONObject partner = r.o("partner");
        if (partner != null && !State.empty(partner.getString("partner"))) {
            if (u.partner(partner.getString("partner"), partner.getString("partner_account")) == null) {
                throw new Fail("58", "This social account is not linked to the phone");
            }
        } else {
            if (!u.pwSet) throw new Fail("04", "No password set for this account, use the linked social account or reset the password");
            String form = r.s("password");
            if (u.loginForm == null) {
                u.loginForm = form;
            } else if (!u.loginForm.equals(form)) {
                throw new Fail("04", "Wrong phone number or password");
            }
        }
        State.Session ses = new State.Session();
        ses.token = State.token();
        ses.userId = u.id;
        ses.devId = r.s("dev_id");
        st.sessions.put(ses.token, ses);
        JSONObject o = new JSONObject(true);
        o.put("token", ses.token);
        o.put("user_info", bean(u));
        o.put("appfunc", new JSONArray());
        return o;
    }

    private JSONObject logout(Req r) {
        st.sessions.remove(r.session.token);
        return new JSONObject();
    }

    private JSONObject partners(Req r) {
        JSONArray a = new JSONArray();
        for (JSONObject p : r.user.partners) a.add(State.copy(p));
        JSONObject o = new JSONObject();
        o.put("partners", a);
        r.total = a.size();
        return o;
    }

    private JSONObject bindPartner(Req r) {
        addPartner(r.user, r.body, r.s("partner_user_uid"));
        return new JSONObject();
    }

    private JSONObject unbindPartner(Req r) {
        JSONObject p = r.user.partner(r.s("partner"), State.empty(r.s("partner_account")) ? null : r.s("partner_account"));
        if (p == null) throw new Fail("59", "This social account is not linked");
        r.user.partners.remove(p);
        return new JSONObject();
    }

    private JSONObject checkWxMp(Req r) {
        if (r.user.partner("wx", null) == null) throw new Fail("95", "Link your messaging account first");
        if (!r.user.wxFollowed) throw new Fail("96", "Follow the official account first");
        return new JSONObject();
    }

    private JSONObject postPush(Req r) {
        JSONObject p = new JSONObject(true);
        for (String k : new String[]{"puserid", "pchannelid", "pushchannel", "devid"}) p.put(k, r.s(k));
        r.user.push = p;
        return new JSONObject();
    }

    private JSONObject requestSms(Req r) {
        int usage = r.i("usage");
        captchaGate(r.body, usage);
        String phone = r.s("phone_num");
        checkPhoneFormat(phone);
        if (usage == 2 && st.userByPhone(phone) == null) throw new Fail("03", "This phone is not registered");
        String code = State.digits(6);
        st.smsCodes.put(phone, code);
        System.out.println("[stub-server] " + (r.i("channel") == 1 ? "voice" : "SMS") + " code for " + phone + ": " + code);
        return new JSONObject();
    }

    private JSONObject requestPicture(Req r) {
        JSONObject o = new JSONObject();
        o.put("picture_captcha", s.newCaptcha(r.i("usage")));
        return o;
    }

    private JSONObject checkPhone(Req r) {
        checkPhoneFormat(r.s("phone_num"));
        if (st.userByPhone(r.s("phone_num")) != null) throw new Fail("02", "This phone is already registered");
        return new JSONObject();
    }

    private JSONObject validateSms(Req r) {
        checkSms(r.s("phone_num"), r.s("sms_vc"));
        return new JSONObject();
    }

    private JSONObject updateProfile(Req r) {
        State.User u = r.user;
        for (String k : PROFILE) {
            if (r.body.containsKey(k)) u.info.put(k, r.s(k));
        }
        JSONObject home = null;
        for (String k : new String[]{"homeinfo", "homeInfo", "home_info"}) {
            if (r.body.get(k) instanceof JSONObject) home = r.o(k);
        }
        if (home != null) mergeHome(u, home);
        if (r.body.containsKey("icon") && !State.empty(r.s("icon"))) u.info.put("icon", s.storeImage(r.s("icon")));
        JSONObject o = new JSONObject();
        o.put("user_info", bean(u));
        return o;
    }

    private static void mergeHome(State.User u, JSONObject in) {
        JSONObject home = u.info.getJSONObject("homeinfo");
        if (in.containsKey("homeaddr")) home.put("homeaddr", in.getString("homeaddr"));
        if (in.containsKey("homelat")) home.put("homelat", in.getDoubleValue("homelat"));
        if (in.containsKey("homelon")) home.put("homelon", in.getDoubleValue("homelon"));
        int sw = in.getIntValue("home_addr_switch");
        if (sw == 1 || sw == 2) home.put("home_addr_switch", sw);
    }

    private JSONObject commentUser(Req r) {
        State.Bike b = s.bikes().visibleBike(r, r.i("bikeid"));
        int target = r.i("userid");
        if (target != b.owner && !b.rels.containsKey(target)) throw new Fail("39", "This user does not use the bike");
        b.comments.put(target, r.s("comment"));
        return new JSONObject();
    }

    private JSONObject userInfo(Req r) {
        List<Integer> ids = r.ints("userid");
        if (ids.isEmpty()) ids = Collections.singletonList(r.user.id);
        JSONArray a = new JSONArray();
        for (int id : ids) {
            State.User u = st.users.get(id);
            if (u != null && (u == r.user || sharesBike(r.user.id, id))) a.add(bean(u));
        }
        JSONObject o = new JSONObject();
        o.put("users", a);
        r.total = a.size();
        return o;
    }

    private boolean sharesBike(int a, int b) {
        for (State.Bike bike : st.bikes.values()) {
            if (bike.member(a) && (bike.member(b) || bike.rels.containsKey(b))) return true;
        }
        return false;
    }

    private JSONObject changePhone(Req r) {
        State.User u = r.user;
        String phone = r.s("phone_num");
        checkPhoneFormat(phone);
        checkSms(u.phone, r.s("old_sms_vc"));
        if (st.userByPhone(phone) != null) throw new Fail("02", "This phone is already registered");
        checkSms(phone, r.s("new_sms_vc"));
        st.smsCodes.remove(u.phone);
        st.smsCodes.remove(phone);
        u.phone = phone;
        return new JSONObject();
    }

    private JSONObject resetPassword(Req r) {
        String phone = r.s("phone_num");
        State.User u = st.userByPhone(phone);
        if (u == null) throw new Fail("03", "This phone is not registered");
        checkSms(phone, r.s("sms_vc"));
        if (State.empty(r.s("new_password"))) throw new Fail("04", "Password missing");
        st.smsCodes.remove(phone);
        setPassword(u, r.s("new_password"));
        return new JSONObject();
    }

    private JSONObject changePassword(Req r) {
        State.User u = r.user;
        // An account made by the operator has no known digest yet: the first change teaches it.
        if (u.pwDigest != null && !u.pwDigest.equals(r.s("current_password"))) throw new Fail("29", "The current password is wrong");
        if (State.empty(r.s("new_password"))) throw new Fail("04", "Password missing");
        setPassword(u, r.s("new_password"));
        return new JSONObject();
    }

    private static void setPassword(State.User u, String digest) {
        u.pwDigest = digest;
        u.pwSet = true;
        u.loginForm = null;
    }

    private JSONObject setHome(Req r) {
        JSONObject in = new JSONObject();
        in.put("homeaddr", r.s("desc"));
        in.put("homelat", r.d("lat"));
        in.put("homelon", r.d("lon"));
        in.put("home_addr_switch", 1);
        mergeHome(r.user, in);
        JSONObject o = new JSONObject();
        o.put("homeinfo", State.copy(r.user.info.getJSONObject("homeinfo")));
        return o;
    }

    // ---------------------------------------------------------------- app/

    private JSONObject telephoneBook(Req r) {
        List<Integer> types = r.ints("types");
        JSONArray a = new JSONArray();
        for (JSONObject l : st.alarmLines) {
            if (types.isEmpty() || types.contains(l.getIntValue("type"))) a.add(State.copy(l));
        }
        JSONObject o = new JSONObject(true);
        o.put("callernum", st.callerNum);
        o.put("callername", st.callerName);
        o.put("list", a);
        r.total = a.size();
        return o;
    }

    private JSONObject pagePrompt(Req r) {
        JSONObject o = new JSONObject();
        String p = st.pagePrompts.get(r.s("page"));
        o.put("prompt", p == null ? "" : p);
        return o;
    }

    private static boolean current(JSONObject o) {
        String now = State.time(System.currentTimeMillis());
        return o.getString("begintime").compareTo(now) <= 0 && o.getString("endtime").compareTo(now) >= 0;
    }

    private JSONObject startupPage(Req r) {
        JSONArray a = new JSONArray();
        for (JSONObject p : st.startupPages) {
            boolean channelFits = State.empty(p.getString("channel")) || p.getString("channel").equals(r.s("channel"));
            boolean placeFits = State.empty(p.getString("location")) || r.s("location").contains(p.getString("location"));
            if (current(p) && channelFits && placeFits) a.add(State.copy(p));
        }
        JSONObject o = new JSONObject();
        o.put("page", a);
        r.total = a.size();
        return o;
    }

    private JSONObject userLocation(Req r) {
        r.user.lastLocation = State.copy(r.o("location"));
        return new JSONObject();
    }

    private JSONObject checkEvent(Req r) {
        int type = Integer.parseInt(r.s("devid").isEmpty() ? "0" : r.s("devid"));
        JSONArray a = new JSONArray();
        for (JSONObject e : st.events) {
            if (current(e) && (type == 0 || e.getIntValue("type") == type)) a.add(State.copy(e));
        }
        JSONObject o = new JSONObject();
        o.put("events", a);
        r.total = a.size();
        return o;
    }

    private JSONObject shareResult(Req r) {
        JSONObject e = new JSONObject(true);
        e.put("eventid", r.i("eventid"));
        e.put("shareto", r.i("shareto"));
        e.put("result", r.i("result"));
        r.user.shareResults.add(e);
        return new JSONObject();
    }

    private JSONObject checkUpdate(Req r) {
        JSONObject o = new JSONObject(true);
        if (st.release != null && newer(st.release.getString("latestversion"), r.s("version"))) {
            o.putAll(State.copy(st.release));
        } else {
            o.put("latestversion", r.s("version"));
            o.put("latestversioncode", 0);
            o.put("download", "");
            o.put("description", "");
            o.put("upgradeflag", 0);
        }
        return o;
    }

    /** True when version a is later than b, comparing dotted numbers. */
    static boolean newer(String a, String b) {
        List<Integer> x = numbers(a), y = numbers(b);
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            int p = i < x.size() ? x.get(i) : 0, q = i < y.size() ? y.get(i) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static List<Integer> numbers(String v) {
        List<Integer> out = new ArrayList<>();
        if (v == null) return out;
        for (String part : v.split("\\.")) {
            String digits = part.replaceAll("\\D.*$", "");
            out.add(digits.isEmpty() ? 0 : Integer.parseInt(digits));
        }
        return out;
    }
}
