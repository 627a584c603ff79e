// Stands in for the app's own group server behind g.<domain> (JIDs grp-<uuid>@g.<domain>): an XEP-0114
// component connected to prosody that answers the app's cz_group#… IQs, fans out members' messages and
// sends the join/leave/subject/icon/admin notices. Part of the stub server; shares its GroupStore.
package stubserver;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connects to prosody's component port (settings prosody.host, prosody.component.port, 0 = off,
 * prosody.secret) and again whenever the connection is lost. IQ replies: {@code <query xmlns='NS'/>} and
 * {@code <result code='..' text='..'>group JSON</result>}; on failure the iq is of type error and also carries
 * a stanza error. Group messages and notices carry the app's {@code <fields xmlns='cz:msg'>}.
 */
class GroupComponent implements Runnable {
    private static final String FIELDS = "cz:msg";
    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final long RETRY_MS = 2000;

    private final Store store;
    private final String host, secret, groupDomain;
    private final int port;
    private volatile boolean running = true;
    private Socket socket;
    private Writer out;
    private long sequence;

    private GroupComponent(Store store, String host, int port, String secret) {
        this.store = store;
        this.host = host;
        this.port = port;
        this.secret = secret;
        groupDomain = "g." + store.domain;
    }

    /** Starts the component's connection thread; null when the component port setting is 0. */
    static GroupComponent start(Store store) {
        int port = StubServer.setting("prosody.component.port", 5347);
        if (port == 0) {
            return null;
        }
        GroupComponent component = new GroupComponent(store, StubServer.setting("prosody.host", "localhost"), port,
                StubServer.setting("prosody.secret", "dalmemex-stub-secret"));
        Thread thread = new Thread(component, "group-component");
        thread.setDaemon(true);
        thread.start();
        return component;
    }

    void stop() {
        running = false;
        close();
    }

    @Override
    public void run() {
        while (running) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 2000);
                synchronized (this) {
                    socket = s;
                    out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                }
                serve(s);
            } catch (IOException | XMLStreamException e) {
                if (socket != null && running) {
                    System.err.println("group component: connection to prosody lost (" + e.getMessage() + ")");
                }
            } catch (IllegalStateException refused) {
                System.err.println("group component: " + refused.getMessage() + "; not retrying");
                return;
            }
            close();
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        socket = null;
        out = null;
    }

    /** Opens the stream, does the handshake (hex SHA-1 of stream id + secret), then handles stanzas. */
    private void serve(Socket s) throws IOException, XMLStreamException {
        send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' "
                + "xmlns:stream='http://etherx.jabber.org/streams' to='" + groupDomain + "'>");
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader r = factory.createXMLStreamReader(s.getInputStream(), "UTF-8");
        r.nextTag();
        send("<handshake>" + sha1(r.getAttributeValue(null, "id") + secret) + "</handshake>");
        boolean ready = false;
        while (true) {
            int event = r.next();
            if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) {
                throw new IOException("stream closed");
            }
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            Xml stanza = Xml.read(r);
            if (stanza.name.equals("stream:error")) {
                Xml condition = stanza.firstChild();
                String why = condition == null ? "stream error" : condition.local();
                if (!ready || "conflict".equals(why)) {
                    throw new IllegalStateException("prosody refused the component " + groupDomain + ": " + why);
                }
                throw new IOException(why);
            }
            if (!ready) {
                ready = stanza.local().equals("handshake");
                if (ready) {
                    System.out.println("group component " + groupDomain + " connected to prosody on " + host + ":" + port);
                }
            } else {
                List<String> replies = new ArrayList<>();
                synchronized (store) {
                    if (stanza.local().equals("iq")) {
                        iq(stanza, replies);
                    } else if (stanza.local().equals("message")) {
                        message(stanza, replies);
                    }
                }
                for (String reply : replies) {
                    send(reply);
                }
            }
        }
    }

    private synchronized void send(String xml) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write(xml);
        out.flush();
    }

    private static String sha1(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The chat id (JID local part) of a user of this domain, else null. */
    private String userOf(String jid) {
        String bare = jid == null ? "" : jid.split("/")[0];
        int at = bare.indexOf('@');
        return at > 0 && bare.substring(at + 1).equals(store.domain) ? bare.substring(0, at) : null;
    }

    private GroupStore.Group groupOf(String jid) {
        String bare = jid == null ? "" : jid.split("/")[0];
        int at = bare.indexOf('@');
        return at > 0 && bare.substring(at + 1).equals(groupDomain) ? store.groups.get(bare.substring(0, at)) : null;
    }

    /** cz_group#info (get), #invite, #kick, #leave, #icon, #subject (set) to a group JID. */
    private void iq(Xml iq, List<String> replies) {
        String type = iq.attr("type");
        if (!"get".equals(type) && !"set".equals(type)) {
            return;
        }
        Xml query = iq.firstChild();
        String ns = query == null || query.ns == null ? "" : query.ns;
        if (!ns.startsWith("cz_group#")) {
            replies.add(reply(iq, null, 503, "service-unavailable", null));
            return;
        }
        GroupStore.Group g = groupOf(iq.attr("to"));
        String user = userOf(iq.attr("from"));
        if (g == null) {
            replies.add(reply(iq, ns, 404, "no such group", null));
            return;
        }
        if (user == null || !g.members.contains(user)) {
            replies.add(reply(iq, ns, 403, "not a member of this group", null));
            return;
        }
        Map<?, ?> json;
        try {
            json = query.text().isBlank() ? Map.of() : Router.GSON.fromJson(query.text(), Map.class);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null) {
            replies.add(reply(iq, ns, 400, "query is not a JSON object", null));
            return;
        }
        Set<String> before = new LinkedHashSet<>(g.members);
        String failure = null;
        int code = 400;
        switch (ns.substring("cz_group#".length())) {
            case "info":
                break;
            case "invite":
                Object ids = json.get("user_ids");
                if (!(ids instanceof List)) {
                    failure = "user_ids required";
                    break;
                }
                for (Object id : (List<?>) ids) {
                    Store.User invitee = store.userByAnyId(String.valueOf(id));
                    if (invitee != null && !g.members.contains(invitee.chatId)) {
                        g.members.add(invitee.chatId);
                        notice(g, g.members, "join", user, invitee.chatId, null, replies);
                    }
                }
                break;
            case "kick":
                String kicked = json.get("user_id") == null ? null : String.valueOf(json.get("user_id")).split("@")[0];
                if (!user.equals(g.adminId)) {
                    failure = "only the admin may remove members";
                    code = 403;
                } else if (kicked == null || !g.members.contains(kicked)) {
                    failure = "user_id is not a member";
                    code = 404;
                } else {
                    remove(g, user, kicked, before, replies);
                }
                break;
            case "leave":
                remove(g, user, user, before, replies);
                break;
            case "icon":
                if (json.get("group_image_url") == null && json.get("group_thumbnail_url") == null) {
                    failure = "group_image_url or group_thumbnail_url required";
                    break;
                }
                g.groupImageUrl = json.get("group_image_url") == null ? g.groupImageUrl : String.valueOf(json.get("group_image_url"));
                g.groupThumbnailUrl = json.get("group_thumbnail_url") == null ? g.groupThumbnailUrl : String.valueOf(json.get("group_thumbnail_url"));
                notice(g, g.members, "icon", user, user, g.groupImageUrl, replies);
                break;
            case "subject":
                Object subject = json.get("subject");
                if (subject == null || String.valueOf(subject).isBlank()) {
                    failure = "subject required";
                    break;
                }
                g.subject = String.valueOf(subject).trim();
                notice(g, g.members, "subject", user, user, g.subject, replies);
                break;
            default:
                failure = "not supported here";
                code = 501;
        }
        if (failure != null) {
            replies.add(0, reply(iq, ns, code, failure, null));
            return;
        }
        if (!ns.equals("cz_group#info")) {
            g.updatedAt = System.currentTimeMillis();
            try {
                store.save();
            } catch (IOException e) {
                System.err.println("group component: store not saved: " + e.getMessage());
            }
        }
        replies.add(0, reply(iq, ns, 200, "OK", Router.GSON.toJson(store.groups.info(g))));
    }

    /**
     * Takes a member out (leave or kick): a new admin first if the admin went, then the leave notice to the
     * members before (the app keeps an admin notice only if it is stamped after its last member change).
     */
    private void remove(GroupStore.Group g, String actor, String gone, Collection<String> before, List<String> replies) {
        g.members.remove(gone);
        if (gone.equals(g.adminId) && !g.members.isEmpty()) {
            g.adminId = g.members.get(0);
            notice(g, g.members, "admin", actor, g.adminId, null, replies);
        }
        notice(g, before, "leave", actor, gone, null, replies);
    }

    /** A notice from the group JID to each of the members: update, updateuser, updatebody, updatets, sender = who did it. */
    private void notice(GroupStore.Group g, Collection<String> members, String update, String actor, String user,
                        String body, List<String> replies) {
        String now = String.valueOf(System.currentTimeMillis());
        Xml fields = Xml.of("fields", FIELDS).add("sender", actor).add("ts", now).add("update", update)
                .add("updateuser", user).add("updatebody", body).add("updatets", now);
        for (String member : new ArrayList<>(members)) {
            replies.add(new Xml("message").attr("type", "chat").attr("id", "grp-notice-" + now + "-" + (++sequence))
                    .attr("from", g.groupId + "@" + groupDomain).attr("to", member + "@" + store.domain)
                    .add(fields).toString());
        }
    }

    /** A member's message to the group goes to each other member from the group JID, sender = the member's chat id. */
    private void message(Xml m, List<String> replies) {
        String type = m.attr("type") == null ? "normal" : m.attr("type");
        if (!Set.of("chat", "groupchat", "normal", "headline").contains(type)) {
            return;
        }
        GroupStore.Group g = groupOf(m.attr("to"));
        String user = userOf(m.attr("from"));
        if (g == null || user == null || !g.members.contains(user)) {
            replies.add(new Xml("message").attr("type", "error").attr("id", m.attr("id")).attr("from", m.attr("to"))
                    .attr("to", m.attr("from")).add(new Xml("error").attr("type", "auth")
                            .add(Xml.of("forbidden", STANZAS)).add(Xml.of("text", STANZAS).text("not a member of this group")))
                    .toString());
            return;
        }
        Xml fields = m.child("fields", FIELDS);
        if (fields == null) {
            m.add(fields = Xml.of("fields", FIELDS));
        }
        fields.set("sender", user);
        if (fields.child("ts", null) == null) {
            fields.add("ts", String.valueOf(System.currentTimeMillis()));
        }
        m.attr("from", g.groupId + "@" + groupDomain);
        for (String member : g.members) {
            if (!member.equals(user)) {
                replies.add(m.attr("to", member + "@" + store.domain).toString());
            }
        }
    }

    /** The reply to a group IQ: query and result (code, text, body); codes from 300 on make it an error iq. */
    private static String reply(Xml iq, String ns, int code, String text, String body) {
        Xml reply = new Xml("iq").attr("type", code < 300 ? "result" : "error").attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", iq.attr("from"));
        if (ns != null) {
            reply.add(Xml.of("query", ns));
            Xml result = new Xml("result").attr("code", String.valueOf(code)).attr("text", text);
            reply.add(body == null ? result : result.text(body));
        }
        if (code >= 300) {
            String condition = code == 400 ? "bad-request" : code == 403 ? "forbidden" : code == 404 ? "item-not-found"
                    : code == 501 ? "feature-not-implemented" : "service-unavailable";
            String errorType = code == 400 ? "modify" : code == 403 ? "auth" : "cancel";
            reply.add(new Xml("error").attr("type", errorType).add(Xml.of(condition, STANZAS)));
        }
        return reply.toString();
    }
}
