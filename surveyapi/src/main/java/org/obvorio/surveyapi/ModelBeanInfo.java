/*
 * Lists the property descriptors of a model class in the order of the given names, taking each
 * from plain introspection of that class and applying its mark: "-" and "*" hide it, "~" and "*"
 * set its "transient" attribute.
 */
package org.obvorio.surveyapi;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Bean information that lists a model class's properties in a fixed order. A name marked "-" is
 * hidden from the property sheets, "~" is not written to the project file, "*" is both.
 */
abstract class ModelBeanInfo extends SimpleBeanInfo {

    private final Class<?> type;
    private final String[] names;

    ModelBeanInfo(Class<?> type, String... names) {
        this.type = type;
        this.names = names;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            Map<String, PropertyDescriptor> all = new HashMap<String, PropertyDescriptor>();
            // IGNORE_IMMEDIATE_BEANINFO keeps the introspector from loading this BeanInfo again,
            // which would recurse.
            for (PropertyDescriptor d : Introspector.getBeanInfo(type,
                    Introspector.IGNORE_IMMEDIATE_BEANINFO).getPropertyDescriptors()) {
                all.put(d.getName(), d);
            }
            PropertyDescriptor[] descriptors = new PropertyDescriptor[names.length];
            for (int i = 0; i < names.length; i++) {
                char mark = names[i].charAt(0);
                boolean marked = mark == '-' || mark == '~' || mark == '*';
                // Each name, without its mark, must be a property of the type, or d is null here.
                PropertyDescriptor d = all.get(marked ? names[i].substring(1) : names[i]);
                d.setHidden(mark == '-' || mark == '*');
                if (mark == '~' || mark == '*') {
                    d.setValue("transient", Boolean.TRUE);
                }
                descriptors[i] = d;
            }
            return descriptors;
        } catch (IntrospectionException e) {
            // With null the introspector falls back to its own analysis of the class.
            return null;
        }
    }
}
