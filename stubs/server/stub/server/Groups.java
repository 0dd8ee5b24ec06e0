package stub.server;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The backend stand-in's groups, in memory: the IM side relays a group message to the members listed here, and
 * the API side's group endpoints fill and change them.
 */
public final class Groups {

    public static final class Group {
        public final String groupNo;
        public volatile String name;
        public final Set<String> members = new CopyOnWriteArraySet<>();

        Group(String groupNo, String name) {
            this.groupNo = groupNo;
            this.name = name;
        }
    }

    private final Map<String, Group> byNo = new ConcurrentHashMap<>();

    /** A new group (or the one of that number, renamed) with these members added. */
    public Group create(String groupNo, String name, Collection<String> memberUids) {
        Group group = byNo.computeIfAbsent(groupNo, no -> new Group(no, name));
        group.name = name;
        group.members.addAll(memberUids);
        return group;
    }

    public Group get(String groupNo) {
        return groupNo == null ? null : byNo.get(groupNo);
    }
}
