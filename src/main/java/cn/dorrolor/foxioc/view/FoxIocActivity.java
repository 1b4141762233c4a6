/*
 * Fills annotated fields by reflection. Inject fields get beans from an XML asset once the
 * activity is created, and ViewInject fields get views or animations each time a content view is
 * set. The static injectBeans and injectViews also serve FoxIocFragment, which passes itself as
 * the target. Both walk from getViewClass() up through its superclasses, stopping before Object,
 * so annotated fields declared in base classes are filled too.
 */
package cn.dorrolor.foxioc.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import java.lang.reflect.Field;

/**
 * An activity whose {@link Inject} fields are filled from the beans of {@link #getBeanLocation()}
 * when it is created, and whose {@link ViewInject} fields are filled when its layout is set.
 */
public class FoxIocActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so a subclass's onCreate sees its beans filled once its own
        // super call has returned.
        injectBeans(this, this, getViewClass(), getBeanLocation());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The decor view is the root searched here, so ids anywhere in the window are found, not
        // only ids in the layout.
        injectViews(this, getViewClass(), getWindow().getDecorView(), this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Only the given view's tree is searched here.
        injectViews(this, getViewClass(), view, this);
    }

    /**
     * Asset path of the bean file; a subclass overrides this to read a different file.
     */
    public String getBeanLocation() {
        return "beans.xml";
    }

    /**
     * The class whose fields, and whose superclasses' fields, are scanned for annotations.
     */
    public Class<?> getViewClass() {
        return getClass();
    }

    /**
     * Sets each Inject field of target to the bean named like the field. A field whose name has no
     * bean definition is set to null, overwriting whatever it held.
     */
    static void injectBeans(Object target, Context context, Class<?> viewClass, String location) {
        // The factory is made lazily, so a class without Inject fields never opens the bean file.
        XmlBeanFactory factory = null;
        for (Class<?> c = viewClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(Inject.class) == null) {
                    continue;
                }
                if (factory == null) {
                    // The application context keys XmlBeanFactory's shared cache, so every screen
                    // gets the same bean instances for a given file.
                    factory = new XmlBeanFactory(location, context.getApplicationContext());
                }
                set(target, field, factory.getBean(field.getName()));
            }
        }
    }

    /**
     * Fills each {@link ViewInject} field that is still empty with the view found under root, or
     * with the animation of that id.
     */
    static void injectViews(Object target, Class<?> viewClass, View root, Context context) {
        for (Class<?> c = viewClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                Object value;
                // Animation fields are loaded from the id as an anim resource rather than looked
                // up in the view tree, and each injection loads a fresh Animation.
                if (Animation.class.isAssignableFrom(field.getType())) {
                    value = AnimationUtils.loadAnimation(context, inject.id());
                } else {
                    value = root.findViewById(inject.id());
                }
                // An id that is not found under root leaves the field as it was, so a later
                // inflate or setContentView can still fill it.
                if (value != null) {
                    set(target, field, value);
                }
            }
        }
    }

    /**
     * setAccessible lets private fields be written. An access failure becomes an unchecked
     * IllegalStateException; a value of the wrong type throws IllegalArgumentException from
     * Field.set.
     */
    private static void set(Object target, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
