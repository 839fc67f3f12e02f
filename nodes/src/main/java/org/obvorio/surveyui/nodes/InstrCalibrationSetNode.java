/*
 * Shows one instrument calibration set as a leaf node. Its display name doubles as the set's key
 * in the instrument's calibration map. When the set changes, the node compares its start reading
 * with the name. If they differ, it re-keys the map, renames itself and signals the instrument,
 * and then always tells the project that instruments changed. Parent and grandparent nodes supply
 * the Instrument and Project, so both handlers need the node to be in the tree.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.InstrCalibrationSet;
import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Project;
import org.openide.actions.DeleteAction;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public class InstrCalibrationSetNode extends BeanNode<InstrCalibrationSet> implements PropertyChangeListener {

    private final InstanceContent content;
    private InstrCalibrationSet set;
    private static final String CALSET_ICON_PATH = "org/obvorio/theme/icons/Compile.png";

    /**
     * The lookup holds only what a caller puts into the content. The one-argument form passes an
     * empty content.
     */
    public InstrCalibrationSetNode(InstrCalibrationSet set) throws IntrospectionException {
        this(set, new InstanceContent());
    }

    public InstrCalibrationSetNode(InstrCalibrationSet set, InstanceContent content)
            throws IntrospectionException {
        super(set, Children.LEAF, new AbstractLookup(content));
        this.content = content;
        this.set = set;
        // The name is the start reading as text, for example 1500.0 becomes "1500.0".
        // propertyChange parses it back to recover the old key.
        setDisplayName("" + set.getStartReading());
        setIconBaseWithExtension(CALSET_ICON_PATH);
        set.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, set));
    }

    public void propertyChange(PropertyChangeEvent e) {
// Set node display name according to the calibration set key
        if (getParentNode() == null) {
            return;
        }
        Project project = getParentNode().getParentNode().getLookup().lookup(Project.class);

        // Example: the name is "1500.0" and the start reading is now 1600.0. Key 1500.0 is
        // removed, the set is stored under 1600.0, and the name becomes "1600.0". Any other
        // property change skips this block.
        if (set.getStartReading() != Double.valueOf(getDisplayName()).doubleValue()) {
            Instrument instrument = getParentNode().getLookup().lookup(Instrument.class);
            //Replace table key
            FSPMap<Double, InstrCalibrationSet> map =
                    instrument.getCalibrationTable().getCalSets();
            map.remove(Double.valueOf(getDisplayName()));
            map.put(set.getStartReading(), set);
            setDisplayName("" + set.getStartReading());
            instrument.getChangeSupport().
                    firePropertyChange("InstrCalibrationTable", null, this);
        }
// Notify project listeners that the instruments changed
        project.getChangeSupport().firePropertyChange("instruments", null,
                project.getInstruments().getInstruments());
    }

    @Override
    public Action[] getActions(boolean popup) {
// Return default actions
        return new Action[]{SystemAction.get(DeleteAction.class)};
    }

    /**
     * Removes the set by its current start reading. This is why the map key must follow edits.
     */
    @Override
    public void destroy() throws IOException {
// Delete calibration set from instrument
        Instrument instrument = getParentNode().getLookup().lookup(Instrument.class);
        instrument.getCalibrationTable().getCalSets().remove(set.getStartReading());
        instrument.getChangeSupport().firePropertyChange("InstrCalibrationTable", null, this);
        super.destroy();
    }
}
