// Part of the replacement of the app's HTTP server: the files behind the media of tweets and notices (pictures,
// voices, attachments: stubs/server/files/, each named by its id), the courses of a user's classes, and a stand-in
// of the outside ad service (the ads of each school), seeded from media.json.
package stubserver;


import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** services/lexin/ file/{id}, config/ads?schoolId, u/{uid}/courses?page&limit. */
class MediaStub implements StubServer.Routes {

    /** As the app's Advertisement reads it: a tap opens url (isMobileClient 1: a screen of the app). */
    private static class Ad {
        String title;
        String url;
        long resourceModuleId;
        int isMobileClient;
    }

    private static class Seed {
        /** school id -> its ads. */
        Map<String, List<Ad>> ads;
        /** The courses that each class has. */
        List<String> courses;
    }

    private final StubServer server;
    private final StubData data;
    private final File files = new File(System.getProperty("stub.files", "stubs/server/files"));
    private final Seed seed;

    MediaStub(StubServer server, StubData data) throws IOException {
        this.server = server;
        this.data = data;
        seed = StubServer.seed("media", Seed.class);
    }

    public StubServer.Reply route(String method, String path, Map<String, String> params,
            Map<String, byte[]> upload, StubData.Account me) {
        String[] p = path.split("/");
        if (!"GET".equals(method)) {
            return null;
        }
        if (p.length == 2 && p[0].equals("file")) {
            return file(p[1]);
        }
        if (path.equals("config/ads")) {
            List<Ad> ads = seed.ads.get(params.get("schoolId"));
            return server.ok("list", ads != null ? ads : new ArrayList<Ad>());
        }
        if (p.length == 3 && p[0].equals("u") && p[2].equals("courses")) {
            return me != null && me.id.equals(p[1]) ? courses(me, params)
                    : server.no("not_signed_in", "Please sign in as this user first");
        }
        return null;
    }

    /** The file whose name is the id and an extension (a picture's thumb is the picture itself). */
    private StubServer.Reply file(final String id) {
        File[] found = files.listFiles((dir, name) -> name.startsWith(id + "."));
        if (found == null || found.length == 0) {
            return server.json(404, StubServer.fail("not_found", "No such file"));
        }
        String type = URLConnection.guessContentTypeFromName(found[0].getName());
        try {
            return new StubServer.Reply(200, type != null ? type : "application/octet-stream",
                    Files.readAllBytes(found[0].toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A page (counted from 1) of the courses of the user's classes. */
    private StubServer.Reply courses(StubData.Account me, Map<String, String> params) {
        List<Object> all = new ArrayList<Object>();
        for (StubData.SchoolClass c : data.classesOf(me)) {
            for (int i = 0; i < seed.courses.size(); i++) {
                all.add(StubServer.map("id", c.id + "-" + (i + 1), "name", seed.courses.get(i), "className", c.name));
            }
        }
        return server.ok("list", StubServer.page(all, params, 16));
    }
}
