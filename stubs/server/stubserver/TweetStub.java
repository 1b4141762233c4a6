// Part of the replacement of the app's HTTP/XMPP server: the class feeds (tweets with their praise, comments,
// votes and announced activities) and the notices, kept in memory and seeded from tweets.json.
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * services/lexin/ tweets, tweet/{id}/(praise|delete|comments|comment|transmit), tweet/comment/{id}/delete, vote/{id},
 * notices, notice/{id}, notice/{id}/receipt. A user sees the tweets and notices of its classes (a parent: its
 * child's); the "square" feed is the whole school's. Ids are numbers, newer ones larger; times are ms.
 */
class TweetStub implements StubServer.Routes {

    static class Comment {
        String id;
        String uid;
        String content;
        String parentId;
        long time;
    }

    static class Option {
        String id;
        String title;
    }

    /**
     * A picture or voice (id, its server path, a voice's length in seconds), or an attachment: a file (id, name,
     * url its server path) or a link (type "link", name, url its address). MediaStub serves the files.
     */
    static class Media {
        String id;
        String path;
        int length;
        String name;
        String type;
        String url;
    }

    static class Vote {
        String id;
        String title;
        /** 0 one answer, 1 several (answerLimit of them, -1 any number). */
        int type;
        int answerLimit = 1;
        List<Option> answers = new ArrayList<Option>();
        /** uid -> the answer ids it chose. */
        Map<String, List<String>> ballots = new LinkedHashMap<String, List<String>>();
    }

    static class Tweet {
        String id;
        String classId;
        String uid;
        /** essay, share, vote, decoration, activity, class_album. */
        String type = "essay";
        String title;
        String words;
        long time;
        /** Time of the last praise, comment or vote (what a refresh reports as changed). */
        long updated;
        List<String> likers = new ArrayList<String>();
        /** uid -> when it praised (a seeded liker: at the tweet's time). */
        Map<String, Long> liked = new HashMap<String, Long>();
        List<Comment> comments = new ArrayList<Comment>();
        List<Media> pictures;
        Media voice;
        List<Media> attachments;
        Vote vote;
        /** Of a forward: the id of the tweet it forwards. */
        String referId;
        /** Of an activity tweet: the id of the class activity it announces (ActivityStub's). */
        String activityId;
        /** Of a mood: 51 to 59. */
        int emotionId;
    }

    static class Notice {
        String id;
        /** Shared by the copies of one notice sent to several classes; may be absent. */
        String noticeId;
        String classId;
        String uid;
        /** "class" or "school". */
        String noticeType = "class";
        String title;
        String words;
        long time;
        /** 1: readers are asked to confirm. */
        int receipt;
        List<String> readers = new ArrayList<String>();
        List<String> receipted = new ArrayList<String>();
        List<Media> pictures;
        List<Media> attachments;
    }

    static class Seed {
        List<Tweet> tweets;
        List<Notice> notices;
    }

    /** What the client compares with to learn that a notice is gone. */
    private static final String NOTICE_DELETED = "\u901a\u77e5\u5df2\u7ecf\u88ab\u5220\u9664";
    /** What a forward shows in place of its deleted original. */
    private static final String ORIGINAL_DELETED = "The original post is deleted";

    private final StubServer server;
    private final StubData data;
    private final ActivityStub activities;
    final List<Tweet> tweets;
    final List<Notice> notices;
    private long lastId;

    TweetStub(StubServer server, StubData data, ActivityStub activities) throws IOException {
        this.server = server;
        this.data = data;
        this.activities = activities;
        Seed seed = StubServer.seed("tweets", Seed.class);
        tweets = seed.tweets == null ? new ArrayList<Tweet>() : seed.tweets;
        notices = seed.notices == null ? new ArrayList<Notice>() : seed.notices;
        for (Tweet t : tweets) {
            t.updated = Math.max(t.updated, t.time);
            lastId = Math.max(lastId, Long.parseLong(t.id));
            for (Comment c : t.comments) {
                lastId = Math.max(lastId, Long.parseLong(c.id));
            }
        }
        for (Notice n : notices) {
            lastId = Math.max(lastId, Long.parseLong(n.id));
        }
        Comparator<Object> newestFirst = new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return Long.compare(number(idOf(b)), number(idOf(a)));
            }
        };
        Collections.sort(tweets, newestFirst);
        Collections.sort(notices, newestFirst);
    }

    String nextId() {
        return String.valueOf(++lastId);
    }

    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        if (!path.matches("tweets|notices|tweet/[^/]+/(praise|delete|comments|comment|transmit)|tweet/comment/[^/]+/delete"
                + "|vote/[^/]+|notice/[^/]+(/receipt)?")) {
            return null;
        }
        String[] p = path.split("/");
        boolean get = "GET".equals(method);
        if (me == null || params.get("uid") != null && !params.get("uid").equals(me.id)) {
            return server.no("not_signed_in", "Please sign in as this user first");
        }
        if (get && path.equals("tweets")) {
            return feed(me, params);
        }
        if (get && path.equals("notices")) {
            return noticeList(me, parseInt(params.get("page"), 1), parseInt(params.get("limit"), 15));
        }
        if (p.length == 4 && !get) {
            return deleteComment(me, p[2]);
        }
        if (p[0].equals("notice")) {
            Notice n = findNotice(me, p[1]);
            if (n == null) {
                return server.no("notice_deleted", NOTICE_DELETED);
            }
            if (p.length == 2 && get) {
                if (!n.uid.equals(me.id)) {
                    addOnce(n.readers, me.id);
                }
                Map<String, Object> answer = noticeDto(n, me);
                answer.put("success", true);
                return server.json(200, answer);
            }
            if (p.length == 3 && !get) {
                if (n.receipt != 1 || n.uid.equals(me.id)) {
                    return server.no("no_receipt", "This notice asks for no receipt from you");
                }
                addOnce(n.readers, me.id);
                addOnce(n.receipted, me.id);
                return server.ok();
            }
            return null;
        }
        if (p[0].equals("vote")) {
            Tweet t = null;
            for (Tweet each : visible(me, true)) {
                if (each.vote != null && each.vote.id.equals(p[1])) {
                    t = each;
                }
            }
            if (t == null) {
                return server.no("no_vote", "No such vote");
            }
            return get ? server.ok("vote", voteDto(t.vote, me)) : vote(me, t, params.get("ids"));
        }
        Tweet t = findTweet(me, p[1]);
        if (t == null) {
            return server.no("no_tweet", "This post is gone");
        }
        switch (method + " " + p[2]) {
            case "POST praise":
                t.updated = System.currentTimeMillis();
                if (!t.likers.remove(me.id)) {
                    t.likers.add(0, me.id);
                    t.liked.put(me.id, t.updated);
                    tell(me, t, "tweet_praise", StubServer.map("id", t.id, "name", StubServer.nameOf(me)));
                }
                return server.ok("count", t.likers.size(), "love", t.likers.contains(me.id));
            case "POST delete":
                if (!t.uid.equals(me.id)) {
                    return server.no("not_yours", "Only its publisher deletes a post");
                }
                tweets.remove(t);
                tell(me, t, "tweet_delete", t.id);
                return server.ok();
            case "GET comments":
                int limit = parseInt(params.get("limit"), 15);
                int from = (parseInt(params.get("page"), 1) - 1) * limit;
                List<Object> list = new ArrayList<Object>();
                for (int i = Math.max(0, from); i < t.comments.size() && i < from + limit; i++) {
                    list.add(commentDto(t, t.comments.get(i)));
                }
                return server.ok("list", list);
            case "POST comment":
                return comment(me, t, params.get("content"), params.get("parentId"));
            case "POST transmit":
                return transmit(me, t, params.get("words"));
            default:
                return null;
        }
    }

    /** A page of a feed, newest first, with what changed since "time" on the older tweets a refresh keeps. */
    private StubServer.Reply feed(StubData.Account me, Map<String, String> params) {
        String type = params.get("type");
        long preId = number(params.get("preId"));
        long nextId = number(params.get("nextId"));
        long since = number(params.get("time"));
        int limit = parseInt(params.get("limit"), 15);
        List<Tweet> matching = new ArrayList<Tweet>();
        for (Tweet t : visible(me, "square".equals(type))) {
            StubData.Account owner = data.findById(t.uid);
            boolean kind = type == null || type.equals("square") || type.equals(t.type)
                    || type.equals("me") && t.uid.equals(me.id)
                    || owner != null && type.equals(StubServer.roleOf(owner));
            if (kind) {
                matching.add(t);
            }
        }
        List<Tweet> page = new ArrayList<Tweet>();
        List<Object> updates = new ArrayList<Object>();
        int newer = 0;
        for (Tweet t : matching) {
            long id = number(t.id);
            if (params.get("preId") != null && id <= preId) {
                if (since > 0 && t.updated > since) {
                    updates.add(update(t, me));
                }
                continue;
            }
            if (params.get("nextId") != null && id >= nextId) {
                continue;
            }
            newer++;
            if (page.size() < limit) {
                page.add(t);
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (Tweet t : page) {
            Map<String, Object> dto = tweetDto(t, me);
            dto.put("totalCount", newer);
            list.add(dto);
        }
        return server.ok("list", list, "updates", updates, "time", System.currentTimeMillis());
    }

    private StubServer.Reply vote(StubData.Account me, Tweet t, String ids) {
        Vote v = t.vote;
        if (v.ballots.containsKey(me.id)) {
            return server.no("voted", "You have voted already");
        }
        Set<String> valid = new TreeSet<String>();
        for (Option o : v.answers) {
            valid.add(o.id);
        }
        List<String> chosen = new ArrayList<String>(new TreeSet<String>(
                Arrays.asList(ids == null || ids.trim().isEmpty() ? new String[0] : ids.split(","))));
        if (chosen.isEmpty() || !valid.containsAll(chosen)) {
            return server.no("bad_answer", "Choose among the vote's answers");
        }
        int limit = v.type == 0 ? 1 : v.answerLimit;
        if (limit != -1 && chosen.size() > limit) {
            return server.no("too_many", "Choose at most " + limit + " answers");
        }
        v.ballots.put(me.id, chosen);
        t.updated = System.currentTimeMillis();
        return server.ok("vote", voteDto(v, me));
    }

    private StubServer.Reply comment(StubData.Account me, Tweet t, String content, String parentId) {
        if (content == null || content.trim().isEmpty()) {
            return server.no("empty", "Write something first");
        }
        if (parentId != null && findComment(t, parentId) == null) {
            return server.no("no_comment", "The comment answered is gone");
        }
        Comment c = new Comment();
        c.id = String.valueOf(++lastId);
        c.uid = me.id;
        c.content = content.trim();
        c.parentId = parentId;
        c.time = System.currentTimeMillis();
        t.comments.add(0, c);
        t.updated = c.time;
        Map<String, Object> dto = commentDto(t, c);
        tell(me, t, "tweet_comment", StubServer.map("id", c.id, "moduleId", t.id, "uid", me.id, "name", dto.get("name"),
                "content", c.content, "parentId", parentId, "replyName", dto.get("replyName"), "time", c.time));
        return server.ok("id", c.id);
    }

    /** Forwards the tweet (of a forward: its original) to the forwarder's class as a "share" with its words. */
    private StubServer.Reply transmit(StubData.Account me, Tweet t, String words) {
        List<StubData.SchoolClass> classes = data.classesOf(me);
        if (classes.isEmpty()) {
            return server.no("no_class", "Join a class first");
        }
        String originalId = t.referId != null ? t.referId : t.id;
        if (byId(originalId) == null) {
            return server.no("no_tweet", ORIGINAL_DELETED);
        }
        Tweet f = new Tweet();
        f.id = String.valueOf(++lastId);
        f.classId = classes.get(0).id;
        f.uid = me.id;
        f.type = "share";
        f.words = words == null ? "" : words.trim();
        f.referId = originalId;
        f.time = System.currentTimeMillis();
        f.updated = f.time;
        tweets.add(0, f);
        return server.ok("id", f.id);
    }

    /** Tells the other members of the tweet's class what changed on it, as a system message over XMPP. */
    private void tell(StubData.Account me, Tweet t, String sysType, Object extras) {
        String body = new Gson().toJson(StubServer.map("sys", 1, "sysType", sysType, "fromUid", me.id, "extras", extras));
        for (StubData.Account a : data.getAccounts()) {
            if (!a.id.equals(me.id) && data.classesOf(a).contains(data.findClass(t.classId, false))) {
                server.sendXmpp(null, a.id, body);
            }
        }
    }

    private StubServer.Reply deleteComment(StubData.Account me, String id) {
        for (Tweet t : visible(me, true)) {
            Comment c = findComment(t, id);
            if (c != null) {
                if (!c.uid.equals(me.id) && !t.uid.equals(me.id)) {
                    return server.no("not_yours", "Only its writer or the post's publisher deletes a comment");
                }
                t.comments.remove(c);
                t.updated = System.currentTimeMillis();
                return server.ok();
            }
        }
        return server.no("no_comment", "No such comment");
    }

    private StubServer.Reply noticeList(StubData.Account me, int page, int limit) {
        List<Object> list = new ArrayList<Object>();
        int skip = (Math.max(1, page) - 1) * limit;
        for (Notice n : notices) {
            if (visible(me, n) && skip-- <= 0 && list.size() < limit) {
                list.add(noticeDto(n, me));
            }
        }
        return server.ok("list", list);
    }

    // ---- what a user sees ----

    /** Ids of the user's classes; with school, of every class of its school(s). */
    private Set<String> classIds(StubData.Account me, boolean school) {
        Set<String> ids = new TreeSet<String>();
        Set<String> schools = new TreeSet<String>();
        for (StubData.SchoolClass c : data.classesOf(me)) {
            ids.add(c.id);
            schools.add(c.grade.school.id);
        }
        if (school) {
            for (StubData.SchoolClass c : data.getClasses()) {
                if (schools.contains(c.grade.school.id)) {
                    ids.add(c.id);
                }
            }
        }
        return ids;
    }

    private List<Tweet> visible(StubData.Account me, boolean school) {
        Set<String> ids = classIds(me, school);
        List<Tweet> result = new ArrayList<Tweet>();
        for (Tweet t : tweets) {
            if (ids.contains(t.classId)) {
                result.add(t);
            }
        }
        return result;
    }

    private boolean visible(StubData.Account me, Notice n) {
        return n.uid.equals(me.id) || classIds(me, false).contains(n.classId);
    }

    private Tweet findTweet(StubData.Account me, String id) {
        for (Tweet t : visible(me, true)) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private Notice findNotice(StubData.Account me, String id) {
        for (Notice n : notices) {
            if (n.id.equals(id) && visible(me, n)) {
                return n;
            }
        }
        return null;
    }

    /** Any tweet, seen or not. */
    private Tweet byId(String id) {
        for (Tweet t : tweets) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private static Comment findComment(Tweet t, String id) {
        for (Comment c : t.comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    // ---- answers (the shapes of the app's TweetDTO, TweetCommentDTO, UpdateData and Vote) ----

    Map<String, Object> tweetDto(Tweet t, StubData.Account me) {
        Map<String, Object> dto = person(t.uid);
        List<Object> likers = new ArrayList<Object>();
        for (String uid : t.likers) {
            likers.add(StubServer.map("uid", uid, "name", nameOf(uid), "createTime",
                    t.liked.containsKey(uid) ? t.liked.get(uid) : t.time));
        }
        List<Object> comments = new ArrayList<Object>();
        for (Comment c : t.comments) {
            comments.add(commentDto(t, c));
        }
        dto.putAll(StubServer.map("id", t.id, "title", t.title, "words", t.words, "createTime", t.time,
                "type", t.type, "module", "tweet", "likeCount", t.likers.size(), "love", t.likers.contains(me.id),
                "likeUsers", likers, "commentCount", t.comments.size(), "comments", comments, "emotionId", t.emotionId,
                "pictures", t.pictures, "voice", t.voice, "attachments", t.attachments));
        if (t.vote != null) {
            dto.put("vote", voteDto(t.vote, me));
        }
        Map<String, Object> activity = t.activityId == null ? null : activities.item(t.activityId);
        if (activity != null) {
            dto.put("activity", activity);
            dto.put("title", t.title != null ? t.title : activity.get("title"));
        }
        if (t.referId != null) {
            Tweet original = byId(t.referId);
            dto.put("refered", original != null ? tweetDto(original, me) : StubServer.map("none", ORIGINAL_DELETED));
        }
        return dto;
    }

    private Map<String, Object> update(Tweet t, StubData.Account me) {
        StringBuilder names = new StringBuilder();
        for (String uid : t.likers) {
            names.append(names.length() > 0 ? "," : "").append(nameOf(uid));
        }
        List<Object> comments = new ArrayList<Object>();
        for (Comment c : t.comments) {
            comments.add(commentDto(t, c));
        }
        return StubServer.map("id", t.id, "commentCount", t.comments.size(), "love", t.likers.contains(me.id) ? 1 : 0,
                "likeCount", t.likers.size(), "likeUsers", names.toString(), "comments", comments);
    }

    private Map<String, Object> commentDto(Tweet t, Comment c) {
        Comment parent = c.parentId == null ? null : findComment(t, c.parentId);
        return StubServer.map("id", c.id, "tweetId", t.id, "uid", c.uid, "name", nameOf(c.uid), "content", c.content,
                "parentId", c.parentId, "replyName", parent == null ? null : nameOf(parent.uid), "createTime", c.time);
    }

    /** The vote as the user sees it: the counts once it has voted. */
    private Map<String, Object> voteDto(Vote v, StubData.Account me) {
        boolean voted = v.ballots.containsKey(me.id);
        List<Object> answers = new ArrayList<Object>();
        for (Option o : v.answers) {
            int count = 0;
            for (List<String> ballot : v.ballots.values()) {
                count += ballot.contains(o.id) ? 1 : 0;
            }
            answers.add(StubServer.map("id", o.id, "title", o.title, "count", voted ? count : 0));
        }
        return StubServer.map("id", v.id, "title", v.title, "type", v.type, "answerLimit", v.answerLimit,
                "count", v.ballots.size(), "showResult", voted, "answerList", answers);
    }

    private Map<String, Object> noticeDto(Notice n, StubData.Account me) {
        boolean mine = n.uid.equals(me.id);
        int members = 0;
        for (StubData.Account a : data.getAccounts()) {
            if (a.classIds.contains(n.classId) && !a.id.equals(n.uid)) {
                members++;
            }
        }
        Map<String, Object> dto = person(n.uid);
        dto.putAll(StubServer.map("id", n.id, "noticeId", n.noticeId, "noticeType", n.noticeType, "title", n.title,
                "words", n.words, "createTime", n.time, "module", "notice",
                "readStatus", mine || n.readers.contains(me.id) ? 2 : 1, "readCount", n.readers.size(),
                "notReadCount", Math.max(0, members - n.readers.size()), "receipt", n.receipt,
                "receiptStatus", n.receipt != 1 ? 0 : n.receipted.contains(me.id) ? 2 : 1, "hasSent", true,
                "pictures", n.pictures, "attachments", n.attachments));
        return dto;
    }

    /** uid, name, role and (of a student) class name of a publisher. */
    private Map<String, Object> person(String uid) {
        StubData.Account a = data.findById(uid);
        StubData.SchoolClass c = a == null || a.classId == null ? null : data.findClass(a.classId, false);
        return StubServer.map("uid", uid, "name", nameOf(uid), "role", a == null ? null : StubServer.roleOf(a),
                "className", c == null ? null : c.name);
    }

    private String nameOf(String uid) {
        StubData.Account a = data.findById(uid);
        return a == null ? uid : StubServer.nameOf(a);
    }

    private static void addOnce(List<String> list, String id) {
        if (!list.contains(id)) {
            list.add(id);
        }
    }

    private static String idOf(Object o) {
        return o instanceof Tweet ? ((Tweet) o).id : ((Notice) o).id;
    }

    /** A number parameter; 0 when absent or not a number. */
    private static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseInt(String s, int otherwise) {
        long n = number(s);
        return n > 0 ? (int) n : otherwise;
    }
}
