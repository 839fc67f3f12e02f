/*
 * Presents one map definition as a tree node under a project, builds its MapChildren, and opens or
 * reuses a window for it. Its lookup is the project node's lookup followed by its own content,
 * which holds the Mapdef, this node and any TopComponent it opens. It listens weakly to the
 * ProjectNode's change support, so the ProjectNode's "destroy" event closes this map's windows.
 * Deleting the node first removes the map from the project's maps by name. It then closes the
 * windows and runs the inherited destroy on the UI thread.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Action;

import org.obvorio.surveyapi.Mapdef;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class MapNode extends BeanNode<Mapdef> implements PropertyChangeListener {

    private final InstanceContent content;
    private Mapdef mapdef;
    /**
     * Holds this node for the Runnable queued by destroy.
     */
    private MapNode mapNode;

    public MapNode(ProjectNode pn, Mapdef map) throws IntrospectionException {
        this(pn, map, new InstanceContent());
    }

    private MapNode(ProjectNode pn, Mapdef mapdef, InstanceContent theContent) throws IntrospectionException {
        super(mapdef, Children.LEAF, new ProxyLookup(new Lookup[]{pn.getLookup(),
                    new AbstractLookup(theContent)}));
        theContent.set(Arrays.asList(new PropertyChangeListener[]{mapdef,this}), null);

        this.mapdef = mapdef;
        content = theContent;
        setIconBaseWithExtension("org/obvorio/theme/icons/Web.png");
        setChildren(new MapChildren(this,false));
        ProjectNode projectNode = getLookup().lookup(ProjectNode.class);
        // A weak listener, so the project node's support does not keep this node alive.
        projectNode.getChangeSupport().addPropertyChangeListener(
            WeakListeners.propertyChange(this, projectNode.getChangeSupport()));
    }

    @Override
    public void destroy() throws IOException {
        Project project = getLookup().lookup(Project.class);
        if (project==null)
            return;
        // With no Project in the lookup, or the map already gone from it, destroy does nothing and
        // the node and its windows stay.
        if (!project.getMaps().containsKey(mapdef.getName()))
            return;
        project.getMaps().remove(mapdef.getName());
        mapNode = this;
        // close the windows and destroy the node on the UI thread
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
            @Override
            public void run() {
                for (TopComponent myTc : mapNode.getLookup().lookupAll(TopComponent.class)) {
                    myTc.close();
                }
                try {
                    mapNode._destroy();
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        });
    }

    /**
     * Gives the queued Runnable a way to reach BeanNode's destroy, since destroy itself is
     * overridden here.
     */
    private void _destroy() throws IOException {
        super.destroy();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if (property.equals("destroy")) {
            for (TopComponent myTc : getLookup().lookupAll(TopComponent.class)) {
                myTc.close();
            }
        }
    }

    public Action[] getActions(boolean popup) {
        return ActionsListBuilderProvider.build(this);
    }

    public Action getPreferredAction() {
        return ActionsListBuilderProvider.defaultAction(this);
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("maps");
    }

    public void open() {
        final Project project = getLookup().lookup(Project.class);
        // A project without lines gets no window.
        if (project.getLines().isEmpty())
            return;
        // try to find any TopComponent associated with this node
        // and only ask it to open
        TopComponent tc = null;
        MapNode mn = null;
        Collection<? extends TopComponent> components = getLookup().lookupAll(TopComponent.class);
        // Stops at the first TopComponent whose lookup holds a MapNode equal to this one; if none
        // matches, tc ends as the last component examined, or null if there were none.
        for (Iterator<? extends TopComponent> it = components.iterator(); it.hasNext() && !equals(mn);) {
          tc = it.next();
          mn = tc.getLookup().lookup(MapNode.class); // this node's map
        }
        if (tc == null || !equals(mn)) {
            // The new window is added to this node's content so the next open finds and reuses it
            // instead of creating another.
            tc = TopComponentFinder.create(this);
            content.add(tc);
            tc.setDisplayName(getDisplayName());
        }
        tc.open();
        tc.requestActive();
    }
}
