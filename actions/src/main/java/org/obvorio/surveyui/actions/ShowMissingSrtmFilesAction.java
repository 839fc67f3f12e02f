/*
 * Shows an error dialog that lists the SRTM files a project reports as missing. The action is
 * enabled only when exactly one activated node provides a ProjectNode. It runs on the calling
 * thread, since asynchronous returns false, and its popup entry reuses the menu presenter.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Show missing SRTM files
 *
 */
public final class ShowMissingSrtmFilesAction extends CookieAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        // Both lookups must succeed. If the node offers no ProjectNode, or that node has no
        // Project, the action returns without showing anything.
        ProjectNode projectNode = activatedNodes[0].getLookup().lookup(ProjectNode.class);
        Project project = null;
		if(projectNode != null){
			project = projectNode.getLookup().lookup(Project.class);
		}
		if(project == null){
			return;
		}
        
        Licenses.check();
        String txt = "Missing SRTM files:";
        // Each name is appended after a space, so files a and b give "Missing SRTM files: a b"; an
        // empty array leaves only the heading.
        for (int i=0; i<project.missingSrtmFiles().length; i++) txt += " " + project.missingSrtmFiles()[i];
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(txt, NotifyDescriptor.ERROR_MESSAGE));
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ShowMissingSrtmFilesAction.class, "CTL_ShowMissingSrtmFiles");
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{ProjectNode.class};
    }

    @Override
    protected String iconResource() {
        return "org/obvorio/theme/icons/Compile-Cancel.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("stationsProcessing.terrain-corr");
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
