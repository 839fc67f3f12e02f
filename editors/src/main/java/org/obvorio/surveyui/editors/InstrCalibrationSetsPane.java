package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

import org.obvorio.surveyui.nodes.InstrumentNode;
import org.openide.actions.DeleteAction;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

/**
 * Table of the calibration sets of the instrument selected in the instruments window. The sets
 * are the children of the instrument's node, so the table follows their addition, deletion and
 * edits. The pane has an explorer manager of its own, rooted at the instrument, because a view
 * binds to its nearest manager, and a lookup of its own, so that Delete, from a set's popup or
 * the key, acts on the sets selected here rather than on the window's selection.
 */
public class InstrCalibrationSetsPane extends JPanel implements ExplorerManager.Provider,
        Lookup.Provider, PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    private final ExplorerManager shared = InstrumentsTopComponent.getDefault().getExplorerManager();
    private final ExplorerManager mgr = new ExplorerManager();
    private final OutlineView view;
    private final Lookup lookup;
    private InstrumentNode instrumentNode;

    public InstrCalibrationSetsPane() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(text("title")));
        view = new OutlineView();
        view.getOutline().setRootVisible(false);
        view.addPropertyColumn("startReading", text("startReading"), text("startReading.desc"));
        view.addPropertyColumn("value", text("value"), text("value.desc"));
        view.addPropertyColumn("factor", text("factor"), text("factor.desc"));
        TableColumnModel model = view.getOutline().getColumnModel();
        // The tree column only repeats the start reading.
        model.removeColumn(model.getColumn(0));
        String[] patterns = {"0.00", "0.000", "0.00000"};
        for (int i = 0; i < patterns.length; i++) {
            model.getColumn(i).setCellRenderer(new FormatCellRenderer(patterns[i]));
            model.getColumn(i).setCellEditor(new FormatCellEditor(patterns[i]));
        }
        view.setPreferredSize(new Dimension(300, 120));
        add(view, BorderLayout.CENTER);
        mgr.setRootContext(new AbstractNode(Children.LEAF));
        Object delete = SystemAction.get(DeleteAction.class).getActionMapKey();
        getActionMap().put(delete, ExplorerUtils.actionDelete(mgr, true));
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), delete);
        lookup = ExplorerUtils.createLookup(mgr, getActionMap());
        shared.addPropertyChangeListener(this);
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return mgr;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(ExplorerManager.PROP_SELECTED_NODES)
                || evt.getPropertyName().equals(ExplorerManager.PROP_ROOT_CONTEXT)) {
            showInstrument();
        }
    }

    /**
     * Shows the instrument selected in the window. With any other selection the instrument shown
     * stays while it is still in the window's tree.
     */
    private void showInstrument() {
        Node[] selected = shared.getSelectedNodes();
        InstrumentNode in = null;
        if (selected.length > 0 && selected[0] instanceof InstrumentNode) {
            in = (InstrumentNode) selected[0];
        } else if (instrumentNode != null && instrumentNode.getParentNode() == shared.getRootContext()) {
            in = instrumentNode;
        }
        if (in != instrumentNode) {
            instrumentNode = in;
            mgr.setRootContext(in != null ? in : new AbstractNode(Children.LEAF));
        }
    }

    private static String text(String key) {
        return NbBundle.getMessage(InstrCalibrationSetsPane.class, "InstrCalibrationSetsPane." + key);
    }
}
