package org.obvorio.surveyapi;

/**
 * The properties of a gravity reading in the order the windows show them.
 */
public class GravityReadingBeanInfo extends ModelBeanInfo {

    public GravityReadingBeanInfo() {
        super(GravityReading.class, "~localDatetime", "enabled", "line", "station", "reading",
                "~instrument", "instrHeight", "tidalCorr", "observedGravity", "gravity", "residuum", "description",
                "-datetime");
    }
}
