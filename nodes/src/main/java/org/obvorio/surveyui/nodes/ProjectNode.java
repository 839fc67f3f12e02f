/*
 * Represents a project in the tree and tracks its save state and icon. Its lookup holds only its
 * own content: the Project, this node, the project's instruments and, after edits, a
 * ProjectSaveCookie and any opened TopComponents. The inner ProjectChildren turns the single
 * project key into loops, lines, instruments and maps folders, refreshed by a delayed background
 * task. Project events update the icon and add the save cookie. They are re-broadcast on this
 * node's own change support as "state", "nameChanged" or "destroy", which MapNode listens to.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Project;
import org.openide.cookies.SaveCookie;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.windows.TopComponent;

public class ProjectNode extends BeanNode<Project> implements PropertyChangeListener {

    private InstanceContent content;
    /**
     * Static and shared by every ProjectNode; it advances only when an unnamed project gets a
     * default name.
     */
    private static int lastProjectNo = 1;
    private static final String LINES_FOLDER_ICON_PATH =
            "org/obvorio/theme/icons/Folder-Open.png";
    private static final String MAPS_FOLDER_ICON_PATH =
           "org/obvorio/theme/icons/Search.png";
    private static final String PROJECT_ICON_PATH =
            "org/obvorio/theme/icons/Project.png";
    private static final String PROJECT_DIRTY_ICON_PATH =
            "org/obvorio/theme/icons/Compile.png";
    private static final String PROJECT_LOCK_ICON_PATH =
            "org/obvorio/theme/icons/Project-Lock.png";
    private static final String PROJECT_MAN_ICON_PATH =
            "org/obvorio/theme/icons/Project_man.png";
    private static final String PROJECT_MAN_LOCK_ICON_PATH =
            "org/obvorio/theme/icons/Project_man_lock.png";
    private PropertyChangeSupport changeSupport;

    /** Creates a new instance of ProjectNode */
    public ProjectNode(Project project) throws IntrospectionException {
        this(project, new InstanceContent());
    }

    private ProjectNode(Project project, InstanceContent theContent) throws IntrospectionException {
        super(project, Children.LEAF, new AbstractLookup(theContent));
        if (project.getName()==null)
            project.setName("New Project " + lastProjectNo++);
        theContent.set(Arrays.asList(new PropertyChangeListener[]{project, this,project.getInstruments()}),null);
        content = theContent;
        setChildren(new ProjectChildren(this));
        // setup icon according to state of the project
        if (project.isDirty()) {
            setIconBaseWithExtension(PROJECT_DIRTY_ICON_PATH);
        } else if (project.isLock()) {
            if (project.isAutoRecalc()) {
                setIconBaseWithExtension(PROJECT_LOCK_ICON_PATH);
            } else {
                setIconBaseWithExtension(PROJECT_MAN_LOCK_ICON_PATH);
            }
        } else {
            if (project.isAutoRecalc()) {
                setIconBaseWithExtension(PROJECT_ICON_PATH);
            } else {
                setIconBaseWithExtension(PROJECT_MAN_ICON_PATH);
            }
        }
        project.getChangeSupport().addPropertyChangeListener(
            WeakListeners.propertyChange(this, project));
        // BeanNode keeps the node name in step with the bean's name property.
        setSynchronizeName(true);
        changeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Separate from the Project's own support; events here carry this node as the new value.
     */
    public PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // While calculating, the dirty icon marks the busy state, and the early return below skips
        // the save cookie and the display name refresh.
        if (e.getPropertyName().equals("calculating")) {
            // setup icon according to state of the project
            if (getProject().calculating()) {
                setIconBaseWithExtension(PROJECT_DIRTY_ICON_PATH);
            } else if (getProject().isLock()) {
                if (getProject().isAutoRecalc()) {
                    setIconBaseWithExtension(PROJECT_LOCK_ICON_PATH);
                } else {
                    setIconBaseWithExtension(PROJECT_MAN_LOCK_ICON_PATH);
                }
            } else {
                if (getProject().isAutoRecalc()) {
                    setIconBaseWithExtension(PROJECT_ICON_PATH);
                } else {
                    setIconBaseWithExtension(PROJECT_MAN_ICON_PATH);
                }
            }
            // A null old value makes PropertyChangeSupport fire without comparing values.
            changeSupport.firePropertyChange("state", null, this);
            return; // in this case only
        } else if (e.getPropertyName().equals("lock")||
                e.getPropertyName().equals("autoRecalc")) {
            // setup icon according to state of the project
            if (getProject().calculating()) {
                setIconBaseWithExtension(PROJECT_DIRTY_ICON_PATH);
            } else if (getProject().isLock()) {
                if (getProject().isAutoRecalc()) {
                    setIconBaseWithExtension(PROJECT_LOCK_ICON_PATH);
                } else {
                    setIconBaseWithExtension(PROJECT_MAN_LOCK_ICON_PATH);
                }
            } else {
                if (getProject().isAutoRecalc()) {
                    setIconBaseWithExtension(PROJECT_ICON_PATH);
                } else {
                    setIconBaseWithExtension(PROJECT_MAN_ICON_PATH);
                }
            }
            changeSupport.firePropertyChange("state", null, this);
        }
        // Any event other than "calculating" counts as an edit: if Licenses.isValid(1) holds and
        // the project is unlocked, a ProjectSaveCookie is added unless one exists.
        if (Licenses.isValid(1) && !getProject().isLock()) {
            ProjectSaveCookie sc = (ProjectSaveCookie) 
                    getLookup().lookup(ProjectSaveCookie.class);
            if (sc == null) {
                sc = new ProjectSaveCookie(this);
                content.add(sc);
            }
        }
        // Checked before the name is reset, so listeners learn of a rename.
        if (!getDisplayName().equals(getProject().getName())) {
            changeSupport.firePropertyChange("nameChanged", null, this);
        }
        // Setting an empty name first makes the next call a real change, so display listeners are
        // told even when the name is unchanged and the view re-reads getHtmlDisplayName.
        setDisplayName("");
        setDisplayName(getProject().getName());
    }

    /**
     * Called after a save: removing the cookie turns the label back to plain, and the name is
     * refreshed as in propertyChange.
     */
    public void contentSaved() {
        SaveCookie sc = getLookup().lookup(SaveCookie.class);
        if (sc != null) {
            content.remove(sc);
        }
        setDisplayName("");
        setDisplayName(getProject().getName());
    }

    private Project getProject() {
        return getLookup().lookup(Project.class);
    }

    /**
     * The plain name, wrapped in a blue font tag only while a SaveCookie is in the lookup.
     */
    public String getHtmlDisplayName() {
        String htmlDisplayName = getProject().getName();
        SaveCookie sc = getLookup().lookup(SaveCookie.class);
        // content has changed and not saved yet
        if (sc != null) {
            htmlDisplayName = "<font color=\"#0000FF\">" +
                    htmlDisplayName + "</font>";
        }
        return htmlDisplayName;
    }

    @Override
    public void destroy() throws IOException {
        super.destroy();
        // Fired after the node is gone, so listening MapNodes close their windows.
        changeSupport.firePropertyChange("destroy", null, this);
    }

    public Action[] getActions(boolean popup) {
        return ActionsListBuilderProvider.build(this);
    }

    public Action getPreferredAction() {
        return ActionsListBuilderProvider.defaultAction(this);
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("project");
    }

    public void open() {
        final Project project = getProject();
        if (project.getLines().isEmpty())
            return;
        // try to find any TopComponent associated with this node
        // and only ask it to open
        TopComponent tc = null;
        ProjectNode pn = null;
        Collection<? extends TopComponent> components = getLookup().lookupAll(TopComponent.class);
        // Stops at the first TopComponent whose lookup holds a ProjectNode equal to this one;
        // otherwise a new window is created and kept in the content for reuse.
        for (Iterator<? extends TopComponent> it = components.iterator(); it.hasNext() && !equals(pn);) {
          tc = it.next();
          pn = tc.getLookup().lookup(ProjectNode.class); // this node's project
        }
        if (tc == null || !equals(pn)) {
            tc = TopComponentFinder.create(this);
            content.add(tc);
            tc.setDisplayName(getDisplayName());
        }
        tc.open();
        tc.requestActive();
    }

    /**
     * Uses one key, the project node itself, to produce the four folder nodes, and rebuilds them
     * after project events.
     */
    private static class ProjectChildren extends Children.Keys<ProjectNode> implements
        PropertyChangeListener,Runnable {

        private Project project;
        private ProjectNode projectNode;
        private AbstractNode lines;
        /**
         * Shared by all ProjectChildren instances; each instance has its own task on it, which
         * runs this object's run method.
         */
        final private static RequestProcessor processor = new RequestProcessor(Project.class);
        final private RequestProcessor.Task recalcTask = processor.create(this);

        public ProjectChildren(ProjectNode pn) {
            projectNode = pn;
            project = pn.getLookup().lookup(Project.class);
            project.getChangeSupport().addPropertyChangeListener(
                WeakListeners.propertyChange(this, project));
        }

        protected void addNotify() {
            List<ProjectNode> keys = new ArrayList<ProjectNode>();
            keys.add(projectNode);
            setKeys(keys);
        }

        protected Node[] createNodes(ProjectNode p) {
            Node loops = new LoopsNode(p);
            // Kept so run can update its count label, e.g. "Lines (12)" for twelve lines.
            lines = new AbstractNode(new LinesChildren(projectNode),projectNode.getLookup());
            lines.setDisplayName("Lines ("+project.getLines().size()+")");
            lines.setIconBaseWithExtension(LINES_FOLDER_ICON_PATH);
            Node instruments = new InstrumentsNode(p);
            Node maps = new MapsNode(p);
            return new Node[]{loops,lines,instruments,maps};
        }

        public void propertyChange(PropertyChangeEvent e) {
            // Rescheduling a pending task pushes it back, so a burst of events within 200 ms gives
            // one refresh.
            recalcTask.schedule(200);
        }

        public void run() {
            addNotify();
            // lines stays null until createNodes has run, and then only the label update is
            // skipped.
            if (lines!=null)
                lines.setDisplayName("Lines ("+project.getLines().size()+")");
        }

    }
}
