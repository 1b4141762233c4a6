/*
 * Three answer shapes, one for each host role, whose fields have no setters and so come only from
 * parsing. Each shape flattens its parts with join into one list for showing.
 */
package cn.com.belterix.clover.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact book as the server sends it, one shape per role of the host (each part a list of
 * named ContactGroups, friends a single group). getExGroups gives the groups in showing order.
 */
public class ConversionContact {

    /** {colleagues: [...], classes: [... each class's students and parents], friends: {...}} */
    public static class TeacherContact {
        private List<ContactGroup> colleagues;
        private List<ContactGroup> classes;
        private ContactGroup friends;

        /**
         * Teacher order: colleagues, then classes, then the friends group.
         */
        public List<ContactGroup> getExGroups() {
            return join(friends, colleagues, classes);
        }
    }

    /** {teachers: [... the child's teachers], parents: [... the class's parents], friends: {...}} */
    public static class ParentContact {
        private List<ContactGroup> teachers;
        private List<ContactGroup> parents;
        private ContactGroup friends;

        public List<ContactGroup> getExGroups() {
            return join(friends, teachers, parents);
        }
    }

    /** {teachers: [...], classmates: [...], friends: {...}} */
    public static class StudentContact {
        private List<ContactGroup> teachers;
        private List<ContactGroup> classmates;
        private ContactGroup friends;

        public List<ContactGroup> getExGroups() {
            return join(friends, teachers, classmates);
        }
    }

    /** The parts in order, leaving out what the answer lacks; friends last. */
    private static List<ContactGroup> join(ContactGroup friends, List<ContactGroup> first,
            List<ContactGroup> second) {
        // A fresh list on each call, so adding or removing rows leaves the parsed fields alone;
        // the ContactGroup objects themselves are shared.
        List<ContactGroup> groups = new ArrayList<ContactGroup>();
        // A missing part is skipped; e.g. a teacher answer without classes gives the colleagues
        // followed by friends. If all three parts are missing, the result is an empty list, not
        // null.
        if (first != null) {
            groups.addAll(first);
        }
        if (second != null) {
            groups.addAll(second);
        }
        if (friends != null) {
            groups.add(friends);
        }
        return groups;
    }
}
