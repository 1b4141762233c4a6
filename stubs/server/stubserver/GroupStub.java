// Part of the replacement of the app's HTTP/XMPP server: chat groups (forums) with their members, join codes, files,
// notices and albums; the groups' chat messages, which the app sends to the server's account "group" and which go on
// to every other member; and the exam and homework system messages of the classes. Seeded from groups.json.
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * services/lexin/ forums, forum/create, forum/{id}/members, forum/{id}/join (code), group/{id}/files (GET; upload),
 * group/{id}/file/{fileId}, group/{id}/notices (GET; notice/publish), group/{id}/albums, group/{id}/album/upload,
 * group/{id}/album/{albumId}/pictures, group/{id}/album/pictures/delete (ids), group/{id}/album/{albumId}/delete,
 * file/{pictureId} (a picture's bytes), u/{uid}/exam/messages. Only a group's members see and change it.
 */
class GroupStub implements StubServer.Routes, XmppStub.Service {
    /** The server's account that takes the groups' messages, and the system account that tells of exams and homework. */
    static final String GROUP = "group";
    static final String SYSTEM = "10";
    private static final int PAGE = 20;

    /** A file, a notice (name: its title, text: its words), an album (text: its description) or a picture. */
    static class Entry {
        long id;
        String uid;
        String name;
        String text;
        String png;
        List<Entry> pictures = new ArrayList<Entry>();
        transient byte[] bytes;

        byte[] bytes() {
            return bytes != null ? bytes : png != null ? Base64.getDecoder().decode(png)
                    : text.getBytes(StandardCharsets.UTF_8);
        }
    }

    static class Group {
        long id;
        String name;
        String code;
        String owner;
        List<String> members = new ArrayList<String>();
        List<Entry> files = new ArrayList<Entry>();
        List<Entry> notices = new ArrayList<Entry>();
        List<Entry> albums = new ArrayList<Entry>();
    }

    /** An exam's or homework's system message to a class's students and parents. */
    static class SysMessage {
        long id;
        String classId;
        String sysType;
        String msg;
        long time;
    }

    private static class Seed {
        List<Group> groups;
        List<SysMessage> messages;
    }

    private final StubServer server;
    private final StubData data;
    private final Seed seed;
    private final Gson gson = new Gson();
    private long lastId = 5100;

    /** From stubs/server/stubserver/groups.json (or system property stub.groups). */
    GroupStub(StubServer server, StubData data) throws IOException {
        this.server = server;
        this.data = data;
        seed = StubServer.seed("groups", Seed.class);
    }

    @Override
    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        String call = method + " " + path.replaceAll("/\\d+", "/*");
        if (!call.matches("GET (forums|forum/\\*/members|u/\\*/exam/messages|file/\\*"
                + "|group/\\*/(files|file/\\*|notices|albums|album/\\*/pictures))|POST (forum/(create|\\*/join)"
                + "|group/\\*/(files/upload|notice/publish|album/(upload|pictures/delete|\\*/delete)))")) {
            return null;
        }
        String[] p = path.split("/");
        if (call.equals("GET file/*")) {
            Entry picture = picture(p[1], null);
            return picture == null ? null : new StubServer.Reply(200, "image/png", picture.bytes());
        }
        if (me == null) {
            return server.no("not_signed_in", "Please sign in first");
        }
        if (call.equals("GET forums")) {
            List<Object> list = new ArrayList<Object>();
            for (Group g : seed.groups) {
                if (g.members.contains(me.id)) {
                    list.add(forum(g, me));
                }
            }
            return server.ok("forums", list);
        }
        if (call.equals("POST forum/create")) {
            return create(me, params.get("name"), params.get("ids"));
        }
        if (call.equals("GET u/*/exam/messages")) {
            List<Object> list = new ArrayList<Object>();
            for (SysMessage m : seed.messages) {
                for (StubData.SchoolClass c : data.classesOf(me)) {
                    if (c.id.equals(m.classId)) {
                        list.add(0, m);
                    }
                }
            }
            return server.ok("messages", StubServer.page(list, params, PAGE));
        }
        Group g = group(p[1]);
        if (g == null) {
            return server.no("no_group", "No such group");
        }
        if (call.equals("POST forum/*/join")) {
            if (!g.code.equalsIgnoreCase(String.valueOf(params.get("code")).trim())) {
                return server.no("wrong_code", "This is no code of the group");
            }
            if (!g.members.contains(me.id)) {
                g.members.add(me.id);
            }
            return server.ok();
        }
        if (!g.members.contains(me.id)) {
            return server.no("not_a_member", "You are not in this group");
        }
        List<Object> list = new ArrayList<Object>();
        switch (call) {
            case "GET forum/*/members":
                for (String id : g.members) {
                    list.add(StubServer.map("name", StubServer.nameOf(data.findById(id))));
                }
                return server.ok("list", list);
            case "GET group/*/files":
                for (Entry f : g.files) {
                    list.add(StubServer.map("id", f.id, "name", f.name, "size", f.bytes().length, "userName", name(f.uid),
                            "path", "services/lexin/group/" + g.id + "/file/" + f.id));
                }
                return server.ok("list", StubServer.page(list, params, PAGE));
            case "GET group/*/file/*":
                Entry file = find(g.files, p[3]);
                return file == null ? server.json(404, StubServer.fail("not_found", "No such file"))
                        : new StubServer.Reply(200, "application/octet-stream", file.bytes());
            case "GET group/*/notices":
                for (Entry n : g.notices) {
                    list.add(StubServer.map("title", n.name, "content", n.text, "userName", name(n.uid)));
                }
                return server.ok("list", StubServer.page(list, params, PAGE));
            case "GET group/*/albums":
                for (Entry a : g.albums) {
                    list.add(StubServer.map("id", a.id, "rId", a.pictures.isEmpty() ? 0 : a.pictures.get(0).id,
                            "name", a.name, "description", a.text, "count", a.pictures.size(), "uid", a.uid));
                }
                return server.ok("list", StubServer.page(list, params, PAGE));
            case "GET group/*/album/*/pictures":
                Entry album = find(g.albums, p[3]);
                if (album == null) {
                    return server.no("no_album", "No such album");
                }
                for (Entry picture : album.pictures) {
                    list.add(StubServer.map("id", picture.id, "rId", picture.id, "uid", picture.uid));
                }
                return server.ok("list", StubServer.page(list, params, PAGE));
            case "POST group/*/files/upload":
                for (Map.Entry<String, byte[]> part : files.entrySet()) {
                    Entry f = entry(me, params.get(part.getKey() + ".name"), null);
                    f.bytes = part.getValue();
                    g.files.add(0, f);
                }
                tell(g, me, "new_group_file", StubServer.nameOf(me) + " added " + files.size() + " files",
                        StubServer.map());
                return server.ok();
            case "POST group/*/notice/publish":
                String title = params.get("title");
                if (title == null || title.trim().isEmpty()) {
                    return server.no("no_title", "A notice needs a title");
                }
                g.notices.add(0, entry(me, title.trim(), params.get("content")));
                tell(g, me, "new_group_notice", "Notice: " + title.trim(), StubServer.map());
                return server.ok();
            case "POST group/*/album/upload":
                Entry into = find(g.albums, params.get("albumId"));
                if (into == null) {
                    return server.no("no_album", "No such album");
                }
                for (byte[] b : files.values()) {
                    Entry picture = entry(me, null, null);
                    picture.bytes = b;
                    into.pictures.add(0, picture);
                }
                tell(g, me, "new_group_album", StubServer.nameOf(me) + " added " + files.size() + " pictures to "
                        + into.name, StubServer.map("id", String.valueOf(into.id), "albumName", into.name));
                return server.ok();
            case "POST group/*/album/pictures/delete":
                List<Entry> gone = new ArrayList<Entry>();
                for (String id : String.valueOf(params.get("ids")).split(",")) {
                    Entry[] in = new Entry[1];
                    Entry picture = picture(id.trim(), in);
                    if (picture == null || !Arrays.asList(picture.uid, in[0].uid, g.owner).contains(me.id)) {
                        return server.no("not_allowed", "You may delete only the pictures you added");
                    }
                    gone.add(picture);
                }
                for (Entry a : g.albums) {
                    a.pictures.removeAll(gone);
                }
                return server.ok();
            default:
                Entry doomed = find(g.albums, p[3]);
                if (doomed == null || !me.id.equals(doomed.uid) && !me.id.equals(g.owner)) {
                    return server.no("not_allowed", "Only the album's maker deletes it");
                }
                g.albums.remove(doomed);
                return server.ok();
        }
    }

    /** A group of a teacher and the accounts picked (ids, comma-separated), with an album for its pictures. */
    private StubServer.Reply create(StubData.Account me, String name, String ids) {
        if (me.type != StubData.TYPE_TEACHER) {
            return server.no("not_a_teacher", "Only teachers make groups");
        }
        Group g = new Group();
        g.members.add(me.id);
        for (String id : String.valueOf(ids).split(",")) {
            if (data.findById(id.trim()) != null && !g.members.contains(id.trim())) {
                g.members.add(id.trim());
            }
        }
        if (g.members.size() < 2 || name == null || name.trim().isEmpty()) {
            return server.no("no_members", "Pick the group's members");
        }
        g.id = ++lastId;
        g.name = name.trim();
        g.code = "G" + g.id;
        g.owner = me.id;
        g.albums.add(entry(me, "Photos", null));
        seed.groups.add(g);
        return server.ok("forum", forum(g, me), "code", g.code);
    }

    /** A group's chat message from a member: on to the other members, from the group's account. */
    @Override
    public void take(String fromId, String body) {
        Map<?, ?> message;
        try {
            message = gson.fromJson(body, Map.class);
        } catch (RuntimeException e) {
            return;
        }
        synchronized (data) {
            Group g = message == null || message.get("groupId") == null ? null
                    : group(String.valueOf(message.get("groupId")).split(":")[0]);
            if (g != null && g.members.contains(fromId)) {
                for (String member : g.members) {
                    if (!member.equals(fromId)) {
                        server.sendXmpp(GROUP, member, body);
                    }
                }
            }
        }
    }

    /** Tells the students and parents of a class of an exam or homework (sysType newNotice, newHomework). */
    void tell(StubData.SchoolClass c, String sysType, String words) {
        SysMessage m = new SysMessage();
        m.id = ++lastId;
        m.classId = c.id;
        m.sysType = sysType;
        m.msg = words;
        m.time = System.currentTimeMillis();
        seed.messages.add(m);
        String body = gson.toJson(StubServer.map("sys", 1, "sysType", sysType, "msg", words, "userName", "Exams and homework"));
        for (StubData.Account a : data.getAccounts()) {
            if (a.type != StubData.TYPE_TEACHER && data.classesOf(a).contains(c)) {
                server.sendXmpp(SYSTEM, a.id, body);
            }
        }
    }

    /** A card in the group's chat for its other members: what the actor added, as sysType says. */
    private void tell(Group g, StubData.Account actor, String sysType, String words, Map<String, Object> extras) {
        extras.put("uid", actor.id);
        extras.put("name", StubServer.nameOf(actor));
        String body = gson.toJson(StubServer.map("sys", 1, "sysType", sysType, "msg", words, "groupId",
                String.valueOf(g.id), "groupName", g.name, "userName", StubServer.nameOf(actor), "fromUid", actor.id,
                "extras", gson.toJson(extras)));
        for (String member : g.members) {
            if (!member.equals(actor.id)) {
                server.sendXmpp(GROUP, member, body);
            }
        }
    }

    private Map<String, Object> forum(Group g, StubData.Account me) {
        return StubServer.map("id", g.id, "fieldId", 3, "name", g.name, "memberType",
                g.owner.equals(me.id) ? "owner" : "member");
    }

    private Entry entry(StubData.Account me, String name, String text) {
        Entry e = new Entry();
        e.id = ++lastId;
        e.uid = me.id;
        e.name = name;
        e.text = text;
        return e;
    }

    private Group group(String id) {
        for (Group g : seed.groups) {
            if (String.valueOf(g.id).equals(id)) {
                return g;
            }
        }
        return null;
    }

    private static Entry find(List<Entry> entries, String id) {
        for (Entry e : entries) {
            if (String.valueOf(e.id).equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** A picture of any group by its id; its album goes into album[0] when asked for. */
    private Entry picture(String id, Entry[] album) {
        for (Group g : seed.groups) {
            for (Entry a : g.albums) {
                Entry picture = find(a.pictures, id);
                if (picture != null) {
                    if (album != null) {
                        album[0] = a;
                    }
                    return picture;
                }
            }
        }
        return null;
    }

    private String name(String uid) {
        StubData.Account a = data.findById(uid);
        return a == null ? null : StubServer.nameOf(a);
    }
}
