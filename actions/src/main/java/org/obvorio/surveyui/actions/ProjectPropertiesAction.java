/*
 * Shows a properties dialog for the project behind the single selected project node. The dialog is
 * placed at a fixed position, shown, and disposed once setVisible returns.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.ProjectPropertiesDialog;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

/**
 * The action is fired by a node of a Project.
 * It opens and shows a dialog to change the project properties.
 * 
 */
public final class ProjectPropertiesAction extends CookieAction {

    /** Shows the project properties dialog when used from the Projects Explorer.
     */
    @Override
    public void performAction(Node[] activatedNodes) {
        // The license is checked, but isValid is never consulted, so the dialog opens even when
        // the license is invalid.
        Licenses.check();
        // The Project is taken straight from the node's lookup and passed on unchecked; enabling
        // requires only a ProjectNode there.
        Project project = activatedNodes[0].getLookup().lookup(Project.class);
        ProjectPropertiesDialog dialog = new ProjectPropertiesDialog(
                WindowManager.getDefault().getMainWindow()
                ,true,project);
        // Fixed screen coordinates, not relative to the main window.
        dialog.setLocation(200,200);
        dialog.setVisible(true);
        dialog.dispose();
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        // Enabled only when the single selected node carries a ProjectNode.
        return new Class[] {
            ProjectNode.class
        };
    }

    public String getName() {
        return NbBundle.getMessage(ProjectPropertiesAction.class, "CTL_ProjectPropertiesAction");
    }

    private static final String PROPERTIES_ICON_PATH =
            "org/obvorio/theme/icons/Info.png";

    @Override
    protected String iconResource() {
        return PROPERTIES_ICON_PATH;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("projectPropertiesDialog");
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
