/*
 * Shows one gravity reading as a leaf node and keeps the node and the loop's reading map in step
 * with the reading. The node's lookup stacks its own content (the reading and the node itself) on
 * top of its parent's lookup. That is how Project and Loop are found from here. A weak listener on
 * the reading renames the node and moves its map key when the datetime changes, and swaps the icon
 * when the state changes. Deletion is allowed only for disabled readings and removes the reading
 * from its loop by datetime.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.Action;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

public class GravityReadingNode extends BeanNode<GravityReading> implements PropertyChangeListener {

    /**
     * The icon is indexed by reading state, so state 2 picks the third entry. States above 5 are
     * clamped to the last entry.
     */
    private static final String[] READING_ICON_PATH = {
        "org/obvorio/theme/icons/Contact_grey.png",
        "org/obvorio/theme/icons/Contact_blue.png",
        "org/obvorio/theme/icons/Contact_darkgreen.png",
        "org/obvorio/theme/icons/Contact_orange.png",
        "org/obvorio/theme/icons/Contact_green.png",
        "org/obvorio/theme/icons/Contact_red.png"
    };
    /**
     * Kept so the reading and node stay registered in this node's own lookup half.
     */
    private final InstanceContent content;
    private Property[] properties;

    public GravityReadingNode(Node ln, GravityReading gr) throws IntrospectionException {
        this(ln, gr, new InstanceContent());
    }

    /**
     * The content is created by the public constructor and passed in, so it can be handed to super
     * before the field is assigned.
     */
    private GravityReadingNode(Node ln, GravityReading gr, InstanceContent theContent)
            throws IntrospectionException {
        super(gr, Children.LEAF,
                new ProxyLookup(ln.getLookup(),
                new AbstractLookup(theContent)));
        // Items are added only after super returns, because the lookup must exist first. Later
        // lookups for GravityReading resolve to this reading.
        theContent.set(Arrays.asList(gr, this), null);
        content = theContent;
        properties = getPropertySets()[0].getProperties();
        // Project comes from the parent node's lookup, so the parent chain must contain a Project,
        // or the next line throws NullPointerException.
        Project project = getLookup().lookup(Project.class);
        // The sixth bean property gets the project's instrument values and names as attributes,
        // for its property editor to use.
        properties[5].setValue("intValues", project.getInstrIntValues());
        properties[5].setValue("stringKeys", project.getInstrNames());
// Set node icon
        setIconBaseWithExtension(READING_ICON_PATH[Math.min(gr.getState(), 5)]);
        setDisplayName(computeDisplayName());
        // The weak wrapper lets this node be garbage-collected even though the reading still holds
        // the listener.
        gr.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, gr));
    }

    public void propertyChange(PropertyChangeEvent evt) {
        GravityReading reading = getLookup().lookup(GravityReading.class);
        Loop loop = getLookup().lookup(Loop.class);
        String property = evt.getPropertyName();
        // The loop's map is keyed by datetime, so an edited datetime must move the entry from the
        // old key to the new one. Otherwise destroy, which removes by the current datetime, would
        // miss it.
        if (property.equals("datetime")) {
            Date oldKey = (Date) evt.getOldValue();
            Date newKey = (Date) evt.getNewValue();
            FSPMap<Date, GravityReading> map = loop.getReadings().getReadings();
            map.remove(oldKey);
            map.put(newKey, reading);
            setDisplayName(computeDisplayName());
        } else if (property.equals("state")) {
            setIconBaseWithExtension(READING_ICON_PATH[Math.min(reading.getState(), 5)]);
        }

    }

    /**
     * The formatter is pinned to UTC so that no offset is applied. The local datetime's stored
     * instant then prints unchanged, in the form "2020-01-02 03:04:05", whatever the JVM's default
     * zone is.
     */
    private String computeDisplayName() {
        GravityReading reading = getLookup().lookup(GravityReading.class);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone tz = new SimpleTimeZone(0, "Etc/UTC");
        df.setTimeZone(tz);
        return df.format(reading.getLocalDatetime());
    }

    @Override
    public Action[] getActions(boolean popup) {
// Return default actions
        return ActionsListBuilderProvider.build(this);
    }

    /**
     * Double-click opens properties for this node alone, not for the parents whose objects also
     * sit in its lookup.
     */
    @Override
    public Action getPreferredAction() {
        return ActionsListBuilderProvider.propertiesAction(this);
    }

    /**
     * An empty string is returned when the lookup holds no reading.
     */
    public String getName() {
        GravityReading reading = getLookup().lookup(GravityReading.class);
        if (reading == null) {
            return "";
        } else {
            return reading.getName();
        }
    }

    /**
     * Deletion needs two things: the license check passes and the reading is disabled. Only then
     * does the base class decide.
     */
    @Override
    public boolean canDestroy() {
        if (!Licenses.isValid(1)) {
            return false;
        }
        GravityReading reading = getLookup().lookup(GravityReading.class);
        if (reading.isEnabled()) {
            return false;
        }
        return super.canDestroy();
    }

    @Override
    public boolean canRename() {
        return false;
    }

    /**
     * The loop is looked up from the parent node, so the node must still be attached when destroy
     * runs.
     */
    @Override
    public void destroy() throws IOException {
// Delete reading from loop
        Loop loop = getParentNode().getLookup().lookup(Loop.class);
        GravityReading reading = getLookup().lookup(GravityReading.class);
        loop.getReadings().getReadings().remove(reading.getDatetime());
        // Listeners get the deleted reading as the old value, with null as the new value.
        loop.getChangeSupport().firePropertyChange("DeleteNode", reading, null);
        super.destroy();
        // The loop is marked dirty after the node is gone, so the removal counts as an unsaved
        // change.
        loop.setDirty(true);
    }
}
