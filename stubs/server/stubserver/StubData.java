// Part of the replacement of the app's HTTP/XMPP server: its data, kept in memory and seeded from seed.json.
package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubData {

    public static final int TYPE_ADMIN = 3;
    public static final int TYPE_TEACHER = 4;
    public static final int TYPE_PARENT = 5;
    public static final int TYPE_STUDENT = 6;

    public static class School {
        public String id;
        public String name;
        /** Time (ms) of the school's latest splash picture; 0 = none. */
        public long splashTime;
        /** RGB hex of the splash picture. */
        public String splashColor;
        public List<Level> levels = new ArrayList<Level>();
    }

    public static class Level {
        public String id;
        public String name;
        public List<Grade> grades = new ArrayList<Grade>();
    }

    public static class Grade {
        public String id;
        public String name;
        public List<SchoolClass> classes = new ArrayList<SchoolClass>();
    }

    public static class SchoolClass {
        public String id;
        public String name;
        public String code;
    }

    public static class Account {
        public String id;
        public String userName;
        public String mobile;
        public String email;
        public String password;
        public int type;
        public String schoolId;
        public String classId;
        public String name;
        public boolean director;
        public boolean ecampus;
        public int status;
        public String apps;
        public String avatarUrl;
        public String childId;
        public List<String> friends = new ArrayList<String>();
    }

    public static class Version {
        public int versionCode;
        public String versionName;
        public String url;
        public String description;
        public boolean force;
    }

    public static class Agreement {
        public String title;
        public List<String> paragraphs = new ArrayList<String>();
    }

    static class Seed {
        School school;
        List<Account> accounts;
        Version version;
        Agreement agreement;
    }

    /** Listens for made accounts and changed passwords (the XMPP side follows them). */
    public interface AccountListener {
        void onPassword(Account account);
    }

    private final School school;
    private final List<Account> accounts;
    private final Version version;
    private final Agreement agreement;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> resetCodes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private AccountListener listener;

    public StubData(Reader seedJson) {
        Seed seed = new Gson().fromJson(seedJson, Seed.class);
        if (seed == null || seed.school == null || seed.accounts == null) {
            throw new IllegalArgumentException("seed data needs a school and accounts");
        }
        school = seed.school;
        accounts = seed.accounts;
        version = seed.version;
        agreement = seed.agreement;
        for (Account a : accounts) {
            if (a.friends == null) {
                a.friends = new ArrayList<String>();
            }
        }
    }

    /** Reads seed.json from the class path, or from the path in system property stub.seed, or stubs/server/seed.json. */
    public static StubData load() throws java.io.IOException {
        String path = System.getProperty("stub.seed");
        if (path == null) {
            InputStream in = StubData.class.getResourceAsStream("/seed.json");
            if (in == null) {
                in = StubData.class.getResourceAsStream("/stubserver/seed.json");
            }
            if (in != null) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                try {
                    return new StubData(reader);
                } finally {
                    reader.close();
                }
            }
            path = "stubs/server/seed.json";
        }
        Reader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8);
        try {
            return new StubData(reader);
        } finally {
            reader.close();
        }
    }

    synchronized void setListener(AccountListener listener) {
        this.listener = listener;
    }

    public synchronized School getSchool() {
        return school;
    }

    public synchronized Version getVersion() {
        return version;
    }

    public synchronized Agreement getAgreement() {
        return agreement;
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<Account>(accounts);
    }

    public synchronized Account findById(String id) {
        for (Account a : accounts) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** Finds an account by user name, mobile or e-mail. */
    public synchronized Account findByLogin(String login) {
        if (login == null || login.trim().length() == 0) {
            return null;
        }
        String key = login.trim();
        for (Account a : accounts) {
            if (key.equalsIgnoreCase(a.userName) || key.equals(a.mobile) || key.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    public synchronized SchoolClass findClass(String classId) {
        for (Level level : school.levels) {
            for (Grade grade : level.grades) {
                for (SchoolClass c : grade.classes) {
                    if (c.id.equals(classId)) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    /** Checks the password; returns the account or null. */
    public synchronized Account authenticate(String login, String password) {
        Account a = findByLogin(login);
        if (a != null && a.password != null && a.password.equals(password)) {
            return a;
        }
        return null;
    }

    public synchronized String issueToken(Account account) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, account.id);
        return token;
    }

    /** The account a token (or "Bearer token") was issued for, or null. */
    public synchronized Account accountForToken(String token) {
        if (token == null) {
            return null;
        }
        String t = token.trim();
        if (t.regionMatches(true, 0, "Bearer ", 0, 7)) {
            t = t.substring(7).trim();
        }
        String id = tokens.get(t);
        return id == null ? null : findById(id);
    }

    public synchronized void setPassword(Account account, String password) {
        account.password = password;
        if (listener != null) {
            listener.onPassword(account);
        }
    }

    /** Makes an account; the caller has checked the name is free. */
    public synchronized Account createAccount(String userName, String mobile, String email, String password, int type, String name) {
        long max = 10000;
        for (Account a : accounts) {
            try {
                max = Math.max(max, Long.parseLong(a.id));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers take no part in numbering
            }
        }
        Account a = new Account();
        a.id = String.valueOf(max + 1);
        a.userName = userName;
        a.mobile = mobile;
        a.email = email;
        a.password = password;
        a.type = type;
        a.name = name;
        a.status = 0;
        a.apps = "";
        accounts.add(a);
        if (listener != null) {
            listener.onPassword(a);
        }
        return a;
    }

    /** Issues a 6-digit password-reset code for a mobile or e-mail and keeps it. */
    public synchronized String issueResetCode(String mobileOrEmail) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        resetCodes.put(mobileOrEmail.trim().toLowerCase(), code);
        return code;
    }

    /** The last reset code issued for a mobile or e-mail, or null. */
    public synchronized String getResetCode(String mobileOrEmail) {
        return mobileOrEmail == null ? null : resetCodes.get(mobileOrEmail.trim().toLowerCase());
    }

    /** Uses up a reset code: true if it was the one issued. */
    public synchronized boolean takeResetCode(String mobileOrEmail, String code) {
        String key = mobileOrEmail.trim().toLowerCase();
        String kept = resetCodes.get(key);
        if (kept != null && kept.equals(code)) {
            resetCodes.remove(key);
            return true;
        }
        return false;
    }

    /** The contacts of an account: the others of its class (its child's class for a parent), its school's admins, and its friends. */
    public synchronized List<Account> contactsOf(Account me) {
        Set<Account> result = new LinkedHashSet<Account>();
        String classId = me.classId;
        if (classId == null && me.childId != null && findById(me.childId) != null) {
            classId = findById(me.childId).classId;
        }
        for (Account a : accounts) {
            if (a == me) {
                continue;
            }
            boolean sameClass = classId != null && classId.equals(a.classId);
            boolean schoolAdmin = a.type == TYPE_ADMIN && me.schoolId != null && me.schoolId.equals(a.schoolId);
            if (sameClass || schoolAdmin || me.friends.contains(a.id)) {
                result.add(a);
            }
        }
        return new ArrayList<Account>(result);
    }

    /** Parents of a student (accounts whose child it is) or the children of a parent. */
    public synchronized List<Account> relativesOf(Account me, boolean parents, boolean children) {
        List<Account> result = new ArrayList<Account>();
        for (Account a : accounts) {
            if (parents && me.id.equals(a.childId)) {
                result.add(a);
            }
            if (children && a.id.equals(me.childId)) {
                result.add(a);
            }
        }
        return result;
    }

    /** Makes two accounts friends both ways. */
    public synchronized void addFriend(Account me, Account other) {
        if (!me.friends.contains(other.id)) {
            me.friends.add(other.id);
        }
        if (!other.friends.contains(me.id)) {
            other.friends.add(me.id);
        }
    }
}
