// Stands in for the forums of the older Go API (under /go/v1): topics (hot, general, by category, the
// caller's), one topic, comments, stars and the school categories. Users of a Go session (its token is an
// access token of the store) post, comment and star; reading needs no session. Kept in memory. Part of the
// stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Req;
import stubserver.Router.Res;
import stubserver.Store.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class ForumHandlers {
    /** The school categories (parent 3). */
    private static final String[] SCHOOLS = {"Delhi Public School", "Loyola College", "St. Xavier's College"};
    private final Store store;
    private final List<Map<String, Object>> topics = new ArrayList<>();
    private final List<Map<String, Object>> comments = new ArrayList<>();
    /** Forum user ids (ints) of store users, and the stars as "topic:user". */
    private final List<String> userIds = new ArrayList<>();
    private final Set<String> stars = new LinkedHashSet<>();

    ForumHandlers(Router router) {
        this.store = router.store;
        router.add("GET", "/go/v1/forum/topics", Auth.OPTIONAL, (req, a) -> page(req, t -> req.param("category_id") == null
                || contains(t.get("category_ids"), req.intParam("category_id", -1)), false));
        router.add("GET", "/go/v1/forum/hot_topics", Auth.OPTIONAL, (req, a) -> page(req, t -> true, true));
        router.add("GET", "/go/v1/me/forum/topics", Auth.REQUIRED, (req, a) -> page(req, t -> t.get("user_id").equals(forumId(req.user)), false));
        router.add("POST", "/go/v1/forum/topics", Auth.REQUIRED, this::post);
        router.add("GET", "/go/v1/forum/topics/{}", Auth.OPTIONAL, (req, a) -> {
            Map<String, Object> t = topic(a[0]);
            return t == null ? Res.error(404, "no topic " + a[0]) : Res.json(200, Router.map("data", t, "refs", refs(List.of(t), req.user)));
        });
        router.add("GET", "/go/v1/forum/topics/{}/comments", Auth.OPTIONAL, this::comments);
        router.add("POST", "/go/v1/forum/topics/{}/comments", Auth.REQUIRED, this::comment);
        router.add("PUT", "/go/v1/forum/topics/{}/star", Auth.REQUIRED, (req, a) -> star(req, a[0], true));
        router.add("DELETE", "/go/v1/forum/topics/{}/star", Auth.REQUIRED, (req, a) -> star(req, a[0], false));
        router.add("GET", "/go/v1/forum/categories", Auth.NONE, this::categories);
    }

    private int forumId(User user) {
        if (!userIds.contains(user.id)) {
            userIds.add(user.id);
        }
        return userIds.indexOf(user.id) + 1;
    }

    private static boolean contains(Object ids, int id) {
        return ids instanceof int[] && java.util.Arrays.stream((int[]) ids).anyMatch(i -> i == id);
    }

    private Map<String, Object> topic(String id) {
        return topics.stream().filter(t -> String.valueOf(t.get("id")).equals(id) && "active".equals(t.get("status"))).findFirst().orElse(null);
    }

    private static int id(Map<String, Object> row) {
        return (Integer) row.get("id");
    }

    /**
     * A page of rows from start_id down (0: from the newest), limit long, with next.start_id when
     * older rows remain; hot pages sort by stars and comments instead and have no next page.
     */
    private Res page(Req req, Predicate<Map<String, Object>> filter, boolean hot) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> t : topics) {
            if ("active".equals(t.get("status")) && filter.test(t)) {
                rows.add(t);
            }
        }
        rows.sort(hot ? Comparator.comparingInt((Map<String, Object> t) -> -((Integer) t.get("stars_count") + (Integer) t.get("comments_count")))
                .thenComparingInt(t -> -id(t)) : Comparator.comparingInt(t -> -id(t)));
        return Res.json(200, paged(req, rows, hot, refs(rows, req.user)));
    }

    private Map<String, Object> paged(Req req, List<Map<String, Object>> rows, boolean single, Map<String, Object> refs) {
        int start = req.intParam("start_id", 0), limit = Math.max(1, req.intParam("limit", 10));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if ((single || start <= 0 || id(row) <= start) && data.size() < limit) {
                data.add(row);
            }
        }
        boolean more = !single && !data.isEmpty() && rows.indexOf(data.get(data.size() - 1)) < rows.size() - 1;
        Map<String, Object> page = Router.map("count", data.size(), "total", rows.size(), "data", data, "refs", refs,
                "offset", 0, "limit", limit, "order", req.param("sort_order"));
        if (more) {
            page.put("next", Router.map("start_id", id(data.get(data.size() - 1)) - 1));
        }
        return page;
    }

    /** The posters of the topics (and of their latest comments), and the caller's stars on them. */
    private Map<String, Object> refs(List<Map<String, Object>> rows, User caller) {
        Set<Integer> ids = new LinkedHashSet<>();
        List<Map<String, Object>> starred = new ArrayList<>();
        for (Map<String, Object> t : rows) {
            ids.add((Integer) t.get("user_id"));
            if (t.get("latest_comment") != null) {
                ids.add((Integer) ((Map<?, ?>) t.get("latest_comment")).get("user_id"));
            }
            if (caller != null && stars.contains(t.get("id") + ":" + forumId(caller))) {
                starred.add(Router.map("forum_topic_id", t.get("id"), "user_id", forumId(caller)));
            }
        }
        return Router.map("users", users(ids), "stars", starred);
    }

    private List<Map<String, Object>> users(Set<Integer> ids) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (int i : ids) {
            User u = store.users.get(userIds.get(i - 1));
            String number = store.numbers.entrySet().stream().filter(e -> e.getValue().equals(u.id)).map(Map.Entry::getKey).findFirst().orElse(null);
            users.add(Router.map("id", i, "status", u.statusMessage, "dalmemex_number", number, "dalmemex_id", u.id,
                    "jid", store.jid(u), "name", u.displayName, "thumbnail", u.thumbnailUrl, "country", u.countryCode));
        }
        return users;
    }

    /** A topic needs a description of at least 10 characters or an image; empty content entries are dropped. */
    private Res post(Req req, String[] a) {
        Map<String, Object> body = req.json();
        String title = (String) body.get("title"), description = (String) body.get("description");
        List<Map<String, Object>> contents = new ArrayList<>();
        if (body.get("contents") instanceof List) {
            for (Object c : (List<?>) body.get("contents")) {
                if (c instanceof Map && ((Map<?, ?>) c).get("url") != null && ((Map<?, ?>) c).get("type") != null) {
                    contents.add(Router.map("type", ((Map<?, ?>) c).get("type"), "url", ((Map<?, ?>) c).get("url")));
                }
            }
        }
        if (contents.isEmpty() && (description == null || description.trim().length() < 10)) {
            return Res.error(400, "a topic needs 10 characters or an image");
        }
        int[] categories = body.get("category_ids") instanceof List
                ? ((List<?>) body.get("category_ids")).stream().mapToInt(c -> ((Number) c).intValue()).toArray() : new int[0];
        Map<String, Object> t = Router.map("id", topics.size() + 1, "category_ids", categories, "user_id", forumId(req.user),
                "title", title, "description", description, "contents", contents, "status", "active", "latest_comment", null,
                "comments_count", 0, "stars_count", 0, "created_at", Instant.now().toString());
        topics.add(t);
        return Res.json(200, Router.map("data", t));
    }

    private Res comments(Req req, String[] a) {
        Map<String, Object> t = topic(a[0]);
        if (t == null) {
            return Res.error(404, "no topic " + a[0]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : comments) {
            if (c.get("forum_id").equals(t.get("id"))) {
                rows.add(0, c);
            }
        }
        Map<String, Object> refs = refs(List.of(t), req.user);
        Set<Integer> ids = new LinkedHashSet<>(List.of((Integer) t.get("user_id")));
        for (Map<String, Object> c : rows) {
            ids.add((Integer) c.get("user_id"));
        }
        refs.put("users", users(ids));
        refs.put("topic", t);
        return Res.json(200, paged(req, rows, false, refs));
    }

    /** A comment of at least 10 characters; it becomes the topic's latest. */
    private Res comment(Req req, String[] a) {
        Map<String, Object> t = topic(a[0]);
        String message = (String) req.json().get("message");
        if (t == null) {
            return Res.error(404, "no topic " + a[0]);
        }
        if (message == null || message.trim().length() < 10) {
            return Res.error(400, "a comment needs 10 characters");
        }
        Map<String, Object> c = Router.map("id", comments.size() + 1, "forum_id", t.get("id"), "user_id", forumId(req.user),
                "body", message.trim(), "status", "active", "created_at", Instant.now().toString());
        comments.add(c);
        t.put("latest_comment", c);
        t.put("comments_count", (Integer) t.get("comments_count") + 1);
        return Res.json(200, Router.map("data", c));
    }

    private Res star(Req req, String id, boolean on) {
        Map<String, Object> t = topic(id);
        if (t == null) {
            return Res.error(404, "no topic " + id);
        }
        String key = t.get("id") + ":" + forumId(req.user);
        if (on ? stars.add(key) : stars.remove(key)) {
            t.put("stars_count", (Integer) t.get("stars_count") + (on ? 1 : -1));
        }
        return Res.json(200, Router.map("forum_topic_id", t.get("id"), "stars_count", t.get("stars_count")));
    }

    /** The schools under parent 3 (other parents have none). */
    private Res categories(Req req, String[] a) {
        List<Map<String, Object>> data = new ArrayList<>();
        if (req.intParam("parent_id", 0) == 3) {
            for (int i = 0; i < SCHOOLS.length; i++) {
                data.add(Router.map("id", 100 + i, "name", SCHOOLS[i], "user_count", 1200 * (i + 1)));
            }
        }
        return Res.json(200, Router.map("count", data.size(), "data", data, "limit", req.intParam("limit", 10), "offset", 0));
    }
}
