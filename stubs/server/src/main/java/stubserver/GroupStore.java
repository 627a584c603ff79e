// Stands in for the app's own backend: its chat groups (grp-<uuid>@g.<domain>), kept apart so that
// an XMPP group component can share them with the REST calls. Part of the stub server.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Groups by id; members, creator and admin are chat ids (JID local parts). Thread-safe. */
public class GroupStore {
    private final Map<String, Group> groups = new LinkedHashMap<>();

    public static class Group {
        public String groupId, host, subject, groupImageUrl, groupThumbnailUrl, adminId, creatorId;
        public final List<String> members = new ArrayList<>();
        public long createdAt, updatedAt;
    }

    public synchronized Group create(String host, String creator, String subject, String image, String thumbnail) {
        Group group = new Group();
        group.groupId = "grp-" + UUID.randomUUID();
        group.host = host;
        group.creatorId = group.adminId = creator;
        group.subject = subject;
        group.groupImageUrl = image;
        group.groupThumbnailUrl = thumbnail;
        group.members.add(creator);
        group.createdAt = group.updatedAt = System.currentTimeMillis();
        groups.put(group.groupId, group);
        return group;
    }

    public synchronized Group get(String groupId) {
        return groups.get(groupId);
    }

    public synchronized List<Group> forMember(String chatId) {
        List<Group> out = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.contains(chatId)) {
                out.add(group);
            }
        }
        return out;
    }

    /** The group as the app's GroupInfo reads it. */
    public synchronized Map<String, Object> info(Group g) {
        return Router.map("group_id", g.groupId, "host", g.host, "size", g.members.size(), "admin_id", g.adminId,
                "subject", g.subject, "group_image_url", g.groupImageUrl, "group_thumbnail_url", g.groupThumbnailUrl,
                "members", new ArrayList<>(g.members), "creator_id", g.creatorId,
                "created_at", Store.date(g.createdAt), "updated_at", Store.date(g.updatedAt));
    }
}
