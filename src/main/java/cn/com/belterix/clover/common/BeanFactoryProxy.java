/*
 * Looks up a named bean from beans.xml. A new XmlBeanFactory is built on the application instance
 * at each call, so nothing is cached between calls.
 */
package cn.com.belterix.clover.common;

import cn.com.belterix.clover.AppContext;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

/**
 * The beans of assets/beans.xml, for code that is no screen and so gets no injection.
 */
public class BeanFactoryProxy {

    public static Object getBean(String name) {
        return new XmlBeanFactory("beans.xml", AppContext.getInstance()).getBean(name);
    }
}
