package org.obvorio.surveyapi;

/**
 * The properties of a station in the order the windows show them.
 */
public class StationBeanInfo extends ModelBeanInfo {

    public StationBeanInfo() {
        super(Station.class, "name", "isGravityBase", "baseGravity", "latitude", "longitude", "elevation",
                "picketHeight", "gravity", "absGravity", "sd", "maxError", "~terrainCorrection",
                "description", "-line", "-enteredTerrainCorrection");
    }
}
