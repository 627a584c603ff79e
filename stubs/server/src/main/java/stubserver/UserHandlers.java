// Stands in for the app's own backend: the signed-in user's profile, image, canopy pictures, settings and comic
// avatars, media upload and download, and user look-up and search. Part of the stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Part;
import stubserver.Router.Req;
import stubserver.Router.Res;
import stubserver.Store.User;

import javax.imageio.ImageIO;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class UserHandlers {
    private final Store store;
    private final String base;

    UserHandlers(Router router) {
        store = router.store;
        base = router.server.baseUrl;
        router.add("GET", "/v1/user", Auth.REQUIRED, (req, a) -> Res.json(200, myProfile(req.user)));
        router.add("PUT", "/v1/user", Auth.REQUIRED, this::putProfile);
        router.add("PUT", "/v1/user/profile_image", Auth.REQUIRED, this::putImage);
        router.add("GET", "/v1/user/settings", Auth.REQUIRED, (req, a) -> Res.json(200, settings(req.user)));
        router.add("PUT", "/v1/user/settings", Auth.REQUIRED, this::putSettings);
        router.add("GET", "/v1/chat/settings", Auth.REQUIRED, (req, a) -> Res.json(200, chatSettings(req.user)));
        router.add("PUT", "/v1/chat/settings", Auth.REQUIRED, this::putChatSettings);
        router.add("GET", "/v1/user/comic_avatars", Auth.REQUIRED, (req, a) -> Res.json(200, Router.page(req.user.comicAvatars, req, 20)));
        router.add("POST", "/v1/user/comic_avatars", Auth.REQUIRED, (req, a) -> putPicture(req, req.user.comicAvatars));
        router.add("DELETE", "/v1/user/comic_avatars/{}", Auth.REQUIRED, (req, a) -> deletePicture(req.user.comicAvatars, a[0]));
        router.add("POST", "/v1/user/profile_canopys", Auth.REQUIRED, (req, a) -> putPicture(req, req.user.canopies));
        router.add("PUT", "/v1/user/profile_canopys/_order", Auth.REQUIRED, this::orderCanopies);
        router.add("DELETE", "/v1/user/profile_canopys/{}", Auth.REQUIRED, (req, a) -> deletePicture(req.user.canopies, a[0]));
        // MediaUploader sends no access token, so uploads take one only if given.
        router.add("POST", "/v1/medias", Auth.OPTIONAL, this::upload);
        router.add("GET", "/v1/medias/{}(?:/[^/]+)?", Auth.NONE, this::download);
        router.add("GET", "/v1/users", Auth.OPTIONAL, this::lookUp);
        router.add("GET", "/v1/users/_search", Auth.REQUIRED, this::search);
    }

    private Map<String, Object> myProfile(User u) {
        Map<String, Object> facebook = Router.map("id", u.facebookId, "name", u.facebookName, "verified", u.facebookId != null);
        return Router.map("id", u.id, "display_name", u.displayName, "status_message", u.statusMessage,
                "profile_image_url", u.profileImageUrl, "thumbnail_url", u.thumbnailUrl, "profile_canopys", u.canopies,
                "phone_numbers", u.phones, "facebook_id", u.facebookId, "facebook_profile", facebook, "email", u.email,
                "language", u.language, "timezone", u.timezone, "chat", store.chat(u, true),
                "last_online", Store.date(System.currentTimeMillis()), "is_online", true,
                "is_linking_to_account", Store.linked(u), "country_code", u.countryCode);
    }

    /** PUT /v1/user {display_name, status_message, language, timezone, country_code}: given keys only. */
    private Res putProfile(Req req, String[] a) {
        Map<String, Object> body = req.json();
        User u = req.user;
        Object name = body.get("display_name");
        if (name != null && String.valueOf(name).trim().isEmpty()) {
            return Res.error(400, "display_name must not be empty");
        }
        u.displayName = name != null ? String.valueOf(name).trim() : u.displayName;
        u.statusMessage = body.containsKey("status_message") ? (String) body.get("status_message") : u.statusMessage;
        u.language = body.containsKey("language") ? (String) body.get("language") : u.language;
        u.timezone = body.get("timezone") instanceof Number ? ((Number) body.get("timezone")).intValue() : u.timezone;
        u.countryCode = body.containsKey("country_code") ? (String) body.get("country_code") : u.countryCode;
        u.updatedAt = System.currentTimeMillis();
        return Res.json(200, myProfile(u));
    }

    private Res putImage(Req req, String[] a) throws IOException {
        Part file = req.parts == null ? null : req.parts.get("file");
        if (file == null || file.data.length == 0) {
            return Res.error(400, "multipart part \"file\" required");
        }
        req.user.profileImageUrl = mediaUrl(store.putMedia(file));
        req.user.thumbnailUrl = mediaUrl(store.putMedia(thumbnail(file)));
        req.user.updatedAt = System.currentTimeMillis();
        return Res.json(200, Router.map("profile_image_url", req.user.profileImageUrl, "thumbnail_url", req.user.thumbnailUrl));
    }

    /** A copy at most 160 px wide, as JPEG; the file itself when it is no image ImageIO reads. */
    private static Part thumbnail(Part file) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data));
        if (image == null || image.getWidth() <= 160) {
            return file;
        }
        int h = Math.max(1, image.getHeight() * 160 / image.getWidth());
        BufferedImage small = new BufferedImage(160, h, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(160, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return new Part("thumbnail.jpg", "image/jpeg", out.toByteArray());
    }

    private static Map<String, Object> settings(User u) {
        return Router.map("explore", Router.map("exploreable", u.exploreable),
                "recommendation", Router.map("recommendable", u.recommendable), "search", Router.map("searchable", u.searchable));
    }

    private Res putSettings(Req req, String[] a) {
        Map<String, Object> body = req.json();
        User u = req.user;
        u.exploreable = flag(body, "explore", "exploreable", u.exploreable);
        u.recommendable = flag(body, "recommendation", "recommendable", u.recommendable);
        u.searchable = flag(body, "search", "searchable", u.searchable);
        return Res.json(200, settings(u));
    }

    private static Map<String, Object> chatSettings(User u) {
        return Router.map("notification", Router.map("sound", u.sound, "vibration", u.vibration, "preview", u.preview));
    }

    private Res putChatSettings(Req req, String[] a) {
        Map<String, Object> body = req.json();
        User u = req.user;
        u.sound = flag(body, "notification", "sound", u.sound);
        u.vibration = flag(body, "notification", "vibration", u.vibration);
        u.preview = flag(body, "notification", "preview", u.preview);
        return Res.json(200, chatSettings(u));
    }

    private static boolean flag(Map<String, Object> body, String group, String key, boolean current) {
        Object inner = body.get(group);
        Object value = inner instanceof Map ? ((Map<?, ?>) inner).get(key) : null;
        return value instanceof Boolean ? (Boolean) value : current;
    }

    /** POST multipart file [+ replace=<key>]: adds a picture (comic avatar, canopy), or replaces the one with that key. */
    private Res putPicture(Req req, List<Map<String, String>> pictures) throws IOException {
        Part file = req.parts == null ? null : req.parts.get("file");
        if (file == null || file.data.length == 0) {
            return Res.error(400, "multipart part \"file\" required");
        }
        String replace = req.field("replace");
        Map<String, String> avatar = find(pictures, replace);
        if (replace != null && avatar == null) {
            return Res.error(404, "no picture " + replace);
        }
        if (avatar == null) {
            avatar = new LinkedHashMap<>();
            avatar.put("key", Store.randomString(12));
            pictures.add(avatar);
        }
        avatar.put("url", mediaUrl(store.putMedia(file)));
        return Res.json(replace == null ? 201 : 200, avatar);
    }

    private Res deletePicture(List<Map<String, String>> pictures, String key) {
        Map<String, String> avatar = find(pictures, key);
        if (avatar == null) {
            return Res.error(404, "no picture " + key);
        }
        pictures.remove(avatar);
        return Res.json(200, avatar);
    }

    /** PUT {keys: [...]}: the canopies in that order; the keys must be exactly the user's. */
    private Res orderCanopies(Req req, String[] a) {
        Object keys = req.json().get("keys");
        List<Map<String, String>> ordered = new ArrayList<>();
        if (keys instanceof List) {
            for (Object key : (List<?>) keys) {
                Map<String, String> canopy = find(req.user.canopies, String.valueOf(key));
                if (canopy != null && !ordered.contains(canopy)) {
                    ordered.add(canopy);
                }
            }
        }
        if (ordered.size() != req.user.canopies.size()) {
            return Res.error(400, "keys must name each canopy once");
        }
        req.user.canopies.clear();
        req.user.canopies.addAll(ordered);
        return Res.json(200, req.user.canopies);
    }

    private static Map<String, String> find(List<Map<String, String>> avatars, String key) {
        return avatars.stream().filter(m -> m.get("key").equals(key)).findFirst().orElse(null);
    }

    private Res upload(Req req, String[] a) throws IOException {
        Part file = req.parts == null ? null : req.parts.get("file");
        if (file == null || file.data.length == 0) {
            return Res.error(400, "multipart part \"file\" required");
        }
        return Res.json(201, Router.map("url", mediaUrl(store.putMedia(file))));
    }

    private Res download(Req req, String[] a) throws IOException {
        Store.Media m = store.media.get(a[0]);
        if (m == null) {
            return Res.error(404, "no media " + a[0]);
        }
        return new Res(200, m.type, Files.readAllBytes(store.mediaDir.resolve(m.file)));
    }

    private String mediaUrl(String idAndName) {
        return base + "/v1/medias/" + idAndName;
    }

    /** GET /v1/users?phone_numbers=|chat_ids=|facebook_ids=|ids=a,b: {"<kind>": {"<value>": profile}}. */
    private Res lookUp(Req req, String[] a) {
        for (String kind : new String[]{"phone_numbers", "chat_ids", "facebook_ids", "ids"}) {
            String values = req.query.get(kind);
            if (values == null) {
                continue;
            }
            Map<String, Object> found = new LinkedHashMap<>();
            for (String value : values.split(",")) {
                User u = kind.equals("phone_numbers") ? store.userByPhone(value)
                        : kind.equals("facebook_ids") ? store.userByFacebookId(value)
                        : kind.equals("chat_ids") ? store.userByAnyId(value) : store.users.get(value);
                if (u != null) {
                    found.put(value, store.profile(u, req.user));
                }
            }
            return Res.json(200, Router.map(kind, found));
        }
        return Res.error(400, "one of phone_numbers, chat_ids, facebook_ids, ids required");
    }

    private Res search(Req req, String[] a) {
        String name = req.param("display_name");
        if (name == null) {
            return Res.error(400, "display_name required");
        }
        String country = req.param("country_code");
        List<Object> found = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u != req.user && u.searchable && u.displayName != null && !store.blocks(req.user, u)
                    && u.displayName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))
                    && (country == null || u.channel || country.equalsIgnoreCase(u.countryCode))) {
                found.add(store.profile(u, req.user));
            }
        }
        return Res.json(200, Router.page(found, req, 20));
    }
}
