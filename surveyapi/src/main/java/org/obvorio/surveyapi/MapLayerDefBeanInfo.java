package org.obvorio.surveyapi;

/**
 * The properties of a map layer in the order the windows show them.
 */
public class MapLayerDefBeanInfo extends ModelBeanInfo {

    public MapLayerDefBeanInfo() {
        super(MapLayerDef.class, "name", "-parameters", "-grid");
    }
}
