/*
 * Holds a course read-only: the answer fills id, name and className, and only name and className
 * can be read back.
 */
package cn.com.belterix.clover.entity;

import java.io.Serializable;

/**
 * A course a teacher gives in a class, as the course list answers it (e.g. id 12, name "Maths",
 * className "Class 1A"); SelectCourseView hands the chosen one back as the "course" extra.
 */
public class ClassCourse implements Serializable {

    /**
     * Fixed, so a course handed between screens as a serialized extra stays readable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String className;

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }
}
