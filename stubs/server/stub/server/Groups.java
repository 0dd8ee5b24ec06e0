package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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
        /** The creator: the first member the group was made with. */
        public volatile String owner;
        public final Set<String> managers = new CopyOnWriteArraySet<>();
        public final Set<String> blacklist = new CopyOnWriteArraySet<>();
        /** 1: messages in the group ask for read receipts. */
        public volatile int receipt;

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
        if (group.owner == null && !memberUids.isEmpty()) group.owner = memberUids.iterator().next();
        group.members.addAll(memberUids);
        return group;
    }

    public Group get(String groupNo) {
        return groupNo == null ? null : byNo.get(groupNo);
    }

    /**
     * The API side: a group's members with their roles (1 owner, 2 manager, 0 member) and status (2 blacklisted,
     * 1 normal), for its members; the owner takes a manager's role away; the owner or a manager takes a member off
     * the blacklist; each group's placeholder avatar. The operator makes a group (POST /admin/groups).
     */
    void routes(BackendServer server) {
        server.route("GET", "/v1/groups/{group_no}/avatar", call -> {
            if (get(call.param("group_no")) == null) throw BackendServer.Reply.error(404, "群不存在");
            return UserApi.avatar(call.param("group_no"));
        });
        // {group_no, name, members: [uid…] (the first is the owner), managers: [uid…], blacklist: [uid…]}
        server.route("POST", "/admin/groups", call -> {
            JsonObject body = call.json();
            List<String> members = uids(body, "members"), managers = uids(body, "managers");
            List<String> blacklist = uids(body, "blacklist");
            String groupNo = body.has("group_no") ? body.get("group_no").getAsString() : "";
            if (groupNo.isEmpty() || members.isEmpty()) throw BackendServer.Reply.error(400, "群号和成员不能为空");
            for (String uid : members) {
                if (server.accounts.byUid(uid) == null) throw BackendServer.Reply.error(400, "账号不存在: " + uid);
            }
            if (!members.containsAll(managers)) throw BackendServer.Reply.error(400, "管理员须为群成员");
            if (!members.containsAll(blacklist)) throw BackendServer.Reply.error(400, "黑名单成员须为群成员");
            Group group = create(groupNo, body.has("name") ? body.get("name").getAsString() : groupNo, members);
            group.managers.addAll(managers);
            group.blacklist.addAll(blacklist);
            return Map.of("group_no", group.groupNo, "name", group.name, "owner", group.owner,
                    "members", group.members, "managers", group.managers, "blacklist", group.blacklist);
        });
        server.route("GET", "/v1/groups/{group_no}/members", call -> {
            Group group = member(server.accounts.caller(call), call);
            List<Map<String, Object>> list = new ArrayList<>();
            for (String uid : group.members) {
                Accounts.Account a = server.accounts.byUid(uid);
                list.add(Map.of("member_uid", uid, "member_name", a == null ? uid : a.name.isEmpty() ? a.username : a.name,
                        "role", uid.equals(group.owner) ? 1 : group.managers.contains(uid) ? 2 : 0,
                        "status", group.blacklist.contains(uid) ? 2 : 1));
            }
            return list;
        });
        server.route("DELETE", "/v1/groups/{group_no}/managers/{uid}", call -> {
            Accounts.Account a = server.accounts.caller(call);
            Group group = member(a, call);
            if (!a.uid.equals(group.owner)) throw BackendServer.Reply.error(403, "只有群主可以移除管理员");
            if (!group.managers.remove(call.param("uid"))) throw BackendServer.Reply.error(400, "该成员不是管理员");
            return Map.of("status", 200, "msg", "");
        });
        server.route("DELETE", "/v1/groups/{group_no}/blacklist/{uid}", call -> {
            Accounts.Account a = server.accounts.caller(call);
            Group group = member(a, call);
            if (!a.uid.equals(group.owner) && !group.managers.contains(a.uid)) {
                throw BackendServer.Reply.error(403, "只有群主或管理员可以移出黑名单");
            }
            if (!group.blacklist.remove(call.param("uid"))) throw BackendServer.Reply.error(400, "该成员不在黑名单中");
            return Map.of("status", 200, "msg", "");
        });
    }

    private static List<String> uids(JsonObject body, String key) {
        List<String> uids = new ArrayList<>();
        if (body.has(key) && body.get(key).isJsonArray()) body.getAsJsonArray(key).forEach(e -> uids.add(e.getAsString()));
        return uids;
    }

    /** The call's group, which the caller must be a member of. */
    private Group member(Accounts.Account caller, BackendServer.Call call) {
        Group group = get(call.param("group_no"));
        if (group == null || !group.members.contains(caller.uid)) throw BackendServer.Reply.error(403, "不在该群聊中");
        return group;
    }
}
