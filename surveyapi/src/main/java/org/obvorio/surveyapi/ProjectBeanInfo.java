/*
 * Describes Project's properties by passing its class and property names to ModelBeanInfo. Only
 * "name" has no prefix; the rest carry "-" or "*".
 */
package org.obvorio.surveyapi;

/**
 * The properties of a project; its settings are edited in the project properties dialog.
 */
public class ProjectBeanInfo extends ModelBeanInfo {

    public ProjectBeanInfo() {
        // ModelBeanInfo reads these prefixes, so a new Project property needs a name and marker
        // here.
        super(Project.class, "name", "-lat", "-lon", "-gmtDiffHours", "-tidalCorrs", "-terrainCorrections",
                "-bouguerDensity", "-formula", "-dataEPSG", "-projectedEPSG",
                "-projectedVerticalDatum", "-lock", "-autoRecalc", "-saveMapGrids",
                "-includeBasesOnly", "-showGeographicCoordinates", "-showUTMCoordinates",
                "-showPicketHeight", "-showInstrumentHeight", "-showFreeAirAnomaly",
                "-showBouguerAnomaly", "-showCompleteBouguerAnomaly", "-showTidalDifference",
                "-loops", "-lines", "-maps", "-instruments", "-terrainData", "*filename", "*dirty");
    }
}
