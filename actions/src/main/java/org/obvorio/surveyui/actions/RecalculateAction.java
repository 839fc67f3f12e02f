/*
 * Enabled for exactly one project node. When run, it finds the Project behind the selection and
 * calls dirtyAll on it. It does nothing when no Project is found. The license is checked, but its
 * validity does not decide whether the action runs.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Marks the project of the selected node of the ProjectExplorer as dirty
 * so that it gets recalculated.
 * 
 */
public final class RecalculateAction extends CookieAction {

    /**
     * This action is enabled only when exactly one node is selected.
     */
    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[] {
            ProjectNode.class
        };
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        Licenses.check();
        Project target = null;
        // Stops at the first node whose lookup holds a Project; with one selected node the loop
        // runs at most once.
        for (int i=0;i < activatedNodes.length && target == null;i++)
            target = activatedNodes[i].getLookup().lookup(Project.class);
        // A node with no Project in its lookup makes the action a no-op.
        if (target != null)
            target.dirtyAll();
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(RecalculateAction.class, "CTL_RecalculateAction");
    }

    private static final String RECALCULATE_ICON_PATH =
            "org/obvorio/theme/icons/Refresh.png";

    @Override
    protected String iconResource() {
        return RECALCULATE_ICON_PATH;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("loopsProcessing-loop-res");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }
}
