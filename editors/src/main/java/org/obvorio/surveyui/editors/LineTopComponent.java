/*
 * Builds an editable table window for one line node. The outline view lists the line's child
 * nodes, with one property column per station field; each column gets a FormatCellRenderer and
 * FormatCellEditor with its own format. Editors of the editable columns report back to this window
 * through editingStopped, which turns a changed cell into a TableUndoableEdit on the window's own
 * undo manager. The window's lookup merges the explorer selection and action map with a content
 * holding the window itself. It listens weakly to the owning project node and passes a "destroy"
 * event on to the line node. In the constructor, propMap is filled while the columns are added and
 * only then read to find column indexes.
 */
package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;
import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPList;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.obvorio.surveyui.nodes.LineNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.obvorio.theme.Colors;
import org.openide.actions.DeleteAction;
import org.openide.awt.UndoRedo;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.OutlineView;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.TopComponent;

/**
 * Editable table of the stations of one line. Only edits made through the listened cell editors
 * are recorded for undo.
 */
public class LineTopComponent extends CloneableTopComponent implements ExplorerManager.Provider, PropertyChangeListener,
        CellEditorListener {

    private static LineTopComponent instance;
    /**
     * Holds this window, so anything searching the window's lookup for a LineTopComponent finds
     * it.
     */
    private final InstanceContent content = new InstanceContent();
    /**
     * Private to this window; its root is the line node and its selection feeds the lookup and the
     * delete action.
     */
    private final ExplorerManager mgr = new ExplorerManager();
    private LineNode node;
    private OutlineView linePane;
    /**
     * One undo history per window, fed only by editingStopped and exposed through getUndoRedo.
     */
    private UndoRedo.Manager undoRedoManager;

    public LineTopComponent(LineNode lineNode) {
        undoRedoManager = new UndoRedo.Manager();
        this.node = lineNode;
        // Holds the property columns in the order they are added. Column 0 is the tree column, so
        // a property's column index is its position here plus one.
        FSPList<String> propMap = new FSPList<String>();
        setLayout(new BorderLayout());

        ActionMap map = this.getActionMap();
        // The line node's lookup must hold a Project, since isLock and getTerrainCorrections are
        // called on it without a null check.
        Project project = node.getLookup().lookup(Project.class);
        // Copy, paste and delete are bound only under this condition. Otherwise those keys do
        // nothing in this window.
        if (Licenses.isValid(1) && !project.isLock()) {
            // The Swing TransferHandler copy and paste actions, wrapped in TransferContextAction,
            // are stored under the standard clipboard keys of the action map.
            map.put("copy-to-clipboard", new TransferContextAction(TransferHandler.getCopyAction()));
            map.put("paste-from-clipboard", new TransferContextAction(TransferHandler.getPasteAction()));
            CallbackSystemAction globalDeleteAction = SystemAction.get(DeleteAction.class);
            Object deleteActionKey = globalDeleteAction.getActionMapKey();
            map.put(deleteActionKey, ExplorerUtils.actionDelete(mgr, true));
        }
        // The explorer lookup publishes the nodes selected in mgr and the action map built above.
        Lookup l1 = ExplorerUtils.createLookup(mgr, map);
        Lookup l2 = new AbstractLookup(content);
        // The window is added to the content before the lookup is associated, so it is present as
        // soon as the lookup is in use.
        content.add(this);
        // Merges the explorer lookup (selected nodes, action map) with a lookup that holds this
        // window.
        ProxyLookup l = new ProxyLookup(new Lookup[]{l1, l2});
        associateLookup(l);

        // Set before the view is created and added, so the view shows this line node's children
        // from the start.
        mgr.setRootContext(lineNode);

        // The static field keeps the most recently constructed line window.
        instance = this;

        // This header names the tree column, which is column 0.
        linePane = new OutlineView("Station/reading");
        add(linePane, BorderLayout.CENTER);

        // With the root hidden, each row is a child of the line node rather than the line itself.
        linePane.getOutline().setRootVisible(false);
        // Lets single cells be selected instead of whole rows only.
        linePane.getOutline().setCellSelectionEnabled(true);

        linePane.addPropertyColumn("name",
                NbBundle.getMessage(Station.class, "stName_name"),
                NbBundle.getMessage(Station.class, "stName_desc"));
        // Each addPropertyColumn call must be followed by the matching propMap.add in the same
        // order; a mismatch shifts every index computed below.
        propMap.add("name");
        // isGravityBase exists only under this condition, so every later column shifts. For
        // example, baseGravity is column 3 with it and column 2 without it. This is why indexes
        // are looked up instead of fixed.
        if (Licenses.isValid(1) && !project.isLock()) {
            linePane.addPropertyColumn("isGravityBase",
                    NbBundle.getMessage(Station.class, "stIsGravityBase_name"),
                    NbBundle.getMessage(Station.class, "stIsGravityBase_desc"));
            propMap.add("isGravityBase");
        }
        linePane.addPropertyColumn("baseGravity",
                NbBundle.getMessage(Station.class, "stBaseGravity_name"),
                NbBundle.getMessage(Station.class, "stBaseGravity_desc"));
        propMap.add("baseGravity");
        linePane.addPropertyColumn("latitude",
                NbBundle.getMessage(Station.class, "stLat_name"),
                NbBundle.getMessage(Station.class, "stLat_desc"));
        propMap.add("latitude");
        linePane.addPropertyColumn("longitude",
                NbBundle.getMessage(Station.class, "stLon_name"),
                NbBundle.getMessage(Station.class, "stLon_desc"));
        propMap.add("longitude");
        linePane.addPropertyColumn("elevation",
                NbBundle.getMessage(Station.class, "stAlt_name"),
                NbBundle.getMessage(Station.class, "stAlt_desc"));
        propMap.add("elevation");
        linePane.addPropertyColumn("picketHeight",
                NbBundle.getMessage(Station.class, "stPicketHeight_name"),
                NbBundle.getMessage(Station.class, "stPicketHeight_desc"));
        propMap.add("picketHeight");
        linePane.addPropertyColumn("gravity",
                NbBundle.getMessage(Station.class, "grGravity_name"),
                NbBundle.getMessage(Station.class, "grGravity_desc"));
        propMap.add("gravity");
        linePane.addPropertyColumn("absGravity",
                NbBundle.getMessage(Station.class, "stAbsGravity_name"),
                NbBundle.getMessage(Station.class, "stAbsGravity_desc"));
        propMap.add("absGravity");
        linePane.addPropertyColumn("sd",
                NbBundle.getMessage(Station.class, "stSd_name"),
                NbBundle.getMessage(Station.class, "stSd_desc"));
        propMap.add("sd");
        linePane.addPropertyColumn("maxError",
                NbBundle.getMessage(Station.class, "stMaxError_name"),
                NbBundle.getMessage(Station.class, "stMaxError_desc"));
        propMap.add("maxError");
        linePane.addPropertyColumn("terrainCorrection",
                NbBundle.getMessage(Station.class, "stTerrainCorrection_name"),
                NbBundle.getMessage(Station.class, "stTerrainCorrection_desc"));
        propMap.add("terrainCorrection");
        linePane.addPropertyColumn("description",
                NbBundle.getMessage(Station.class, "stDescription_name"),
                NbBundle.getMessage(Station.class, "stDescription_desc"));
        propMap.add("description");

        // With the conditional column present, the model has 14 columns, from 0 for the tree
        // column to 13 for description; without it there are 13.
        TableColumnModel model = linePane.getOutline().getColumnModel();
        // The width applies to the tree column.
        model.getColumn(0).setPreferredWidth(135);

        TableCellRenderer renderer = new FormatCellRenderer("CENTER");
        // indexOf("name") is 0, so the name column is model column 1 in both cases.
        model.getColumn(propMap.indexOf("name") + 1).setCellRenderer(renderer);
        TableCellEditor editor = new FormatCellEditor("CENTER");
        // The string given to these classes is either a number pattern such as 0.000 or an
        // alignment word such as CENTER or LEFT.
        model.getColumn(propMap.indexOf("name") + 1).setCellEditor(editor);
        // The editor holds this window only weakly, so registering does not keep the window
        // reachable.
        model.getColumn(propMap.indexOf("name") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));
        // This condition must match the one that added the column. Otherwise indexOf returns -1
        // and the renderer lands on the tree column 0.
        if (Licenses.isValid(1) && !project.isLock()) {
            renderer = new FormatCellRenderer("CENTER");
            // Here indexOf returns 1, so the renderer goes on column 2.
            model.getColumn(propMap.indexOf("isGravityBase") + 1).setCellRenderer(renderer);
            model.getColumn(propMap.indexOf("isGravityBase") + 1).setPreferredWidth(50);
        }

        // A new renderer and editor are made for each column, so every listener registration below
        // is attached to its own editor object.
        renderer = new FormatCellRenderer("0.000");
        model.getColumn(propMap.indexOf("baseGravity") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.000");
        model.getColumn(propMap.indexOf("baseGravity") + 1).setCellEditor(editor);
        model.getColumn(propMap.indexOf("baseGravity") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));

        // Eight decimals for coordinates; a latitude of 12.3456789 is shown as 12.34567890.
        renderer = new FormatCellRenderer("0.00000000");
        model.getColumn(propMap.indexOf("latitude") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.00000000");
        model.getColumn(propMap.indexOf("latitude") + 1).setCellEditor(editor);
        model.getColumn(propMap.indexOf("latitude") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));

        renderer = new FormatCellRenderer("0.00000000");
        model.getColumn(propMap.indexOf("longitude") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.00000000");
        model.getColumn(propMap.indexOf("longitude") + 1).setCellEditor(editor);
        model.getColumn(propMap.indexOf("longitude") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));

        // Three decimals for elevation and picket height; a value of 1.5 is shown as 1.500.
        renderer = new FormatCellRenderer("0.000");
        model.getColumn(propMap.indexOf("elevation") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.000");
        model.getColumn(propMap.indexOf("elevation") + 1).setCellEditor(editor);
        model.getColumn(propMap.indexOf("elevation") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));

        renderer = new FormatCellRenderer("0.000");
        model.getColumn(propMap.indexOf("picketHeight") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.000");
        model.getColumn(propMap.indexOf("picketHeight") + 1).setCellEditor(editor);
        model.getColumn(propMap.indexOf("picketHeight") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));

        // The gray, read-only-formatted computed columns get no editor listener, so they never
        // create undo steps.
        renderer = new FormatCellRenderer("0.000", Colors.TABLE_GRAY_BACKGROUND.intValue());
        // Gravity, absolute gravity, sd, maxError and terrain correction share the gray
        // background.
        model.getColumn(propMap.indexOf("gravity") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.000", false);
        model.getColumn(propMap.indexOf("gravity") + 1).setCellEditor(editor);

        renderer = new FormatCellRenderer("0.000", Colors.TABLE_GRAY_BACKGROUND.intValue());
        model.getColumn(propMap.indexOf("absGravity") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.000", false);
        model.getColumn(propMap.indexOf("absGravity") + 1).setCellEditor(editor);

        // Standard deviation and maximum error use four decimals, for example 0.0123 becomes
        // 0.0123 and 0.01 becomes 0.0100.
        renderer = new FormatCellRenderer("0.0000", Colors.TABLE_GRAY_BACKGROUND.intValue());
        model.getColumn(propMap.indexOf("sd") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.0000", false);
        model.getColumn(propMap.indexOf("sd") + 1).setCellEditor(editor);

        renderer = new FormatCellRenderer("0.0000", Colors.TABLE_GRAY_BACKGROUND.intValue());
        model.getColumn(propMap.indexOf("maxError") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("0.0000", false);
        model.getColumn(propMap.indexOf("maxError") + 1).setCellEditor(editor);

        renderer = new FormatCellRenderer("0.000", Colors.TABLE_GRAY_BACKGROUND.intValue());
        model.getColumn(propMap.indexOf("terrainCorrection") + 1).setCellRenderer(renderer);
        // The second argument is true only when the project's terrain-correction setting equals 3.
        editor = new FormatCellEditor("0.000", (project.getTerrainCorrections() == 3));
        // Unlike the other gray columns, terrain correction does register this window as a
        // listener, so its committed edits can be undone.
        model.getColumn(propMap.indexOf("terrainCorrection") + 1).setCellEditor(editor);
        model.getColumn(propMap.indexOf("terrainCorrection") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));

        // Description is the only column using LEFT for both renderer and editor.
        renderer = new FormatCellRenderer("LEFT");
        model.getColumn(propMap.indexOf("description") + 1).setCellRenderer(renderer);
        editor = new FormatCellEditor("LEFT");
        model.getColumn(propMap.indexOf("description") + 1).setCellEditor(editor);
        model.getColumn(propMap.indexOf("description") + 1).getCellEditor().addCellEditorListener(
                WeakListeners.create(CellEditorListener.class, this, linePane));

        // With auto-resize off, the preferred widths set above are kept and the table scrolls
        // horizontally.
        linePane.getOutline().setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // Installed on the view that the copy and paste actions above work with.
        linePane.setTransferHandler(new OutlineViewTransferHandler(linePane));

        // The line node's grandparent must be a ProjectNode; any other type throws
        // ClassCastException here.
        ProjectNode pn = (ProjectNode) lineNode.getParentNode().getParentNode();
        // The listener is weak, so the project node does not keep this window alive.
        pn.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, pn.getChangeSupport()));
    }

    @Override
    public Image getIcon() {
        // The tab icon is taken from the line node at color 16x16 size, so it follows the node's
        // own icon.
        return node.getIcon(BeanInfo.ICON_COLOR_16x16);
    }

    @Override
    protected String preferredID() {
        // ID under which the window system stores this window.
        return "LineWindow";
    }

    @Override
    protected void componentActivated() {
    }

    @Override
    protected void componentDeactivated() {
    }

    @Override
    public String getDisplayName() {
        // The super value stays null until a display name is set; a line node named A7 then gives
        // "Line A7".
        String displayName = super.getDisplayName();
        if (displayName == null) {
            displayName = "Line " + node.getDisplayName();
        }
        return displayName;
    }

    @Override
    public int getPersistenceType() {
        // The window is stored across sessions only if it is open at shutdown.
        return TopComponent.PERSISTENCE_ONLY_OPENED;
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return mgr;
    }

    /**
     * Called through the weak listener registered on the project node's change support at the end
     * of the constructor; every property name other than "destroy" is ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // A project "destroy" is forwarded to the line node, with this window as the new value.
        if (evt.getPropertyName().equals("destroy")) {
            node.propertyChange(new PropertyChangeEvent(this, "destroy", null, this));
        }
    }

    OutlineView getOutlineView() {
        // Returns the view built in the constructor, the one all listened editors belong to.
        return linePane;
    }

    /**
     * Called when a listened editor commits a value, after editing of a cell ends.
     */
    public void editingStopped(ChangeEvent e) {
        // Only FormatCellEditors are registered with this listener, so the cast holds.
        FormatCellEditor ed = (FormatCellEditor) e.getSource();
        // Stopping an edit with unchanged text records no undo step.
        if (!((JTextField) ed.component).getText().equals(ed.text)) {
            // ed.text holds the text at the start of the edit; with ed.text 1.000 and typed 1.250
            // an edit is recorded, while retyping 1.000 records none.
            TableUndoableEdit edit = new TableUndoableEdit(ed, linePane);
            // The event's source is this window; the manager adds the edit to the history that
            // getUndoRedo hands out.
            undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
        }
    }

    @Override
    public UndoRedo getUndoRedo() {
        // The same manager is returned on every call, so undo and redo follow all edits made in
        // this window.
        return undoRedoManager;
    }

    /**
     * A canceled edit keeps the previous value, so nothing is added to the undo history.
     */
    public void editingCanceled(ChangeEvent e) {
    }

    @Override
    public HelpCtx getHelpCtx() {
        // Help ID shown when help is requested for this window.
        return new HelpCtx("stationsProcessing-line-window");
    }
}
