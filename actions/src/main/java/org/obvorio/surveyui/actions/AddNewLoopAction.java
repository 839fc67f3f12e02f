/*
 * Adds a loop named "NewLoop" to the selected project. performAction checks the license and builds
 * the loop with a default instrument. It stores the loop in the project's loops map only when no
 * loop has that name, and fires a "loops" change after the insertion.
 */
package org.obvorio.surveyui.actions;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 *  This action allows adding a new loop
 */
public final class AddNewLoopAction extends CookieAction {
    private static final long serialVersionUID = 1L;

    @Override
    protected void performAction(Node[] activatedNodes) {
        Licenses.check();
        // Without a valid license only the viewer-mode notice is shown.
        if (!Licenses.isValid(1) ){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        Project project = activatedNodes[0].getLookup().lookup(Project.class);
        if (project == null) return;
        Loop newLoop = new Loop();
        newLoop.setName("NewLoop");
        // The new loop defaults to the instrument under the first key of the project's instruments
        // map, and to none while the project has no instruments.
        if (!project.getInstruments().getInstruments().isEmpty())
            newLoop.setInstrument(project.getInstruments().getInstruments().firstKey());
        // A second run while "NewLoop" exists adds nothing and fires nothing, so an existing loop
        // of that name is never replaced.
        if (project.getLoops().get(newLoop.getName()) == null){
            project.getLoops().put(newLoop.getName(),newLoop);
            project.getChangeSupport().firePropertyChange("loops", null, project.getLoops());
        }
    }

    @Override
    protected int mode() {
        // Enabled only when exactly one node with a Project in its lookup is selected.
        return MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(AddNewLoopAction.class, "CTL_AdNewLoopAction");
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{Project.class};
    }

    @Override
    protected void initialize() {
        super.initialize();
        putValue("noIconInMenu", Boolean.TRUE);
    }

    @Override
    public HelpCtx getHelpCtx() {
        // Links the action to the help id "GravityLoopStructure".
        return new HelpCtx("GravityLoopStructure");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    
}
