// Part of the replacement of the app's HTTP/XMPP server: users' spaces (their posts page by page, the
// background picture, who may see them) and what the app's plus menu publishes.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * services/lexin/u/{uid}/: space (GET: a page of the user's posts), space/background (GET the picture, POST a new
 * one), space/picture/{tweetId} (GET: the picture published with a tweet), privacy (GET, POST "open"), tweet|notice|homework|weike/publish (POST). A
 * closed space shows its posts only to its owner's classmates.
 */
class SpaceStub implements StubServer.Routes {

    private final StubServer server;
    private final StubData data;
    private final TweetStub tweets;
    private final Map<String, byte[]> backgrounds = new HashMap<String, byte[]>();
    private final Map<String, Long> datelines = new HashMap<String, Long>();
    private final Set<String> closedSpaces = new HashSet<String>();
    /** The pictures of published tweets, by tweet id. */
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /** Published homework and micro lessons: id, uid, classId, title, words, time. */
    final List<Map<String, Object>> homework = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> weike = new ArrayList<Map<String, Object>>();

    SpaceStub(StubServer server, StubData data, TweetStub tweets) {
        this.server = server;
        this.data = data;
        this.tweets = tweets;
    }

    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        String[] p = path.split("/");
        if (!path.matches("u/[^/]+/(space(/background|/picture/[^/]+)?|privacy|(tweet|notice|homework|weike)/publish)")) {
            return null;
        }
        StubData.Account owner = data.findById(p[1]);
        boolean get = "GET".equals(method);
        if (get && p.length > 3) {
            byte[] picture = p[3].equals("background") ? backgrounds.get(p[1]) : pictures.get(p[4]);
            return picture == null ? server.json(404, StubServer.fail("no_background", "No background"))
                    : new StubServer.Reply(200, "image/png", picture);
        }
        if (me == null || owner == null || !path.endsWith("/space") && !me.id.equals(owner.id)) {
            return server.no("not_signed_in", "Please sign in as this user first");
        }
        String text = params.get("words") == null ? "" : params.get("words").trim();
        switch (method + " " + path.substring(p[0].length() + p[1].length() + 2)) {
            case "GET space":
                return space(owner, me, StubServer.parseInt(params.get("page"), 1), StubServer.parseInt(params.get("limit"), 15));
            case "POST space/background":
                if (!isPicture(files.get("file0"))) {
                    return server.no("not_a_picture", "Choose a picture");
                }
                backgrounds.put(me.id, files.get("file0"));
                datelines.put(me.id, System.currentTimeMillis());
                return server.ok();
            case "GET privacy":
                return server.ok("open", !closedSpaces.contains(me.id));
            case "POST privacy":
                if (Boolean.parseBoolean(params.get("open"))) {
                    closedSpaces.remove(me.id);
                } else {
                    closedSpaces.add(me.id);
                }
                return server.ok();
            case "POST tweet/publish":
                return publishTweet(me, params, text, files.get("file0"));
            case "POST notice/publish":
                return publishNotice(me, params.get("title"), text, "school".equals(params.get("noticeType")));
            case "POST homework/publish":
            case "POST weike/publish":
                if (me.type != StubData.TYPE_TEACHER || data.classesOf(me).isEmpty()) {
                    return server.no("not_a_teacher", "Only a class's teachers publish this");
                }
                if (text.isEmpty()) {
                    return server.no("empty", "Write something first");
                }
                String id = tweets.nextId();
                (p[2].equals("homework") ? homework : weike).add(0, StubServer.map("id", id, "uid", me.id,
                        "classId", data.classesOf(me).get(0).id, "title", params.get("title"), "words", text,
                        "time", System.currentTimeMillis()));
                if (p[2].equals("homework")) {
                    server.groups.tell(data.classesOf(me).get(0), "newHomework", "New homework: " + text);
                }
                return server.ok("id", id);
            default:
                return null;
        }
    }

    /** A page of the owner's posts, newest first, with who the owner is for the viewer. */
    private StubServer.Reply space(StubData.Account owner, StubData.Account me, int page, int limit) {
        boolean mine = owner.id.equals(me.id);
        Long dateline = datelines.get(owner.id);
        Map<String, Object> info = StubServer.map("name", StubServer.nameOf(owner),
                "dateline", String.valueOf(dateline == null ? 0 : dateline),
                "friendStatus", mine ? "self" : owner.friends.contains(me.id) || me.friends.contains(owner.id) ? "friend" : null);
        List<StubData.SchoolClass> shared = new ArrayList<StubData.SchoolClass>(data.classesOf(owner));
        shared.retainAll(data.classesOf(me));
        if (!mine && closedSpaces.contains(owner.id) && shared.isEmpty()) {
            return server.ok("spaceInfo", info, "feedError", true);
        }
        List<Object> list = new ArrayList<Object>();
        int skip = (Math.max(1, page) - 1) * limit;
        for (TweetStub.Tweet t : tweets.tweets) {
            if (t.uid.equals(owner.id) && skip-- <= 0 && list.size() < limit) {
                list.add(tweets.tweetDto(t, me));
            }
        }
        return server.ok("spaceInfo", info, "list", list);
    }

    private StubServer.Reply publishTweet(StubData.Account me, Map<String, String> params, String text, byte[] picture) {
        List<StubData.SchoolClass> classes = data.classesOf(me);
        if (classes.isEmpty()) {
            return server.no("no_class", "Join a class first");
        }
        int emotionId = StubServer.parseInt(params.get("emotionId"), 0);
        if (text.isEmpty() && picture == null && emotionId == 0) {
            return server.no("empty", "Write something first");
        }
        if (picture != null && !isPicture(picture)) {
            return server.no("not_a_picture", "Choose a picture");
        }
        TweetStub.Tweet t = new TweetStub.Tweet();
        t.id = tweets.nextId();
        t.classId = classes.get(0).id;
        t.uid = me.id;
        String title = params.get("title");
        t.title = title == null || title.trim().isEmpty() ? null : title.trim();
        t.words = text;
        t.emotionId = emotionId;
        t.time = System.currentTimeMillis();
        t.updated = t.time;
        tweets.tweets.add(0, t);
        if (picture != null) {
            pictures.put(t.id, picture);
            TweetStub.Media shown = new TweetStub.Media();
            shown.id = t.id;
            shown.path = "services/lexin/u/" + t.uid + "/space/picture/" + t.id;
            t.pictures = java.util.Collections.singletonList(shown);
        }
        return server.ok("id", t.id);
    }

    /** A class notice to each of the sender's classes; a school notice (admins, directors) to each class of its school. */
    private StubServer.Reply publishNotice(StubData.Account me, String title, String text, boolean school) {
        if (text.isEmpty()) {
            return server.no("empty", "Write something first");
        }
        List<StubData.SchoolClass> to = new ArrayList<StubData.SchoolClass>();
        if (!school && me.type == StubData.TYPE_TEACHER) {
            to.addAll(data.classesOf(me));
        } else if (school && (me.type == StubData.TYPE_ADMIN || me.director)) {
            for (StubData.SchoolClass c : data.getClasses()) {
                if (c.grade.school.id.equals(me.schoolId)) {
                    to.add(c);
                }
            }
        }
        if (to.isEmpty()) {
            return server.no("no_receivers", "You may not send this notice");
        }
        String noticeId = tweets.nextId();
        for (StubData.SchoolClass c : to) {
            TweetStub.Notice n = new TweetStub.Notice();
            n.id = tweets.nextId();
            n.noticeId = noticeId;
            n.classId = c.id;
            n.uid = me.id;
            n.noticeType = school ? "school" : "class";
            n.title = title;
            n.words = text;
            n.time = System.currentTimeMillis();
            tweets.notices.add(0, n);
        }
        return server.ok("id", noticeId);
    }

    private static boolean isPicture(byte[] b) {
        try {
            return b != null && ImageIO.read(new ByteArrayInputStream(b)) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
