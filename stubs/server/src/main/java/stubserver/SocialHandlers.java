// Stands in for the app's own backend: contacts, may-know and follow, recommended users, channels
// and explore, followers, blocks, reports, groups and invitations. Part of the stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Req;
import stubserver.Router.Res;
import stubserver.Store.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class SocialHandlers {
    private static final Set<String> SOURCES = Set.of("recommended", "direct_message", "explore", "name_search", "youtuber");
    private static final Set<String> REPORT_TYPES = Set.of("porn", "violence", "abuse", "spam", "drug", "other");
    private final Store store;

    SocialHandlers(Router router) {
        store = router.store;
        router.add("POST", "/v1/contacts", Auth.REQUIRED, this::contacts);
        router.add("GET", "/v1/may_know_users", Auth.REQUIRED, (req, a) -> Res.json(200, profiles(store.mayKnow(req.user), req, 100)));
        router.add("PUT", "/v1/may_know_users", Auth.REQUIRED, this::facebookFriends);
        router.add("POST", "/v1/may_know_users/{}", Auth.REQUIRED, (req, a) -> follow(req, a[0], true));
        router.add("DELETE", "/v1/may_know_users/{}", Auth.REQUIRED, (req, a) -> follow(req, a[0], false));
        router.add("GET", "/v1/recommended_users", Auth.REQUIRED, (req, a) -> listing(recommended(req.user), req));
        router.add("GET", "/v1/featured_channel_users", Auth.REQUIRED, (req, a) -> listing(channels(req, u -> u.featured), req));
        router.add("GET", "/v1/youtubers", Auth.REQUIRED, (req, a) -> listing(channels(req, u -> !store.mayKnow(req.user).contains(u)), req));
        router.add("GET", "/v1/channel_users", Auth.REQUIRED, (req, a) -> listing(channels(req,
                u -> req.param("category_id") == null || req.param("category_id").equals(u.categoryId)), req));
        router.add("GET", "/v1/channel_user_categories", Auth.REQUIRED, (req, a) -> Res.json(200, Router.page(store.catalog.categories, req, 50)));
        router.add("GET", "/v1/explores", Auth.REQUIRED, (req, a) -> listing(explore(req), req));
        router.add("GET", "/v1/users/{}/followers", Auth.REQUIRED, this::followers);
        router.add("POST", "/v1/users/{}/reports", Auth.REQUIRED, this::report);
        router.add("GET", "/v1/blocked_users", Auth.REQUIRED, (req, a) -> Res.json(200, Router.page(
                req.user.blocked.stream().map(jid -> Router.map("user_id", jid)).collect(Collectors.toList()), req, 100)));
        router.add("POST", "/v1/blocked_users/{}", Auth.REQUIRED, (req, a) -> block(req, a[0], true));
        router.add("DELETE", "/v1/blocked_users/{}", Auth.REQUIRED, (req, a) -> block(req, a[0], false));
        router.add("POST", "/v1/chat/groups", Auth.REQUIRED, this::createGroup);
        router.add("GET", "/v1/chat/groups", Auth.REQUIRED, (req, a) -> Res.json(200, Router.page(store.groups.forMember(req.user.chatId)
                .stream().map(store.groups::info).collect(Collectors.toList()), req, 50)));
        router.add("POST", "/v1/invitations", Auth.REQUIRED, this::invite);
        router.add("GET", "/v1/invitations", Auth.REQUIRED, (req, a) -> Res.json(200, Router.page(store.invitations.stream()
                .filter(i -> i.userId.equals(req.user.id)).map(SocialHandlers::invitation).collect(Collectors.toList()), req, 100)));
        router.add("GET", "/v1/suggested_invitations", Auth.REQUIRED, this::suggestedInvitations);
        router.add("POST", "/go/v1/invitations", Auth.REQUIRED, this::inviteBySms);
    }

    /** POST /v1/contacts {contacts:[{phone_number, name}]}: merged into the user's address book. */
    private Res contacts(Req req, String[] a) {
        Object list = req.json().get("contacts");
        if (!(list instanceof List)) {
            return Res.error(400, "contacts list required");
        }
        int accepted = 0;
        for (Object item : (List<?>) list) {
            Object phone = item instanceof Map ? ((Map<?, ?>) item).get("phone_number") : null;
            if (phone instanceof String && ((String) phone).matches("\\d{6,15}")) {
                Object name = ((Map<?, ?>) item).get("name");
                req.user.contacts.put((String) phone, name == null ? "" : String.valueOf(name));
                accepted++;
            }
        }
        long registered = req.user.contacts.keySet().stream().filter(p -> store.userByPhone(p) != null).count();
        return Res.json(200, Router.map("count", accepted, "total", req.user.contacts.size(), "registered", registered));
    }

    /** PUT with X-Facebook-Access-Token: the stand-in Facebook keeps no friend lists, so none are added. */
    private Res facebookFriends(Req req, String[] a) {
        if (req.header("x-facebook-access-token") == null) {
            return Res.error(400, "X-Facebook-Access-Token required");
        }
        return Res.json(200, Router.map("count", 0));
    }

    /** Adds (friend, or follows a channel) or removes a user from the may-know list. */
    private Res follow(Req req, String id, boolean add) {
        User other = store.userByAnyId(id);
        if (other == null || other == req.user) {
            return Res.error(other == null ? 404 : 400, other == null ? "no user " + id : "cannot add oneself");
        }
        Object source = req.json().get("source");
        if (add && source != null && !SOURCES.contains(String.valueOf(source))) {
            return Res.error(400, "source must be one of " + SOURCES);
        }
        if (add) {
            req.user.added.add(other.id);
            req.user.removed.remove(other.id);
        } else {
            req.user.added.remove(other.id);
            req.user.removed.add(other.id);
        }
        return Res.json(200, store.profile(other, req.user));
    }

    /** People who know the user's number or are friends of friends, not yet known, not blocked. */
    private List<User> recommended(User me) {
        List<User> mine = store.mayKnow(me);
        Set<User> found = new LinkedHashSet<>();
        for (User u : store.users.values()) {
            if (me.phones.stream().anyMatch(u.contacts::containsKey)) {
                found.add(u);
            }
        }
        for (User friend : mine) {
            found.addAll(store.mayKnow(friend));
        }
        found.removeIf(u -> u == me || u.channel || u.displayName == null || !u.recommendable || mine.contains(u)
                || store.blocks(me, u) || store.blocks(u, me));
        return new ArrayList<>(found);
    }

    private List<User> channels(Req req, java.util.function.Predicate<User> filter) {
        return store.users.values().stream().filter(u -> u.channel && !store.blocks(req.user, u) && filter.test(u))
                .collect(Collectors.toList());
    }

    /** Channels, and exploreable users of the asked country (all countries when none is asked). */
    private List<User> explore(Req req) {
        String country = req.param("country_code");
        return store.users.values().stream().filter(u -> u != req.user && !store.blocks(req.user, u)
                && (u.channel || u.exploreable && u.displayName != null && (country == null || country.equalsIgnoreCase(u.countryCode))))
                .collect(Collectors.toList());
    }

    /** The app's RecommendedFriendsRespond: profiles with the viewer's friends who know each, and their names in refs. */
    private Res listing(List<User> users, Req req) {
        List<User> mine = store.mayKnow(req.user);
        Map<String, Object> refs = new LinkedHashMap<>();
        List<Object> items = new ArrayList<>();
        for (User u : users) {
            List<String> common = new ArrayList<>();
            for (User friend : mine) {
                if (store.mayKnow(friend).contains(u)) {
                    common.add(friend.id);
                    refs.put(friend.id, Router.map("display_name", friend.displayName));
                }
            }
            Map<String, Object> item = store.profile(u, req.user);
            item.put("common_friend_user_ids", common);
            items.add(item);
        }
        Map<String, Object> page = Router.page(items, req, 50);
        page.put("refs", Router.map("user_ids", refs));
        return Res.json(200, page);
    }

    private Map<String, Object> profiles(List<User> users, Req req, int limit) {
        return Router.page(users.stream().map(u -> store.profile(u, req.user)).collect(Collectors.toList()), req, limit);
    }

    private Res followers(Req req, String[] a) {
        User target = store.userByAnyId(a[0]);
        if (target == null) {
            return Res.error(404, "no user " + a[0]);
        }
        List<User> followers = store.users.values().stream().filter(u -> u != target && store.mayKnow(u).contains(target))
                .collect(Collectors.toList());
        return Res.json(200, profiles(followers, req, 50));
    }

    private Res report(Req req, String[] a) {
        User target = store.userByAnyId(a[0]);
        Object type = req.json().get("type");
        if (target == null) {
            return Res.error(404, "no user " + a[0]);
        }
        if (!REPORT_TYPES.contains(String.valueOf(type))) {
            return Res.error(400, "type must be one of " + REPORT_TYPES);
        }
        Map<String, Object> report = Router.map("reporter_id", req.user.id, "user_id", target.id, "type", type,
                "created_at", Store.date(System.currentTimeMillis()));
        store.reports.add(report);
        return Res.json(201, report);
    }

    /** Blocks are kept as the ids the app sends (chat ids, or full JIDs). */
    private Res block(Req req, String jid, boolean add) {
        if (add) {
            req.user.blocked.add(jid);
        } else if (!req.user.blocked.remove(jid)) {
            return Res.error(404, jid + " is not blocked");
        }
        return Res.json(200, Router.map("user_id", jid));
    }

    /** POST /v1/chat/groups {subject, group_image_url, group_thumbnail_url}: the caller is creator, admin and first member. */
    private Res createGroup(Req req, String[] a) {
        Map<String, Object> body = req.json();
        Object subject = body.get("subject");
        if (subject == null || String.valueOf(subject).trim().isEmpty()) {
            return Res.error(400, "subject required");
        }
        GroupStore.Group group = store.groups.create("g." + store.domain, req.user.chatId, String.valueOf(subject).trim(),
                (String) body.get("group_image_url"), (String) body.get("group_thumbnail_url"));
        return Res.json(201, store.groups.info(group));
    }

    private Res invite(Req req, String[] a) {
        Object phone = req.json().get("phone_number");
        if (!(phone instanceof String) || !((String) phone).matches("\\d{6,15}")) {
            return Res.error(400, "phone_number must be 6 to 15 digits");
        }
        long now = System.currentTimeMillis();
        Store.Invitation invitation = store.invitations.stream()
                .filter(i -> i.userId.equals(req.user.id) && i.phoneNumber.equals(phone)).findFirst().orElse(null);
        if (invitation == null) {
            invitation = new Store.Invitation();
            invitation.userId = req.user.id;
            invitation.phoneNumber = (String) phone;
            invitation.createdAt = now;
            store.invitations.add(invitation);
        }
        invitation.updatedAt = now;
        invitation.status = store.userByPhone((String) phone) == null ? "invited" : "registered";
        return Res.json(201, invitation(invitation));
    }

    /** The Go API's free-SMS invitation {inviter_name, invitees:[{name, number}]}: each number invited as by POST /v1/invitations. */
    private Res inviteBySms(Req req, String[] a) {
        Object invitees = req.json().get("invitees");
        if (!(invitees instanceof List) || ((List<?>) invitees).isEmpty()) {
            return Res.error(400, "invitees required");
        }
        List<Object> out = new ArrayList<>();
        for (Object invitee : (List<?>) invitees) {
            Object number = invitee instanceof Map ? ((Map<?, ?>) invitee).get("number") : null;
            Req one = new Req("POST", "/v1/invitations", null, Router.GSON.toJson(Router.map("phone_number", number))
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            one.user = req.user;
            Res res = invite(one, a);
            if (res.code != 201) {
                return res;
            }
            out.add(Router.GSON.fromJson(new String(res.body, java.nio.charset.StandardCharsets.UTF_8), Map.class));
        }
        return Res.json(201, Router.map("invitations", out));
    }

    private static Map<String, Object> invitation(Store.Invitation i) {
        return Router.map("user_id", i.userId, "phone_number", i.phoneNumber, "created_at", Store.date(i.createdAt),
                "updated_at", Store.date(i.updatedAt), "status", i.status);
    }

    /** Numbers in the user's contacts not yet registered nor invited, most known by others first. */
    private Res suggestedInvitations(Req req, String[] a) {
        List<User> mine = store.mayKnow(req.user);
        Map<String, Object> refs = new LinkedHashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        String now = Store.date(System.currentTimeMillis());
        for (String phone : req.user.contacts.keySet()) {
            if (store.userByPhone(phone) != null || store.invitations.stream()
                    .anyMatch(i -> i.userId.equals(req.user.id) && i.phoneNumber.equals(phone))) {
                continue;
            }
            long others = store.users.values().stream().filter(u -> u != req.user && u.contacts.containsKey(phone)).count();
            List<String> common = new ArrayList<>();
            for (User friend : mine) {
                if (friend.contacts.containsKey(phone)) {
                    common.add(friend.id);
                    Map<String, Object> ref = store.profile(friend, req.user);
                    ref.put("phone_numbers", friend.phones);
                    refs.put(friend.id, ref);
                }
            }
            items.add(Router.map("other_friends_total", others, "phone_number", phone, "created_at", now,
                    "updated_at", now, "common_friend_user_ids", common));
        }
        items.sort(Comparator.comparingLong(m -> -((Long) m.get("other_friends_total"))));
        Map<String, Object> page = Router.page(items, req, 100);
        page.put("refs", Router.map("user_ids", refs));
        return Res.json(200, page);
    }
}
