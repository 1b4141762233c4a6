// Part of the replacement of the app's HTTP/XMPP server: the class activities (attending, comments and their
// replies, opus and results with praise, their files), kept in memory and seeded from activities.json.
package stubserver;


import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * services/lexin/ class/{classId}/activities, class/{classId}/activity/create,
 * activity/{id}/(attends|comments|comment|attend|edit|delete|opus|results|opus/upload|result/upload),
 * comment/{id}[/reply|/delete], reply/{id}/delete, opus/{id}/(praise|delete), result/{id}/delete, and GET file/{id}
 * for the files stored here. A user sees the activities of its classes (a parent: its child's). Ids are numbers;
 * times are ms (answers give comment times in seconds, as "dateline"). Status: -1 not started, 0 running, 1 over.
 */
class ActivityStub implements StubServer.Routes {

    static class Media {
        String id;
        /** "image" or "audio". */
        String type;
        String name;
        /** A voice's length in seconds. */
        int seconds;
    }

    static class Reply {
        String id;
        String uid;
        /** The reply this one answers, or null for the comment itself. */
        String replyId;
        String content;
        long time;
    }

    static class Comment {
        String id;
        String uid;
        String content;
        long time;
        List<Media> attachments = new ArrayList<Media>();
        /** Newest first. */
        List<Reply> replies = new ArrayList<Reply>();
    }

    static class Opus {
        String id;
        String uid;
        String name;
        long time;
        /** The text of a seeded file (uploads keep their bytes in files). */
        String content;
        List<String> lovers = new ArrayList<String>();
    }

    static class Activity {
        String id;
        String classId;
        String uid;
        /** 1: open to all, nobody attends. */
        int type;
        /** The roles that may attend, e.g. "teacher,student". */
        String roles;
        String title;
        String start;
        String end;
        String location;
        String description;
        /** A picture file id, or null. */
        String cover;
        int status;
        List<String> attendees = new ArrayList<String>();
        /** Newest first. */
        List<Comment> comments = new ArrayList<Comment>();
        List<Opus> opus = new ArrayList<Opus>();
        List<Opus> results = new ArrayList<Opus>();
    }

    static class Seed {
        List<Activity> activities;
    }

    private final StubServer server;
    private final StubData data;
    private final List<Activity> activities;
    /** Uploaded files by id. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private long lastId;

    ActivityStub(StubServer server, StubData data) throws IOException {
        this.server = server;
        this.data = data;
        activities = StubServer.seed("activities", Seed.class).activities;
        for (Activity a : activities) {
            seen(a.id);
            for (Comment c : a.comments) {
                seen(c.id);
                for (Reply r : c.replies) {
                    seen(r.id);
                }
            }
            for (Opus o : a.opus) {
                seen(o.id);
            }
            for (Opus o : a.results) {
                seen(o.id);
            }
        }
    }

    private void seen(String id) {
        lastId = Math.max(lastId, Long.parseLong(id));
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> upload, StubData.Account me) {
        String[] p = path.split("/");
        if (!path.matches("class/[^/]+/(activities|activity/create)|activity/[^/]+/[a-z]+(/upload)?"
                + "|comment/[^/]+(/reply|/delete)?|reply/[^/]+/delete|(opus|result)/[^/]+/(praise|delete)|file/[^/]+")) {
            return null;
        }
        if (p[0].equals("file")) {
            return "GET".equals(method) ? file(p[1]) : null;
        }
        if (me == null) {
            return server.no("not_signed_in", "Please sign in first");
        }
        String call = method + " " + p[0] + (p.length > 2 ? " " + path.substring(p[0].length() + p[1].length() + 2) : "");
        if (p[0].equals("class")) {
            if (!data.classIdsOf(me).contains(p[1])) {
                return server.no("not_in_class", "You are not in this class");
            }
            return call.equals("GET class activities") ? activities(me, p[1], params)
                    : call.equals("POST class activity/create") ? create(me, p[1], params, upload) : null;
        }
        Activity a = null;
        Comment c = null;
        Reply r = null;
        Opus o = null;
        for (Activity each : visible(me)) {
            if (p[0].equals("activity") && each.id.equals(p[1])) {
                a = each;
            }
            for (Comment ce : each.comments) {
                if (p[0].equals("comment") && ce.id.equals(p[1])) {
                    a = each;
                    c = ce;
                }
                for (Reply re : ce.replies) {
                    if (p[0].equals("reply") && re.id.equals(p[1])) {
                        a = each;
                        c = ce;
                        r = re;
                    }
                }
            }
            for (Opus oe : p[0].equals("opus") ? each.opus : each.results) {
                if (p[0].matches("opus|result") && oe.id.equals(p[1])) {
                    a = each;
                    o = oe;
                }
            }
        }
        if (a == null) {
            return server.no("not_found", "This is gone");
        }
        boolean creator = a.uid.equals(me.id);
        switch (call) {
            case "GET activity attends":
                List<Object> people = new ArrayList<Object>();
                for (String uid : a.attendees) {
                    people.add(StubServer.map("uid", uid, "name", name(uid)));
                }
                return server.ok("list", people);
            case "GET activity comments":
                return comments(me, a, params);
            case "POST activity comment":
                if (a.status == 1) {
                    return server.no("activity_over", "The activity is over");
                }
                Comment added = new Comment();
                added.id = nextId();
                added.uid = me.id;
                added.content = params.get("msg");
                added.time = System.currentTimeMillis();
                for (Map.Entry<String, byte[]> part : upload.entrySet()) {
                    Media m = new Media();
                    m.id = store(part.getValue());
                    m.type = part.getKey().startsWith("audio") ? "audio" : "image";
                    m.name = part.getKey();
                    added.attachments.add(m);
                }
                a.comments.add(0, added);
                return server.ok("comment", comment(added, Integer.MAX_VALUE));
            case "POST activity attend":
                if (creator || a.type == 1 || a.status == 1 || !allowed(a, me)) {
                    return server.no("not_allowed", "You cannot attend this activity");
                }
                if (a.attendees.contains(me.id)) {
                    return server.no("attended", "You attend it already");
                }
                a.attendees.add(me.id);
                return server.ok("list", Arrays.asList(item(a)));
            case "POST activity edit":
            case "POST activity delete":
                if (!creator) {
                    return server.no("not_yours", "Only its creator changes an activity");
                }
                if (call.endsWith("delete")) {
                    activities.remove(a);
                    return server.ok();
                }
                edit(a, params, upload);
                return server.ok("list", Arrays.asList(item(a)));
            case "GET activity opus":
            case "GET activity results":
                return opusList(me, p[2].equals("opus") ? a.opus : a.results, params);
            case "POST activity opus/upload":
            case "POST activity result/upload":
                byte[] bytes = upload.get("file0");
                boolean result = p[2].equals("result");
                if (bytes == null || params.get("name") == null) {
                    return server.no("no_file", "Send the file as file0 with its name");
                }
                if (result ? !creator : a.status == 1) {
                    return server.no("not_allowed", result ? "Only its creator adds results" : "The activity is over");
                }
                Opus stored = new Opus();
                stored.id = store(bytes);
                stored.uid = me.id;
                String suffix = params.get("suffix");
                stored.name = params.get("name") + (suffix == null || suffix.isEmpty() ? "" : "." + suffix);
                stored.time = System.currentTimeMillis();
                (result ? a.results : a.opus).add(0, stored);
                if (!result && !creator && !a.attendees.contains(me.id)) {
                    a.attendees.add(me.id);
                }
                return server.ok("id", stored.id);
            case "GET comment":
                return server.json(200, withSuccess(comment(c, Integer.MAX_VALUE)));
            case "POST comment reply":
                if (a.status == 1) {
                    return server.no("activity_over", "The activity is over");
                }
                Reply reply = new Reply();
                reply.id = nextId();
                reply.uid = me.id;
                reply.content = params.get("msg");
                reply.time = System.currentTimeMillis();
                for (Reply each : c.replies) {
                    if (each.id.equals(params.get("replyId"))) {
                        reply.replyId = each.id;
                    }
                }
                c.replies.add(0, reply);
                return server.ok("comment", reply(c, reply));
            case "POST comment delete":
            case "POST reply delete":
                if (!(r == null ? c.uid : r.uid).equals(me.id) && !creator) {
                    return server.no("not_yours", "Only its writer deletes it");
                }
                if (r == null) {
                    a.comments.remove(c);
                } else {
                    c.replies.remove(r);
                }
                return server.ok();
            case "POST opus praise":
                if (!o.lovers.remove(me.id)) {
                    o.lovers.add(me.id);
                }
                return server.ok("lovedCount", o.lovers.size());
            case "POST opus delete":
            case "POST result delete":
                if (!o.uid.equals(me.id) && !creator) {
                    return server.no("not_yours", "Only its uploader or the activity's creator deletes it");
                }
                a.opus.remove(o);
                a.results.remove(o);
                return server.ok();
            default:
                return null;
        }
    }

    private StubServer.Reply activities(StubData.Account me, String classId, Map<String, String> params) {
        List<Object> list = new ArrayList<Object>();
        for (Activity a : StubServer.page(visible(me), params, 15)) {
            if (a.classId.equals(classId)) {
                list.add(item(a));
            }
        }
        return server.ok("list", list);
    }

    /** Teachers (and admins) of the class publish activities. */
    private StubServer.Reply create(StubData.Account me, String classId, Map<String, String> params,
            Map<String, byte[]> upload) {
        if (me.type != StubData.TYPE_TEACHER && me.type != StubData.TYPE_ADMIN) {
            return server.no("not_allowed", "Only teachers publish activities");
        }
        if (params.get("title") == null || params.get("title").trim().isEmpty()) {
            return server.no("no_title", "Please give the activity a title");
        }
        Activity a = new Activity();
        a.id = nextId();
        a.classId = classId;
        a.uid = me.id;
        a.roles = "student";
        edit(a, params, upload);
        activities.add(0, a);
        return server.ok("list", Arrays.asList(item(a)));
    }

    private void edit(Activity a, Map<String, String> params, Map<String, byte[]> upload) {
        a.title = value(params, "title", a.title);
        a.description = value(params, "description", a.description);
        a.location = value(params, "location", a.location);
        a.start = value(params, "start", a.start);
        a.end = value(params, "end", a.end);
        a.roles = value(params, "roles", a.roles);
        a.type = Integer.parseInt(value(params, "type", String.valueOf(a.type)));
        a.status = Integer.parseInt(value(params, "status", String.valueOf(a.status)));
        for (byte[] picture : upload.values()) {
            a.cover = store(picture);
        }
    }

    private static String value(Map<String, String> params, String key, String old) {
        return params.get(key) != null ? params.get(key) : old;
    }

    /** The activity's header data with a page of its comments (newest first, each with its 3 newest replies). */
    private StubServer.Reply comments(StubData.Account me, Activity a, Map<String, String> params) {
        List<Object> list = new ArrayList<Object>();
        for (Comment c : StubServer.page(a.comments, params, 10)) {
            list.add(comment(c, 3));
        }
        return server.ok("status", a.status, "roles", a.roles, "attend", a.attendees.contains(me.id),
                "attends", a.attendees.size(), "discuss", a.comments.size(), "results", a.opus.size(),
                "description", a.description, "list", list);
    }

    private StubServer.Reply opusList(StubData.Account me, List<Opus> all, Map<String, String> params) {
        List<Object> list = new ArrayList<Object>();
        for (Opus o : params.get("page") == null ? all : StubServer.page(all, params, 20)) {
            list.add(StubServer.map("id", o.id, "rid", o.id, "uid", o.uid, "authorName", name(o.uid), "name", o.name,
                    "type", "file", "size", bytes(o).length, "createTime", o.time,
                    "loved", o.lovers.contains(me.id) ? 1 : 0, "lovedCount", o.lovers.size()));
        }
        return server.ok("microResult", false, "list", list);
    }

    /** A file of an opus, result, comment or cover (a picture's thumb is the picture itself); null for others' ids. */
    private StubServer.Reply file(String id) {
        for (Activity a : activities) {
            for (Opus o : concat(a.opus, a.results)) {
                if (o.id.equals(id)) {
                    return new StubServer.Reply(200, type(o.name), bytes(o));
                }
            }
        }
        byte[] stored = files.get(id);
        return stored == null ? null : new StubServer.Reply(200, "application/octet-stream", stored);
    }

    private static List<Opus> concat(List<Opus> a, List<Opus> b) {
        List<Opus> all = new ArrayList<Opus>(a);
        all.addAll(b);
        return all;
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".txt") ? "text/plain; charset=utf-8" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".mp4") ? "video/mp4"
                : "application/octet-stream";
    }

    private byte[] bytes(Opus o) {
        byte[] stored = files.get(o.id);
        return stored != null ? stored : (o.content == null ? "" : o.content).getBytes(StandardCharsets.UTF_8);
    }

    private String store(byte[] bytes) {
        String id = nextId();
        files.put(id, bytes);
        return id;
    }

    /** The activity of that id as its class's list gives it (what an activity tweet carries); null when gone. */
    Map<String, Object> item(String id) {
        for (Activity a : activities) {
            if (a.id.equals(id)) {
                return item(a);
            }
        }
        return null;
    }

    private Map<String, Object> item(Activity a) {
        Map<String, Object> cover = a.cover == null ? null : StubServer.map("id", a.cover, "type", "image");
        return StubServer.map("id", Long.parseLong(a.id), "uid", Long.parseLong(a.uid), "type", a.type,
                "roles", a.roles, "title", a.title, "start", a.start, "end", a.end, "location", a.location,
                "cover", cover, "attends", a.attendees.size(), "status", a.status);
    }

    private Map<String, Object> comment(Comment c, int replies) {
        List<Object> attachments = new ArrayList<Object>();
        for (Media m : c.attachments) {
            attachments.add(StubServer.map("id", m.id, "type", m.type, "fileName", m.name,
                    "size", files.containsKey(m.id) ? files.get(m.id).length : 0, "what1", m.seconds));
        }
        List<Object> list = new ArrayList<Object>();
        for (Reply r : c.replies.subList(0, Math.min(replies, c.replies.size()))) {
            list.add(reply(c, r));
        }
        return StubServer.map("id", Long.parseLong(c.id), "uid", Long.parseLong(c.uid), "name", name(c.uid),
                "dateline", c.time / 1000, "content", c.content, "attachments", attachments, "comments", list,
                "commentCount", c.replies.size());
    }

    private Map<String, Object> reply(Comment c, Reply r) {
        String replyName = null;
        for (Reply each : c.replies) {
            if (each.id.equals(r.replyId)) {
                replyName = name(each.uid);
            }
        }
        return StubServer.map("id", Long.parseLong(r.id), "uid", Long.parseLong(r.uid), "name", name(r.uid),
                "replyName", replyName, "content", r.content, "dateline", r.time / 1000);
    }

    private static Map<String, Object> withSuccess(Map<String, Object> answer) {
        answer.put("success", true);
        return answer;
    }

    private List<Activity> visible(StubData.Account me) {
        List<String> ids = data.classIdsOf(me);
        List<Activity> list = new ArrayList<Activity>();
        for (Activity a : activities) {
            if (ids.contains(a.classId)) {
                list.add(a);
            }
        }
        return list;
    }

    /** Whether the account's role ("teacher", "parent", "student") is one the activity takes. */
    private static boolean allowed(Activity a, StubData.Account me) {
        return a.roles != null && Arrays.asList(a.roles.split(",")).contains(StubServer.roleOf(me));
    }

    private String name(String uid) {
        StubData.Account a = data.findById(uid);
        return a == null ? "" : StubServer.nameOf(a);
    }
}
