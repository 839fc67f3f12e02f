/*
 * Shows the instruments of the project whose instruments node is selected in the projects window,
 * as a table of instrument properties. While the panel is displayed, it listens to that window's
 * lookup for InstrumentsNode instances, and each change rebuilds the view through updateRootNode.
 * The table columns come from the first property set of a temporary InstrumentNode built around a
 * new Instrument. The explorer manager belongs to InstrumentsTopComponent, so root changes made
 * here drive the nodes that window exposes and deletes.
 */
package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.IntrospectionException;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.InstrumentNode;
import org.obvorio.surveyui.nodes.InstrumentsNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;

public class InstrumentsPane extends JPanel implements LookupListener {

    private static final long serialVersionUID = 1L;
    private OutlineView view;
    /**
     * Columns for the table; keeps its last value between updates, so once set it stays non-null.
     */
    private Node.Property[] properties;
    /* used in hierarchies to manage child selection and activated nodes */
    private ExplorerManager mgr =
            InstrumentsTopComponent.getDefault().getExplorerManager();
    /**
     * Live lookup result; non-null only between addNotify and removeNotify, and updateRootNode
     * relies on that.
     */
    private Lookup.Result selectedNodes;

    public InstrumentsPane() {
        setLayout(new BorderLayout());

        // Get OutlineView to show data in table
        view = new OutlineView();
        // Hides the placeholder root so that an empty root shows an empty table.
        view.getOutline().setRootVisible(false);

        // Add OutlineView to the panel
        add(view, BorderLayout.CENTER);

        // Use the SansSerif font on Windows
        if (Utilities.isWindows()) {
            view.getViewport().getView().setFont(new Font("SansSerif", Font.PLAIN, 12));
        }
        // Starts on an empty leaf root until a project's instruments node is selected.
        mgr.setRootContext(new AbstractNode(Children.LEAF));
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Lookup.Provider provider = ProjectsTopComponent.getDefault();
        // Without a provider the pane stays on the empty root and never listens.
        if (provider != null) {
            selectedNodes = provider.getLookup().lookup(new Lookup.Template(InstrumentsNode.class));
            selectedNodes.addLookupListener(this);
            // Initial sync, since the listener reports only later changes.
            updateRootNode();
        }
    }

    @Override
    public void removeNotify() {
        if (selectedNodes != null) {
            selectedNodes.removeLookupListener(this);
            selectedNodes = null;
        }
        super.removeNotify();
    }

    private void updateRootNode() {
        Collection<? extends InstrumentsNode> instrumentsNodes = selectedNodes.allInstances();
        // Only the first selected InstrumentsNode is shown; none selected means the empty root.
        InstrumentsNode n = instrumentsNodes.isEmpty() ? null : instrumentsNodes.iterator().next();
        if (n != null) {
            ProjectNode pn = n.getLookup().lookup(ProjectNode.class);
            InstrumentNode in = null;
            // The new Instrument is only a template for learning the column properties; this node
            // is never displayed.
            try {
                in = new InstrumentNode(pn, new Instrument());
            } catch (IntrospectionException ex) {
                Exceptions.printStackTrace(ex);
            }
            if (in != null) {
                Node.PropertySet[] sets = in.getPropertySets();
                // Only the first property set supplies the columns.
                properties = sets[0].getProperties();
            }
            if (properties != null) {
                mgr.setRootContext(n);
                Project project = n.getLookup().lookup(Project.class);
                // The parent is the InstrumentsTopComponent that added this pane, so the title
                // becomes, for example, "Instruments - North Site".
                TopComponent tc = (TopComponent) this.getParent();
                tc.setDisplayName("Instruments - " + project.getName());
                if (properties != null) {
                    view.setProperties(properties);
                }
                TableColumnModel model = view.getOutline().getColumnModel();
                // Drops the node column that OutlineView puts first, so index 0 then names the
                // first property column, which gets the centred renderer and editor.
                model.removeColumn(model.getColumn(0));
                TableCellRenderer cr = new FormatCellRenderer("CENTER");
                model.getColumn(0).setCellRenderer(cr);
                TableCellEditor ce = new FormatCellEditor("CENTER");
                model.getColumn(0).setCellEditor(ce);
            } else {
                mgr.setRootContext(new AbstractNode(Children.LEAF));
                TopComponent tc = (TopComponent) this.getParent();
                tc.setDisplayName("Instruments");
            }
        } else {
            // With no selection, shows the empty root and the plain title.
            mgr.setRootContext(new AbstractNode(Children.LEAF));
            TopComponent tc = (TopComponent) this.getParent();
            tc.setDisplayName("Instruments");
        }
    }

    /**
     * Called by the lookup whenever the set of selected InstrumentsNode instances changes.
     */
    public void resultChanged(LookupEvent ev) {
        updateRootNode();
    }
}
