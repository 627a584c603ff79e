// Stands in for the app's own backend: the data it keeps (users, phones, codes, tokens, contacts,
// follows, blocks, reports, invitations, media, coupons, games), in memory, optionally saved under
// a data dir; it also writes the XMPP accounts that prosody reads. Part of the stub server.
package stubserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** The stand-in's state; every method runs with the store locked (see Router.dispatch). */
public class Store {
    private static final SecureRandom RANDOM = new SecureRandom();

    transient Path dataDir;
    transient Path mediaDir;
    transient String prosodyDir;
    transient String domain;
    int nextId = 1001;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final Map<String, String> refreshTokens = new LinkedHashMap<>();
    final Map<String, Verification> verifications = new LinkedHashMap<>();
    final List<Map<String, Object>> outbox = new ArrayList<>();
    final Map<String, String> facebookTokens = new LinkedHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Invitation> invitations = new ArrayList<>();
    final Map<String, Media> media = new LinkedHashMap<>();
    final Map<String, String> numbers = new LinkedHashMap<>();
    /** Mixpanel's records by endpoint (track, engage, groups), as AnalyticsHandlers took them. */
    final Map<String, List<Object>> analytics = new LinkedHashMap<>();
    Catalog catalog;
    GroupStore groups = new GroupStore();

    static class User {
        String id, chatId, chatPassword, displayName, statusMessage = "", language, countryCode, email;
        String profileImageUrl, thumbnailUrl, facebookId, facebookName, about, categoryId, pushToken, dalmemexId;
        int timezone;
        boolean channel, featured, team;
        boolean exploreable = true, recommendable = true, searchable = true;
        boolean sound = true, vibration = true, preview = true;
        long createdAt, updatedAt;
        final List<String> phones = new ArrayList<>();
        final List<Map<String, String>> comicAvatars = new ArrayList<>();
        final List<Map<String, String>> canopies = new ArrayList<>();
        final Set<String> added = new LinkedHashSet<>();
        final Set<String> removed = new LinkedHashSet<>();
        final Map<String, String> contacts = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
    }

    static class Token {
        String userId;
        long expiresAt;
    }

    static class Verification {
        String code;
        int sms, calls;
    }

    static class Invitation {
        String userId, phoneNumber, status;
        long createdAt, updatedAt;
    }

    static class Media {
        String name, type, file;
    }

    /** Seed data: channel categories, channel users, coupon stores and offers, games. */
    static class Catalog {
        List<Map<String, Object>> categories = new ArrayList<>();
        List<Map<String, Object>> channels = new ArrayList<>();
        List<Map<String, Object>> stores = new ArrayList<>();
        List<Map<String, Object>> offers = new ArrayList<>();
        List<Map<String, Object>> games = new ArrayList<>();
        List<Map<String, Object>> game_centre = new ArrayList<>();
        List<Map<String, Object>> news_feeds = new ArrayList<>();
        Map<String, Set<String>> likes = new LinkedHashMap<>();
    }

    static Store open(Path dataDir, String prosodyDir, String domain) throws IOException {
        Store store = null;
        if (dataDir != null && Files.exists(dataDir.resolve("store.json"))) {
            store = Router.GSON.fromJson(Files.readString(dataDir.resolve("store.json")), Store.class);
        }
        store = store == null ? new Store() : store;
        store.dataDir = dataDir;
        store.mediaDir = dataDir == null ? StubServer.tempDir() : Files.createDirectories(dataDir.resolve("media"));
        store.prosodyDir = prosodyDir;
        store.domain = domain;
        for (User user : store.users.values()) {
            store.writeXmppAccount(user);
        }
        return store;
    }

    void save() throws IOException {
        if (dataDir != null) {
            Path tmp = dataDir.resolve("store.json.tmp");
            synchronized (groups) {
                Files.writeString(tmp, Router.GSON.toJson(this));
            }
            Files.move(tmp, dataDir.resolve("store.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** On first start, loads seed.json (next to this class) and makes its channel users. */
    void seedIfEmpty(String baseUrl) throws IOException {
        if (catalog != null) {
            return;
        }
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            catalog = Router.GSON.fromJson(readAll(in).replace("{base}", baseUrl), Catalog.class);
        }
        for (Map<String, Object> seed : catalog.channels) {
            User user = newUser();
            user.channel = true;
            user.displayName = (String) seed.get("display_name");
            user.statusMessage = (String) seed.getOrDefault("status_message", "");
            user.about = (String) seed.get("about");
            user.categoryId = (String) seed.get("category_id");
            user.countryCode = (String) seed.get("country_code");
            user.profileImageUrl = (String) seed.get("profile_image_url");
            user.thumbnailUrl = user.profileImageUrl;
            user.featured = Boolean.TRUE.equals(seed.get("featured"));
            user.team = Boolean.TRUE.equals(seed.get("team"));
        }
        save();
    }

    private static String readAll(Reader in) throws IOException {
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.append(buffer, 0, n);
        }
        return out.toString();
    }

    /** A new user with its chat id and password; its XMPP account is written at once. */
    User newUser() throws IOException {
        User user = new User();
        user.id = String.valueOf(nextId++);
        user.chatId = "u" + user.id;
        user.chatPassword = randomString(16);
        user.createdAt = user.updatedAt = System.currentTimeMillis();
        users.put(user.id, user);
        writeXmppAccount(user);
        return user;
    }

    /** prosody's internal_plain account file: <data>/<host>/accounts/<user>.dat, names %-encoded. */
    private void writeXmppAccount(User user) throws IOException {
        if (prosodyDir == null) {
            return;
        }
        Path dir = Files.createDirectories(Path.of(prosodyDir, prosodyEncode(domain), "accounts"));
        Files.writeString(dir.resolve(prosodyEncode(user.chatId) + ".dat"),
                "return {\n\t[\"password\"] = \"" + user.chatPassword + "\";\n};\n");
    }

    private static String prosodyEncode(String name) {
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray()) {
            out.append(Character.isLetterOrDigit(c) && c < 128 ? String.valueOf(c) : String.format("%%%02x", (int) c));
        }
        return out.toString();
    }

    String jid(User user) {
        return user.chatId + "@" + domain;
    }

    User userByAccessToken(String token) {
        Token t = tokens.get(token);
        return t == null || t.expiresAt < System.currentTimeMillis() ? null : users.get(t.userId);
    }

    User userByPhone(String phone) {
        return users.values().stream().filter(u -> u.phones.contains(phone)).findFirst().orElse(null);
    }

    User userByFacebookId(String facebookId) {
        return users.values().stream().filter(u -> facebookId.equals(u.facebookId)).findFirst().orElse(null);
    }

    /** By user id, chat id or full JID. */
    User userByAnyId(String key) {
        if (key == null) {
            return null;
        }
        User user = users.get(key);
        if (user == null) {
            String chatId = key.contains("@") ? key.substring(0, key.indexOf('@')) : key;
            user = users.values().stream().filter(u -> u.chatId.equals(chatId)).findFirst().orElse(null);
        }
        return user;
    }

    /** A new access and refresh token for the user; the old refresh token is dropped. */
    Map<String, Object> issueTokens(User user, String oldRefresh, boolean isNew, String provider) {
        refreshTokens.remove(oldRefresh);
        Token token = new Token();
        token.userId = user.id;
        int ttl = StubServer.setting("token.ttl", 30 * 24 * 3600);
        token.expiresAt = System.currentTimeMillis() + ttl * 1000L;
        String access = randomString(40);
        String refresh = randomString(40);
        tokens.put(access, token);
        refreshTokens.put(refresh, user.id);
        return Router.map("access_token", access, "user_id", user.id, "expires_in", ttl,
                "expires_at", date(token.expiresAt), "refresh_token", refresh, "provider", provider,
                "push_token", user.pushToken, "is_new_user", isNew, "chat", chat(user, true));
    }

    Map<String, Object> chat(User user, boolean withPassword) {
        return withPassword ? Router.map("host", domain, "id", user.chatId, "password", user.chatPassword)
                : Router.map("id", user.chatId, "dalmemex_id", user.id, "host", domain);
    }

    /** A user as others see it (the app's UserProfileResponse), is_may_know_user from the viewer's side. */
    Map<String, Object> profile(User u, User viewer) {
        return Router.map("id", u.id, "display_name", u.displayName, "profile_image_url", u.profileImageUrl,
                "thumbnail_url", u.thumbnailUrl, "status_message", u.statusMessage, "country_code", u.countryCode,
                "created_at", date(u.createdAt), "updated_at", date(u.updatedAt), "chat", chat(u, false),
                "profile_canopys", u.canopies, "is_dalmemex_team_user", u.team, "is_linking_to_account", linked(u),
                "is_may_know_user", viewer != null && mayKnow(viewer).contains(u), "is_special_user", u.channel, "about", u.about);
    }

    /** A normal account: one with a phone number or Facebook id (or a channel). */
    static boolean linked(User u) {
        return !u.phones.isEmpty() || u.facebookId != null || u.channel;
    }

    /** Users the user may know: those added, plus registered users among the contacts, less removed and blocked. */
    List<User> mayKnow(User user) {
        Set<String> ids = new LinkedHashSet<>(user.added);
        for (String phone : user.contacts.keySet()) {
            User other = userByPhone(phone);
            if (other != null) {
                ids.add(other.id);
            }
        }
        ids.removeAll(user.removed);
        List<User> out = new ArrayList<>();
        for (String id : ids) {
            User other = users.get(id);
            if (other != null && other != user && !blocks(user, other)) {
                out.add(other);
            }
        }
        return out;
    }

    boolean blocks(User user, User other) {
        return user.blocked.contains(jid(other)) || user.blocked.contains(other.chatId);
    }

    String putMedia(Router.Part part) throws IOException {
        String id = randomString(20);
        Media m = new Media();
        m.name = part.filename == null || part.filename.isEmpty() ? "file" : part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        m.type = part.type == null ? "application/octet-stream" : part.type;
        m.file = id;
        Files.write(mediaDir.resolve(id), part.data);
        media.put(id, m);
        return id + "/" + m.name;
    }

    static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return out.toString();
    }

    static String digits(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(RANDOM.nextInt(10));
        }
        return out.toString();
    }

    /** UTC ISO 8601 with milliseconds, as the app's UtcDateTypeAdapter reads it. */
    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
