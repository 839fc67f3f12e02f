/*
 * Folder node listing a project's maps, labelled with their count, for example "Maps (3)" for
 * three maps. Its lookup is the project node's lookup plus its own content holding the project
 * node and itself. Any event from the maps collection's change support, which it watches weakly,
 * replaces the children with a fresh MapsChildren and recomputes the count.
 */
package org.obvorio.surveyui.nodes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.Action;

import org.obvorio.surveyapi.Project;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

public class MapsNode extends AbstractNode implements PropertyChangeListener {

    private static final String FOLDER_ICON_PATH = "org/obvorio/theme/icons/Search.png";
    private final InstanceContent content;

    public MapsNode(ProjectNode projectNode) {
        this(projectNode, new InstanceContent());
    }

    private MapsNode(ProjectNode projectNode, InstanceContent content) {
        super(Children.LEAF, new ProxyLookup(new Lookup[]{projectNode.getLookup(),
                    new AbstractLookup(content)}));
        // Placing the project node here as well lets propertyChange find it through getLookup.
        content.set(Arrays.asList(new AbstractNode[]{projectNode, this}), null);
        this.content = content;
        Project project = projectNode.getLookup().lookup(Project.class);
        setChildren(new MapsChildren(projectNode));
        setDisplayName("Maps (" + project.getMaps().size() + ")");
        setIconBaseWithExtension(FOLDER_ICON_PATH);
        project.getMaps().getChangeSupport().addPropertyChangeListener(
            WeakListeners.propertyChange(this, project.getMaps()));
    }

    public void propertyChange(PropertyChangeEvent e) {
        ProjectNode projectNode = getLookup().lookup(ProjectNode.class);
        Project project = getLookup().lookup(Project.class);
        // A new MapsChildren is built rather than refreshing the old one, and the label shows the
        // size at the moment of the event.
        setChildren(new MapsChildren(projectNode));
        setDisplayName("Maps (" + project.getMaps().size() + ")");
    }

    public Action[] getActions(boolean popup) {
        return ActionsListBuilderProvider.build(this);
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("maps");
    }
}
