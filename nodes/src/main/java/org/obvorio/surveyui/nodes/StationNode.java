/*
 * Shows one survey station as a bean node whose icon tracks the station's state and whose children
 * are its gravity readings in date order. The node's lookup joins the owning line node's lookup
 * with the station and the node itself, which is how the station and its project are found later.
 * The node and its children each listen weakly to the station and refresh the icon, name or
 * reading list on any change. Destroy removes the station from its line, then calls dirtyAll on
 * the project.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.Action;

import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

public class StationNode extends BeanNode<Station> implements 
        PropertyChangeListener {

    /**
     * Three groups of five icons (flag, home and light), each ordered grey, orange, blue, green,
     * green by the tens of the state; getIconPath picks the group.
     */
    private static final String[] STATION_ICON_PATH = new String[]{
        "org/obvorio/theme/icons/Flag_grey.png",
        "org/obvorio/theme/icons/Flag_orange.png",
        "org/obvorio/theme/icons/Flag_blue.png",
        "org/obvorio/theme/icons/Flag_green.png",
        "org/obvorio/theme/icons/Flag_green.png",
        "org/obvorio/theme/icons/Home_grey.png",
        "org/obvorio/theme/icons/Home_orange.png",
        "org/obvorio/theme/icons/Home_blue.png",
        "org/obvorio/theme/icons/Home_green.png",
        "org/obvorio/theme/icons/Home_green.png",
        "org/obvorio/theme/icons/Light_grey.png",
        "org/obvorio/theme/icons/Light_orange.png",
        "org/obvorio/theme/icons/Light_blue.png",
        "org/obvorio/theme/icons/Light_green.png",
        "org/obvorio/theme/icons/Light_green.png"
    };
    private final InstanceContent content;

    /**
     * A new station node from a station object
     * @param ln the line node this station belongs to
     * @param station object based on which the node is constructed
     */
    public StationNode(LineNode ln, Station station) throws IntrospectionException {
        this(ln, station, new InstanceContent());
    }

    /**
     * Takes the content as a parameter so the same object can go into the lookup passed to super
     * and then be kept in the field.
     */
    private StationNode(LineNode ln, Station station, InstanceContent theContent) throws IntrospectionException {

        // Starts as a leaf because the real children need this node; they are set once the lookup
        // is filled.
        super(station, Children.LEAF, 
                new ProxyLookup(
                new Lookup[]{ln.getLookup(), new AbstractLookup(theContent)}));
        // Add the station and the node itself as lookup elements:
        theContent.set(Arrays.asList(
                new PropertyChangeListener[]{station, this}), null);
        this.content = theContent;
        setChildren(new StationChildren(this));
        // Must follow the content set above, since getIconPath finds the station through the
        // lookup.
        setIconBaseWithExtension(getIconPath());
        // Listening for the object changes
        station.getChangeSupport().addPropertyChangeListener(
                WeakListeners.propertyChange(this, station));
    }

    /**
     * Index is state/10, plus 5 for a gravity base, or plus 10 when the state has a nonzero units
     * digit. State 20 gives 2 (Flag_blue), 23 gives 12 (Light_blue), and a base at 30 gives 8
     * (Home_green). State must be below 50 to stay within the table.
     */
    private String getIconPath() {
        Station station = getLookup().lookup(Station.class);
        int index = station.getState() / 10;
        if (station.isIsGravityBase()) {
            index += 5;
        } else if (station.getState() % 10 != 0) {
            index += 10;
        }
        return STATION_ICON_PATH[index];
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any station event refreshes both icon and name, whichever property changed.
        setIconBaseWithExtension(getIconPath());
        Station station = getLookup().lookup(Station.class);
        setDisplayName(station.getName());
    }

    @Override
    public void destroy() throws IOException {
        Station station = getLookup().lookup(Station.class);
        Project project  = getLookup().lookup(Project.class);
        // The project comes from the line node's lookup. The station is removed from its line's
        // map by name before the node is destroyed, and dirtyAll is called last.
        project.getLines().get(station.getLine()).getStations().getStations().remove(station.getName());
        super.destroy();
        project.dirtyAll();
    }

    @Override
    public Action[] getActions(boolean context) {
        return ActionsListBuilderProvider.build(this);
    }

    @Override
    public Action getPreferredAction() {
        return ActionsListBuilderProvider.propertiesAction(this);
    }

    /**
     * Help context where to find more about station processing.
     * @return the help context for this node
     */
    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("stationsProcessing");
    }

    private static class StationChildren extends Children.Keys<Date> implements PropertyChangeListener {

        private StationNode stationNode;

        public StationChildren(StationNode stationNode) {
            this.stationNode = stationNode;
            PropertyChangeListener wpclistener = WeakListeners.propertyChange(this, stationNode.getBean());
            stationNode.getBean().getChangeSupport().addPropertyChangeListener(wpclistener);
        }

        @Override
        protected void addNotify() {
            // Walks the readings from firstKey through higherKey, so keys come out in ascending
            // date order; firstKey is only reached when there is at least one reading.
            final ArrayList<Date> keys = new ArrayList<Date>();
            if (stationNode.getBean().getReadings().size() > 0) {
                for (Date d = stationNode.getBean().getReadings().firstKey(); 
                        d != null; d = stationNode.getBean().getReadings().higherKey(d)) {
                    keys.add(d);
                }
            }
            setKeys(keys);
        }

        @Override
        protected Node[] createNodes(Date date) {
            try {
                GravityReading reading = stationNode.getBean().getReadings().get(date);
                // A date with no reading yields no node.
                if (reading == null)
                    return null;
                return new Node[]{new GravityReadingNode(stationNode, reading)};
            } catch (IntrospectionException ex) {
                Exceptions.printStackTrace(ex);
                return null;
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any station change rebuilds the reading keys.
            addNotify();
        }
    }
}
