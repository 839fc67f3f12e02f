/*
 * A TreeMap that fires "put" and "remove" on its own PropertyChangeSupport, listens to each Bean
 * value it holds and forwards those values' events, except the ones Bean.isResult marks. When a
 * held value reports a new value of a key property whose old value is its current key,
 * propertyChange moves the entry with remove then put, so listeners see a "remove" followed by a
 * "put".
 */
package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A sorted map that announces "put" and "remove", listens to its values and passes their events
 * on. When a value changes the property it is keyed by (its name, date or start reading), the
 * entry moves to the new key.
 */
public class FSPMap<K, V> extends TreeMap<K, V> implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    /** The properties that the values are keyed by. */
    private static final List<String> KEYS = Arrays.asList("name", "sn", "datetime", "startReading");
    private final transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public FSPMap() {
    }

    public PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        // Putting the same value again under its key neither drops nor doubles its listener, while
        // a replaced value stops being listened to.
        if (old != value) {
            listen(old, false);
            listen(value, true);
        }
        changeSupport.firePropertyChange("put", old, value);
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V remove(Object key) {
        if (!containsKey(key)) {
            return null;
        }
        V old = super.remove(key);
        listen(old, false);
        changeSupport.firePropertyChange("remove", old, null);
        return old;
    }

    @Override
    public void clear() {
        // Removing from a copy of the keys avoids changing the live key set while it is iterated;
        // each entry fires its own "remove" and is no longer listened to.
        for (K key : new ArrayList<K>(keySet())) {
            remove(key);
        }
    }

    private void listen(Object value, boolean on) {
        if (value instanceof Bean) {
            if (on) {
                ((Bean) value).getChangeSupport().addPropertyChangeListener(this);
            } else {
                ((Bean) value).getChangeSupport().removePropertyChangeListener(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object oldKey = evt.getOldValue();
        Object newKey = evt.getNewValue();
        // The class checks come before get because a TreeMap throws ClassCastException on a key of
        // another type. The identity check moves the entry only when the source is the value
        // stored under the old key.
        if (KEYS.contains(evt.getPropertyName()) && oldKey != null && newKey != null
                && !oldKey.equals(newKey) && !isEmpty()
                && firstKey().getClass() == oldKey.getClass()
                && oldKey.getClass() == newKey.getClass()
                && get(oldKey) == evt.getSource()) {
            remove(oldKey);
            put((K) newKey, (V) evt.getSource());
        }
        if (!Bean.isResult(evt)) {
            changeSupport.firePropertyChange(evt);
        }
    }
}
