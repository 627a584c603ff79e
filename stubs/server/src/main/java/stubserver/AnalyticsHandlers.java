// Stand-in Mixpanel (an analytics service, not rebuilt): takes the batches the Mixpanel SDK posts to the
// endpoints the manifest names (/track events, /engage people updates, /groups group updates), a form
// field data holding the base64 of a JSON array. It keeps the decoded records in the store under their
// endpoint and answers "1", as Mixpanel does; any reply body is what makes the SDK drop the batch from its
// queue. Part of the stub server.
package stubserver;

import stubserver.Router.Auth;
import stubserver.Router.Req;
import stubserver.Router.Res;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class AnalyticsHandlers {
    private final Store store;

    AnalyticsHandlers(Router router) {
        store = router.store;
        for (String endpoint : new String[] {"track", "engage", "groups"}) {
            router.add("POST", "/" + endpoint, Auth.NONE, (req, a) -> keep(endpoint, req));
        }
    }

    /** Keeps the records of the form field data; "0" (kept nothing) when there is none. */
    private Res keep(String endpoint, Req req) {
        String data = null;
        for (String pair : req.text() == null ? new String[0] : req.text().split("&")) {
            if (pair.startsWith("data=")) {
                data = new String(Base64.getDecoder().decode(Router.decode(pair.substring(5))), StandardCharsets.UTF_8);
            }
        }
        if (data == null) {
            return new Res(200, "text/plain", "0".getBytes(StandardCharsets.UTF_8));
        }
        List<?> records = Router.GSON.fromJson(data, List.class);
        store.analytics.computeIfAbsent(endpoint, e -> new ArrayList<>()).addAll(records);
        return new Res(200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
    }
}
