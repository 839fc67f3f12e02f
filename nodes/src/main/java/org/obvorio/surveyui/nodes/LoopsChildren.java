/*
 * Keeps the children of the loops folder in step with the project's loops map, one LoopNode per
 * loop name in ascending key order. The project's change events drive it. A loop rename moves the
 * loop to its new key before anything else happens, and both renames and "loops" events lead to a
 * delayed key rebuild on a background task.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;

/**
 * Loops children takes care of building proper loops children
 * It listens to loops changes and generates new list of children nodes accordingly
 */
public class LoopsChildren extends Children.Keys<String> implements PropertyChangeListener, Runnable {

    private Project project;
    private ProjectNode projectNode;
    private static final RequestProcessor processor = new RequestProcessor(Project.class);
    private final RequestProcessor.Task recalcTask = processor.create(this);

    public LoopsChildren(ProjectNode pn) {
        projectNode = pn;
        project = projectNode.getLookup().lookup(Project.class);
        // Weakly registered, so these children can be dropped (as LoopsNode.run() does) without
        // leaving a listener on the project.
        project.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, project));
    }

    @Override
    protected void addNotify() {

        ArrayList<String> loops = new ArrayList<String>();
        // Loop names are read in ascending order through firstKey/higherKey, so the children come
        // out sorted by name.
        if (project.getLoops().size() > 0) {
            String s = project.getLoops().firstKey();
            while (s != null) {
                loops.add(s);
                s = project.getLoops().higherKey(s);
            }
        }
        setKeys(loops);
    }

    @Override
    protected Node[] createNodes(String loop) {
        try {
            // The key must still be present in the loops map when the node is built; the node
            // looks the loop up by its name.
            LoopNode loopNode = new LoopNode(projectNode, project.getLoops().get(loop));
            return new Node[]{loopNode};
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("name")) {
            // Only events whose source class is exactly Loop re-key the map; a "name" event from
            // anything else is ignored.
            if (!evt.getSource().getClass().equals(Loop.class)) {
                return;
            }
            // The entry is removed under the old name before it is added under the new one. For
            // example, renaming "A" to "B" leaves only "B" in the map.
            project.getLoops().remove((String) evt.getOldValue());
            Loop loop = (Loop) evt.getSource();

            // re-register the renamed loop under its new name
            project.getLoops().put(loop.getName(), loop);
        } else if (!evt.getPropertyName().equals("loops")) {
            return;
        }

        // recreate children nodes with a delay
        recalcTask.schedule(200);
    }

    public void run() {
        addNotify();
    }
}
