package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;

/**
 * Common part of the model objects: a change support, and the passing of the events of owned
 * children up to the own listeners, unchanged. Computed results are announced on the object that
 * holds them only, so a recalculation does not reach the project as an edit.
 */
public abstract class Bean implements PropertyChangeListener {

    /** Names of the events that announce computed results. */
    static final List<String> RESULTS = Arrays.asList("state", "observedGravity", "gravity",
            "residuum", "absGravity", "sd", "maxError", "status", "terrainCorrection");
    protected final transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /** Passes an event of an owned child up unchanged, with its own source. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (!isResult(evt)) {
            changeSupport.firePropertyChange(evt);
        }
    }

    static boolean isResult(PropertyChangeEvent evt) {
        return RESULTS.contains(evt.getPropertyName());
    }

    /** Stops listening to the old owned map and listens to the new one; returns the new one. */
    <M extends FSPMap<?, ?>> M own(M old, M map) {
        if (old != null) {
            old.getChangeSupport().removePropertyChangeListener(this);
        }
        if (map != null) {
            map.getChangeSupport().addPropertyChangeListener(this);
        }
        return map;
    }

    /** Announces a computed result on this object only; unchanged values announce nothing. */
    void fireResult(String name, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(name, oldValue, newValue);
    }
}
