/*
 * Stores each account's contact groups as one JSON string in a single row keyed by uid, through
 * xUtils DbUtils and Gson. save deletes the account's row and then inserts the new one, while
 * findAll and isContactsExist read it back. Every method is synchronized on the one shared
 * instance, so a read through it never interleaves with a half-done replace.
 */
package cn.com.belterix.clover.utils;

import cn.com.belterix.clover.model.ContactGroup;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each account's contact book in the clover database: one row per account holding the
 * groups as JSON. Failures are logged and read as "no contacts".
 */
public class DBContactsHelper {

    private static final DBContactsHelper INSTANCE = new DBContactsHelper();

    private final Gson gson = new Gson();

    /**
     * The row mapped to the contacts table: id is the row key, uid the account, and groups the
     * whole List<ContactGroup> as JSON.
     */
    @Table(name = "contacts")
    private static class ContactsRow {
        private int id;
        private String uid;
        private String groups;
    }

    public static DBContactsHelper getInstance() {
        return INSTANCE;
    }

    /** Replaces the contact book stored for uid. */
    public synchronized void save(DbUtils db, List<ContactGroup> groups, String uid) {
        ContactsRow row = new ContactsRow();
        row.uid = uid;
        row.groups = gson.toJson(groups);
        try {
            // Deleting first keeps at most one row per uid; if the save then fails, the old row is
            // already gone and the account reads as having no contacts.
            db.delete(ContactsRow.class, WhereBuilder.b("uid", "=", uid));
            db.save(row);
        } catch (DbException e) {
            LogUtils.e("contacts not saved", e);
        }
    }

    /** The groups stored for uid; an empty list when there are none. */
    public synchronized List<ContactGroup> findAll(DbUtils db, String uid) {
        try {
            ContactsRow row = db.findFirst(ContactsRow.class, WhereBuilder.b("uid", "=", uid));
            if (row != null) {
                // The TypeToken gives Gson the generic list type it needs to build ContactGroup
                // elements.
                List<ContactGroup> groups = gson.fromJson(row.groups,
                        new TypeToken<List<ContactGroup>>() { }.getType());
                // A stored groups value of the JSON text null parses to null and falls through to
                // the empty list.
                if (groups != null) {
                    return groups;
                }
            }
        } catch (DbException e) {
            LogUtils.e("contacts not read", e);
        } catch (JsonParseException e) {
            LogUtils.e("contacts not read", e);
        }
        // Missing rows, unreadable JSON and database errors all end here with a new empty list.
        return new ArrayList<ContactGroup>();
    }

    public synchronized boolean isContactsExist(DbUtils db, String uid) {
        try {
            // Counts rows rather than loading one, so the groups JSON is never parsed; a database
            // error reads as no contacts.
            return db.count(ContactsRow.class, WhereBuilder.b("uid", "=", uid)) > 0;
        } catch (DbException e) {
            LogUtils.e("contacts not read", e);
            return false;
        }
    }
}
