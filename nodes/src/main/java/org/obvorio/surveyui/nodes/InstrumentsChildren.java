/*
 * Supplies the children of the instruments folder: one InstrumentNode per instrument, keyed by
 * serial number. The key list is built from the project's instrument map when the children are
 * first needed. It is rebuilt whenever the project fires an "instruments" event, heard through a
 * weak listener.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Instruments;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.WeakListeners;

class InstrumentsChildren extends Children.Keys<String>
        implements PropertyChangeListener {

    private Instruments instruments;
    private ProjectNode projectNode;

    public InstrumentsChildren(ProjectNode pn) {
        Project p = pn.getLookup().lookup(Project.class);
        this.instruments = p.getInstruments();
        projectNode = pn;
// Listen to instruments changes
        p.getChangeSupport().addPropertyChangeListener(
                WeakListeners.propertyChange(this, p));
    }

    /**
     * The keys are collected by walking firstKey then higherKey until null, so the list follows
     * the map's sort order. The size check keeps firstKey from being called on an empty map.
     */
    @Override
    protected void addNotify() {
        ArrayList<String> list = new ArrayList<String>();

        if (instruments.getInstruments().size() > 0) {
            for (String k = instruments.getInstruments().firstKey(); k != null;
                    k = instruments.getInstruments().higherKey(k)) {
                list.add(k);
            }
        }
        setKeys(list);
    }

    /**
     * If the node cannot be built, the stack trace is printed and null is returned for that key.
     */
    @Override
    protected Node[] createNodes(String sn) {
// Create node for the instrument with given serial number
        try {
            InstrumentNode instrumentNode = new InstrumentNode(projectNode,
                    instruments.getInstruments().get(sn));
            return new Node[]{instrumentNode};
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }

    /**
     * Calling addNotify again resets the keys. Nodes for keys that remain are kept, and new or
     * removed serial numbers add or drop nodes.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (!e.getPropertyName().equals("instruments")) {
            return;
        }
        addNotify();
    }
}
