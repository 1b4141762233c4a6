// Part of the replacement of the app's HTTP/XMPP server: the chat's calls. The contact book of an account by
// its role (classes, teachers, parents, friends), friend requests and their answers (sent over the XMPP server),
// chat attachments (kept in memory), the school's letters (seeded from chat.json) and saved phrases.
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ChatStub implements StubServer.Routes {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final StubServer server;
    private final StubData data;
    private final List<Letter> letters;
    /** "applicant>account" of the friend requests not answered yet. */
    private final Set<String> requests = new HashSet<String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    /** account id -> its phrases (id, title, content), and the ids of the letters it has read. */
    private final Map<String, List<Map<String, Object>>> phrases = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, Set<String>> readLetters = new HashMap<String, Set<String>>();
    private int lastId;

    private static class Letter {
        String id;
        String schoolId;
        String sender;
        String title;
        String content;
        int daysAgo;
    }

    private static class Seed {
        List<Letter> letters;
    }

    /** Letters from stubs/server/stubserver/chat.json (or system property stub.chat). */
    ChatStub(StubServer server, StubData data) throws IOException {
        this.server = server;
        this.data = data;
        letters = StubServer.seed("chat", Seed.class).letters;
    }

    @Override
    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        String[] p = path.split("/");
        String call = method + " " + path.replaceAll("^(pm|u)/\\d+/", "$1/*/")
                .replaceAll("^\\d+/friend/\\d+/", "*/friend/*/").replaceAll("^(chat/file|u/\\*/phrase)/\\d+", "$1/*");
        if (!call.matches("GET pm/\\*/receivers/group/classify|POST \\*/friend/\\*/(apply|accept)|POST chat/upload"
                + "|GET chat/file/\\*|GET u/\\*/(letters|phrases)|POST u/\\*/phrase/(save|\\*/delete)")) {
            return null;
        }
        if (call.equals("GET chat/file/*")) {
            byte[] file = uploads.get(p[2]);
            return file == null ? server.json(404, StubServer.fail("not_found", "No such file"))
                    : new StubServer.Reply(200, "application/octet-stream", file);
        }
        if (me == null || !p[0].equals("chat") && !me.id.equals(p[0].matches("\\d+") ? p[0] : p[1])) {
            return server.json(401, StubServer.fail("not_signed_in", "Please sign in as this user first"));
        }
        switch (call) {
            case "GET pm/*/receivers/group/classify":
                return server.json(200, contactBook(me));
            case "POST */friend/*/apply":
            case "POST */friend/*/accept":
                return friend(me, data.findById(p[2]), p[3].equals("apply"), params.get("script"));
            case "POST chat/upload":
                if (!files.containsKey("file")) {
                    return server.no("no_file", "No file was sent");
                }
                return server.ok("url", keep(files.get("file")), "thumb", files.containsKey("thumb") ? keep(files.get("thumb")) : null);
            case "GET u/*/letters":
                return letters(me, StubServer.parseInt(params.get("type"), 0));
            case "GET u/*/phrases":
                return server.ok("list", phrasesOf(me));
            case "POST u/*/phrase/save":
                String content = params.get("content");
                if (content == null || content.trim().length() == 0) {
                    return server.no("empty", "A phrase needs words");
                }
                phrasesOf(me).add(StubServer.map("id", String.valueOf(++lastId), "title", params.get("title"),
                        "content", content.trim()));
                return server.ok();
            default:
                for (Map<String, Object> phrase : phrasesOf(me)) {
                    if (phrase.get("id").equals(p[3])) {
                        phrasesOf(me).remove(phrase);
                        return server.ok();
                    }
                }
                return server.no("no_phrase", "No such phrase");
        }
    }

    /** The answer ConversionContact reads for the account's role; an admin's is empty. */
    private Map<String, Object> contactBook(StubData.Account me) {
        List<StubData.SchoolClass> mine = data.classesOf(me);
        List<Object> teachers = new ArrayList<Object>();
        List<Object> others = new ArrayList<Object>();
        List<Object> colleagues = new ArrayList<Object>();
        for (StubData.Account a : data.getAccounts()) {
            if (a != me && a.type == StubData.TYPE_TEACHER && !Collections.disjoint(a.classIds, data.classIdsOf(me))) {
                teachers.add(user(a));
            }
            if (a != me && me.schoolId != null && me.schoolId.equals(a.schoolId)
                    && (a.type == StubData.TYPE_TEACHER || a.type == StubData.TYPE_ADMIN)) {
                colleagues.add(user(a));
            }
        }
        for (StubData.SchoolClass c : mine) {
            List<Object> members = new ArrayList<Object>();
            for (StubData.Account a : data.getAccounts()) {
                boolean kind = me.type == StubData.TYPE_TEACHER ? a.type == StubData.TYPE_STUDENT || a.type == StubData.TYPE_PARENT
                        : a.type == me.type;
                if (a != me && kind && data.classIdsOf(a).contains(c.id)) {
                    members.add(user(a));
                }
            }
            others.add(StubServer.map("name", c.name, "list", members));
        }
        List<Object> friends = new ArrayList<Object>();
        for (String id : me.friends) {
            friends.add(user(data.findById(id)));
        }
        Map<String, Object> book = StubServer.map("friends", StubServer.map("name", "Friends", "list", friends));
        List<Object> teacherGroup = new ArrayList<Object>();
        teacherGroup.add(StubServer.map("name", "Teachers", "list", teachers));
        if (me.type == StubData.TYPE_TEACHER) {
            List<Object> school = new ArrayList<Object>();
            school.add(StubServer.map("name", "Colleagues", "list", colleagues));
            book.put("colleagues", school);
            book.put("classes", others);
        } else if (me.type != StubData.TYPE_ADMIN) {
            book.put("teachers", teacherGroup);
            book.put(me.type == StubData.TYPE_PARENT ? "parents" : "classmates", others);
        }
        return book;
    }

    private static Map<String, Object> user(StubData.Account a) {
        return StubServer.map("userId", Long.parseLong(a.id), "name", a.name, "role", StubServer.roleOf(a), "mobile", a.mobile);
    }

    /** A friend request to other (apply, with the words typed), or the answer to other's request (accept), told to other over XMPP. */
    private StubServer.Reply friend(StubData.Account me, StubData.Account other, boolean apply, String script) {
        if (other == null || other == me) {
            return server.no("unknown_contact", "No such person");
        }
        if (apply) {
            if (me.friends.contains(other.id) || other.friends.contains(me.id)) {
                return server.ok("message", "You are friends already");
            }
            if (!requests.add(me.id + ">" + other.id)) {
                return server.ok("message", "You have asked already; " + StubServer.nameOf(other) + " has not answered yet");
            }
        } else if (requests.remove(other.id + ">" + me.id)) {
            data.addFriend(me, other);
        } else {
            return server.no("no_request", "There is no request to answer");
        }
        String words = me.name + (!apply ? " accepted your friend request"
                : " asks to be your friend" + (script == null || script.isEmpty() ? "" : ": " + script));
        Map<String, Object> extras = StubServer.map("uid", me.id, "name", me.name, "uName", me.name);
        server.sendXmpp(me.id, other.id, new Gson().toJson(StubServer.map("sys", 1, "sysType",
                apply ? "new_apply" : "apply_success", "msg", words, "userName", me.name, "fromUid", me.id,
                "extras", new Gson().toJson(extras))));
        return server.ok("message", apply ? "Your request has been sent to " + StubServer.nameOf(other) : words);
    }

    /** Keeps an uploaded file; its address. */
    private String keep(byte[] file) {
        String id = String.valueOf(++lastId);
        uploads.put(id, file);
        return "services/lexin/chat/file/" + id;
    }

    /** The letters of the account's school, newest first; listing them (type 0) reads them. */
    private StubServer.Reply letters(StubData.Account me, int type) {
        Set<String> read = readLetters.get(me.id);
        if (read == null) {
            read = new HashSet<String>();
            readLetters.put(me.id, read);
        }
        List<Object> list = new ArrayList<Object>();
        long now = System.currentTimeMillis();
        for (Letter l : letters) {
            if (!l.schoolId.equals(me.schoolId)) {
                continue;
            }
            list.add(0, StubServer.map("id", l.id, "sender", l.sender, "title", l.title, "content", l.content,
                    "time", now - l.daysAgo * DAY, "isread", read.contains(l.id) ? 1 : 0));
            if (type == 0) {
                read.add(l.id);
            }
        }
        return server.ok("list", list);
    }

    private List<Map<String, Object>> phrasesOf(StubData.Account me) {
        List<Map<String, Object>> list = phrases.get(me.id);
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            phrases.put(me.id, list);
        }
        return list;
    }
}
