package org.obvorio.surveyui.actions;

import java.beans.PropertyChangeEvent;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.ProjectsTopComponent;
import org.obvorio.surveyui.nodes.ProjectsChildren;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Creates a new {@link Project} object
 * and adds it into the projects list associated with the {@link ProjectsTopComponent}
 *
 */
public final class NewProjectAction extends CallableSystemAction {

    private static final long serialVersionUID = 1L;
    private static final String PROJECT_ADD_ICON_PATH =
            "org/obvorio/theme/icons/Project-Add.png";

    /** Creates the project with a unique name and adds it to the projects list
     */
    @Override
    public void performAction() {
        Licenses.check();
        if (!Licenses.isValid(1)){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        ProjectsTopComponent ptc = ProjectsTopComponent.getDefault();
        // The projects component is opened first because the projects list is taken from it.
        if (!ptc.isOpened())
            ptc.open();
        // get a list of projects
        ProjectsChildren projectsNodes = ptc.getProjects();
        FSPMap<String,Project> projects = projectsNodes.getProjectsList();
        Project project = new Project();  // initialize a new project
        // set a unique name
        int i = 1;
        while (projects.containsKey("New project "+i)) i++;
        project.setName("New project "+i);
        // add it into the projects list
        projects.put(project.getName(),project);
        // and notify the Explorer
        projectsNodes.propertyChange(new PropertyChangeEvent(
                project, "state",null, project));
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewProjectAction.class, "CTL_NewProjectAction");
    }

    @Override
    protected String iconResource() {
        return PROJECT_ADD_ICON_PATH;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("projectStructure");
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
