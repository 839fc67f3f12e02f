/*
 * An ArrayList whose clear fires "clear" with the former size and 0 to listeners of
 * getChangeSupport(); other changes fire nothing.
 */
package org.obvorio.surveyapi;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

/**
 * A list of model values that announces its clearing.
 */
public class FSPList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;
    private final transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public FSPList() {
    }

    public PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    @Override
    public void clear() {
        int size = size();
        super.clear();
        // Clearing an empty list fires nothing, as old and new are both 0.
        changeSupport.firePropertyChange("clear", size, 0);
    }
}
