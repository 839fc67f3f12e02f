/*
 * Closes the selected project. If the node's lookup holds a SaveCookie, the user chooses to save,
 * to close without saving, or to cancel. Closing runs in a fixed order: destroy the node, fire a
 * destroy change on the node, remove the project from the list by name, then tell the projects
 * children. A failed save or destroy, or a node that cannot be destroyed, ends the action with the
 * project still listed.
 */
package org.obvorio.surveyui.actions;

import java.beans.PropertyChangeEvent;
import java.io.IOException;

import javax.swing.JMenuItem;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.ProjectsTopComponent;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.obvorio.surveyui.nodes.ProjectsChildren;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.SaveCookie;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * The action is fired by the Project node.
 * Closes an existing project (removes it from the projects list).
 * If the project is changed but not saved, asks the user to save the project.
 *
 */
public final class ProjectCloseAction extends CookieAction {

    /** Performs action when used from the Project Explorer
     * @param activatedNodes the nodes
     */
    @Override
    protected void performAction(Node[] activatedNodes) {
        // The mode and cookie class allow only one selected node that carries a ProjectNode, so
        // index 0 is that node.
        ProjectNode projectNode = activatedNodes[0].getLookup().lookup(ProjectNode.class);
        ProjectsTopComponent ptc = ProjectsTopComponent.getDefault();
        ProjectsChildren projectsNodes = ptc.getProjects();
        Project project = projectNode.getLookup().lookup(Project.class);

        FSPMap<String,Project> projects = projectsNodes.getProjectsList();

        // A SaveCookie in the node's lookup is taken to mean the project has unsaved changes.
        SaveCookie sc = projectNode.getLookup().lookup(SaveCookie.class);
        if ( sc != null ){
            // if the project is unsaved, ask to save it
            NotifyDescriptor nd = new NotifyDescriptor.Confirmation(
                "Save "+project.getName()+"?"
                ,"Closing project"
                ,NotifyDescriptor.YES_NO_CANCEL_OPTION);
            Object resp = DialogDisplayer.getDefault().notify(nd);
            // Cancel, or any answer other than Yes or No, returns with nothing changed.
            if (!resp.equals(NotifyDescriptor.YES_OPTION)){
                if (resp.equals(NotifyDescriptor.NO_OPTION)){
                    // Same removal steps as the normal path below, skipping the save.
                    if (!projectNode.canDestroy()) return;
                    try {
                        projectNode.destroy();
                    } catch (IOException ex) {
                        return;
                    }
                    projectNode.getChangeSupport().firePropertyChange("destroy", null, this);
                    // The list is keyed by project name, the same key NewProjectAction and
                    // OpenProjectAction put it under.
                    projects.remove(project.getName());
                    projectsNodes.propertyChange(new PropertyChangeEvent(
                            project,"destroy",project,null));
                }
                return;
            }
            // An IOException from save ends the action and the project stays open.
            try {
                sc.save();
            } catch (IOException ex) {
                return;
            }
        }
        // If the cookie is still present after saving, the project still counts as unsaved and is
        // not closed.
        if (projectNode.getLookup().lookup(SaveCookie.class) != null ) return;
        // remove the project from the projects list 
        if (!projectNode.canDestroy()) return;
        try {
            projectNode.destroy();
        } catch (IOException ex) {
            return;
        }
        // Fired only after destroy has succeeded, and before the list entry is removed.
        projectNode.getChangeSupport().firePropertyChange("destroy", null, this);
        projects.remove(project.getName());
        projectsNodes.propertyChange(new PropertyChangeEvent(
                project,"destroy",project,null));
    }

    /**
     * By returning <code>MODE_EXACTLY_ONE</code>,
     * this action is enabled only when exactly one node is selected.
     */
    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    public String getName() {
        return NbBundle.getMessage(ProjectCloseAction.class, "CTL_ProjectCloseAction");
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[] {
            ProjectNode.class
        };
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    private static final String PROJECT_CANCEL_ICON_PATH =
            "org/obvorio/theme/icons/Datbase-Cancel.png";

    @Override
    protected String iconResource() {
        return PROJECT_CANCEL_ICON_PATH;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }
}
