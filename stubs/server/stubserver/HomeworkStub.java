// Part of the replacement of the app's HTTP server: the class apps and their situations, the account's uuid, homework
// with the students' works and files, exams with the students' answers; kept in memory and seeded from homework.json.
package stubserver;


import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * services/lexin/ u/{uid}/situations, u/{uid}/new/web/apps, u/{uid}/uuid, webapp/{id} (an app's page, which knows
 * its user by the uuid), homework/{id}/works, homework/{id}/answer, homework/file/{id}, exam/{id}/students,
 * exam/{id}/student/{uid}. Ids are numbers, newer situations larger; times are ms.
 */
class HomeworkStub implements StubServer.Routes {

    static class Item {
        String id;
    }

    static class App extends Item {
        String name;
        /** The roles that have it ("teacher,parent,student"). */
        String roles;
    }

    /** A post of a class app in a class's feed. */
    static class Situation {
        String id;
        String classId;
        String uid;
        String typeId;
        String title;
        String words;
        String extras;
        long time;
    }

    static class FileItem extends Item {
        String name;
        /** "voice" or "file". */
        String type;
        String text;
        /** The bytes of a picture, base64. */
        String png;

        byte[] bytes() {
            return png != null ? Base64.getDecoder().decode(png) : text.getBytes(StandardCharsets.UTF_8);
        }
    }

    static class Work {
        long time;
        /** HTML; pictures as <img src="services/lexin/homework/file/{id}">. */
        String content;
        List<String> files = new ArrayList<String>();
    }

    static class Homework extends Item {
        List<String> classIds = new ArrayList<String>();
        /** uid -> the student's handed-in work. */
        Map<String, Work> works = new LinkedHashMap<String, Work>();
    }

    static class Question {
        String question;
        String answer;
        int points;
    }

    static class Exam extends Item {
        String classId;
        List<Question> questions = new ArrayList<Question>();
        /** uid -> the student's answers, one a question. */
        Map<String, List<String>> answers = new LinkedHashMap<String, List<String>>();
    }

    private static class Seed {
        List<App> apps = new ArrayList<App>();
        List<Situation> situations = new ArrayList<Situation>();
        List<FileItem> files = new ArrayList<FileItem>();
        List<Homework> homework = new ArrayList<Homework>();
        List<Exam> exams = new ArrayList<Exam>();
    }

    private final StubServer server;
    private final StubData data;
    private final Seed seed;
    /** account id -> its uuid, made when first asked for. */
    private final Map<String, String> uuids = new HashMap<String, String>();

    /** Seeded from stubs/server/stubserver/homework.json (or system property stub.homework). */
    HomeworkStub(StubServer server, StubData data) throws IOException {
        this.server = server;
        this.data = data;
        seed = StubServer.seed("homework", Seed.class);
    }

    @Override
    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        String[] p = path.split("/");
        String call = path.replaceAll("(?<=/)[0-9]+(?=/|$)", "*");
        if (!"GET".equals(method) || !call.matches("u/\\*/(situations|new/web/apps|uuid)|homework/(\\*/works"
                + "|\\*/answer|file/\\*)|exam/\\*/students|exam/\\*/student/\\*|webapp/\\*")) {
            return null;
        }
        if (call.equals("webapp/*")) {
            return page(p[1], params.get("uuid"));
        }
        if (me == null) {
            return server.json(401, StubServer.fail("not_signed_in", "Please sign in first"));
        }
        if (call.startsWith("u/") && !me.id.equals(p[1])) {
            return server.no("not_yours", "Only you may ask for this");
        }
        switch (call) {
            case "u/*/situations":
                return situations(me, params);
            case "u/*/new/web/apps":
                List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
                for (App a : seed.apps) {
                    if (a.roles.contains(String.valueOf(params.get("role")))) {
                        apps.add(StubServer.map("id", a.id, "name", a.name,
                                "url", server.getBaseUrl() + "services/lexin/webapp/" + a.id));
                    }
                }
                return server.ok("list", apps);
            case "u/*/uuid":
                if (!uuids.containsKey(me.id)) {
                    uuids.put(me.id, UUID.randomUUID().toString());
                }
                return server.ok("data", StubServer.map("uuid", uuids.get(me.id)));
            case "homework/*/works":
                return works(find(seed.homework, p[1]), params);
            case "homework/*/answer":
                Homework h = find(seed.homework, p[1]);
                Work w = h == null ? null : h.works.get(params.get("uid"));
                return w == null ? server.no("no_work", "Nothing handed in")
                        : server.ok("content", w.content, "answer", attachments(w));
            case "homework/file/*":
                FileItem f = find(seed.files, p[2]);
                return f == null ? null : new StubServer.Reply(200, f.png != null ? "image/png" : "application/octet-stream", f.bytes());
            case "exam/*/students":
                Exam e = find(seed.exams, p[1]);
                if (e == null || !e.classId.equals(params.get("classId"))) {
                    return server.no("no_exam", "No such exam in this class");
                }
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (String uid : e.answers.keySet()) {
                    list.add(StubServer.map("uid", Long.parseLong(uid), "name", StubServer.nameOf(data.findById(uid))));
                }
                return server.ok("list", list);
            default:
                return answers(find(seed.exams, p[1]), p[3]);
        }
    }

    /** The situations of my classes, newest first: newer than minId, or older than maxId, at most limit. */
    private StubServer.Reply situations(StubData.Account me, Map<String, String> params) {
        List<String> classes = new ArrayList<String>();
        for (StubData.SchoolClass c : data.classesOf(me)) {
            classes.add(c.id);
        }
        long min = params.get("minId") == null ? Long.MIN_VALUE : Long.parseLong(params.get("minId"));
        long max = params.get("maxId") == null ? Long.MAX_VALUE : Long.parseLong(params.get("maxId"));
        List<Situation> found = new ArrayList<Situation>();
        for (Situation s : seed.situations) {
            long id = Long.parseLong(s.id);
            if (classes.contains(s.classId) && id > min && id < max) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparing((Situation s) -> Long.parseLong(s.id)).reversed());
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Situation s : found.subList(0, Math.min(found.size(), StubServer.parseInt(params.get("limit"), 15)))) {
            StubData.Account a = data.findById(s.uid);
            list.add(StubServer.map("id", s.id, "uid", s.uid, "name", StubServer.nameOf(a), "role", StubServer.roleOf(a),
                    "title", s.title, "words", s.words, "createTime", s.time, "typeId", s.typeId, "extras", s.extras));
        }
        return server.ok("list", list);
    }

    /**
     * The students of the class and their works for the homework, in the order that sift tells (time: newest
     * hand-in first, then who has not handed in, by name; name; submitted; unsubmitted), the page-th page of limit.
     */
    private StubServer.Reply works(Homework h, Map<String, String> params) {
        String classId = params.get("classId");
        if (h == null || !h.classIds.contains(classId)) {
            return server.no("no_homework", "No such homework in this class");
        }
        String sift = String.valueOf(params.get("sift"));
        List<StubData.Account> students = new ArrayList<StubData.Account>();
        for (StubData.Account a : data.getAccounts()) {
            boolean handedIn = h.works.containsKey(a.id);
            if (a.type == StubData.TYPE_STUDENT && a.classIds.contains(classId)
                    && !(sift.equals("submitted") && !handedIn) && !(sift.equals("unsubmitted") && handedIn)) {
                students.add(a);
            }
        }
        Comparator<StubData.Account> byName = Comparator.comparing(StubServer::nameOf);
        students.sort(sift.equals("name") ? byName : Comparator.comparing((StubData.Account a) ->
                h.works.containsKey(a.id) ? -h.works.get(a.id).time : Long.MAX_VALUE).thenComparing(byName));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (StubData.Account a : StubServer.page(students, params, 15)) {
            Work w = h.works.get(a.id);
            list.add(StubServer.map("uid", a.id, "name", StubServer.nameOf(a),
                    "className", data.findClass(classId, false).name, "count", w == null ? "" : String.valueOf(w.files.size()),
                    "dateline", w == null ? 0 : w.time, "content", w == null ? null : w.content,
                    "answers", w == null ? new ArrayList<Object>() : attachments(w)));
        }
        return server.ok("list", list);
    }

    private List<Map<String, Object>> attachments(Work w) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String id : w.files) {
            FileItem f = find(seed.files, id);
            list.add(StubServer.map("id", f.id, "name", f.name, "type", f.type, "url", "services/lexin/homework/file/" + f.id,
                    "size", f.bytes().length));
        }
        return list;
    }

    /** A student's answers to the exam, each scored: the question's points when it is the right answer. */
    private StubServer.Reply answers(Exam e, String uid) {
        List<String> given = e == null ? null : e.answers.get(uid);
        if (given == null) {
            return server.no("no_answers", "This student has no answers to this exam");
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < e.questions.size(); i++) {
            Question q = e.questions.get(i);
            String answer = i < given.size() ? given.get(i) : "";
            list.add(StubServer.map("question", q.question, "answer", answer,
                    "score", answer.trim().equalsIgnoreCase(q.answer) ? q.points : 0));
        }
        return server.ok("uid", Long.parseLong(uid), "name", StubServer.nameOf(data.findById(uid)), "answers", list);
    }

    /** An app's page: its name, and whom the uuid names. */
    private StubServer.Reply page(String appId, String uuid) {
        App app = find(seed.apps, appId);
        if (app == null) {
            return null;
        }
        String who = null;
        for (Map.Entry<String, String> e : uuids.entrySet()) {
            if (e.getValue().equals(uuid)) {
                who = StubServer.nameOf(data.findById(e.getKey()));
            }
        }
        return new StubServer.Reply(200, "text/html", "<html><body><h1>" + app.name + "</h1><p>"
                + (who == null ? "Not signed in" : "Signed in as " + who) + "</p></body></html>");
    }

    private static <T extends Item> T find(List<T> list, String id) {
        for (T t : list) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
