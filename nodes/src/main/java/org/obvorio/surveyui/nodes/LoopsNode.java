/*
 * Folder node that groups all loops of a project, labelled with their count, e.g. "Loops (3)" for
 * three loops. Its lookup stacks the project node's lookup over its own content of the project
 * node and itself. When the project fires "loops", a debounced background task replaces the whole
 * children object and recounts the label.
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
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

/**
 * Top node in loops tree. All loops of the project are contained in this node.
 */
public class LoopsNode extends AbstractNode implements PropertyChangeListener, Runnable {

    private static final String FOLDER_ICON_PATH = "org/obvorio/theme/icons/Folder-Edit.png";
    private final InstanceContent content;
    private static final RequestProcessor processor = new RequestProcessor(Project.class);
    private final RequestProcessor.Task recalcTask = processor.create(this);

    public LoopsNode(ProjectNode projectNode) {
        this(projectNode, new InstanceContent());
    }

    private LoopsNode(ProjectNode projectNode, final InstanceContent content) {
        super(Children.LEAF, new ProxyLookup(
                new Lookup[]{projectNode.getLookup(), new AbstractLookup(content)}));

        // Puts the project node in this node's own content so run() can look it up later without
        // holding a field.
        content.set(Arrays.asList(new AbstractNode[]{projectNode, this}), null);

        this.content = content;

        Project project = projectNode.getLookup().lookup(Project.class);
        this.setChildren(new LoopsChildren(projectNode));
        setDisplayName("Loops (" + project.getLoops().size() + ")");
        setIconBaseWithExtension(FOLDER_ICON_PATH);
        project.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, project));
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (!e.getPropertyName().equals("loops")) {
            return;
        }
        // Events other than "loops" never reach this, and repeated "loops" events within 200 ms
        // collapse into one run().
        recalcTask.schedule(200);
    }

    public Action[] getActions(boolean popup) {
        return ActionsListBuilderProvider.build(this);
    }

    public void run() {
        ProjectNode projectNode = getLookup().lookup(ProjectNode.class);
        Project project = getLookup().lookup(Project.class);
        // Builds a fresh LoopsChildren, so every loop node is recreated rather than reused. The
        // previous children keep only weak listeners on the project.
        setChildren(new LoopsChildren(projectNode));
        setDisplayName("Loops (" + project.getLoops().size() + ")");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("loopsProcessing");
    }
}
