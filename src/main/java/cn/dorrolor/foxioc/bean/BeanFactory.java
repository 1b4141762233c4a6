/*
 * Lookup of named beans, which XmlBeanFactory implements from an asset file.
 */
package cn.dorrolor.foxioc.bean;

public interface BeanFactory {

    /**
     * @return the bean defined under this name, or null when there is none
     */
    Object getBean(String name);
}
