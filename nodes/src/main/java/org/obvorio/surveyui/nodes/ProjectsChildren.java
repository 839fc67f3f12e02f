/*
 * Keeps one child node per open project, keyed by project name, over a project map shared by all
 * instances. Each instance listens weakly to the map and to every project node it creates. A put
 * or remove on the map re-reads the keys, and a project's name change files it again under the new
 * name.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.WeakListeners;

/**
 * Children keyed by project name, one node per open project.
 */

public class ProjectsChildren extends Children.Keys<String> implements 
        PropertyChangeListener {

    /**
     * Static, so every instance sees and edits the same projects.
     */
    private static FSPMap<String, Project> projects =
            new FSPMap<String, Project>();
    
    public ProjectsChildren() {
        projects.getChangeSupport().addPropertyChangeListener(
                WeakListeners.propertyChange(this, projects));
    }
    
    public FSPMap<String, Project> getProjectsList() {
        return projects;
    }

    /**
     * Replaces the keys with the map's current names, and is called again to refresh them after
     * each put or remove.
     */
    protected void addNotify() {
        setKeys(projects.keySet());
    }

    @Override
    protected Node[] createNodes(String projectName) {
        ProjectNode projectNode;
        try {
            projectNode = new ProjectNode(projects.get(projectName));
            PropertyChangeListener wpclistener = WeakListeners.propertyChange(
                    this, projectNode.getChangeSupport());
            projectNode.getChangeSupport().addPropertyChangeListener(wpclistener);
            return new Node[] { projectNode };
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
            // Returning null gives no node for this name when bean introspection fails.
            return null;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        
        // change of a project name
        if (evt.getPropertyName().equals("name")) {
            // Only a source whose class is exactly Project is handled; subclasses and other
            // sources are left alone.
            if (!evt.getSource().getClass().equals(Project.class))
                return;
            projects.remove((String) evt.getOldValue());
            final Project project = (Project)evt.getSource();
            projects.put(project.getName(), project);
        }
        // addition or deletion of a project
        if (evt.getSource().equals(projects) && 
                (evt.getPropertyName().equals("put")||
                evt.getPropertyName().equals("remove")))
            addNotify();
    }
}
