/*
 * Saves the project of a ProjectNode, asking for a file name first when the project has none. The
 * plain save returns once writing has started, while save(true) polls until the write has
 * finished.
 */
package org.obvorio.surveyui.nodes;

import java.awt.FileDialog;
import java.io.IOException;

import javax.swing.JFrame;

import org.obvorio.surveyapi.Project;
import org.openide.cookies.SaveCookie;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public class ProjectSaveCookie implements SaveCookie {
    private ProjectNode projectNode;

    public ProjectSaveCookie(ProjectNode node) {
        projectNode = node;
    }

    public ProjectNode getProjectNode() {
        return projectNode;
    }

    public void save() throws IOException {
        save(false);
    }

    public void save(boolean wait) throws IOException {
        Project project = projectNode.getLookup().lookup(Project.class);
        // Example: a project named Alpha is offered "Alpha.fsp"; cancelling leaves getFile null
        // and nothing is saved.
        if (project.getFilename() == null) {
            // get parent frame
            JFrame frame = Lookup.getDefault().lookup(JFrame.class);
            FileDialog dial = new FileDialog(frame, "Saving project " + project.getName(), FileDialog.SAVE);
            dial.setLocation(150, 150);
            dial.setFile(project.getName() + ".fsp");
            dial.setVisible(true);
            if (dial.getFile() == null) {
                return;
            }
            // Storing directory plus file lets later saves skip the dialog.
            project.setFilename(dial.getDirectory() + dial.getFile());
        }
        ProjectSaveSupport support = new ProjectSaveSupport();
        support.write(projectNode);
        if (wait) {
            // Polls every 500 ms; an interrupt is printed and polling continues.
            while(support.isWriting()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }
}
