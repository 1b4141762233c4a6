// Part of the replacement of the app's HTTP server: the screens the home pages open: tweet reports, what is
// related to me (read from the feed TweetStub answers), user cards with signatures, class activeness (cheers).
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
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

    /** A class's place in its school over the last week. */
    private static class Standing {
        StubData.SchoolClass c;
        double percent;
        int order;
    }

    private static class Seed {
        Map<String, String> signs;
        /** class id -> uid -> days ago of each of its cheers. */
        Map<String, Map<String, List<Integer>>> cheers;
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
        List<Item> likeUsers;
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
        Seed seed = StubServer.seed("screens", Seed.class);
        if (seed.signs != null) {
            signs.putAll(seed.signs);
        }
        if (seed.cheers != null) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Map<String, List<Integer>>> e : seed.cheers.entrySet()) {
                for (Map.Entry<String, List<Integer>> who : e.getValue().entrySet()) {
                    for (int daysAgo : who.getValue()) {
                        Cheer c = new Cheer();
                        c.uid = who.getKey();
                        c.time = now - daysAgo * DAY;
                        cheersOf(e.getKey()).add(c);
                    }
                }
            }
        }
    }

    @Override
    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        String[] p = path.split("/");
        String call = p.length == 3 ? method + " " + p[0] + "/*/" + p[2]
                : p.length == 5 && p[0].equals("cs") ? method + " cs/*/" + p[2] + "/" + p[3] + "/" + p[4]
                : method + " " + path;
        if (!call.matches("POST tweet/\\*/report|GET u/\\*/(profile|related)|POST u/\\*/sign"
                + "|GET cs/\\*/last/week/roll|POST cs/(\\*|week/class)/support|POST cs/\\*/date/support/detail")) {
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
            case "POST cs/week/class/support":
                return myClasses(me);
            case "POST cs/*/date/support/detail":
                return detail(p[1], params);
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
     * Others' comments on and praise of my tweets, replies to my comments and forwards of my tweets, newest first: read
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
            for (Item like : t.likeUsers == null || !me.id.equals(t.uid) ? new ArrayList<Item>() : t.likeUsers) {
                if (!me.id.equals(like.uid)) {
                    found.add(relatedItem(like, "praise", null, t.words));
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

    /** A page of the school's classes by last week's activeness, highest first. */
    private StubServer.Reply rank(String schoolId, Map<String, String> params) {
        List<Object> list = new ArrayList<Object>();
        for (Standing s : StubServer.page(standings(schoolId), params, 20)) {
            list.add(StubServer.map("classId", s.c.id, "className", s.c.name, "percent", s.percent));
        }
        return server.ok("list", list);
    }

    /** My classes with their activeness and rank, and whether I cheered for them today. */
    private StubServer.Reply myClasses(StubData.Account me) {
        List<Standing> mine = new ArrayList<Standing>();
        for (StubData.SchoolClass c : data.classesOf(me)) {
            mine.add(standing(c));
        }
        Collections.sort(mine, new Comparator<Standing>() {
            public int compare(Standing a, Standing b) {
                return Double.compare(b.percent, a.percent);
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Standing s : mine) {
            list.add(StubServer.map("classId", s.c.id, "className", s.c.name, "precent", s.percent,
                    "order", s.order, "isSupport", cheeredToday(me, s.c.id)));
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
        if (cheeredToday(me, classId)) {
            return server.no("cheered_today", "You have cheered for this class today");
        }
        Cheer c = new Cheer();
        c.uid = me.id;
        c.time = System.currentTimeMillis();
        cheersOf(classId).add(c);
        Standing s = standing(data.findClass(classId, false));
        return server.ok("percent", s.percent, "order", s.order);
    }

    /** Who cheered for the class on the day that holds date (ms), earliest first. */
    private StubServer.Reply detail(String classId, Map<String, String> params) {
        if (data.findClass(classId, false) == null) {
            return server.no("no_class", "No such class");
        }
        long date;
        try {
            date = Long.parseLong(params.get("date"));
        } catch (NumberFormatException e) {
            return server.no("no_date", "Which day?");
        }
        List<Cheer> day = new ArrayList<Cheer>();
        for (Cheer c : cheersOf(classId)) {
            if (c.time >= dayStart(date, 0) && c.time < dayStart(date, 1)) {
                day.add(c);
            }
        }
        Collections.sort(day, new Comparator<Cheer>() {
            public int compare(Cheer a, Cheer b) {
                return Long.compare(a.time, b.time);
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Cheer c : day) {
            StubData.Account a = data.findById(c.uid);
            list.add(StubServer.map("name", a == null ? "" : StubServer.nameOf(a), "time", c.time));
        }
        return server.ok("list", list);
    }

    /**
     * The school's classes by activeness, highest first: the cheers of the last week (today and the 6 days
     * before) against the most its members could give (one a day each), in percent; order is the rank (equal
     * percents share it).
     */
    private List<Standing> standings(String schoolId) {
        List<Standing> list = new ArrayList<Standing>();
        for (StubData.SchoolClass c : data.getClasses()) {
            if (c.grade != null && c.grade.school != null && c.grade.school.id.equals(schoolId)) {
                int members = 0;
                for (StubData.Account a : data.getAccounts()) {
                    members += data.classesOf(a).contains(c) ? 1 : 0;
                }
                Standing s = new Standing();
                s.c = c;
                s.percent = members == 0 ? 0 : Math.round(weekCount(c.id) * 10000.0 / (members * 7)) / 100.0;
                list.add(s);
            }
        }
        Collections.sort(list, new Comparator<Standing>() {
            public int compare(Standing a, Standing b) {
                int byPercent = Double.compare(b.percent, a.percent);
                return byPercent != 0 ? byPercent : a.c.name.compareTo(b.c.name);
            }
        });
        for (int i = 0; i < list.size(); i++) {
            Standing before = i > 0 ? list.get(i - 1) : null;
            list.get(i).order = before == null ? 1 : before.percent == list.get(i).percent ? before.order
                    : before.order + 1;
        }
        return list;
    }

    private Standing standing(StubData.SchoolClass c) {
        for (Standing s : standings(c.grade.school.id)) {
            if (s.c == c) {
                return s;
            }
        }
        throw new IllegalStateException("class " + c.id + " is not in its school");
    }

    private boolean cheeredToday(StubData.Account me, String classId) {
        for (Cheer c : cheersOf(classId)) {
            if (c.uid.equals(me.id) && c.time >= dayStart(System.currentTimeMillis(), 0)) {
                return true;
            }
        }
        return false;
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
        long since = dayStart(System.currentTimeMillis(), -6);
        int n = 0;
        for (Cheer c : cheersOf(classId)) {
            if (c.time >= since) {
                n++;
            }
        }
        return n;
    }

    /** The start (local time) of the day that holds time, moved by days. */
    private static long dayStart(long time, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }
}
