// Part of the replacement of the app's HTTP server: who a notice reached and who has read it, over the notices
// that TweetStub keeps (one copy per class).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * services/lexin/ notice/{key}/classes and notice/{key}/readers[?classId=]. The key is a copy's id or the
 * noticeId shared by the copies of one notice; a copy with a noticeId stands for all of them. Only the sender
 * and the members of a class the notice went to may ask.
 */
class NoticeStub implements StubServer.Routes {

    private final StubServer server;
    private final StubData data;
    private final List<TweetStub.Notice> notices;

    NoticeStub(StubServer server, StubData data, List<TweetStub.Notice> notices) {
        this.server = server;
        this.data = data;
        this.notices = notices;
    }

    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> files, StubData.Account me) {
        if (!"GET".equals(method) || !path.matches("notice/[^/]+/(classes|readers)")) {
            return null;
        }
        if (me == null) {
            return server.no("not_signed_in", "Please sign in first");
        }
        String[] p = path.split("/");
        List<TweetStub.Notice> copies = copies(me, p[1]);
        if (copies.isEmpty()) {
            return server.no("no_notice", "No such notice");
        }
        String classId = params.get("classId");
        List<Object> list = new ArrayList<Object>();
        for (TweetStub.Notice n : copies) {
            List<StubData.Account> members = members(n);
            if (p[2].equals("classes")) {
                StubData.SchoolClass c = data.findClass(n.classId, false);
                list.add(StubServer.map("id", n.id, "classId", n.classId, "name", c == null ? n.classId : c.name,
                        "readCount", n.readers.size(), "notReadCount", Math.max(0, members.size() - n.readers.size())));
            } else if (classId == null || classId.equals(n.classId)) {
                List<Object> unread = new ArrayList<Object>();
                for (StubData.Account a : members) {
                    boolean read = n.readers.contains(a.id);
                    Map<String, Object> row = StubServer.map("uid", a.id, "name", StubServer.nameOf(a),
                            "read", read, "receipted", n.receipted.contains(a.id));
                    (read ? list : unread).add(row);
                }
                list.addAll(unread);
            }
        }
        return server.ok("list", list);
    }

    /** The copies the key stands for, when the user sent the notice or is in a class of one of them. */
    private List<TweetStub.Notice> copies(StubData.Account me, String key) {
        TweetStub.Notice found = null;
        for (TweetStub.Notice n : notices) {
            if (found == null && (n.id.equals(key) || key.equals(n.noticeId))) {
                found = n;
            }
        }
        List<TweetStub.Notice> result = new ArrayList<TweetStub.Notice>();
        boolean allowed = false;
        List<String> mine = new ArrayList<String>();
        for (StubData.SchoolClass c : data.classesOf(me)) {
            mine.add(c.id);
        }
        for (TweetStub.Notice n : notices) {
            if (found != null && (n == found || found.noticeId != null && found.noticeId.equals(n.noticeId))) {
                result.add(n);
                allowed |= n.uid.equals(me.id) || mine.contains(n.classId);
            }
        }
        return allowed ? result : new ArrayList<TweetStub.Notice>();
    }

    /** Who the copy went to: the class's members but its sender (as TweetStub counts them). */
    private List<StubData.Account> members(TweetStub.Notice n) {
        List<StubData.Account> result = new ArrayList<StubData.Account>();
        for (StubData.Account a : data.getAccounts()) {
            if (a.classIds.contains(n.classId) && !a.id.equals(n.uid)) {
                result.add(a);
            }
        }
        return result;
    }
}
