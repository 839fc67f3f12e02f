/*
 * Shows the gravity readings of one loop node as an editable OutlineView table inside a cloneable
 * NetBeans window. The constructor fills the action map, adds the reading property columns in a
 * fixed order and records the same names in propMap, so each column's renderer and editor are
 * found at the name's index plus one, because model column 0 is the tree column. Every text cell
 * editor reports to editingStopped, which turns a changed value into a TableUndoableEdit on this
 * window's own undo manager. A "destroy" event from the project node is passed on to the loop node
 * through propertyChange.
 */
package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultEditorKit;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPList;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.LoopNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.obvorio.theme.Colors;
import org.netbeans.swing.outline.Outline;
import org.openide.actions.DeleteAction;
import org.openide.awt.UndoRedo;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.OutlineView;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.CloneableTopComponent;

public class LoopTopComponent extends CloneableTopComponent 
implements ExplorerManager.Provider, PropertyChangeListener, CellEditorListener {  
  
  /**
   * Root context is the loop node; its selection plus the action map make up the window's lookup.
   */
  private final ExplorerManager mgr = new ExplorerManager();
  private OutlineView loopPane;
  private LoopNode node;
  /**
   * Filled only by editingStopped and handed to the platform through getUndoRedo.
   */
  private UndoRedo.Manager undoRedoManager = new UndoRedo.Manager();
    
  /**
   * The node's lookup must hold a Project and a Loop, and the node must sit two levels below a
   * ProjectNode, or construction fails with an exception.
   */
  public LoopTopComponent(LoopNode loopNode) {
    setLayout(new BorderLayout());

    ActionMap map = getActionMap();
    
    FSPList<String> propMap = new FSPList();
    
    Project project = 
      loopNode.getLookup().lookup(Project.class);
    // Copy, paste and delete handlers are registered only while Licenses.isValid(1) holds and the
    // project is not locked; otherwise the window offers none of the three.
    if(Licenses.isValid(1) && !project.isLock()) { //associate the right actions
      map.put(DefaultEditorKit.copyAction, new TransferContextAction(TransferHandler.getCopyAction()));
      map.put(DefaultEditorKit.pasteAction, new TransferContextAction(TransferHandler.getPasteAction()));
      CallbackSystemAction globalDeleteAction = SystemAction.get(DeleteAction.class);
      Object deleteActionKey = globalDeleteAction.getActionMapKey();
      map.put(deleteActionKey, ExplorerUtils.actionDelete(mgr, true));
    }       
    // Built after the map is filled, so the global copy, paste and delete actions find the
    // handlers put in above.
    associateLookup(ExplorerUtils.createLookup(mgr, map));
        
    mgr.setRootContext(loopNode);
    
    node = loopNode;
    
    // The tree column titled "Reading" is model column 0.
    loopPane = new OutlineView("Reading");
    Outline outline = loopPane.getOutline();
    Loop loop = loopNode.getLookup().lookup(Loop.class);
    // Set when the loop's instrument type name contains "CG-"; such loops get a gray background on
    // the date/time and reading columns and editors built with false, the same flag the gray
    // observedGravity, gravity and residuum columns use.
    boolean imported = false;
    // The instrument is looked up by the loop's instrument key, and a missing entry makes this
    // line throw.
    if(project.getInstruments().getInstruments().get(loop.getInstrument()).getTypeName().contains("CG-")) {
      imported = true;
    }
    
    //Property columns order is here
    loopPane.addPropertyColumn("localDatetime", NbBundle.getMessage(GravityReading.class, "grDatetime_name"),
                                 NbBundle.getMessage(GravityReading.class, "grDatetime_desc")); //NOI18N
    // Each propMap.add must directly follow its addPropertyColumn, or every later index shifts.
    // Example: with the license valid and the project unlocked, "enabled" has index 1 and is model
    // column 2, and "line" is column 3; otherwise "line" moves to index 1, which is column 2.
    propMap.add("localDateTime");
    // Same condition as the action map; the "enabled" column exists only when copy, paste and
    // delete are offered.
    if(Licenses.isValid(1) && !project.isLock()) {
      loopPane.addPropertyColumn("enabled", NbBundle.getMessage(GravityReading.class, "grEnabled_name"),
                               NbBundle.getMessage(GravityReading.class, "grEnabled_desc")); //NOI18N
      propMap.add("enabled");
    }
      loopPane.addPropertyColumn("line", NbBundle.getMessage(GravityReading.class, "grLine_name"),
                               NbBundle.getMessage(GravityReading.class, "grLine_desc")); //NOI18N
    propMap.add("line");
    loopPane.addPropertyColumn("station", NbBundle.getMessage(GravityReading.class, "grStation_name"),
                             NbBundle.getMessage(GravityReading.class, "grStation_desc")); //NOI18N
    propMap.add("station");
    loopPane.addPropertyColumn("reading", NbBundle.getMessage(GravityReading.class, "grReading_name"),
                             NbBundle.getMessage(GravityReading.class, "grReading_desc")); //NOI18N
    propMap.add("reading");
    loopPane.addPropertyColumn("instrHeight", NbBundle.getMessage(GravityReading.class, "grInstrHeight_name"),
                             NbBundle.getMessage(GravityReading.class, "grInstrHeight_desc")); //NOI18N
    propMap.add("instrHeight");
    loopPane.addPropertyColumn("tidalCorr", NbBundle.getMessage(GravityReading.class, "grTidalCorr_name"),
                             NbBundle.getMessage(GravityReading.class, "grTidalCorr_desc")); //NOI18N
    propMap.add("tidalCorr");
    loopPane.addPropertyColumn("observedGravity",NbBundle.getMessage(GravityReading.class, "grObservedGravity_name"),
                             NbBundle.getMessage(GravityReading.class, "grObservedGravity_desc")); //NOI18N
    propMap.add("observedGravity");
    loopPane.addPropertyColumn("gravity", NbBundle.getMessage(GravityReading.class, "grGravity_name"),
                             NbBundle.getMessage(GravityReading.class, "grGravity_desc")); //NOI18N
    propMap.add("gravity");    
    loopPane.addPropertyColumn("residuum", NbBundle.getMessage(GravityReading.class, "grResiduum_name"),
                             NbBundle.getMessage(GravityReading.class, "grResiduum_desc")); //NOI18N
    propMap.add("residuum");
    loopPane.addPropertyColumn("description", NbBundle.getMessage(GravityReading.class, "grDescription_name"),
                             NbBundle.getMessage(GravityReading.class, "grDescription_desc")); //NOI18N
    propMap.add("description");
    
    // Every lookup below adds 1 to the propMap index to skip the tree column.
    TableColumnModel model = loopPane.getOutline().getColumnModel();
    model.getColumn(0).setPreferredWidth(33);
    
    // Only the time of day is shown, while the editor below works on the full date and time.
    if(!imported)
      model.getColumn(propMap.indexOf("localDateTime")+1).setCellRenderer(new FormatCellRenderer("HH:mm:ss")); //NOI18N
    else 
      model.getColumn(propMap.indexOf("localDateTime")+1).setCellRenderer(new FormatCellRenderer("HH:mm:ss", 
          Colors.TABLE_GRAY_BACKGROUND.intValue()));

    model.getColumn(propMap.indexOf("localDateTime")+1).setCellEditor(new FormatCellEditor("yyyy-MM-dd HH:mm:ss",
        !imported)); //NOI18N
    // The editor holds this window only weakly, so a live editor does not keep a closed window
    // reachable; every column below is registered the same way.
    model.getColumn(propMap.indexOf("localDateTime") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    
    // Must match the guard at the "enabled" column; without it indexOf returns -1 and the code
    // would reach column 0, the tree column.
    if(Licenses.isValid(1) && !project.isLock()) {
      model.getColumn(propMap.indexOf("enabled")+1).setCellRenderer(new FormatCellRenderer("CENTER")); //NOI18N
      model.getColumn(propMap.indexOf("enabled")+1).setPreferredWidth(60);
    }
    
    model.getColumn(propMap.indexOf("line")+1).setCellRenderer(new FormatCellRenderer("CENTER")); //NOI18N
    model.getColumn(propMap.indexOf("line")+1).setCellEditor(new FormatCellEditor("CENTER")); //NOI18N
    model.getColumn(propMap.indexOf("line") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    
    model.getColumn(propMap.indexOf("station")+1).setCellRenderer(new FormatCellRenderer("CENTER")); //NOI18N
    model.getColumn(propMap.indexOf("station")+1).setCellEditor(new FormatCellEditor("CENTER")); //NOI18N
    model.getColumn(propMap.indexOf("station") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    if(!imported)
      model.getColumn(propMap.indexOf("reading")+1).setCellRenderer(new FormatCellRenderer("0.000")); //NOI18N
    else 
      model.getColumn(propMap.indexOf("reading")+1).setCellRenderer(new FormatCellRenderer("0.000",
          Colors.TABLE_GRAY_BACKGROUND.intValue())); //NOI18N
    model.getColumn(propMap.indexOf("reading")+1).setCellEditor(new FormatCellEditor("0.000",
        !imported)); //NOI18N
    model.getColumn(propMap.indexOf("reading") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    model.getColumn(propMap.indexOf("instrHeight")+1).setCellRenderer(new FormatCellRenderer("0.000")); //NOI18N
    model.getColumn(propMap.indexOf("instrHeight")+1).setCellEditor(new FormatCellEditor("0.000")); //NOI18N
    model.getColumn(propMap.indexOf("instrHeight") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    model.getColumn(propMap.indexOf("tidalCorr")+1).setCellRenderer(new FormatCellRenderer("0.000")); //NOI18N
    model.getColumn(propMap.indexOf("tidalCorr")+1).setCellEditor(new FormatCellEditor("0.000")); //NOI18N
    model.getColumn(propMap.indexOf("tidalCorr") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    // observedGravity and gravity are drawn gray with three decimals, and residuum follows with
    // four.
    model.getColumn(propMap.indexOf("observedGravity")+1).setCellRenderer(
        new FormatCellRenderer("0.000", Colors.TABLE_GRAY_BACKGROUND.intValue())); //NOI18N
    model.getColumn(propMap.indexOf("observedGravity")+1).setCellEditor(
        new FormatCellEditor("0.000", false)); //NOI18N
    model.getColumn(propMap.indexOf("observedGravity") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    model.getColumn(propMap.indexOf("gravity")+1).setCellRenderer(
        new FormatCellRenderer("0.000", Colors.TABLE_GRAY_BACKGROUND.intValue())); //NOI18N
    model.getColumn(propMap.indexOf("gravity")+1).setCellEditor(
        new FormatCellEditor("0.000", false)); //NOI18N
    model.getColumn(propMap.indexOf("gravity") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    model.getColumn(propMap.indexOf("residuum")+1).setCellRenderer(
        new FormatCellRenderer("0.0000", Colors.TABLE_GRAY_BACKGROUND.intValue())); //NOI18N
    model.getColumn(propMap.indexOf("residuum")+1).setCellEditor(
        new FormatCellEditor("0.0000", false)); //NOI18N
    model.getColumn(propMap.indexOf("residuum") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    model.getColumn(propMap.indexOf("description")+1).setCellRenderer(new FormatCellRenderer("LEFT")); //NOI18N
    model.getColumn(propMap.indexOf("description")+1).setCellEditor(new FormatCellEditor("LEFT")); //NOI18N
    model.getColumn(propMap.indexOf("description") + 1).getCellEditor().addCellEditorListener(
        WeakListeners.create(CellEditorListener.class, this, loopPane));
    
    //listener on project
    ProjectNode pn = (ProjectNode)node.getParentNode().getParentNode();
    // The project node is the loop node's grandparent. Its "destroy" events reach propertyChange
    // through a weak listener, which leaves the project node's change support once this window is
    // gone.
    pn.getChangeSupport().addPropertyChangeListener(
        WeakListeners.propertyChange(this, pn.getChangeSupport()));
    
    // Columns keep the preferred widths set above, and the table scrolls sideways instead of
    // squeezing them into the viewport.
    outline.setAutoResizeMode(Outline.AUTO_RESIZE_OFF);
    outline.setRootVisible(false);
    // Lets the user select a rectangular block of cells, which OutlineViewTransferHandler copies
    // row by row.
    outline.setCellSelectionEnabled(true);
    
    loopPane.setTransferHandler(new OutlineViewTransferHandler(loopPane));
    
    add(loopPane, BorderLayout.CENTER);

    
  }

  @Override
  protected String preferredID() {
    return "LoopWindow";  //NOI18N
  }

  @Override
  protected void componentActivated() {
    
  }

  @Override
  protected void componentDeactivated() {
  }

  @Override
  public String getDisplayName() {
    String displayName = super.getDisplayName();
    if(displayName == null)
      displayName = "Loop"; //NOI18N
    return displayName;
  }
  
  @Override
  public int getPersistenceType() {
    // The window system stores this window only while it is open.
    return PERSISTENCE_ONLY_OPENED;
  }
  
  
  /** ExplorerManager provider.
   * @return explorer
   */
  @Override
  public ExplorerManager getExplorerManager() {
    return mgr;
  }  
  
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if(evt.getPropertyName().equals("destroy")) {
      // A new event is sent with this window as source and new value, so the loop node learns
      // which window to dispose of.
      node.propertyChange(new PropertyChangeEvent(this, "destroy", null, this));
    }
  }
  
  OutlineView getOutlineView() {
    return loopPane;
  }  
  
  
  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx("GravityLoopStructure"); //NOI18N
  }

  @Override
  public void editingStopped(ChangeEvent e) {
    {
      // The cast holds because every editor registered in the constructor is a FormatCellEditor.
      // Its text field is compared with ed.text, and an edit is recorded only when they differ, so
      // stopping an edit without a change adds nothing to the undo history.
      final FormatCellEditor ed = (FormatCellEditor)e.getSource();
      if(!((JTextField)ed.component).getText().equals(ed.text)) {
          TableUndoableEdit edit = 
              new TableUndoableEdit(ed, loopPane);
        undoRedoManager.undoableEditHappened(
            new UndoableEditEvent(this, edit));
      }
    }
  }

  @Override
  public UndoRedo getUndoRedo() {
    return undoRedoManager;
  }
  
  /**
   * A cancelled edit leaves the model unchanged, so nothing is added to the undo history.
   */
  @Override
  public void editingCanceled(ChangeEvent e) {}
  
}
