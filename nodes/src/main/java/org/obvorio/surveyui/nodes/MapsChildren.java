/*
 * Supplies one MapNode child per map of the project, keyed by map name in ascending key order. It
 * listens weakly to the project's change support and rebuilds the key list on "maps" events. On a
 * Mapdef "name" event it first files the map under its new name.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.obvorio.surveyapi.Mapdef;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.WeakListeners;

public class MapsChildren extends Children.Keys<String> implements PropertyChangeListener {

    private Project project;
    private ProjectNode projectNode;

    public MapsChildren(ProjectNode pn) {
        super();
        projectNode = pn;
        project = projectNode.getLookup().lookup(Project.class);
        project.getChangeSupport().addPropertyChangeListener(
            WeakListeners.propertyChange(this, project));
    }

    protected void addNotify() {
        ArrayList<String> maps = new ArrayList<String>();
        if (project.getMaps().size() > 0) {
            // Walks keys with firstKey and higherKey until null, giving ascending order; the size
            // check keeps firstKey from being called on an empty map.
            for (String s=project.getMaps().firstKey(); s!=null; s=project.getMaps().higherKey(s))
                maps.add(s);
        }
        setKeys(maps);
    }

    protected Node[] createNodes(String map) {
        try {
            MapNode mapNode = new MapNode(projectNode, project.getMaps().get(map));
            return new Node[]{mapNode};
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Reached only when introspection fails, so that key shows no node.
        return null;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("name")) {
            // An exact class match, so name events from subclasses of Mapdef are ignored as well.
            if (!evt.getSource().getClass().equals(Mapdef.class))
                return;
            // Example: renaming map "A" to "B" removes key "A", stores the map under "B", then
            // addNotify rebuilds the sorted keys.
            project.getMaps().remove((String) evt.getOldValue());
            Mapdef map = (Mapdef)evt.getSource();
            project.getMaps().put(map.getName(), map);
        } else if (!evt.getPropertyName().equals("maps"))
            return;
        addNotify();
    }
}
