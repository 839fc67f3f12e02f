/*
 * Presents one survey loop as an explorer node whose lookup stacks the project node's lookup over
 * its own content: the loop, this node, and any windows opened for it. Loop property changes are
 * debounced through a shared request processor into run(). run() rebuilds the display name, HTML
 * name and tooltip in computeDisplayName(), and refreshes the icon on the node and on every open
 * window. LoopChildren turns the loop's readings into one child node per reading date. destroy()
 * removes the loop from the project and fires "loops" so the parent folder rebuilds.
 */
package org.obvorio.surveyui.nodes;

import java.awt.Image;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.GravityReadings;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.theme.Colors;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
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
 * A node of a loop. Its lookup combines the project node lookup with its own
 * content (the loop, this node and opened windows).
 * This class also listens to the changes of the loop and updates its display
 * name, description and icon accordingly.
 */
public class LoopNode extends BeanNode<Loop> implements PropertyChangeListener, Runnable {

    /**
     * Indexed by loop status through Math.min(status, 4), so any status above 4 reuses the last
     * entry. Status 4 is the unsolvable case in computeDisplayName().
     */
    private static final String[] LOOP_ICON_PATH = {"org/obvorio/theme/icons/Loop_grey.png",
        "org/obvorio/theme/icons/Loop_orange.png", "org/obvorio/theme/icons/Loop_blue.png",
        "org/obvorio/theme/icons/Loop_green.png",
        "org/obvorio/theme/icons/Loop_red.png"};
    /**
     * Shows at most three decimals with no trailing zeros, e.g. an s.d. of 0.01234 prints as
     * "0.012" and 0.5 as "0.5".
     */
    private static final DecimalFormat df = new DecimalFormat("#.###");
    /**
     * Backs the node's own half of the lookup; open() adds newly created windows here so later
     * lookups of TopComponent find them.
     */
    private final InstanceContent content;
    private Loop loop;
    private static final RequestProcessor processor = new RequestProcessor(Project.class);
    /**
     * Runs run() off the event thread; scheduling it again before it starts only pushes its start
     * back, so a burst of loop events yields one refresh.
     */
    private final RequestProcessor.Task recalcTask = processor.create(this);
    /**
     * Set as a side effect of computeDisplayName() and only read back by getHtmlDisplayName().
     */
    private String htmlDisplayName;

    public LoopNode(ProjectNode pn, Loop loop) throws IntrospectionException {
        this(pn, loop, new InstanceContent());
    }

    /**
     * The content is created before super() so the same instance can be both wrapped in the lookup
     * and stored in the field.
     */
    private LoopNode(ProjectNode pn, Loop loop, final InstanceContent theContent) throws IntrospectionException {
        super(loop, Children.LEAF, new ProxyLookup(
                new Lookup[]{pn.getLookup(), new AbstractLookup(theContent)}));
        // Replaces the whole content with the loop and this node; windows are added later by
        // open().
        theContent.set(Arrays.asList(new PropertyChangeListener[]{loop, this}), null);
        this.loop = loop;
        this.content = theContent;
        // Children start as LEAF because LoopChildren needs this node, which cannot be referenced
        // before super() returns.
        this.setChildren(new LoopChildren(this));

        loop.getReadings().getReadings().size();

        this.setDisplayName(computeDisplayName());
        this.setIconBaseWithExtension(LOOP_ICON_PATH[Math.min(loop.getStatus(), 4)]);
        // The weak wrapper lets this node be collected while the loop lives on; the icon set just
        // above is only a first value until run() replaces it.
        loop.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, loop));
        // Tells the explorer that destroy() shows its own confirmation, so the default delete
        // dialog is not shown.
        this.setValue("customDelete", Boolean.TRUE);

        // Keeps the node name tied to the bean's name property, so renaming the node renames the
        // loop.
        setSynchronizeName(true);
    }

    @Override
    protected void createProperties(Loop bean, BeanInfo info) {
        super.createProperties(bean, info);
        PropertySet set = getPropertySets()[0];
        getSheet().get("properties").put(instrumentProperty);
    }
    PropertySupport.ReadWrite<Integer> instrumentProperty = null;

    @Override
    protected Sheet createSheet() {
        BeanNode.Descriptor ds = null;
        try {
            ds = computeProperties(loop, Introspector.getBeanInfo(Loop.class));
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
        }
        Sheet s = Sheet.createDefault();
        Sheet.Set set = s.get(Sheet.PROPERTIES);
        set.put(ds.property);

        // Presents the instrument as an index into the project's instrument names, shown as a
        // drop-down of names.
        instrumentProperty = new PropertySupport.ReadWrite<Integer>("instrument", Integer.class, "Instrument", "Serial Number of the instrument for this loop") {

            // Returns the position of the loop's instrument in the names array, falling back to 0
            // when it is not found.
            public Integer getValue() {
                Project project = getLookup().lookup(Project.class);
                String[] names = project.getInstrNames();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(loop.getInstrument())) {
                        return i;
                    }
                }
                return 0;
            }

            // Maps the chosen index back to a name; the index comes from the intValues list set
            // below.
            public void setValue(Integer o) {
                Project project = getLookup().lookup(Project.class);
                String[] names = project.getInstrNames();
                loop.setInstrument(names[o]);
            }
        };
        Project project = getLookup().lookup(Project.class);
        // intValues and stringKeys pair up by position, so both arrays must have the same order
        // and length for the editor to show the right labels.
        instrumentProperty.setValue("intValues", project.getInstrIntValues());
        instrumentProperty.setValue("stringKeys", project.getInstrNames());
        // Hides the "..." button so the choice is made only through the drop-down.
        instrumentProperty.setValue("suppressCustomEditor", Boolean.TRUE);
        set.put(instrumentProperty);
        s.put(set);
        return s;
    }

    public String getHtmlDisplayName() {
        return htmlDisplayName;
    }

    /*
     * Loops can be deleted only with a valid license.
     */
    @Override
    public boolean canDestroy() {
        if (!Licenses.isValid(1)) {
            return false;
        }
        return super.canDestroy();
    }

    /*
     * Loops can be renamed only with a valid license.
     */
    @Override
    public boolean canRename() {
        if (!Licenses.isValid(1)) {
            return false;
        }
        return super.canRename();
    }

    /**
     * A "destroy" event closes every window of this loop at once; any other property only
     * schedules a refresh 200 ms later.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if (property.equals("destroy")) {
            Iterator<? extends TopComponent> it = getLookup().lookupAll(TopComponent.class).iterator();
            while (it.hasNext()) {
                TopComponent ltc = it.next();
                ltc.close();
            }
        } else {
            recalcTask.schedule(200);
        }
    }

    public Action[] getActions(boolean popup) {
        return ActionsListBuilderProvider.build(this);
    }

    public Action getPreferredAction() {
        return ActionsListBuilderProvider.defaultAction(this);
    }

    /*
     * Removes the loop of this node from the project after confirmation.
     */
    @Override
    public void destroy() throws IOException {
        // Don't allow deleting loops with enabled readings
        if (loop.getReadings() != null) {
            Iterator<GravityReading> i = loop.getReadings().getReadings().values().iterator();
            while (i.hasNext()) {
                // A single enabled reading is enough to block deletion, and nothing is removed.
                if (i.next().isEnabled()) {
                    NotifyDescriptor nd = new NotifyDescriptor.Message(
                            "Loop contains enabled readings. Cannot delete loop.",
                            NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                }
            }
        }
        NotifyDescriptor nd = new NotifyDescriptor.Confirmation("Delete loop " + loop.getName() + "?", "Delete loop",
                NotifyDescriptor.YES_NO_OPTION);
        if (!DialogDisplayer.getDefault().notify(nd).equals(NotifyDescriptor.YES_OPTION)) {
            return;
        }
        Project project = getLookup().lookup(Project.class);
        FSPMap<String, Loop> loops = project.getLoops();
        loops.remove(loop.getName());
        Iterator<? extends TopComponent> it = getLookup().lookupAll(TopComponent.class).iterator();
        while (it.hasNext()) {
            TopComponent ltc = it.next();
            ltc.close();
        }
        project.getChangeSupport().firePropertyChange("loops", null, loops);
        super.destroy();
    }

    @Override
    public boolean canCopy() {
        Project project = (Project) getLookup().lookup(Project.class);
        boolean canCopy = (!project.isLock()) && Licenses.isValid(Licenses.PROFESSIONAL == 1 ? 1 : 1);
        return canCopy;
    }

    /**
     * Copy the loop. Puts a marker string in the clipboard when the loop is
     * opened in a window, an empty string otherwise.
     *
     * @return a representation of the loop that can be put in clipboard
     * @throws IOException
     */
    @Override
    public Transferable clipboardCopy() throws IOException {
        String s = "";
        Iterator<? extends TopComponent> it = getLookup().lookupAll(TopComponent.class).iterator();
        TopComponent ltc = null;

        if (it.hasNext()) {
            ltc = it.next();
            ltc.getComponents();
            s = "loopCopy";
            return new StringSelection(s);
        }
        return new StringSelection("");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("loopsProcessing");
    }

    /**
     * Walks this node's windows until one whose lookup contains this node is found. When there are
     * no windows, or none matches, a new window is created and registered in the content, so the
     * next call reuses it. Either way the window is then opened and activated.
     */
    public void open() {
        Collection<? extends TopComponent> components = getLookup().lookupAll(TopComponent.class);
        Iterator<? extends TopComponent> it = components.iterator();
        TopComponent tc = null;
        LoopNode ln = null;
        while (it.hasNext() &&
                (ln == null || !equals(ln))) {
            tc = it.next();
            ln = tc.getLookup().lookup(LoopNode.class);
        }
        if (tc == null || !equals(ln)) {
            tc = TopComponentFinder.create(this);
            content.add(tc);
            tc.setDisplayName(getDisplayName());
        }

        tc.open();
        tc.requestActive();
    }
    /**
     * Runs on the request processor thread; while loop.computing() is true the node shows the
     * compile icon instead of the status icon.
     */
    public void run() {
        setDisplayName(computeDisplayName());
        String iconBase = "";
        if (loop.computing()) {
            iconBase = "org/obvorio/theme/icons/Compile.png";
        } else {
            iconBase = LOOP_ICON_PATH[Math.min(loop.getStatus(), 4)];
        }
        this.setIconBaseWithExtension(iconBase);
        // The iterator is taken on this thread; it is drained later on the UI thread.
        final Iterator<? extends TopComponent> iterator = getLookup().lookupAll(TopComponent.class).iterator();
        // The icon is read after the new icon base is set, so the windows receive the updated
        // image. Both are locals, so the callback of each run reads its own.
        final Image icon = this.getIcon(BeanInfo.ICON_COLOR_16x16);

        // update the icon of all opened windows of this loop on the UI thread
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {

            public void run() {
                while (iterator.hasNext()) {
                    TopComponent tc = iterator.next();
                    tc.setIcon(icon);
                }
            }
        });
    }

    // utility to create meaningful loop display name
    private String computeDisplayName() {
        // Counts only enabled readings by walking the date keys in ascending order with
        // firstKey/higherKey.
        int nreadings = 0;

        Date rk = null;
        if (!loop.getReadings().getReadings().isEmpty()) {
            rk = loop.getReadings().getReadings().firstKey();
        }
        while (rk != null) {
            GravityReading r = loop.getReadings().getReadings().get(rk);
            if (r.isEnabled()) {
                nreadings++;
            }
            rk = loop.getReadings().getReadings().higherKey(rk);
        }

        String displayName = loop.getName();

        // The bare loop name is used when no reading is enabled or no instrument is set; this also
        // keeps the instrument lookup below from running without an instrument.
        if (nreadings == 0 || loop.getInstrument() == null) {

            displayName = loop.getName();
        } else if (loop.getStatus() > 1 && loop.getStatus() != 4) {
            Project project = getLookup().lookup(Project.class);
            displayName = loop.getName() + " (" + nreadings + " readings s.d. " + df.format(loop.getSd()) + ") - " +
                    project.getInstruments().getInstruments().get(loop.getInstrument()).getTypeName() + " " + loop.getInstrument();
        } else {
            Project project = getLookup().lookup(Project.class);
            displayName = loop.getName() + " (" + nreadings + " readings) - " +
                    project.getInstruments().getInstruments().get(loop.getInstrument()).getTypeName() + " " + loop.getInstrument();
        }

        // The colour and tooltip are chosen by status: 4 is the error case, 1 or less is not
        // solved, anything else is solved.
        String description = "";
        if (loop.getStatus() == 4) {
            htmlDisplayName = "<font color=\"" + Colors.LOOP_ERROR_COLOR + "\">" + displayName + "</font>";
            description = "<html>Loop can't be solved due to error(s).<br>" +
                    "Most common reason: missing or mistyped line/station.<br>" +
                    "Edit wrong line/station number or add missing line/station by right-clicking on the faulty reading.</html>";
        } else if (loop.getStatus() <= 1) {
            htmlDisplayName = "<font color=\"" + Colors.LOOP_NOT_SOLVED_COLOR + "\">" + displayName + "</font>";
            description = "<html>Loop not solved.<br>Possible reasons:<br><ul>" +
                    "<li>not enough readings enabled</li>" +
                    "<li>missing stations coordinates or elevations</li>" +
                    "<li>no base reading within enabled loop data</li></html>";
        } else {
            // The s.d. is banded: above 0.01 is high; above 1e-8 and below 0.005 is very good;
            // everything else is normal. The normal band includes 0.005 to 0.01 and an s.d. of 0
            // or less, so 0.007 and 0.0 both take the normal colour.
            if (loop.getSd() > 0.01) {
                htmlDisplayName = "<font color=\"" + Colors.LOOP_BIG_SD_COLOR + "\">" + displayName + "</font>";
                description = "Loop solved with high s.d. " + df.format(loop.getSd());
            } else if (loop.getSd() > 0.00000001 && loop.getSd() < 0.005) {
                htmlDisplayName = "<font color=\"" + Colors.LOOP_SMALL_SD_COLOR + "\">" + displayName + "</font>";
                description = "Loop solved with very good s.d. " + df.format(loop.getSd());
            } else {
                htmlDisplayName = "<font color=\"" + Colors.LOOP_NORMAL_SD_COLOR + "\">" + displayName + "</font>";
                description = "Loop solved with s.d. " + df.format(loop.getSd());
            }
        }
        // The tooltip is set here as well, so any caller of this method also refreshes it.
        setShortDescription(description);
        return displayName;
    }

    /**
     * Children of a loop node, one node per gravity reading.
     * It listens to loop changes and refreshes its set of nodes accordingly.
     */
    private static class LoopChildren extends Children.Keys<Date> implements PropertyChangeListener {

        private LoopNode loopNode;

        public LoopChildren(LoopNode loopNode) {
            this.loopNode = loopNode;
            Loop loop = loopNode.getBean();
            loop.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, loop));
        }

        @Override
        protected void addNotify() {
            Loop loop = loopNode.getBean();
            List<Date> keys = new ArrayList<Date>();
            // A null or empty readings map yields an empty key list, which clears all children.
            if (loop.getReadings() == null || loop.getReadings().getReadings().isEmpty()) {
            } else {
                Date key = loop.getReadings().getReadings().firstKey();
                while (key != null) {
                    keys.add(key);
                    key = loop.getReadings().getReadings().higherKey(key);
                }

            }
            setKeys(keys);
        }

        @Override
        protected Node[] createNodes(Date dk) {
            GravityReadings readings = loopNode.getBean().getReadings();
            try {
                GravityReading gr = readings.getReadings().get(dk);
                // A date that no longer has a reading produces no node instead of failing.
                if (gr == null) {
                    return null;
                } else {
                    return new Node[]{new GravityReadingNode(loopNode, gr)};
                }
            } catch (IntrospectionException ex) {
                Exceptions.printStackTrace(ex);
                return null;
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // refresh children when name of the loop changed or readings are added/deleted/changed
            ArrayList<String> propNames = new ArrayList<String>();
            propNames.add("DeleteNode");
            propNames.add("AddNode");
            propNames.add("ChangeNode");
            propNames.add("name");

            // Every other loop property is ignored here; LoopNode itself handles display updates.
            if (!propNames.contains(evt.getPropertyName())) {
                return;
            }

            addNotify();
        }
    }
}
