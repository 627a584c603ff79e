// The data behind the app's "connect" IQs (cc_overview: users per country; cc_breakdown: a page of a
// country's users), which stubs/prosody/mod_app_ext.lua fetches here to answer them. Part of the stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Req;
import stubserver.Router.Res;
import stubserver.Store.User;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ConnectHandlers {
    static final int PAGE_SIZE = 20;
    private final Store store;

    ConnectHandlers(Router router) {
        store = router.store;
        router.add("GET", "/_xmpp/cc_overview", Auth.NONE, (req, a) -> Res.json(200, overview()));
        router.add("GET", "/_xmpp/cc_breakdown", Auth.NONE, this::breakdown);
    }

    /** Users with a country, counted per upper-case ISO code, plus ALL for every one of them. */
    private Map<String, Integer> overview() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (User user : people("ALL")) {
            counts.merge(user.countryCode.toUpperCase(), 1, Integer::sum);
        }
        counts.put("ALL", people("ALL").size());
        return counts;
    }

    /** ?country=ISO|ALL&page=1..: DIGEST names the country's list as it stands, PROFILES the page of it. */
    private Res breakdown(Req req, String[] a) {
        List<User> all = people(req.param("country") == null ? "ALL" : req.param("country"));
        int from = Math.max(0, (req.intParam("page", 1) - 1) * PAGE_SIZE);
        List<Map<String, Object>> page = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (User user : all) {
            ids.append(user.chatId).append(',');
        }
        for (User user : all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size()))) {
            page.add(Router.map("DALMEMEX", user.chatId, "NAME", encode(user.displayName),
                    "STATUS", encode(user.statusMessage), "COUNTRY", user.countryCode.toUpperCase()));
        }
        return Res.json(200, Router.map("DIGEST", Integer.toHexString(ids.toString().hashCode()), "PROFILES", page));
    }

    private List<User> people(String country) {
        List<User> out = new ArrayList<>();
        for (User user : store.users.values()) {
            if (!user.channel && user.chatId != null && user.countryCode != null
                    && ("ALL".equalsIgnoreCase(country) || country.equalsIgnoreCase(user.countryCode))) {
                out.add(user);
            }
        }
        return out;
    }

    private static String encode(String text) {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
