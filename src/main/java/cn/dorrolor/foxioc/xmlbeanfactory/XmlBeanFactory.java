/*
 * Parses an XML asset into bean definitions and makes beans on demand. Made beans live in a static
 * cache shared by every factory for the same application context and file. Each new factory parses
 * the file again but reuses beans already made, so only the first getBean for a name creates that
 * bean. Creating a bean instantiates its class and stores it before its properties are set. Each
 * property is then resolved as a ref to another bean or as a literal value, expanding
 * ${key:default} from system properties. It is passed to the matching one-argument setter, and
 * strings are converted for int, long and boolean.
 */
package cn.dorrolor.foxioc.xmlbeanfactory;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Beans defined in an asset file:
 * {@code <beans><bean id="x" class="a.B"><property name="host" value="..."/><property name="y" ref="z"/></bean></beans>}.
 * Each bean is made once per file and application (a singleton) with its no-arg constructor, and each property
 * is set through its setter. A value may name a system property as ${name:default}, so that a
 * run or a test can point a setting elsewhere.
 */
public class XmlBeanFactory implements BeanFactory {

    /** The beans made so far, for each application and bean file. */
    private static final Map<Context, Map<String, Map<String, Object>>> SINGLETONS = new WeakHashMap<Context, Map<String, Map<String, Object>>>();

    /**
     * Maps each id to its bean element from this factory's own parse; when ids repeat, the last
     * element wins.
     */
    private final Map<String, Element> definitions = new HashMap<String, Element>();
    /**
     * The shared map of made beans for this application and file; it also serves as the lock in
     * getBean.
     */
    private final Map<String, Object> beans;

    public XmlBeanFactory(String location, Context context) {
        // The application context, when there is one, is the cache key, so all activities of an
        // app share beans.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Guarded by its own lock because WeakHashMap is not synchronized and several factories
        // may be built at once.
        synchronized (SINGLETONS) {
            Map<String, Map<String, Object>> files = SINGLETONS.get(app);
            if (files == null) {
                files = new HashMap<String, Map<String, Object>>();
                SINGLETONS.put(app, files);
            }
            Map<String, Object> made = files.get(location);
            if (made == null) {
                made = new HashMap<String, Object>();
                files.put(location, made);
            }
            beans = made;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(location);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            // getElementsByTagName finds bean elements at any depth, not only directly under the
            // root.
            NodeList list = doc.getElementsByTagName("bean");
            for (int i = 0; i < list.getLength(); i++) {
                Element bean = (Element) list.item(i);
                definitions.put(bean.getAttribute("id"), bean);
            }
        } catch (Exception e) {
            // Any read or parse failure, including a missing asset, becomes unchecked, so building
            // the factory aborts the caller's injection.
            throw new IllegalStateException("cannot read bean file " + location, e);
        } finally {
            if (in != null) {
                try {
                    // A failure while closing is ignored, because the definitions have already
                    // been read by then.
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public Object getBean(String name) {
        // Locks the shared map, so one bean is not made twice at once. Ref lookups call getBean
        // again on the same map, and Java's locks are reentrant, so that does not deadlock.
        synchronized (beans) {
            Object bean = beans.get(name);
            if (bean != null) {
                return bean;
            }
            // A name that is not in the file gives null, not an error, so a ref to an unknown name
            // sets the property to null.
            Element def = definitions.get(name);
            if (def == null) {
                return null;
            }
            try {
                // The class attribute must be a fully qualified name, and the class needs an
                // accessible no-arg constructor.
                bean = Class.forName(def.getAttribute("class")).newInstance();
                // The bean is stored before its properties are set. A ref back to it, as in a
                // cycle, then gets this same partly set object instead of recursing without end.
                beans.put(name, bean);
                // This also finds property elements nested deeper inside the bean element.
                NodeList props = def.getElementsByTagName("property");
                for (int i = 0; i < props.getLength(); i++) {
                    Element prop = (Element) props.item(i);
                    // When a property has both a ref and a value, ref wins.
                    Object value = prop.hasAttribute("ref") ? getBean(prop.getAttribute("ref"))
                            : resolve(prop.getAttribute("value"));
                    setProperty(bean, prop.getAttribute("name"), value);
                }
                return bean;
            } catch (Exception e) {
                // The half-made bean is removed, so the next call starts over. Beans that its refs
                // already created stay cached.
                beans.remove(name);
                throw new IllegalStateException("cannot make bean " + name, e);
            }
        }
    }

    /**
     * The text is split at the first colon, so ${k:a:b} has key k and default "a:b". With no colon
     * and no such property, the result is null. Text not wrapped in ${...} comes back unchanged.
     */
    private static String resolve(String value) {
        if (value != null && value.startsWith("${") && value.endsWith("}")) {
            String key = value.substring(2, value.length() - 1);
            String fallback = null;
            int colon = key.indexOf(':');
            if (colon >= 0) {
                fallback = key.substring(colon + 1);
                key = key.substring(0, colon);
            }
            return System.getProperty(key, fallback);
        }
        return value;
    }

    /**
     * Any failure thrown here reaches getBean, which removes the bean and rethrows it wrapped in
     * IllegalStateException.
     */
    private static void setProperty(Object bean, String name, Object value) throws Exception {
        // The setter name is "set" plus the property name with its first letter upper-cased, so
        // host gives setHost.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // getMethods lists only public methods, inherited ones included. Overloads are tried in
        // the order it returns them, which is unspecified.
        for (Method m : bean.getClass().getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> type = m.getParameterTypes()[0];
            // A null value, or a value already of the parameter's type, is passed as is.
            if (value == null || type.isInstance(value)) {
                m.invoke(bean, value);
            } else if (type == int.class || type == Integer.class) {
                // Other values are converted through their text, so "8080" becomes 8080 and
                // non-numeric text throws NumberFormatException. Boolean.valueOf gives true only
                // for "true" in any case, and false for all else.
                m.invoke(bean, Integer.valueOf(value.toString()));
            } else if (type == long.class || type == Long.class) {
                m.invoke(bean, Long.valueOf(value.toString()));
            } else if (type == boolean.class || type == Boolean.class) {
                m.invoke(bean, Boolean.valueOf(value.toString()));
            } else {
                // A setter of an unconvertible type is skipped, so a later overload may still
                // match.
                continue;
            }
            return;
        }
        // Reached when no public one-argument setter of that name accepted the value.
        throw new NoSuchMethodException(bean.getClass().getName() + "." + setter);
    }
}
