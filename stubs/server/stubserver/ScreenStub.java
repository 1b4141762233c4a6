// Part of the replacement of the app's HTTP server: the screens the home pages open: tweet reports, what is
// related to me (read from the feed TweetStub answers), user cards with signatures, class activeness (cheers).
package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ScreenStub implements StubServer.Routes {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final StubServer server;
    private final StubData data;
    private final StubServer.Routes tweets;
    private final Map<String, String> signs = new HashMap<String, String>();
    /** class id -> its cheers (who, when). */
    private final Map<String, List<Cheer>> cheers = new HashMap<String, List<Cheer>>();
    private final List<Report> reports = new ArrayList<Report>();

    private static class Cheer {
        String uid;
        long time;
    }

    private static class Report {
        String tweetId;
        String reporter;
        String targetUid;
        String type;
        String reason;
        long time;
    }

    private static class Seed {
        Map<String, String> signs;
        Map<String, Integer> cheers;
    }

    /** Feed items as TweetStub answers them (the app's TweetDTO / TweetCommentDTO), as far as read here. */
    private static class Feed {
        boolean success;
        List<Item> list;
    }

    private static class Item {
        String id;
        String uid;
        String name;
        String words;
        String content;
        String parentId;
        long createTime;
        List<Item> comments;
        Item refered;
    }

    /**
     * Seeded from stubs/server/stubserver/screens.json (or system property stub.screens); tweets is the
     * TweetStub whose feed tells what is related to a user.
     */
    ScreenStub(StubServer server, StubData data, StubServer.Routes tweets) throws IOException {
        this.server = server;
        this.data = data;
        this.tweets = tweets;
        Reader reader = Files.newBufferedReader(new File(System.getProperty("stub.screens",
                "stubs/server/stubserver/screens.json")).toPath(), StandardCharsets.UTF_8);
        Seed seed;
        try {
            seed = new Gson().fromJson(reader, Seed.class);
        } finally {
            reader.close();
        }
        if (seed.signs != null) {
            signs.putAll(seed.signs);
        }
        if (seed.cheers != null) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Integer> e : seed.cheers.entrySet()) {
                for (int i = 0; i < e.getValue(); i++) {
                    Cheer c = new Cheer();
                    c.uid = "";
                    c.time = now - (i + 1) * DAY / 2;
                    cheersOf(e.getKey()).add(c);
                }
            }
        }
    }

    @Override
    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        String[] p = path.split("/");
        String call = p.length == 3 ? method + " " + p[0] + "/*/" + p[2]
                : p.length == 5 && path.endsWith("/last/week/roll") ? method + " cs/*/last/week/roll" : "";
        if (!call.matches("POST tweet/\\*/report|GET u/\\*/(profile|related)|POST u/\\*/sign"
                + "|GET cs/\\*/last/week/roll|POST cs/\\*/support")) {
            return null;
        }
        if (me == null) {
            return server.json(401, StubServer.fail("not_signed_in", "Please sign in first"));
        }
        switch (call) {
            case "POST tweet/*/report":
                return report(me, p[1], params);
            case "GET u/*/profile":
                StubData.Account a = data.findById(p[1]);
                if (a == null) {
                    return server.no("unknown_user", "No such user");
                }
                return server.ok("id", a.id, "name", StubServer.nameOf(a), "role", StubServer.roleOf(a),
                        "sign", signs.get(a.id));
            case "POST u/*/sign":
                if (!me.id.equals(p[1])) {
                    return server.no("not_yours", "Only you can change your signature");
                }
                String sign = params.get("sign") == null ? "" : params.get("sign").trim();
                if (sign.length() > 60) {
                    return server.no("too_long", "A signature has at most 60 characters");
                }
                signs.put(me.id, sign);
                return server.ok("sign", sign);
            case "GET u/*/related":
                return me.id.equals(p[1]) ? related(me, params)
                        : server.no("not_yours", "Only you see what is related to you");
            case "GET cs/*/last/week/roll":
                return rank(p[1], params);
            default:
                return cheer(me, p[1]);
        }
    }

    private StubServer.Reply report(StubData.Account me, String tweetId, Map<String, String> params) {
        String reason = params.get("reason") == null ? "" : params.get("reason").trim();
        if (reason.length() == 0) {
            return server.no("no_reason", "Tell why you report it");
        }
        Map<String, String> query = new HashMap<String, String>();
        query.put("uid", me.id);
        query.put("limit", "1");
        if (!read(tweets.route("GET", "tweet/" + tweetId + "/comments", query, new HashMap<String, byte[]>(), me))
                .success) {
            return server.no("no_tweet", "This post is gone");
        }
        for (Report r : reports) {
            if (r.tweetId.equals(tweetId) && r.reporter.equals(me.id)) {
                return server.no("reported", "You have reported this already");
            }
        }
        Report r = new Report();
        r.tweetId = tweetId;
        r.reporter = me.id;
        r.targetUid = params.get("uid");
        r.type = params.get("type");
        r.reason = reason;
        r.time = System.currentTimeMillis();
        reports.add(r);
        return server.ok();
    }

    /**
     * Others' comments on my tweets, replies to my comments and forwards of my tweets, newest first: read
     * from my class feed as TweetStub answers it.
     */
    private StubServer.Reply related(StubData.Account me, Map<String, String> params) {
        Map<String, String> query = new HashMap<String, String>();
        query.put("uid", me.id);
        query.put("limit", "1000");
        Feed feed = read(tweets.route("GET", "tweets", query, new HashMap<String, byte[]>(), me));
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Item t : feed.list == null ? new ArrayList<Item>() : feed.list) {
            for (Item c : t.comments == null ? new ArrayList<Item>() : t.comments) {
                Item parent = null;
                for (Item each : t.comments) {
                    if (each.id.equals(c.parentId)) {
                        parent = each;
                    }
                }
                boolean toMe = parent != null && me.id.equals(parent.uid);
                if (!me.id.equals(c.uid) && (toMe || me.id.equals(t.uid))) {
                    found.add(relatedItem(c, toMe ? "reply" : "comment", c.content, t.words));
                }
            }
            if (t.refered != null && me.id.equals(t.refered.uid) && !me.id.equals(t.uid)) {
                found.add(relatedItem(t, "transmit", t.words, t.refered.words));
            }
        }
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare((Long) b.get("time"), (Long) a.get("time"));
            }
        });
        int limit = Math.max(1, StubServer.parseInt(params.get("limit"), 20));
        return server.ok("list", found.size() > limit ? found.subList(0, limit) : found);
    }

    private static Feed read(StubServer.Reply reply) {
        Feed feed = reply == null ? null : new Gson().fromJson(new String(reply.body, StandardCharsets.UTF_8), Feed.class);
        return feed != null ? feed : new Feed();
    }

    private static Map<String, Object> relatedItem(Item who, String kind, String words, String tweetWords) {
        return StubServer.map("uid", who.uid, "name", who.name, "kind", kind, "words", words,
                "tweetWords", tweetWords, "time", who.createTime);
    }

    /** The school's classes by their cheers of the last 7 days, most first; percent is against the top one. */
    private StubServer.Reply rank(String schoolId, Map<String, String> params) {
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        List<StubData.SchoolClass> classes = new ArrayList<StubData.SchoolClass>();
        int top = 1;
        for (StubData.SchoolClass c : data.getClasses()) {
            if (c.grade != null && c.grade.school != null && c.grade.school.id.equals(schoolId)) {
                classes.add(c);
                counts.put(c.id, weekCount(c.id));
                top = Math.max(top, counts.get(c.id));
            }
        }
        Collections.sort(classes, new Comparator<StubData.SchoolClass>() {
            public int compare(StubData.SchoolClass a, StubData.SchoolClass b) {
                int byCount = counts.get(b.id) - counts.get(a.id);
                return byCount != 0 ? byCount : a.name.compareTo(b.name);
            }
        });
        int limit = Math.max(1, StubServer.parseInt(params.get("limit"), 20));
        int from = (Math.max(1, StubServer.parseInt(params.get("page"), 1)) - 1) * limit;
        List<Object> list = new ArrayList<Object>();
        for (int i = from; i < classes.size() && i < from + limit; i++) {
            StubData.SchoolClass c = classes.get(i);
            list.add(StubServer.map("classId", c.id, "className", c.name, "count", counts.get(c.id),
                    "percent", counts.get(c.id) * 100 / top));
        }
        return server.ok("list", list);
    }

    private StubServer.Reply cheer(StubData.Account me, String classId) {
        boolean member = false;
        for (StubData.SchoolClass c : data.classesOf(me)) {
            member |= c.id.equals(classId);
        }
        if (!member) {
            return server.no("not_in_class", "You can only cheer for your own class");
        }
        long now = System.currentTimeMillis();
        for (Cheer c : cheersOf(classId)) {
            if (c.uid.equals(me.id) && c.time / DAY == now / DAY) {
                return server.no("cheered_today", "You have cheered for this class today");
            }
        }
        Cheer c = new Cheer();
        c.uid = me.id;
        c.time = now;
        cheersOf(classId).add(c);
        return server.ok("count", weekCount(classId));
    }

    private List<Cheer> cheersOf(String classId) {
        List<Cheer> list = cheers.get(classId);
        if (list == null) {
            list = new ArrayList<Cheer>();
            cheers.put(classId, list);
        }
        return list;
    }

    private int weekCount(String classId) {
        long since = System.currentTimeMillis() - 7 * DAY;
        int n = 0;
        for (Cheer c : cheersOf(classId)) {
            if (c.time > since) {
                n++;
            }
        }
        return n;
    }
}
