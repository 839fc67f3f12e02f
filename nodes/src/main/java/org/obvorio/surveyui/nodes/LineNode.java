/*
 * Shows one survey line as a node in the project tree, labeled with its station count and given an
 * icon from its stations' states, with one child per station. The node's lookup joins the project
 * node's lookup with its own content, which holds the line, the node and the windows that open()
 * creates, so destroy() and propertyChange() find those windows there. Project events schedule
 * run() 200 ms later on a request processor to redo the label and icon and then push the icon to
 * the line's windows on the UI thread. LineChildren rebuilds the station keys in the same delayed
 * way when the line changes.
 */
package org.obvorio.surveyui.nodes;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.Action;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Implements Runnable so that the node itself is the body of its recalculation task.
 */
public class LineNode extends BeanNode<Line> implements PropertyChangeListener, Runnable {

    /**
     * The node's own lookup content; windows added here by open() are the ones that
     * lookupAll(TopComponent.class) later returns for closing and icon updates.
     */
    private final InstanceContent content;
    /**
     * Index 0 is used when the line has no stations, 1 when no station has state 30 or more, 2
     * when only some do, and 3 when all do.
     */
    private static final String[] LINE_ICON_PATH =
            {"org/obvorio/theme/icons/Link_grey.png",
                    "org/obvorio/theme/icons/Link_orange.png",
                    "org/obvorio/theme/icons/Link_blue.png",
                    "org/obvorio/theme/icons/Link_green.png",
                    "org/obvorio/theme/icons/Link_red.png"};
    /**
     * One task per node is created from a processor shared by all line nodes; calling schedule
     * again before the task runs postpones it, so a burst of events gives one recalculation.
     */
    private static final RequestProcessor processor = new RequestProcessor(Project.class);
    private final RequestProcessor.Task recalcTask = processor.create(this);

    public LineNode(ProjectNode pn, Line line) throws IntrospectionException {
        // The content must exist before super() runs, because the lookup passed to it is built
        // from the content, and a field cannot be set before that call.
        this(pn, line, new InstanceContent());
    }

    private
    LineNode(ProjectNode pn, Line line, InstanceContent theContent) throws IntrospectionException {
        // The project node's lookup comes first, so the Project and ProjectNode lookups below
        // resolve through it.
        super(line, Children.LEAF, new ProxyLookup(new Lookup[]{
                pn.getLookup(), new AbstractLookup(theContent)}));
        // Replaces whatever the content held with exactly the line and this node.
        theContent.set(
                Arrays.asList(new PropertyChangeListener[]{line, this}), null);
        content = theContent;
        // LineChildren needs this node, which cannot be passed to super(), so the LEAF placeholder
        // is swapped afterwards.
        setChildren(new LineChildren(this));
        setIconBaseWithExtension(LINE_ICON_PATH[0]);
        // Example: stations with states 35 and 10 set oneComputed but clear allComputed, so the
        // blue icon at index 2 is chosen.
        if (line.getStations().getStations().size() > 0) {
            setIconBaseWithExtension(LINE_ICON_PATH[1]);
            setDisplayName(line.getName() + " (" + line.getStations().getStations().size() + ")");
            Iterator<Station> it = line.getStations().getStations().values().iterator();
            Boolean oneComputed = false;
            Boolean allComputed = true;
            while (it.hasNext()) {
                Station st = it.next();
                if (st.getState() >= 30) {
                    oneComputed = true;
                }
                if (st.getState() < 30) {
                    allComputed = false;
                }
            }
            if (allComputed) {
                setIconBaseWithExtension(LINE_ICON_PATH[3]);
            } else if (oneComputed) {
                setIconBaseWithExtension(LINE_ICON_PATH[2]);
            }
        }
        setValue("customDelete", Boolean.TRUE);
        Project project = this.getLookup().lookup(Project.class);
        // A weak listener, so the project's change support does not keep this node alive. The
        // project is passed as the source the listener detaches from.
        project.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, project));
    }

    @Override
    public Action[] getActions(boolean popup) {
        // The popup flag is ignored, so context menus and other callers get the same list.
        return ActionsListBuilderProvider.build(this);
    }

    @Override
    public Action getPreferredAction() {
        return ActionsListBuilderProvider.defaultAction(this);
    }

    @Override
    public void destroy() throws IOException {
        Line line = getBean();
        Project project = getLookup().lookup(Project.class);
        FSPMap<String, Line> lines = project.getLines();
        // Open windows for this line are closed before it leaves the project map. The windows of
        // the project node's lookup are in this lookup too, and they stay open.
        Collection<? extends TopComponent> projectWindows =
                getLookup().lookup(ProjectNode.class).getLookup().lookupAll(TopComponent.class);
        for (Iterator it = getLookup().lookupAll(TopComponent.class).iterator(); it.hasNext(); ) {
            TopComponent tc = (TopComponent) it.next();
            if (!projectWindows.contains(tc)) {
                tc.close();
            }
        }
        // The line is removed by its name, the key of the project's map.
        lines.remove(line.getName());
        // A null old value makes the change support fire even though the map object is the same,
        // so LinesChildren, which reacts only to "lines", rebuilds the tree.
        project.getChangeSupport().firePropertyChange("lines", null, project.getLines());
        super.destroy();
    }

    @Override
    public boolean canDestroy() {
        // Deleting is refused unless the license check passes; renaming below is gated the same
        // way.
        if (!Licenses.isValid(1)) {
            return false;
        }
        return super.canDestroy();
    }

    @Override
    public boolean canRename() {
        if (!Licenses.isValid(1)) {
            return false;
        }
        return super.canRename();
    }

    @Override
    public void setName(String s) {
        // Without this early return, keeping the same name would fail the duplicate check below,
        // because the map already holds this line.
        if (s != null && s.equals(getName())) {
            return;
        }
        Project project = getLookup().lookup(Project.class);
        // On a clash the user is told in a dialog and the name stays as it was.
        if (project.getLines().containsKey(s)) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("Line " + s + " already exists.", NotifyDescriptor.ERROR_MESSAGE));
            return;
        }
        super.setName(s);
    }

    public void open() {
        Collection<? extends TopComponent> components = getLookup().lookupAll(TopComponent.class);
        Iterator<? extends TopComponent> iterator = components.iterator();
        TopComponent tc = null;
        LineNode ln = null;
        // Stops at the first window whose lookup holds this node; windows of the project node are
        // also scanned, so the equality test is what picks this line's window.
        while (iterator.hasNext() && !this.equals(ln)) {
            tc = iterator.next();
            ln = tc.getLookup().lookup(LineNode.class);
        }
        // If no window matched, tc is the last one scanned or null, so a new one is made.
        if (tc == null || !this.equals(ln)) {
            tc = TopComponentFinder.create(this);
            // Adding the window to the content lets later open() calls reuse it and lets destroy()
            // close it.
            content.add(tc);
            tc.setDisplayName(this.getDisplayName());
        }
        tc.open();
        tc.requestActive();
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Unlike destroy(), this closes every window in the lookup, including those that come from
        // the project node's lookup.
        if (e.getPropertyName().equals("destroy")) {
            for (Iterator it = getLookup().lookupAll(TopComponent.class).iterator(); it.hasNext(); ) {
                TopComponent tc = (TopComponent) it.next();
                tc.close();
            }
            return;
        }
        // Any other event only schedules the recalculation.
        recalcTask.schedule(200);
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("stationsProcessing");
    }

    @Override
    public void run() {
        Line line = getLookup().lookup(Line.class);
        // Runs on the request processor thread and recomputes count and icon the same way as the
        // constructor. A line without stations shows its plain name.
        setIconBaseWithExtension(LINE_ICON_PATH[0]);
        setDisplayName(line.getName());
        if (line.getStations().getStations().size() > 0) {
            setDisplayName(line.getName() + " (" + line.getStations().getStations().size() + ")");
            setIconBaseWithExtension(LINE_ICON_PATH[1]);
            Iterator<Station> it = line.getStations().getStations().values().iterator();
            Boolean oneComputed = false;
            Boolean allComputed = true;
            while (it.hasNext()) {
                Station st = it.next();
                if (st.getState() >= 30) {
                    oneComputed = true;
                }
                if (st.getState() < 30) {
                    allComputed = false;
                }
            }
            if (allComputed) {
                setIconBaseWithExtension(LINE_ICON_PATH[3]);
            } else if (oneComputed) {
                setIconBaseWithExtension(LINE_ICON_PATH[2]);
            }
        }
        // Kept in locals, so the UI-ready callback below reads those of its own run.
        final Iterator<? extends TopComponent> iterator = getLookup().lookupAll(TopComponent.class).iterator();
        // The icon is read only after the icon base is set above, so it shows the new state.
        final Image icon = getIcon(BeanInfo.ICON_COLOR_16x16);
        // TopComponent.setIcon is a Swing call, so it runs on the UI thread once the window system
        // is ready.
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    TopComponent tc = iterator.next();
                    tc.setIcon(icon);
                }
            }
        });
    }

    /**
     * Shows one StationNode per station of the line, in padded-name order.
     */
    private static class LineChildren extends Children.Keys<String> implements PropertyChangeListener, Runnable {

        private LineNode lineNode;
        /**
         * A separate processor from the one LineNode uses, so station rebuilds are scheduled on
         * their own task.
         */
        private static final RequestProcessor processor = new RequestProcessor(Project.class);
        private final RequestProcessor.Task recalcTask = processor.create(this);

        public LineChildren(LineNode lineNode) {
            super();
            this.lineNode = lineNode;
            Line line = lineNode.getBean();
            // Each event on the line schedules a rebuild of the station keys.
            line.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, line));
        }

        @Override
        protected void addNotify() {
            // Maps padded key to station name; the TreeMap's ordering of the padded keys sets the
            // child order.
            TreeMap<String, String> keys = new TreeMap<String, String>();
            if (lineNode.getBean().getStations().getStations().size() > 0) {
                // Walks the station map in key order through higherKey until it returns null after
                // the last name.
                for (String s = lineNode.getBean().getStations().getStations().firstKey();
                     s != null;
                     s = lineNode.getBean().getStations().getStations().higherKey(s)) {
                    // left-pad the name so shorter names sort first
                    String k = "                    " + s;
                    // Keeps the last 20 characters. "A7" becomes 18 spaces plus "A7", which sorts
                    // before 17 spaces plus "A10". Longer names are kept whole, so each station
                    // has its own key.
                    k = k.substring(Math.min(s.length(), 20));
                    keys.put(k, s);
                }
            }
            // Only the station names are passed as keys, in padded order; Children.Keys keeps the
            // existing nodes for names that are still present.
            setKeys(keys.values());
        }

        @Override
        protected Node[] createNodes(String key) {
            try {
                // The key is the station name and is used directly to fetch the station.
                return new Node[]{new StationNode(lineNode, lineNode.getBean().getStations().getStations().get(key))};
            } catch (IntrospectionException ex) {
                Exceptions.printStackTrace(ex);
            }
            // Returning null gives no node for this key after the trace is printed.
            return null;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            recalcTask.schedule(200);
        }

        @Override
        public void run() {
            // The delayed rebuild simply reruns addNotify on the processor thread.
            addNotify();
        }
    }
}
