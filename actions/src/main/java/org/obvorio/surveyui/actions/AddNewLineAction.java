/*
 * Creates a survey line named after the line of the selected gravity reading, unless the project
 * already has one by that name. The menu label follows the reading in the global selection.
 * performAction adds the Line to the project's lines map and fires a "lines" change.
 */
package org.obvorio.surveyui.actions;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.GravityReadingNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Utilities;
import org.openide.util.actions.CookieAction;

public class AddNewLineAction extends CookieAction {

    
    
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
        // A project with no lines map yet gets an empty FSPMap first, so the containsKey test
        // below has a map to query.
        if (project.getLines() == null) project.setLines(new FSPMap());
        // An existing line with this name is left as it is and no event fires.
        if (project.getLines().containsKey(reading.getLine()))return;
        Line line = new Line();
        line.setName(reading.getLine());
        project.getLines().put(line.getName(), line);
        project.getChangeSupport().firePropertyChange("lines", null, project.getLines());

    }

    @Override
    public String getName() {
        // With no reading selected the label is plain; with a selected reading whose line is L7 it
        // reads "Add line L7".
        GravityReadingNode node=Utilities.actionsGlobalContext().lookup(GravityReadingNode.class);
        if (node==null) return "Add line";
        GravityReading reading = node.getLookup().lookup(GravityReading.class);
        return "Add line "+reading.getLine();
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

}
