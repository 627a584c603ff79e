// Stands in for the app's own backend: sign-in (SMS and call codes, phone and Facebook auth,
// token refresh, unlinking), push tokens, and the stand-in's own test outbox. Part of the stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Req;
import stubserver.Router.Res;
import stubserver.Store.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AuthHandlers {
    private final Store store;

    AuthHandlers(Router router) {
        store = router.store;
        router.add("POST", "/v1/verification/sms", Auth.NONE, (req, a) -> verify(req, false));
        router.add("POST", "/v1/verification/call", Auth.NONE, (req, a) -> verify(req, true));
        router.add("POST", "/v1/auth/phone", Auth.NONE, this::phoneAuth);
        router.add("POST", "/v1/auth/token", Auth.NONE, this::refresh);
        router.add("POST", "/v1/auth/facebook", Auth.NONE, this::facebookAuth);
        router.add("DELETE", "/v1/auth/phone/{}", Auth.REQUIRED, this::unlinkPhone);
        router.add("DELETE", "/v1/auth/facebook/{}", Auth.REQUIRED, this::unlinkFacebook);
        router.add("PUT", "/v1/sessions/{}", Auth.NONE, this::pushToken);
        // The stand-in's own hook, not the app's API: what a phone would have received (SMS or call codes).
        router.add("GET", "/_test/outbox", Auth.NONE, this::outbox);
    }

    /** Makes (or re-sends) the phone's code; beyond stub.verify.limit sends per kind, 403. */
    private Res verify(Req req, boolean call) {
        String phone = phone(req.json().get("phone_number"));
        if (phone == null) {
            return Res.error(400, "phone_number must be 6 to 15 digits");
        }
        Store.Verification v = store.verifications.computeIfAbsent(phone, p -> new Store.Verification());
        if ((call ? v.calls : v.sms) >= StubServer.setting("verify.limit", 5)) {
            return Res.error(403, (call ? "call" : "sms") + " limit reached for " + phone);
        }
        if (call) {
            v.calls++;
        } else {
            v.sms++;
        }
        if (v.code == null) {
            v.code = Store.digits(StubServer.setting("code.length", 4));
        }
        long now = System.currentTimeMillis();
        store.outbox.add(Router.map("phone_number", phone, "channel", call ? "call" : "sms", "code", v.code,
                "text", "Your verification code is " + v.code, "sent_at", Store.date(now)));
        return Res.json(200, Router.map("phone_number", phone, "channel", call ? "call" : "sms"));
    }

    /** Checks the code, then finds, creates or (with a signed-in caller) moves the number to the user. */
    private Res phoneAuth(Req req, String[] a) throws IOException {
        Map<String, Object> body = req.json();
        String phone = phone(body.get("phone_number"));
        String otp = (String) body.get("otp");
        if (phone == null || otp == null) {
            return Res.error(400, "phone_number and otp required");
        }
        Store.Verification v = store.verifications.get(phone);
        if (v == null || v.code == null || !v.code.equals(otp)) {
            return Res.error(401, "wrong verification code");
        }
        store.verifications.remove(phone);
        User current = caller(req);
        User owner = store.userByPhone(phone);
        User user = current != null ? current : owner;
        boolean isNew = user == null;
        if (isNew) {
            user = store.newUser();
        }
        if (owner != null && owner != user) {
            owner.phones.remove(phone);
        }
        if (!user.phones.contains(phone)) {
            user.phones.add(phone);
        }
        if (user.countryCode == null && body.get("country_code") != null) {
            user.countryCode = (String) body.get("country_code");
        }
        if (body.get("device_id") != null) {
            user.pushToken = (String) body.get("device_id");
        }
        return Res.json(201, store.issueTokens(user, null, isNew, "phone"));
    }

    private Res refresh(Req req, String[] a) {
        String refresh = req.header("x-refresh-token");
        String userId = refresh == null ? null : store.refreshTokens.get(refresh);
        if (userId == null) {
            return Res.error(401, "refresh token unknown");
        }
        User user = store.users.get(userId);
        if (user == null) {
            return Res.error(404, "account disabled");
        }
        return Res.json(201, store.issueTokens(user, refresh, false, "token"));
    }

    /** Stand-in Facebook: any token names one Facebook user (a new id the first time it is seen). */
    private Res facebookAuth(Req req, String[] a) throws IOException {
        String token = req.header("x-facebook-access-token");
        if (token == null || token.isEmpty()) {
            return Res.error(400, "X-Facebook-Access-Token required");
        }
        String facebookId = store.facebookTokens.computeIfAbsent(token, t -> "10" + Store.digits(13));
        User current = caller(req);
        User owner = store.userByFacebookId(facebookId);
        User user = current != null ? current : owner;
        boolean isNew = user == null;
        if (isNew) {
            user = store.newUser();
            user.displayName = "Facebook user " + facebookId;
        }
        if (owner != null && owner != user) {
            owner.facebookId = null;
        }
        user.facebookId = facebookId;
        user.facebookName = "Facebook user " + facebookId;
        Object push = req.json().get("push_token");
        if (push != null) {
            user.pushToken = (String) push;
        }
        return Res.json(201, store.issueTokens(user, null, isNew, "facebook"));
    }

    private Res unlinkPhone(Req req, String[] a) {
        if (!req.user.phones.remove(a[0])) {
            return Res.error(404, "number not linked to this user");
        }
        return Res.json(200, Router.map("phone_numbers", req.user.phones));
    }

    private Res unlinkFacebook(Req req, String[] a) {
        if (!a[0].equals(req.user.facebookId)) {
            return Res.error(404, "Facebook id not linked to this user");
        }
        req.user.facebookId = null;
        req.user.facebookName = null;
        return Res.json(200, Router.map("facebook_id", null));
    }

    /** PUT /v1/sessions/{access_token} {push_token}. */
    private Res pushToken(Req req, String[] a) {
        User user = store.userByAccessToken(a[0]);
        if (user == null) {
            return Res.error(401, "access token unknown or expired");
        }
        Object push = req.json().get("push_token");
        if (push == null) {
            return Res.error(400, "push_token required");
        }
        user.pushToken = (String) push;
        return Res.json(200, Router.map("push_token", push));
    }

    private Res outbox(Req req, String[] a) {
        String phone = req.param("phone");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> item : store.outbox) {
            if (phone == null || phone.equals(item.get("phone_number"))) {
                out.add(item);
            }
        }
        return Res.json(200, out);
    }

    /** The auth calls take a signed-in caller's token if it is valid, and ignore it otherwise. */
    private User caller(Req req) {
        String token = req.header("x-access-token");
        return token == null ? null : store.userByAccessToken(token);
    }

    private static String phone(Object value) {
        return value instanceof String && ((String) value).matches("\\d{6,15}") ? (String) value : null;
    }
}
