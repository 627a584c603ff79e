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
        // Stand-in Facebook (its sign-in service and Graph API are not rebuilt): a new Facebook user's token, as the
        // login dialog hands it to the SDK; the Graph's /me and picture for the tokens and ids made here.
        router.add("POST", "/standin/facebook/token", Auth.NONE, (req, a) -> {
            String id = "10" + Store.digits(13);
            String token = "EAAstandin" + Store.digits(16);
            store.facebookTokens.put(token, id);
            return Res.json(201, Router.map("access_token", token, "user_id", id));
        });
        router.add("GET", "/{}/me", Auth.NONE, this::graphMe);
        router.add("GET", "/{}/{}/picture", Auth.NONE, (req, a) -> store.facebookTokens.containsValue(a[1])
                ? new Res(200, "image/png", picture()) : Res.error(404, "no Facebook user " + a[1]));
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
            user.displayName = facebookName(facebookId);
        }
        if (owner != null && owner != user) {
            owner.facebookId = null;
        }
        user.facebookId = facebookId;
        user.facebookName = facebookName(facebookId);
        Object push = req.json().get("push_token");
        if (push != null) {
            user.pushToken = (String) push;
        }
        return Res.json(201, store.issueTokens(user, null, isNew, "facebook"));
    }

    private Res graphMe(Req req, String[] a) {
        String id = store.facebookTokens.get(req.param("access_token"));
        if (id == null) {
            return Res.json(400, Router.map("error", Router.map("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
        }
        return Res.json(200, Router.map("id", id, "name", facebookName(id), "first_name", "Facebook", "last_name", id.substring(id.length() - 4),
                "link", "https://www.facebook.com/" + id));
    }

    /** A stand-in Facebook user's name: short, as the app's name field takes few characters. */
    static String facebookName(String id) {
        return "Facebook " + id.substring(id.length() - 4);
    }

    private static byte[] picture() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, 0x3b5998);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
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
