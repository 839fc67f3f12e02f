/*
 * Shows every open project as a tree in the explorer mode and is held as a single window through
 * getDefault. It also listens to the main frame: the license is checked each time the frame opens
 * or is activated, and closing the frame goes through canClose. canClose asks whether to save each
 * modified project and reports the outcome through Installer.setCanClose. The project list is
 * static and is shared through getProjects.
 */
package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.ActionMap;

import org.obvorio.license.Licenses;
import org.obvorio.surveyui.nodes.ProjectSaveCookie;
import org.obvorio.surveyui.nodes.ProjectsChildren;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.DeleteAction;
import org.openide.cookies.SaveCookie;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Projects tree top component
 *
 */
public class ProjectsTopComponent extends TopComponent implements ExplorerManager.Provider,
    WindowListener {
  private static final long serialVersionUID = 1L;
  private final ExplorerManager manager = new ExplorerManager();
  /**
   * Set both by getDefault and by the constructor, so a window built directly also becomes the
   * default one.
   */
  private static ProjectsTopComponent instance;
  /**
   * Static, so each new window replaces the list every caller of getProjects sees.
   */
  private static ProjectsChildren projectsNodes;
  
  public ProjectsTopComponent() {
    ActionMap map = getActionMap();
    CallbackSystemAction globalDeleteAction = SystemAction.get(DeleteAction.class);
    Object deleteActionKey = globalDeleteAction.getActionMapKey();
    map.put(deleteActionKey, ExplorerUtils.actionDelete(manager, true));        
    associateLookup(ExplorerUtils.createLookup(manager, map));    
    
    Frame mainFrame = WindowManager.getDefault().getMainWindow();
    // The frame holds this window only through a weak listener, so the listener alone does not
    // keep it reachable.
    mainFrame.addWindowListener(WeakListeners.create(WindowListener.class, this, null));
    
    setLayout(new BorderLayout());
    BeanTreeView view = new BeanTreeView();
    view.setRootVisible(false);
    view.setDefaultActionAllowed(true); //allow to open files on double click    
    projectsNodes = new ProjectsChildren();
    Node rootNode = new AbstractNode(projectsNodes);
    rootNode.setName("Projects");
    manager.setRootContext(rootNode);
    add(view, BorderLayout.CENTER);
    instance = this;
    
    // use a fixed tree font on Windows
    if (Utilities.isWindows ()) {
      view.getViewport().getView().setFont(new Font("SansSerif", Font.PLAIN, 12)); //NOI18N
    }
  }
  
  public ProjectsChildren getProjects() {
    return projectsNodes;
  }
  
  @Override
  protected String preferredID() {
    return "ProjectsWindow";        // NOI18N
  }

  @Override
  public void open() {
    // Docks into the explorer mode when it exists; otherwise the window opens wherever the window
    // system puts it.
    Mode mode = WindowManager.getDefault().findMode("explorer"); //NOI18N
    if (mode != null) {
      mode.dockInto(this);
    }
    super.open();
  }
  
  /**
   * Synchronized so that concurrent first calls create only one window.
   */
  static synchronized public ProjectsTopComponent getDefault() {
    if (instance == null) {
      instance = new ProjectsTopComponent();
    }
    return instance;    
  }
  
  /* Asks to save modified projects before closing
   *
   */
  @Override
  public boolean canClose() {
    // The node array is read once and reused by the second pass below.
    Node nodes[] = projectsNodes.getNodes();
    int i = projectsNodes.getNodesCount();
    while (i > 0) {
      i--;
      // A node offers a SaveCookie while it has unsaved changes, and the cast takes that cookie to
      // be a ProjectSaveCookie.
      ProjectSaveCookie sc = 
        (ProjectSaveCookie) nodes[i].getLookup().lookup(SaveCookie.class);
      if (sc != null) {
        String name = sc.getProjectNode().getDisplayName();
        NotifyDescriptor.Confirmation nd =
             new NotifyDescriptor.Confirmation("Save " 
             + name + " ?", "Closing application", 
             NotifyDescriptor.YES_NO_CANCEL_OPTION);
        Object resp = DialogDisplayer.getDefault().notify(nd);
        // On Yes the project is saved; an IOException is ignored, and if the cookie is still there
        // the second pass refuses to close.
        if (resp.equals(NotifyDescriptor.YES_OPTION)) {
          try {
            sc.save(true);
          } catch (IOException ex) {
          }
        } else if (resp.equals(NotifyDescriptor.NO_OPTION)) {
          // On No the project node is told its content is saved, and closing is allowed.
          sc.getProjectNode().contentSaved();
          Installer.setCanClose(true);
        } else {
          // Cancel, or dismissing the dialog, stops at once, and the remaining projects are not
          // asked.
          return false;
        }
      }
    }
    // now all ProjectNodes should have been saved
    i = projectsNodes.getNodesCount();
    while (i > 0) {
      i--;
      if (nodes[i].getLookup().lookup(
          SaveCookie.class) != null) {
        return false;
      }
    }
    Installer.setCanClose(true);
    return true;
  }
  
  @Override
  protected void componentActivated() {
    // Explorer actions such as delete work only while this window is active.
    ExplorerUtils.activateActions(manager, true);
  }
  
  @Override
  protected void componentDeactivated() {
    ExplorerUtils.activateActions(manager, false);
  }
  
  @Override
  public ExplorerManager getExplorerManager() {
    return manager;
  }
  
  
  @Override
  public String getDisplayName() {
    String displayName = super.getDisplayName();
    if(displayName == null)
      displayName = "Projects";
    return displayName;
  }
  
  @Override
  public int getPersistenceType() {
    // Stored by the window system even when the window is closed.
    return PERSISTENCE_ALWAYS;
  }
  
  @Override
  public void windowOpened(WindowEvent e) {
    Licenses.check();
  }

  @Override
  public void windowClosing(WindowEvent e) {
    // When canClose refuses, Installer is told false and the frame stays visible; otherwise the
    // frame is hidden.
    if(!canClose()) {
      Installer.setCanClose(false);
      return;
    }
    e.getWindow().setVisible(false);
  }

  @Override
  public void windowClosed(WindowEvent e) {
  }

  @Override
  public void windowIconified(WindowEvent e) {
  }

  @Override
  public void windowDeiconified(WindowEvent e) {
  }

  @Override
  public void windowActivated(WindowEvent e) {
    Licenses.check();
  }

  @Override
  public void windowDeactivated(WindowEvent e) {
  }
 
  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx("projects"); //NOI18N
  }
  
}
