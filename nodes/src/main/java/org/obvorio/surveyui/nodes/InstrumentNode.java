/*
 * Shows one instrument as a node, with one child per calibration set when the instrument uses a
 * calibration table. The lookup stacks the instrument and this node on top of the project node's
 * lookup. A weak listener on the project refreshes the display name on any event and rebuilds the
 * children on an "InstrCalibrationTable" event. Deletion removes the instrument from the project's
 * map by serial number.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

import org.obvorio.surveyapi.InstrCalibrationSet;
import org.obvorio.surveyapi.InstrCalibrationTable;
import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Instruments;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.BeanNode;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

public class InstrumentNode extends BeanNode<Instrument> implements PropertyChangeListener {

    private final InstanceContent content;
    private Children children;
    private CalibrationTableChildren childrenFactory;
    private Instrument instrument;
    private static final String INSTRUMENT_ICON_PATH = "org/obvorio/theme/icons/Disk.png";

    public InstrumentNode(ProjectNode pn, Instrument instrument) throws IntrospectionException {
        this(pn, instrument, new InstanceContent());
    }

    /**
     * The children factory is built after super, because the node starts as a leaf and the real
     * children are set once the instrument is known.
     */
    private InstrumentNode(ProjectNode pn, Instrument instrument, InstanceContent theContent)
            throws IntrospectionException {
        super(instrument, Children.LEAF,
                new ProxyLookup(pn.getLookup(),
                new AbstractLookup(theContent)));
        theContent.set(Arrays.asList(instrument, this), null);
        content = theContent;
        childrenFactory = new CalibrationTableChildren(instrument);
        // The false argument makes the factory compute keys synchronously instead of on a
        // background thread.
        children = Children.create(childrenFactory, false);
        setChildren(children);
        this.instrument = instrument;
// Set node display name
        setDisplayName(instrument.getTypeName() + " " + instrument.getSn());
// Set node icon
        setIconBaseWithExtension(INSTRUMENT_ICON_PATH);
        Project project = pn.getLookup().lookup(Project.class);
        project.getChangeSupport().addPropertyChangeListener(
                WeakListeners.propertyChange(this, project));
    }

    /**
     * The name is recomputed first, so any project event updates it. Only "InstrCalibrationTable"
     * rebuilds the calibration children.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        setDisplayName(instrument.getTypeName() + " " + instrument.getSn());
        if (evt.getPropertyName().equals("instruments")) {

            setDisplayName(instrument.getTypeName() + " " + instrument.getSn());
            return;

        } else if (evt.getPropertyName().equals("InstrCalibrationTable")) {

            childrenFactory.refresh();
        }
    }

    @Override
    public Action[] getActions(boolean popup) {
        return ActionsListBuilderProvider.build(this);
    }

    @Override
    public Action getPreferredAction() {
        return ActionsListBuilderProvider.propertiesAction(this);
    }

    /**
     * Instruments are keyed by serial number, so editing the serial number before deletion would
     * remove a different key.
     */
    @Override
    public void destroy() throws IOException {
        Instruments instruments = getLookup().lookup(Project.class).getInstruments();
        instruments.getInstruments().remove(instrument.getSn());
        super.destroy();
    }

    /**
     * Keys are the calibration sets' start readings, which is the same value that
     * InstrCalibrationSetNode shows as its name.
     */
    private class CalibrationTableChildren extends ChildFactory<Double> {

        private Instrument instrument;

        public CalibrationTableChildren(Instrument instrument) {
            this.instrument = instrument;
        }

        @Override
        protected boolean createKeys(List keys) {
            keys.clear();
            if (!instrument.isUseCalibrationTable()) {
                return true;
            }
            if (instrument.getCalibrationTable() == null) {
                // A missing table is replaced with an empty one on the instrument itself, so just
                // listing the children changes the model.
                instrument.setCalibrationTable(new InstrCalibrationTable());
            }
            keys.addAll((instrument.getCalibrationTable().getCalSets()).keySet());
            return true;
        }

        @Override
        protected Node createNodeForKey(Double key) {
            Node cn = null;
            try {
                cn = new InstrCalibrationSetNode(
                        instrument.getCalibrationTable().getCalSets().get(key));
            } catch (IntrospectionException ex) {
            }
            return cn;
        }

        /**
         * Passing false asks for keys to be recomputed without waiting for the result.
         */
        public void refresh() {
            super.refresh(false);
        }
    };
}
