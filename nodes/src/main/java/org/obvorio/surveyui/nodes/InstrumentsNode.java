/*
 * Shows the project's instruments as a folder node whose children come from InstrumentsChildren.
 * Its lookup adds the project node and itself on top of the project node's lookup. A weak listener
 * on the project keeps the instrument count in the display name current.
 */
package org.obvorio.surveyui.nodes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

import org.obvorio.surveyapi.Project;
import org.openide.nodes.AbstractNode;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

public class InstrumentsNode extends AbstractNode implements PropertyChangeListener {

    private final InstanceContent content;
    private static final String FOLDER_ICON_PATH = "org/obvorio/theme/icons/Folder.png";

    public InstrumentsNode(ProjectNode pn) {
        this(pn, new InstanceContent());
    }

    private InstrumentsNode(ProjectNode pn, InstanceContent theContent) {
        super(new InstrumentsChildren(pn),
                new ProxyLookup(pn.getLookup(),
                new AbstractLookup(theContent)));
        Project project = pn.getLookup().lookup(Project.class);
        theContent.add(pn);
        theContent.add(this);
        content = theContent;
        // For example, with three instruments the name is "Instruments (3)".
        setDisplayName("Instruments (" + project.getInstruments().getInstruments().size() + ")");
// Set node icon
        setIconBaseWithExtension(FOLDER_ICON_PATH);
// Listen to instruments changes
        project.getChangeSupport().addPropertyChangeListener(
                WeakListeners.propertyChange(this, project));
    }

    @Override
    public Action[] getActions(boolean popup) {
// Return default actions
        return ActionsListBuilderProvider.build(this);
    }

    /**
     * Nothing opens if the finder returns no component. Otherwise the component is shown and given
     * focus.
     */
    public void open() {
        TopComponent tc = TopComponentFinder.create(this);
        if (tc == null) {
            return;
        }
        tc.open();
        tc.requestActive();
    }

    /**
     * The count is rewritten after every project event, whatever its name.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        Project project = getLookup().lookup(Project.class);
        if (evt.getPropertyName().equals("instruments")) {
            ProjectNode projectNode = getLookup().lookup(ProjectNode.class);
        }
        setDisplayName("Instruments (" + project.getInstruments().getInstruments().size() + ")");
    }
}
