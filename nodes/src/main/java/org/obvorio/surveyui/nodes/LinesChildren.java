package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.TreeMap;

import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;

/**
 * Top-level list of a project's lines, rebuilt 200 ms after a "lines" event from the project.
 */
public class LinesChildren extends Children.Keys<String> implements PropertyChangeListener, Runnable {

    ProjectNode projectNode;
    Project project;
    private static final RequestProcessor processor = new RequestProcessor(Project.class);
    private final RequestProcessor.Task recalcTask = processor.create(this);

    public LinesChildren(ProjectNode pn) {
        super();
        projectNode = pn;
        project = projectNode.getLookup().lookup(Project.class);
        // A weak listener, so the project does not keep these children alive. The project is the
        // cleanup source, as the listener is on its change support.
        project.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, project));
    }

    @Override
    protected void addNotify() {
        TreeMap<String, String> keys = new TreeMap<String, String>();
        if (project.getLines().size() > 0) {
            for (String s = project.getLines().firstKey();
                 s != null;
                 s = project.getLines().higherKey(s)) {
                // left-pad the name so shorter names sort first
                String k = "          " + s;
                // Pads to 10 characters. "L9" becomes 8 spaces plus "L9" and sorts before "L10".
                // Longer names are kept whole, so each line has its own key.
                k = k.substring(Math.min(s.length(), 10));
                keys.put(k, s);
            }
        }
        setKeys(keys.values());
    }

    @Override
    protected Node[] createNodes(String line) {
        LineNode lineNode;
        try {
            lineNode = new LineNode(projectNode, project.getLines().get(line));
            return new Node[]{lineNode};
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Returning null leaves no node for this line.
        return null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Other project events are ignored here. LineNode handles them.
        if (!e.getPropertyName().equals("lines")) {
            return;
        }
        recalcTask.schedule(200);
    }

    @Override
    public void run() {
        addNotify();
    }
}
