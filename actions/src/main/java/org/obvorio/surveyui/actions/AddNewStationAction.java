/*
 * Adds a station named after the selected gravity reading's station to the project line that the
 * reading names. getName labels the menu item from the reading in the global selection.
 * performAction creates the Station and puts it into that line's stations map.
 */
package org.obvorio.surveyui.actions;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.obvorio.surveyui.nodes.GravityReadingNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Utilities;
import org.openide.util.actions.CookieAction;

public class AddNewStationAction extends CookieAction {

    @Override
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[] {GravityReadingNode.class};
    }

    @Override
    protected void performAction(Node[] nodes) {
        Licenses.check();
        if (!Licenses.isValid(1) ){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        GravityReadingNode gnode = ((GravityReadingNode)nodes[0]);
        if (gnode == null) return;
        Project project = gnode.getLookup().lookup(Project.class);
        GravityReading reading = gnode.getLookup().lookup(GravityReading.class);
        Station station = new Station();
        station.setName(reading.getStation());
        station.setLine(reading.getLine());
        // The line named by the reading must already be in the project's lines map, for example
        // after Add line; a station with the same name in that line is replaced by the new one.
        project.getLines().get(reading.getLine()).getStations().getStations().put(station.getName(), station);
    }

    @Override
    public String getName() {
        GravityReadingNode node = Utilities.actionsGlobalContext().lookup(GravityReadingNode.class);
        // With nothing selected the label is just "Add station".
        if (node == null) return "Add station";
        GravityReading reading = node.getLookup().lookup(GravityReading.class);
        return "Add station "+reading.getStation();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

}
