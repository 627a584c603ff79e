// Stands in for the app's own backend: coupons (stores, offers, search, likes) and games from the
// stub's seed.json, and the force-update versions from the stub's settings. Part of the stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Req;
import stubserver.Router.Res;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class CatalogHandlers {
    private final Store store;

    CatalogHandlers(Router router) {
        store = router.store;
        router.add("GET", "/v1/coupon/stores", Auth.OPTIONAL, (req, a) -> Res.json(200, Router.page(stores(s -> true), req, 100)));
        router.add("GET", "/v1/coupon/stores/_search", Auth.OPTIONAL, (req, a) -> req.param("q") == null ? noQuery()
                : Res.json(200, Router.page(stores(s -> matches(req, s.get("store_name")) || offersMatch(req, s)), req, 20)));
        router.add("GET", "/v1/coupon/stores/{}/offers", Auth.OPTIONAL, (req, a) -> storeOffers(req, a[0], false));
        router.add("GET", "/v1/coupon/stores/{}/offers/_search", Auth.OPTIONAL, (req, a) -> storeOffers(req, a[0], true));
        router.add("GET", "/v1/coupon/offers", Auth.OPTIONAL, (req, a) -> Res.json(200, Router.page(hottest(), req, 10)));
        router.add("GET", "/v1/coupon/offers/_search", Auth.OPTIONAL, (req, a) -> req.param("q") == null ? noQuery()
                : Res.json(200, Router.page(offers(o -> matches(req, o.get("title")) || matches(req, o.get("description"))), req, 20)));
        router.add("GET", "/v1/coupon/offers/{}", Auth.OPTIONAL, this::offerDetail);
        router.add("PUT", "/v1/coupon/offers/{}/likes", Auth.REQUIRED, this::like);
        router.add("GET", "/v1/games", Auth.OPTIONAL, (req, a) -> Res.json(200, Router.page(store.catalog.games, req, 100)));
        String base = router.server.baseUrl;
        router.add("GET", "/v1/force_update/android", Auth.NONE, (req, a) -> Res.json(200, Router.map(
                "minimum_version", version(StubServer.setting("min.version", "2.0.0"), base),
                "latest_version", version(StubServer.setting("latest.version", "2.0.12"), base))));
        // The package behind the update URL: a few bytes stand in for the APK.
        router.add("GET", "/download/dalmemex_{}.apk", Auth.NONE, (req, a) -> new Res(200,
                "application/vnd.android.package-archive", ("stand-in package " + a[0]).getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, Object> version(String version, String base) {
        return Router.map("version", version, "url", StubServer.setting("update.url", base + "/download/dalmemex_" + version + ".apk"),
                "minimum_os_version", "4.1", "minimum_api_level", 16);
    }

    private List<Object> stores(Predicate<Map<String, Object>> filter) {
        return store.catalog.stores.stream().filter(filter).map(this::store).collect(Collectors.toList());
    }

    /** A store with its offer count. */
    private Map<String, Object> store(Map<String, Object> s) {
        Map<String, Object> out = new LinkedHashMap<>(s);
        out.put("offers_count", store.catalog.offers.stream().filter(o -> s.get("store_id").equals(o.get("store_id"))).count());
        return out;
    }

    private List<Object> offers(Predicate<Map<String, Object>> filter) {
        return store.catalog.offers.stream().filter(filter).map(this::offer).collect(Collectors.toList());
    }

    /** An offer with its store, and its likes counted. */
    private Map<String, Object> offer(Map<String, Object> o) {
        Map<String, Object> out = new LinkedHashMap<>(o);
        store.catalog.stores.stream().filter(s -> s.get("store_id").equals(o.get("store_id"))).findFirst()
                .ifPresent(s -> out.put("store", store(s)));
        out.put("likes_count", store.catalog.likes.getOrDefault(String.valueOf(o.get("offer_id")), Set.of()).size());
        return out;
    }

    /** Offers by likes and then views, most first. */
    private List<Object> hottest() {
        List<Object> all = offers(o -> true);
        all.sort((x, y) -> Double.compare(score(y), score(x)));
        return all;
    }

    private static double score(Object offer) {
        Map<?, ?> o = (Map<?, ?>) offer;
        Object views = o.get("views_count");
        return ((Number) o.get("likes_count")).doubleValue() * 1000 + (views == null ? 0 : ((Number) views).doubleValue());
    }

    private Res storeOffers(Req req, String storeId, boolean search) {
        if (store.catalog.stores.stream().noneMatch(s -> storeId.equals(s.get("store_id")))) {
            return Res.error(404, "no store " + storeId);
        }
        if (search && req.param("q") == null) {
            return noQuery();
        }
        return Res.json(200, Router.page(offers(o -> storeId.equals(o.get("store_id"))
                && (!search || matches(req, o.get("title")) || matches(req, o.get("description")))), req, 10));
    }

    private Map<String, Object> findOffer(String id) {
        return store.catalog.offers.stream().filter(o -> id.equals(o.get("offer_id"))).findFirst().orElse(null);
    }

    /** One offer; each look counts as a view. */
    private Res offerDetail(Req req, String[] a) {
        Map<String, Object> o = findOffer(a[0]);
        if (o == null) {
            return Res.error(404, "no offer " + a[0]);
        }
        o.put("views_count", ((Number) o.getOrDefault("views_count", 0)).intValue() + 1);
        return Res.json(200, offer(o));
    }

    /** A user's like counts once. */
    private Res like(Req req, String[] a) {
        Map<String, Object> o = findOffer(a[0]);
        if (o == null) {
            return Res.error(404, "no offer " + a[0]);
        }
        store.catalog.likes.computeIfAbsent(a[0], k -> new LinkedHashSet<>()).add(req.user.id);
        return Res.json(200, offer(o));
    }

    /** A store is found by what it offers, too. */
    private boolean offersMatch(Req req, Map<String, Object> s) {
        return store.catalog.offers.stream().anyMatch(o -> s.get("store_id").equals(o.get("store_id"))
                && (matches(req, o.get("title")) || matches(req, o.get("description"))));
    }

    private static boolean matches(Req req, Object text) {
        return text != null && String.valueOf(text).toLowerCase(Locale.ROOT).contains(req.param("q").toLowerCase(Locale.ROOT));
    }

    private static Res noQuery() {
        return Res.error(400, "q required");
    }
}
