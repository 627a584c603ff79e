// Stands in for the app's older backends: the "plugin" API (cz_plugin/..., under /plugin) and the
// Go API (under /go): server time, a new chat account, number and phone-book look-up, the binding of a device's accounts to its JID, the number,
// Dalmemex ID and session of a chat account, the app config, the game centre, the wallet's events and the batch of Go calls.
// Signed calls carry an HMAC of the hour's server time (the app's request.Token). Part of the stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Req;
import stubserver.Router.Res;
import stubserver.Store.User;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OldHandlers {
    private static final Pattern MSISDN = Pattern.compile("\"MSISDN\"\\s*:\\s*\"([^\"]*)\"");
    private final Store store;
    private final Router router;
    private final Map<String, String> oldCodes = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, int[]> oldSends = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> connectByNumber = new java.util.concurrent.ConcurrentHashMap<>();

    OldHandlers(Router router) {
        this.router = router;
        store = router.store;
        router.add("GET", "/plugin/cz_plugin/servertime", Auth.NONE, (req, a) ->
                new Res(200, "text/plain; charset=utf-8", time("yyyy/MM/dd HH:mm:ss").getBytes(StandardCharsets.UTF_8)));
        router.add("POST", "/plugin/cz_plugin/reg", Auth.NONE, this::register);
        router.add("POST", "/plugin/cz_plugin/jidlookup", Auth.NONE, this::jidLookup);
        router.add("POST", "/plugin/cz_plugin/lookup", Auth.NONE, this::lookup);
        router.add("POST", "/plugin/cz_plugin/jid_mapping", Auth.NONE, this::jidMapping);
        router.add("POST", "/plugin/cz_plugin/get_chanum_jid", Auth.NONE, this::numberJid);
        router.add("POST", "/plugin/cz_plugin/upgrade", Auth.NONE, this::upgrade);
        router.add("POST", "/plugin/cz_plugin/activate_cz_conn", Auth.NONE, this::upgrade);
        router.add("POST", "/plugin/cz_plugin/link", Auth.NONE, this::upgrade);
        router.add("POST", "/plugin/cz_plugin/enable_dalmemex_connect", Auth.NONE, this::enableConnect);
        router.add("POST", "/plugin/cz_plugin/profileupdate", Auth.NONE, this::profileUpdate);
        router.add("POST", "/go/smsgw", Auth.NONE, (req, a) -> sendCode(req, "uuid", "sms"));
        router.add("POST", "/go/callgw", Auth.NONE, (req, a) -> sendCode(req, "number", "call"));
        router.add("POST", "/go/smsverify", Auth.NONE, this::smsVerify);
        router.add("POST", "/go/v1/users", Auth.NONE, this::createNumber);
        router.add("POST", "/go/v1/sessions", Auth.NONE, this::createSession);
        router.add("GET", "/go/v1/dalmemex_numbers/\\*?{}", Auth.NONE, (req, a) -> goUser(byNumber(a[0])));
        router.add("GET", "/go/v1/users/{}", Auth.NONE, (req, a) -> goUser(byDalmemexId(a[0])));
        router.add("GET", "/go/v1/app_config", Auth.NONE, (req, a) -> Res.json(200, Router.map(
                "event_credits", Router.map("invite_user", creditPerUser()), "recharge_operators", OPERATORS)));
        router.add("GET", "/go/v1/game_center", Auth.OPTIONAL, (req, a) -> Res.json(200, Router.map("data", store.catalog.game_centre)));
        router.add("GET", "/go/v1/news_feeds", Auth.NONE, (req, a) -> Res.json(200, Router.map("feeds", store.catalog.news_feeds)));
        router.add("GET", "/go/v1/wallet/events", Auth.REQUIRED, this::walletEvents);
        router.add("POST", "/go/v1/batch_requests", Auth.REQUIRED, this::goBatch);
        router.add("POST", "/go/upload_profile_voice", Auth.NONE, this::uploadVoice);
    }

    private static String time(String pattern) {
        return time(pattern, System.currentTimeMillis());
    }

    private static String time(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The secret the app makes (request.Token.getToken) from the hour's server time (this or the last) and the given text. */
    static boolean signed(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(StubServer.setting("plugin.key", "YOUR_HMAC_KEY").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (long millis : new long[] { System.currentTimeMillis(), System.currentTimeMillis() - 3600000L }) {
                if (Base64.getEncoder().encodeToString(mac.doFinal((time("yyyyMMddHH", millis) + text).getBytes(StandardCharsets.UTF_8))).equals(secret)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** The Dalmemex ID the user chose (POST /go/v1/users), or its user id until it chooses one. */
    private static String dalmemexId(User u) {
        return u.dalmemexId == null ? u.id : u.dalmemexId;
    }

    private User byDalmemexId(String id) {
        return store.users.values().stream().filter(u -> id.equals(dalmemexId(u))).findFirst().orElse(null);
    }

    User byNumber(String number) {
        String id = store.numbers.get(number);
        return id == null ? null : store.users.get(id);
    }

    /** A new chat account for the device (channel signed): its JID and password with resp 202; resp 400 on a wrong secret. */
    private Res register(Req req, String[] args) throws java.io.IOException {
        Map<String, Object> body = req.json();
        String channel = (String) body.get("channel");
        if (channel == null || !signed((String) body.get("secret"), channel)) {
            return Res.json(200, Router.map("resp", 400));
        }
        User user = store.newUser();
        store.save();
        return Res.json(200, Router.map("resp", 202, "jid", store.jid(user), "pass", user.chatPassword));
    }

    /** Each MSISDN (a phone number, or "*" and a number) that names a user comes back with its profile. */
    private Res jidLookup(Req req, String[] args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Matcher m = MSISDN.matcher(req.text() == null ? "" : req.text());
        while (m.find()) {
            String uuid = m.group(1);
            User u = uuid.startsWith("*") ? byNumber(uuid.substring(1)) : store.userByPhone(uuid);
            if (u != null) {
                rows.add(Router.map("MSISDN", uuid, "JID", store.jid(u), "NAME", u.displayName, "STATUS", u.statusMessage,
                        "ICON", u.profileImageUrl, "THUMBNAIL", u.thumbnailUrl, "COUNTRY", u.countryCode));
            }
        }
        return Res.json(200, rows.isEmpty() ? List.of(Router.map("SR", "200")) : rows);
    }

    /** Each uid (a phone number, or "*" and a number) that names a user, with its ref (the number as the phone book has it) and profile. */
    private Res lookup(Req req, String[] args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object uids = req.json().get("uids");
        for (Object o : uids instanceof List ? (List<?>) uids : List.of()) {
            Map<?, ?> row = (Map<?, ?>) o;
            String uid = String.valueOf(row.get("uid"));
            User u = uid.startsWith("*") ? byNumber(uid.substring(1)) : store.userByPhone(uid);
            if (u != null) {
                rows.add(Router.map("uid", uid, "ref", row.get("ref"), "name", u.displayName, "status", u.statusMessage,
                        "icon", u.profileImageUrl, "thumbnail", u.thumbnailUrl, "country", u.countryCode));
            }
        }
        return Res.json(200, Router.map("resp", 200, "uids", rows));
    }

    /** The device's accounts (UUIDS: phone numbers, or "*" and a number) bound to the user of the JID (signed); 403 on a wrong secret. */
    private Res jidMapping(Req req, String[] args) throws java.io.IOException {
        Map<String, Object> body = req.json();
        String jid = (String) body.get("JID");
        User user = store.userByAnyId(jid);
        if (user == null || !signed((String) body.get("SECRET"), jid)) {
            return Res.error(403, "bad secret or user");
        }
        Object uuids = body.get("UUIDS");
        for (Object o : uuids instanceof List ? (List<?>) uuids : List.of()) {
            String uuid = String.valueOf(o);
            if (uuid.startsWith("*")) {
                store.numbers.put(uuid.substring(1), user.id);
            } else {
                store.users.values().forEach(u -> u.phones.remove(uuid));
                user.phones.add(uuid);
            }
        }
        store.save();
        return Res.json(200, Router.map("SR", "200"));
    }

    /** The JID of each CHANUM ("*" and a number, or the number) that has an owner. */
    private Res numberJid(Req req, String[] args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Matcher m = Pattern.compile("\"CHANUM\"\\s*:\\s*\"(\\*?([^\"]*))\"").matcher(req.text() == null ? "" : req.text());
        while (m.find()) {
            User u = byNumber(m.group(2));
            if (u != null) {
                rows.add(Router.map("CHANUM", m.group(1), "JID", store.jid(u), "DALMEMEX_CONNECT", connectByNumber.getOrDefault(m.group(2), "0")));
            }
        }
        return Res.json(200, rows);
    }

    /** Dalmemex Connect on ("Y") or off ("N") for a number (CHAATZ, signed), as get_chanum_jid then reports it. */
    private Res enableConnect(Req req, String[] args) {
        String body = req.text() == null ? "" : req.text();
        Matcher uuid = Pattern.compile("\"CHAATZ\":\"([^\"]*)\"").matcher(body);
        Matcher enable = Pattern.compile("\"ENABLE\":\"([^\"]*)\"").matcher(body);
        Matcher secret = Pattern.compile("\"SECRET\":\"([^\"]*)\"").matcher(body);
        if (!uuid.find() || !enable.find() || !secret.find() || !signed(secret.group(1), uuid.group(1))) {
            return Res.json(200, List.of(Router.map("SR", "403")));
        }
        connectByNumber.put(uuid.group(1).replaceFirst("^\\*", ""), enable.group(1));
        return Res.json(200, List.of(Router.map("SR", "200")));
    }

    /** The 1.5 upgrade (resp 200), Dalmemex Connect activation and Facebook link (resp 202): the older account uid (a phone number, or "*" and a number)
     *  joins the master account of the JID; cid is that account's number, given one when it has none. */
    private Res upgrade(Req req, String[] args) throws java.io.IOException {
        Map<String, Object> body = req.json();
        String uid = (String) body.get("uid");
        String jid = (String) body.get("jid");
        User user = store.userByAnyId(jid);
        if (user == null || uid == null || !signed((String) body.get("secret"), jid + uid)) {
            return Res.error(403, "bad secret or user");
        }
        if (uid.startsWith("*")) {
            store.numbers.put(uid.substring(1), user.id);
        } else if (!user.phones.contains(uid)) {
            user.phones.add(uid);
        }
        String cid = numberOf(user);
        if (cid == null) {
            cid = newNumber(user);
        }
        store.save();
        return Res.json(200, Router.map("resp", req.path.endsWith("upgrade") ? 200 : 202, "jid", store.jid(user), "cid", "*" + cid, "dalmemex_id", dalmemexId(user)));
    }

    /** A code for the signed phone (country code and national number) by SMS or call; "success" or {resp}, 503 past the limit. */
    private Res sendCode(Req req, String key, String channel) throws java.io.IOException {
        Map<String, Object> body = req.json();
        String phone = (String) body.get(key);
        boolean call = channel.equals("call");
        if (phone == null || !signed((String) body.get("secret"), phone)) {
            return call ? Res.json(200, Router.map("resp", 403, "message", "bad secret")) : new Res(200, "text/plain", "failure".getBytes(StandardCharsets.UTF_8));
        }
        int[] sent = oldSends.computeIfAbsent(phone + channel, p -> new int[1]);
        if (sent[0]++ >= StubServer.setting("verify.limit", 5)) {
            return call ? Res.json(200, Router.map("resp", 503, "message", "Reached limit")) : new Res(200, "text/plain", "failure".getBytes(StandardCharsets.UTF_8));
        }
        String code = oldCodes.computeIfAbsent(phone, p -> Store.digits(6));
        store.outbox.add(Router.map("phone_number", phone, "channel", channel, "code", code,
                "text", "Your Dalmemex code is " + code, "sent_at", Store.date(System.currentTimeMillis())));
        return call ? Res.json(200, Router.map("resp", 200, "message", "ok")) : new Res(200, "text/plain", "success".getBytes(StandardCharsets.UTF_8));
    }

    /** The code a phone received signs it in (a new user the first time): its JID, password, number and id; resp 402 on a wrong code. */
    private Res smsVerify(Req req, String[] args) throws java.io.IOException {
        Map<String, Object> body = req.json();
        String phone = (String) body.get("uuid");
        String code = (String) body.get("code");
        if (phone == null || code == null || !signed((String) body.get("secret"), phone + code)) {
            return Res.json(200, Router.map("resp", 403));
        }
        if (!code.equals(oldCodes.get(phone))) {
            return Res.json(200, Router.map("resp", 402));
        }
        oldCodes.remove(phone);
        User user = store.userByPhone(phone);
        boolean isNew = user == null;
        if (isNew) {
            user = store.newUser();
            user.phones.add(phone);
            user.countryCode = (String) body.get("country");
        }
        String cid = numberOf(user);
        if (cid == null) {
            cid = newNumber(user);
        }
        store.save();
        return Res.json(200, Router.map("resp", 200, "jid", store.jid(user), "jp", user.chatPassword, "cid", "*" + cid,
                "dalmemex_id", dalmemexId(user), "first_time_register", isNew));
    }

    private String newNumber(User user) {
        String n;
        do {
            n = String.format("%010d", (long) (Math.random() * 1e10));
        } while (store.numbers.containsKey(n));
        store.numbers.put(n, user.id);
        return n;
    }

    private String numberOf(User u) {
        return store.numbers.entrySet().stream().filter(e -> e.getValue().equals(u.id)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The name and status of each signed MSISDN (a phone number, or "*" and a number) that names a user. */
    private Res profileUpdate(Req req, String[] args) throws java.io.IOException {
        for (Object row : new com.google.gson.Gson().fromJson(req.text(), List.class)) {
            Map<?, ?> p = (Map<?, ?>) row;
            String uuid = (String) p.get("MSISDN");
            User u = uuid == null ? null : uuid.startsWith("*") ? byNumber(uuid.substring(1)) : store.userByPhone(uuid);
            if (u == null || !signed((String) p.get("SECRET"), uuid)) {
                return Res.error(403, "bad secret or user");
            }
            u.displayName = (String) p.get("NAME");
            u.statusMessage = (String) p.get("STATUS");
        }
        store.save();
        return Res.json(200, List.of(Router.map("SR", "200")));
    }

    /** Gives the user of the JID its number and the Dalmemex ID it chose; 403 on a wrong secret or an ID another user holds, 409 on a number taken. */
    private Res createNumber(Req req, String[] args) throws java.io.IOException {
        Map<String, Object> body = req.json();
        String number = (String) body.get("dalmemex_number");
        String jid = (String) body.get("jid");
        User user = store.userByAnyId(jid);
        if (user == null || number == null || !signed((String) body.get("secret"), jid + number)) {
            return Res.error(403, "bad secret or user");
        }
        if (number.startsWith("*")) {
            number = number.substring(1);
        }
        String owner = store.numbers.get(number);
        if (owner != null && !owner.equals(user.id)) {
            return Res.error(409, "number taken");
        }
        String id = (String) body.getOrDefault("dalmemex_id", dalmemexId(user));
        User holder = byDalmemexId(id);
        if (holder != null && holder != user) {
            return Res.error(403, "dalmemex_id taken");
        }
        user.dalmemexId = id;
        store.numbers.put(number, user.id);
        store.save();
        return Res.json(201, Router.map("dalmemex_id", id, "dalmemex_number", number));
    }

    /** A Go session for the owner of the number. */
    private Res createSession(Req req, String[] args) {
        Map<String, Object> body = req.json();
        String number = (String) body.get("dalmemex_number");
        String jid = (String) body.get("jid");
        User user = number == null ? null : byNumber(number.startsWith("*") ? number.substring(1) : number);
        if (user == null || !user.equals(store.userByAnyId(jid)) || !signed((String) body.get("secret"), jid + number)) {
            return Res.error(403, "bad secret or number");
        }
        Map<String, Object> tokens = store.issueTokens(user, null, false, "dalmemex_number");
        return Res.json(201, Router.map("token", tokens.get("access_token")));
    }

    private Res goUser(User u) {
        return u == null ? Res.error(404, "no such user") : Res.json(200, Router.map("dalmemex_id", dalmemexId(u),
                "dalmemex_number", numberOf(u),
                "jid", store.jid(u), "display_name", u.displayName));
    }

    private static final List<Map<String, Object>> OPERATORS = List.of(Router.map("operator", "Airtel", "operator_code", "AT"),
            Router.map("operator", "BSNL", "operator_code", "BS"), Router.map("operator", "Vodafone", "operator_code", "VF"));

    private static int creditPerUser() {
        return Integer.parseInt(StubServer.setting("wallet.credit.per.user", "10"));
    }

    /**
     * The wallet of the caller, from its invitations: one that has since registered earns the credit
     * per user, one already registered when invited earns nothing, one not registered is pending.
     */
    private Res walletEvents(Req req, String[] args) {
        List<Map<String, Object>> events = new ArrayList<>();
        int joined = 0, pending = 0;
        for (Store.Invitation i : store.invitations) {
            if (!i.userId.equals(req.user.id)) {
                continue;
            }
            User invitee = store.userByPhone(i.phoneNumber);
            if (invitee == null) {
                pending++;
                continue;
            }
            boolean isNew = "invited".equals(i.status);
            joined += isNew ? 1 : 0;
            events.add(Router.map("event_type", isNew ? "evt_invitation_successed" : "evt_invitation_failed_by_not_new_register",
                    "event_status", isNew ? "successed" : "failed", "change", isNew ? creditPerUser() : 0,
                    "updated_at", Store.date(i.updatedAt), "refs", Router.map("invitee_name", invitee.displayName)));
        }
        if ("desc".equals(req.param("sort_order"))) {
            java.util.Collections.reverse(events);
        }
        return Res.json(200, Router.map("data", events, "refs", Router.map("wallet", Router.map("credits", joined * creditPerUser()),
                "invite_count", joined, "pending_invite", pending)));
    }

    /** The Go batch: URL-encoded form field batch, a JSON list of {method, relative_url, headers, body}; each answer is {status_code, response}. */
    private Res goBatch(Req req, String[] args) throws java.io.IOException {
        String text = req.text() == null ? "" : req.text();
        if (!text.startsWith("batch=")) {
            return Res.error(400, "batch missing");
        }
        List<Object> out = new ArrayList<>();
        for (Object o : Router.GSON.fromJson(java.net.URLDecoder.decode(text.substring(6), "UTF-8"), List.class)) {
            Map<?, ?> sub = (Map<?, ?>) o;
            String url = "/go" + sub.get("relative_url");
            int q = url.indexOf('?');
            Object body = sub.get("body");
            Req subReq = new Req(String.valueOf(sub.get("method")), q < 0 ? url : url.substring(0, q), q < 0 ? null : url.substring(q + 1),
                    body == null ? new byte[0] : String.valueOf(body).getBytes(StandardCharsets.UTF_8));
            subReq.headers.put("x-access-token", req.header("x-access-token"));
            Res res = router.dispatch(subReq);
            out.add(Router.map("status_code", res.code, "response", new String(res.body, StandardCharsets.UTF_8)));
        }
        return Res.json(200, out);
    }

    /** POST /go/upload_profile_voice multipart "file": the voice introduction kept as media; answers its URL as text. */
    private Res uploadVoice(Req req, String[] a) throws java.io.IOException {
        Router.Part file = req.parts == null ? null : req.parts.get("file");
        if (file == null || file.data.length == 0) {
            return Res.error(400, "multipart part \"file\" required");
        }
        String url = router.server.baseUrl + "/v1/medias/" + store.putMedia(file);
        return new Res(200, "text/plain", url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
