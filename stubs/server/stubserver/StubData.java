// Part of the replacement of the app's HTTP/XMPP server: its data, kept in memory and seeded from seed.json.
package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
        /** Joins to this school wait for review (answered as verify=true). */
        public boolean review;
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
        transient School school;
        public List<SchoolClass> classes = new ArrayList<SchoolClass>();
    }

    public static class SchoolClass {
        public String id;
        public String name;
        public String code;
        transient Grade grade;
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
        /** Of a parent: 1 father, 2 mother, 0 not told. */
        public int relation;
        /** Student number. */
        public String stdno;
        /** Every class the account is in (classId is the first one). */
        public List<String> classIds = new ArrayList<String>();
        public List<String> friends = new ArrayList<String>();
        /** Ids of the same person's other accounts (its other roles; either side may list the other). */
        public List<String> bound = new ArrayList<String>();
        /** Uploaded avatar picture, served at services/lexin/user/{id}/avatar. */
        transient byte[] avatar;
    }

    public static class Version {
        public int versionCode;
        public String versionName;
        public String url;
        public String description;
    }

    public static class Agreement {
        public String title;
        public List<String> paragraphs = new ArrayList<String>();
    }

    static class Seed {
        List<School> schools;
        List<Account> accounts;
        Version version;
        Agreement agreement;
    }

    /** Listens for made accounts and changed passwords (the XMPP side follows them). */
    public interface AccountListener {
        void onPassword(Account account);
    }

    private final List<School> schools;
    private final List<Account> accounts;
    private final Version version;
    private final Agreement agreement;
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** "purpose:account" -> code, and account -> the last code sent to it (read by tests). */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    /** Mobiles whose registration code was verified and that have not registered yet. */
    final Set<String> verifiedMobiles = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private AccountListener listener;

    public StubData(Reader seedJson) {
        Seed seed = new Gson().fromJson(seedJson, Seed.class);
        if (seed == null || seed.schools == null || seed.schools.isEmpty() || seed.accounts == null) {
            throw new IllegalArgumentException("seed data needs schools and accounts");
        }
        schools = seed.schools;
        accounts = seed.accounts;
        version = seed.version;
        agreement = seed.agreement;
        for (Account a : accounts) {
            if (a.friends == null) {
                a.friends = new ArrayList<String>();
            }
            if (a.bound == null) {
                a.bound = new ArrayList<String>();
            }
            if (a.classIds == null) {
                a.classIds = new ArrayList<String>();
            }
            if (a.classId != null && !a.classIds.contains(a.classId)) {
                a.classIds.add(0, a.classId);
            }
        }
        for (School s : schools) {
            for (Level level : s.levels) {
                for (Grade grade : level.grades) {
                    grade.school = s;
                    for (SchoolClass c : grade.classes) {
                        c.grade = grade;
                    }
                }
            }
        }
    }

    /** Reads the seed from the path in system property stub.seed, else stubs/server/seed.json. */
    public static StubData load() throws java.io.IOException {
        String path = System.getProperty("stub.seed", "stubs/server/seed.json");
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

    public synchronized List<School> getSchools() {
        return new ArrayList<School>(schools);
    }

    public synchronized School findSchool(String id) {
        for (School s : schools) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public synchronized Grade findGrade(String gradeId) {
        for (School s : schools) {
            for (Level level : s.levels) {
                for (Grade grade : level.grades) {
                    if (grade.id.equals(gradeId)) {
                        return grade;
                    }
                }
            }
        }
        return null;
    }

    /** All classes of all schools. */
    public synchronized List<SchoolClass> getClasses() {
        List<SchoolClass> result = new ArrayList<SchoolClass>();
        for (School s : schools) {
            for (Level level : s.levels) {
                for (Grade grade : level.grades) {
                    result.addAll(grade.classes);
                }
            }
        }
        return result;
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

    /** A class by id, or by join code (any case) when byCode. */
    public synchronized SchoolClass findClass(String key, boolean byCode) {
        for (SchoolClass c : getClasses()) {
            if (byCode ? c.code.equalsIgnoreCase(key.trim()) : c.id.equals(key)) {
                return c;
            }
        }
        return null;
    }

    /** A parent's bound child, or null. */
    public synchronized Account childOf(Account a) {
        return a.type == TYPE_PARENT ? findById(a.childId) : null;
    }

    /** The classes an account is in; a parent's are its child's. */
    public synchronized List<SchoolClass> classesOf(Account a) {
        Account child = childOf(a);
        Account who = child != null ? child : a;
        List<SchoolClass> result = new ArrayList<SchoolClass>();
        for (String id : who.classIds) {
            SchoolClass c = findClass(id, false);
            if (c != null) {
                result.add(c);
            }
        }
        return result;
    }

    /** The ids of classesOf(a). */
    public synchronized List<String> classIdsOf(Account a) {
        List<String> ids = new ArrayList<String>();
        for (SchoolClass c : classesOf(a)) {
            ids.add(c.id);
        }
        return ids;
    }

    /** Puts an account in a class (a student leaves its old one) and in the class's school. */
    public synchronized void joinClass(Account a, SchoolClass c) {
        if (a.type == TYPE_STUDENT) {
            a.classIds.clear();
        }
        if (!a.classIds.contains(c.id)) {
            a.classIds.add(c.id);
        }
        a.classId = a.classIds.get(0);
        a.schoolId = c.grade.school.id;
        if (a.status == 0) {
            a.status = 1;
        }
    }

    /** Moves an account to a school; it leaves its classes of other schools. */
    public synchronized void joinSchool(Account a, School s) {
        for (String id : new ArrayList<String>(a.classIds)) {
            SchoolClass c = findClass(id, false);
            if (c == null || c.grade.school != s) {
                a.classIds.remove(id);
            }
        }
        a.classId = a.classIds.isEmpty() ? null : a.classIds.get(0);
        a.schoolId = s.id;
    }

    /** Adds a class to a grade, with the next free id and a fresh join code. */
    public synchronized SchoolClass createClass(Grade grade, String name) {
        long max = 0;
        for (SchoolClass c : getClasses()) {
            max = Math.max(max, number(c.id));
        }
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code;
        do {
            code = new StringBuilder("C");
            for (int i = 0; i < 5; i++) {
                code.append(letters.charAt(random.nextInt(letters.length())));
            }
        } while (findClass(code.toString(), true) != null);
        SchoolClass c = new SchoolClass();
        c.id = String.valueOf(max + 1);
        c.name = name;
        c.code = code.toString();
        c.grade = grade;
        grade.classes.add(c);
        return c;
    }

    /** An id as a number; ids that are not numbers (0) take no part in numbering. */
    private static long number(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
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
            max = Math.max(max, number(a.id));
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

    /** "Sends" a 6-digit code for a purpose (reset, register, mobile, bind) to a mobile or e-mail, and keeps it. */
    public synchronized String issueCode(String purpose, String mobileOrEmail) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        String key = mobileOrEmail.trim().toLowerCase();
        codes.put(purpose + ":" + key, code);
        lastCodes.put(key, code);
        return code;
    }

    /** The last code sent to a mobile or e-mail, or null. */
    public synchronized String getLastCode(String mobileOrEmail) {
        return mobileOrEmail == null ? null : lastCodes.get(mobileOrEmail.trim().toLowerCase());
    }

    /** True if code is the one sent for the purpose; use = the code is then used up. */
    public synchronized boolean checkCode(String purpose, String mobileOrEmail, String code, boolean use) {
        String key = purpose + ":" + String.valueOf(mobileOrEmail).trim().toLowerCase();
        String kept = codes.get(key);
        if (kept == null || !kept.equals(code == null ? null : code.trim())) {
            return false;
        }
        if (use) {
            codes.remove(key);
        }
        return true;
    }

    /** The contacts of an account: the others of its class (its child's class for a parent), its school's admins, and its friends. */
    public synchronized List<Account> contactsOf(Account me) {
        Set<Account> result = new LinkedHashSet<Account>();
        List<String> classIds = new ArrayList<String>(me.classIds);
        for (SchoolClass c : classesOf(me)) {
            classIds.add(c.id);
        }
        for (Account a : accounts) {
            if (a == me) {
                continue;
            }
            boolean sameClass = false;
            for (String id : a.classIds) {
                sameClass |= classIds.contains(id);
            }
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
