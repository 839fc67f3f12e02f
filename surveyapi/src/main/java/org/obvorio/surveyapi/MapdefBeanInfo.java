package org.obvorio.surveyapi;

/**
 * The properties of a map in the order the windows show them.
 */
public class MapdefBeanInfo extends ModelBeanInfo {

    public MapdefBeanInfo() {
        super(Mapdef.class, "name", "-layers", "-parameters");
    }
}
